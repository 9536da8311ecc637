/*
 * Singleton IdAcceptor that accepts every id. Because isEverythingAccepted returns true, readers
 * can skip checking ids one by one.
 */
package beldetia.jchem.base.storage.acceptor;

public final class AllAcceptor implements IdAcceptor {

    public static final AllAcceptor INSTANCE = new AllAcceptor();

    private AllAcceptor() {
    }

    @Override
    public boolean isAccepted(int id) {
        return true;
    }

    @Override
    public boolean isEverythingAccepted() {
        return true;
    }
}
