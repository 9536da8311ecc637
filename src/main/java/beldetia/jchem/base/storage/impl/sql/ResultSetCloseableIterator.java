/*
 * Pulls result set rows one at a time in readNext and copies the first fieldNames.size() columns
 * into a map under the field names. It returns the first row the acceptor takes and skips the
 * rest.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.acceptor.ColumnAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a result set as StructureRecords, the i-th column under the i-th field name (a BLOB
 * as its bytes); rows whose id the acceptor refuses are skipped.
 */
public abstract class ResultSetCloseableIterator extends LookAheadIterator<StructureRecord> {

    private final ResultSet rs;

    private final List<String> fieldNames;

    private final ColumnAcceptor acceptor;

    public ResultSetCloseableIterator(ResultSet rs, List<String> fieldNames, ColumnAcceptor acceptor) {
        this.rs = rs;
        this.fieldNames = fieldNames;
        this.acceptor = acceptor;
    }

    @Override
    protected StructureRecord readNext() throws PersistenceException {
        try {
            while (rs.next()) {
                Map<String, Object> values = new HashMap<String, Object>();
                for (int i = 0; i < fieldNames.size(); i++) {
                    Object value = rs.getObject(i + 1);
                    if (value instanceof Blob) {
                        // The Blob is copied into a byte array, read from position 1 as JDBC
                        // counts, so the record does not refer to the Blob.
                        value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
                    }
                    values.put(fieldNames.get(i), value);
                }
                // The whole row is read before the check because the id comes from the map. With
                // fieldNames [cd_id, cd_structure] and column cd_id, the first value must be a
                // Number. A null acceptor, a null IdAcceptor or one that accepts everything skips
                // the id lookup.
                if (acceptor == null || acceptor.getIdAcceptor() == null
                        || acceptor.getIdAcceptor().isEverythingAccepted()
                        || acceptor.getIdAcceptor().isAccepted(
                                ((Number) values.get(acceptor.getColumnName())).intValue())) {
                    return new StructureRecord(values);
                }
            }
            // Null signals that the rows are used up.
            return null;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
