package beldetia.util;

import java.io.File;

/**
 * Where per-user settings files are kept.
 */
public class DotfileUtil {

    /**
     * The per-user settings folder, ".beldetia" in the user's home folder. It need not exist.
     */
    public static File getDotDir() {
        return new File(System.getProperty("user.home"), ".beldetia");
    }
}
