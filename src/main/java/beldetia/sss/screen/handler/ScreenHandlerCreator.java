package beldetia.sss.screen.handler;

/**
 * Makes the handlers that compare screen descriptors.
 */
public class ScreenHandlerCreator {

    public static ScreenHandlerCreator constructScreenHandler() {
        return new ScreenHandlerCreator();
    }

    public ScreenHandlerBytes getBytesHandler() {
        return new ScreenHandlerBytes();
    }
}
