package beldetia.jchem.base.storage.acceptor;

/**
 * Filters records by the id held in one of their columns.
 */
public interface ColumnAcceptor {

    IdAcceptor getIdAcceptor();

    String getColumnName();
}
