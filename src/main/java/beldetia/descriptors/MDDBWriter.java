package beldetia.descriptors;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Computes descriptors of structures and writes them into the descriptor tables of a structure
 * table, one row per cd_id. In update mode a row already there is replaced. A missing structure
 * (null) gets an empty descriptor, so that its row is there.
 */
public class MDDBWriter {

    private ConnectionHandler conh;
    private String structureTable;
    private String[] mdNames;
    private boolean updateMode;
    private MDSet mdSet;

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTable(String tableName) {
        this.structureTable = tableName;
        mdSet = null;
    }

    public void setMDNames(String[] names) {
        this.mdNames = names;
        mdSet = null;
    }

    public void setUpdateMode(boolean update) {
        this.updateMode = update;
    }

    public void put(Molecule mol, int cdId) throws MDWriterException {
        try {
            if (mdSet == null) {
                mdSet = new MDTableHandler(conh, structureTable).createMDSet(mdNames);
            }
            for (int i = 0; i < mdNames.length; i++) {
                byte[] data = mdSet.getDescriptor(i).generate(mol);
                String table = MDTableHandler.getMDTableName(structureTable, mdNames[i]);
                if (updateMode) {
                    run("DELETE FROM [TABLENAME] WHERE cd_id = ?", table, cdId, null);
                }
                run("INSERT INTO [TABLENAME] (cd_id, md_data) VALUES (?, ?)", table, cdId, data);
            }
        } catch (SQLException | RuntimeException e) {
            throw new MDWriterException("Cannot write the descriptors of cd_id " + cdId + ": " + e.getMessage(), e);
        }
    }

    private void run(String sql, String table, int cdId, byte[] data) throws SQLException {
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), sql, table);
        try {
            stmt.setInt(1, cdId);
            if (data != null) {
                stmt.setBytes(2, data);
            }
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /** Ends the writing; the next put prepares the descriptors again. */
    public void close() throws MDWriterException {
        mdSet = null;
    }
}
