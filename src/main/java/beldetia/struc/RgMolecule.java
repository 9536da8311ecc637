package beldetia.struc;

public class RgMolecule extends Molecule {

    public int getRgroupCount() {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public int getRlogic(int rgroup) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public void setRlogic(int rgroup, int logic) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public void setRlogicRange(int rgroup, String range) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
