package beldetia.sss.screen.options;

public class ScreenOptions {
}
