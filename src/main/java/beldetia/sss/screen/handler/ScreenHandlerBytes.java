package beldetia.sss.screen.handler;

public class ScreenHandlerBytes {
}
