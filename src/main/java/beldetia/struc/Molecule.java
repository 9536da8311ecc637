package beldetia.struc;

public class Molecule implements Cloneable {

    public Molecule() {
    }

    @Override
    public Molecule clone() {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public Object getPropertyObject(String key) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public void setPropertyObject(String key, Object value) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public void setProperty(String key, String value) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public int getAtomCount() {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public void aromatize(int method) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
