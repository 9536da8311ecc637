package beldetia.sss.screen.handler;

public class ScreenHandlerCreator {

    public static ScreenHandlerCreator constructScreenHandler() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public ScreenHandlerBytes getBytesHandler() { throw new UnsupportedOperationException("not yet: the search issue"); }
}
