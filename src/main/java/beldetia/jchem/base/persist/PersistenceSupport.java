package beldetia.jchem.base.persist;

public class PersistenceSupport {

    public static boolean checkTimeStamp(String timestamp1, String timestamp2) {
        throw new UnsupportedOperationException("not yet: the structure tables issue");
    }
}
