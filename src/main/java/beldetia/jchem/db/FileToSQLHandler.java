package beldetia.jchem.db;

/**
 * The counters of a file import into a structure table, and its stop request. An importer counts
 * each record as processed and as imported, duplicate or empty, and checks isStopped between
 * records.
 */
public class FileToSQLHandler {

    private int processed;
    private int imported;
    private int duplicates;
    private int empty;
    private volatile boolean stopped;

    public int getProcessed() {
        return processed;
    }

    public int getImported() {
        return imported;
    }

    public int getDuplicates() {
        return duplicates;
    }

    public int getEmpty() {
        return empty;
    }

    /**
     * Asks the import to stop after the current record.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
