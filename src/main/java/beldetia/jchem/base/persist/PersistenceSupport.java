package beldetia.jchem.base.persist;

/**
 * Helpers of the structure storage.
 */
public class PersistenceSupport {

    /**
     * Whether two validity timestamps are the same; two missing ones are.
     */
    public static boolean checkTimeStamp(String timestamp1, String timestamp2) {
        if (timestamp1 == null || timestamp2 == null) {
            return timestamp1 == timestamp2;
        }
        return timestamp1.trim().equals(timestamp2.trim());
    }
}
