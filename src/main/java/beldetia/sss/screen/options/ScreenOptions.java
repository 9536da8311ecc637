/*
 * A fixed flag telling ScreenHandlerBytes which way to test bit inclusion.
 */
package beldetia.sss.screen.options;

/**
 * How screen descriptors are compared.
 */
public class ScreenOptions {

    private final boolean superstructure;

    public ScreenOptions(boolean superstructure) {
        this.superstructure = superstructure;
    }

    public boolean isSuperstructure() {
        return superstructure;
    }
}
