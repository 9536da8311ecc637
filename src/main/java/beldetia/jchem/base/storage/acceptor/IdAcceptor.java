package beldetia.jchem.base.storage.acceptor;

/**
 * Decides which record ids are wanted.
 */
public interface IdAcceptor {

    boolean isAccepted(int id);

    boolean isEverythingAccepted();
}
