/*
 * Reads structure records from a SQL table as closeable iterators: it builds one SELECT from the
 * requested field names, then picks a paging strategy from the DBMS code and the input. Every
 * public entry point ends in the private eight-argument getRecordIterator. That method builds the
 * query text with getSQLSelectionString, which fills a placeholder map as it goes. It then either
 * hands off to one of three chain builders (by sections, with max rows, one by one) or pages
 * through the id list in IN-clause batches itself. Each strategy returns a LookAheadIteratorChain:
 * nextLookAheadIterator opens the next result set wrapped in a ResultSetCloseableIterator, and
 * closeChain closes the shared statement, restores auto-commit, or both.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.ComplexStructureRecordRetriever;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.ColumnAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.EmptyCloseableIterator;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.base.storage.util.LookAheadIteratorChain;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlStructureRecordRetriever implements ComplexStructureRecordRetriever {
    /**
     * Fetch size for the general and IN-clause queries; setLobPreFetchSize also uses it as its
     * default estimate of rows per round trip.
     */
    public static final int FETCH_SIZE = 2000;
    /**
     * Number of ids bound into one IN clause. For example, 2500 ids give three statements of 1000,
     * 1000 and 500 placeholders.
     */
    public static final int MAX_IN_CLAUSE_SIZE = 1000;
    /**
     * Row cap and fetch size per query when the whole table is read by cd_id keyset paging.
     */
    public static final int DB_CHUNK_SIZE_MAXROWS = 1024;
    /**
     * Chunk size to be used for iterating over the table by cd_id sections
     * when loading all records of a table.
     */
    private static final int DB_CHUNK_SIZE_SECTIONS = 2000;

    /**
     * Share of free heap that LOB prefetch buffers may use in total, split across rows and LOB
     * columns.
     */
    private static final int MAXIMUM_PERCENTAGE_OF_FREE_MEMORY_USED = 25;
    /**
     * LOB prefetch sizes below this are not applied at all; sizes above the maximum are clamped
     * down to it.
     */
    private static final int MINIMUM_LOB_FETCH_SIZE = 4000;
    private static final int MAXIMUM_LOB_FETCH_SIZE = 100000;
    /**
     * The bracketed TABLENAME token is a placeholder; the table name is supplied separately when
     * the statement is created.
     */
    private static final String GET_MIN_ID_SQL = "SELECT MIN(cd_id) FROM [TABLENAME]";
    private static final String GET_MAX_ID_SQL = "SELECT MAX(cd_id) FROM [TABLENAME]";

    /**
     * Alias of the main table in every generated query; Markush joins extend it with their
     * position, giving a0, a1 and so on.
     */
    public static final String TABLE_ALIAS = "a";
    /**
     * Upper-cased, it prefixes the column aliases of fields read from the indexed table.
     */
    public static final String IDX_TABLE_ALIAS = "idx";


    private static final Logger logger = Logger.getLogger(SqlStructureRecordRetriever.class.getName());

	/**
	 * Both table names are substituted through placeholders rather than concatenated into the SQL
	 * text.
	 */
	private final String tableName;
	private final String indexedTableName;

	/**
	 * Numeric DBMS code from DatabaseOptions. The codes 1, 3, 7 and 8 choose hints, auto-commit
	 * handling and paging strategies below.
	 */
	private final int dbms;
	/**
	 * Not final, so setConnectionHandler can swap it; each iterator request takes its connection
	 * from whichever handler is current at call time.
	 */
	private ConnectionHandler ch;

	public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName) throws PersistenceException {
		this(ch, tableName, null);
	}

	/**
	 * Creates a retriever for the primary table of a structure cache.
	 *
	 * @param indexedTableName name of the indexedTable or null if indexing is not used
	 */
	public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName, String indexedTableName) throws PersistenceException {
		this.ch = ch;
		this.tableName = tableName;
		this.indexedTableName = indexedTableName;
		// The DBMS code is read once, here; replacing the handler later does not re-evaluate it.
		dbms = DatabaseOptions.getDBMSType(ch);
	}

	@Override
	public void setConnectionHandler(ConnectionHandler ch) {
		this.ch = ch;
	}

	/**
	 * Builds the SELECT with bracketed placeholders and records each placeholder's value in
	 * parameters, which callers pass on with the text. A field matches one of four cases: it
	 * starts with the indexed table name plus a dot; its part before the last dot is an integer
	 * Markush descriptor index; it has a dot with a non-numeric prefix; or it has no dot and is a
	 * column of the main table.
	 */
	private String getSQLSelectionString(Connection con, List<String> fieldNameList,
			String filterColumn, boolean dbCache, Map<String, String> parameters)
			throws SQLException {

		List<String> markushTableNames = new ArrayList<String>();
		boolean indexedTableUsed = false;
		StringBuffer sb = new StringBuffer();
		for (String fieldName : fieldNameList) {

            // By default each field placeholder maps to itself; the Markush branch below overrides
            // this.
            parameters.put(fieldName, fieldName);

			if (sb.length() == 0) {
				sb.append("SELECT ");
				if (dbCache) {
					sb.append(getDbCacheHint());
				}
			} else
				sb.append(",");

			// indexOf(...) == 0 means the field starts with "indexedTableName." exactly.
			if (indexedTableName != null
					&& fieldName.indexOf(indexedTableName + ".") == 0) {
				indexedTableUsed = true;
				// Example: with indexed table IDX_T and field IDX_T."COL", the part after the
				// prefix is "COL", the quotes are dropped, and the alias is IDX_COL.
				String alias = SqlStructureRecordRetriever.IDX_TABLE_ALIAS.toUpperCase() + "_"
						+ fieldName.substring(indexedTableName.length() + 1).replace("\"", "");
				parameters.put(fieldName + "_ALIAS", alias);
                sb.append("[" + fieldName + "]");
				sb.append(" AS [" + fieldName + "_ALIAS]");

			} else {
				int dotIndex = fieldName.indexOf(".");
				if (dotIndex != -1) {
					int lastDotIndex = fieldName.lastIndexOf(".");
					// Example: field 2.X gives prefix 2 and alias 2_X; prefix 2 is then read as
					// descriptor index 2.
					String markushString = fieldName.substring(0, lastDotIndex);
					String alias = fieldName.replace(".", "_");
					parameters.put(fieldName + "_ALIAS", alias);

					try {
						// The index must be valid for getMarkushDescriptorNames(). Each numeric
						// field adds its own join, even when two fields share the same index.
						int tableId = Integer.valueOf(markushString);
						markushTableNames.add(MDTableHandler.getMDTableName(tableName,
								MarkushTableInfo
										.getMarkushDescriptorNames()[tableId]));
						// The column is read through the alias of this join, a0, a1, ... by position.
						parameters.put(fieldName, (markushTableNames.size() - 1) + fieldName.substring(lastDotIndex));
                        sb.append(TABLE_ALIAS);
                        sb.append("[" + fieldName + "]");

                        sb.append( " AS " + TABLE_ALIAS);
						sb.append("[" + fieldName + "_ALIAS] ");
					} catch (NumberFormatException nfe) {
						// Needs a prefix with its own dot. Example: S.T.C joins table S, with T as
						// the alias placeholder value and C as the column, and selects it as
						// idx_C. A field like X.Y with a non-numeric X has no second dot and fails
						// here.
						int markushStringLastDotIndex = markushString.lastIndexOf(".");
						markushTableNames.add(markushString.substring(0, markushStringLastDotIndex));

						parameters.put(fieldName + "_ALIAS", markushString.substring(markushStringLastDotIndex + 1));
						parameters.put(fieldName + "_ALIAS_2", fieldName.substring(lastDotIndex + 1));
						sb.append(TABLE_ALIAS);
						sb.append("[" + fieldName + "_ALIAS]");
						sb.append(".");
						sb.append("[" + fieldName + "_ALIAS_2]");
						sb.append( " AS idx_");
						sb.append("[" + fieldName + "_ALIAS_2]");
					}
				} else {
					sb.append(TABLE_ALIAS+".");
                    sb.append("[" + fieldName + "]");
				}
			}
		}

		sb.append(" FROM ");

		// One opening parenthesis per join; each LEFT OUTER JOIN below closes one, nesting the
		// FROM clause as ((t a LEFT OUTER JOIN m a0 ...) LEFT OUTER JOIN n a1 ...).
		for (int i = 0; i < markushTableNames.size(); i++) {
			sb.append("(");
		}

        sb.append("[TABLENAME]");
        parameters.put("TABLENAME", tableName);

        sb.append(" " + TABLE_ALIAS);
		// The indexed table is joined only when at least one field came from it; its rows are
		// matched by the main table's RID against its ROWID.
		if (indexedTableUsed) {
            sb.append(" JOIN ");
            sb.append("[INDEXEDTABLENAME]");
            parameters.put("INDEXEDTABLENAME", indexedTableName);

            sb.append(" ON " + TABLE_ALIAS + ".RID= [INDEXEDTABLENAME].ROWID");
		}

		// The join position i gives alias a0, a1 and so on, matching the positions stored for the
		// Markush columns above.
		for (int i = 0; i < markushTableNames.size(); i++) {
			sb.append(" LEFT OUTER JOIN ");

            parameters.put(markushTableNames.get(i), markushTableNames.get(i));
			sb.append("[" + markushTableNames.get(i) + "]");
			sb.append(" " + TABLE_ALIAS + i);
			// Joins on cd_id; the outer join keeps main rows that have no descriptor row, so their
			// Markush columns come back as NULL.
			sb.append(" ON " + TABLE_ALIAS + ".cd_id = " + TABLE_ALIAS + i);
			sb.append(".cd_id");
			sb.append(")");
		}
		if (filterColumn != null) {
            parameters.put("FILTERCOLUMN", filterColumn);
            // The single ? here is bound to filterValue as parameter 1 in the general path.
            sb.append(" WHERE [FILTERCOLUMN]= ?");
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(sb.toString());
		}
		return sb.toString();
	}

	private String getDbCacheHint() {
		// The result-cache hint is emitted only for DBMS code 1, and only when the caller asked
		// for dbCache.
		if (dbms == 1) {
			return " /*+ RESULT_CACHE */ ";
		}
		return "";
	}

	private boolean useEmptyIdListBySections() {
		// DBMS code 3 reads the whole table in fixed cd_id ranges between MIN and MAX.
		return dbms == 3;
	}

    /**
     * Uses maxRows and cd_id >= idx to get data if traversing the
     * whole table
     */
    private boolean useEmptyIdListWithMaxRows() {
        // Code 8 uses keyset paging for full-table reads; see
        // getRecordIteratorForEmptyIdListWithMaxRows.
        return dbms == 8;
    }

    /**
     * Fetches records one-by-one using a prepared statement
     */
    private boolean useIdListOneByOne() {
        // Same code as the max-rows test, so code 8 reads id lists one statement execution per id.
        return dbms == 8;
    }

    @Override
    public CloseableExIterator<StructureRecord,PersistenceException> getRecordIterator(
            IntVector idList, List<String> fieldNameList, boolean ordered, boolean dbCache)
            throws PersistenceException {
        // AllAcceptor.INSTANCE accepts everything, so the id pre-filtering pass is skipped.
        return getRecordIterator(idList, fieldNameList, ordered, AllAcceptor.INSTANCE, dbCache);
    }

    @Override
    public CloseableExIterator<StructureRecord,PersistenceException> getRecordIterator(
            IntVector idList, List<String> fieldNameList, boolean ordered, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException {
        return getRecordIteratorWithIdFiltering(idList, fieldNameList, ordered, acceptor, dbCache);
    }

    /**
     * Filters the IDs first, before actually fetching record fields.
     */
    private CloseableExIterator<StructureRecord,PersistenceException> getRecordIteratorWithIdFiltering(
            IntVector idList, List<String> fieldNameList, boolean ordered, IdAcceptor idAcceptor, boolean dbCache)
    		throws PersistenceException {
        // Two passes run only when all records are requested (null id list), the acceptor is
        // restrictive, and CD_ID is among the fields. Otherwise a single query is made.
        boolean isEffectiveIdFiltering =
                idList == null
                && idAcceptor != null
                && !idAcceptor.isEverythingAccepted()
                && fieldNameList.contains("cd_id".toUpperCase());

        ColumnAcceptor columnAcceptor = getColumnAcceptor(idAcceptor);

        if (!isEffectiveIdFiltering) {
            // Without pre-filtering, the acceptor still reaches the result iterators through the
            // column acceptor.
            return getRecordIterator(idList, fieldNameList, ordered, null, 0, 0, columnAcceptor, dbCache);
        }

        List<String> shortFieldNameList = new ArrayList<String>();
        shortFieldNameList.add("cd_id".toUpperCase());
        IntVector shortIdList = new IntVector();

        // First pass: only CD_ID is read, unordered, with the column acceptor applied; the
        // resulting ids are collected.
        CloseableExIterator<StructureRecord,PersistenceException> idRecordIterator
                = getRecordIterator(idList, shortFieldNameList, false, null, 0, 0, columnAcceptor, dbCache);
        try {
	        while (idRecordIterator.hasNext()) {
	            StructureRecord sr = idRecordIterator.next();
	            shortIdList.add(sr.getId().intValue());
	        }
        } finally {
			// Closed in finally so the id query's result set is released even if reading fails,
			// and before the second query runs.
			idRecordIterator.close();
		}

        // Second pass fetches the full fields for the collected ids. If none survived, shortIdList
        // is empty and the call returns an empty iterator without querying.
        return getRecordIterator(shortIdList, fieldNameList, ordered, null, 0, 0, columnAcceptor, dbCache);
    }

    /**
     * Ties the id acceptor to the CD_ID column so result iterators know which column its test
     * applies to.
     */
    private ColumnAcceptor getColumnAcceptor(final IdAcceptor idAcceptor) {
        return new ColumnAcceptor() {
            @Override
            public IdAcceptor getIdAcceptor() {
                return idAcceptor;
            }

            @Override
            public String getColumnName() {
                assert !idAcceptor.isEverythingAccepted();
                return "cd_id".toUpperCase();
            }
        };
    }

    /**
     * A null idList means every record; an empty one returns an empty iterator before a connection
     * is taken. A filter column always uses the general path. With no id list, code 3 reads by
     * sections, code 8 uses max rows, and other codes run a single query. With an id list, code 8
     * or ordered=true runs one query per id, which yields records in idList order; otherwise IN
     * batches are used, whose row order the SQL leaves open.
     */
    private CloseableExIterator<StructureRecord,PersistenceException> getRecordIterator(
			IntVector idList, final List<String> fieldNameList, boolean ordered, String filterColumn,
			final int filterValue, int maxRecordCount, final ColumnAcceptor acceptor, boolean dbCache)
			throws PersistenceException {

		if (idList != null && idList.size() == 0) {
			return new EmptyCloseableIterator<StructureRecord, PersistenceException>();
		}

		// The connection comes from the current handler and is not closed here; only statements
		// and result sets are.
		final Connection con = ch.getConnection();
		try {
	        Map<String, String> parameters = Maps.newHashMap();
	        final String sqlSelectionString = getSQLSelectionString(con, fieldNameList, filterColumn, dbCache, parameters);

			if (filterColumn == null) {
				// special case if ID list is not given (i.e. all records must be loaded)
				if (idList == null) {
					if (useEmptyIdListBySections()) {
						return getRecordIteratorForEmptyIdListBySections(con, sqlSelectionString, fieldNameList, acceptor, parameters);
					}
					if (useEmptyIdListWithMaxRows()) {
					    return getRecordIteratorForEmptyIdListWithMaxRows(con, sqlSelectionString, fieldNameList, acceptor, parameters);
					}
				} else {
					if (useIdListOneByOne() || ordered) {
						return getRecordIteratorOneByOne(con, sqlSelectionString, idList, fieldNameList, acceptor, parameters);
					}
				}
			}

			final boolean isAutoCommit;
			boolean prevAutoCommit = false;
			// For code 7, auto-commit is turned off while reading. isAutoCommit is true only if it
			// was on before, so closeChain restores it only then.
			if (dbms == 7) {
				// auto-commit is switched off while reading, restored in closeChain()
				prevAutoCommit = con.getAutoCommit();
				if (prevAutoCommit) {
					con.setAutoCommit(false);
				}
			}
			isAutoCommit = prevAutoCommit;

			return new LookAheadIteratorChain<StructureRecord>() {

				// bpos is the index in idList where the next IN batch starts; readInEnded makes
				// the following call return null, ending the chain.
				int bpos;
				boolean readInEnded;

                @Override
                protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue)
                        throws PersistenceException {
					if (readInEnded)
						return null;

					String qstring = sqlSelectionString;
					List<Integer> statementParameters = new ArrayList<Integer>();
					try {
						if (idList != null) {
							StringBuffer sb = new StringBuffer(" WHERE " + TABLE_ALIAS+"."+"cd_id IN (");

							int endPos = bpos + SqlStructureRecordRetriever.MAX_IN_CLAUSE_SIZE;

							// endPos > size - 1 means this batch reaches the end. For example,
							// with 1000 ids, the first batch takes indexes 0 to 999 and stops
							// there.
							if (endPos > idList.size() - 1) {
								endPos = idList.size();
								readInEnded=true;
							}

							// iterate through the records
							for (int x = bpos; x < endPos; x++) {
								int cd_id = idList.get(x);
								if (x != bpos)
									sb.append(',');
								sb.append('?');
								statementParameters.add(cd_id);
							}
							sb.append(')');
							// The IN clause is appended after the SELECT, which has no WHERE of
							// its own when filterColumn is null.
							qstring = sqlSelectionString + sb.toString();
							bpos = endPos;
						} else {
							// Without an id list there is exactly one query, over the whole table
							// or the filtered rows.
							readInEnded=true;
						}

						PreparedStatement pstmt = SqlInjectionSafe.INSTANCE
								.createPreparedStatementSqlInjectionSafe(
										con, qstring, parameters);

						DatabaseOptions.setFetchSize(pstmt, SqlStructureRecordRetriever.FETCH_SIZE, dbms);
						// A maxRecordCount of 0 or less means no row limit.
						if (maxRecordCount > 0) {
							pstmt.setMaxRows(maxRecordCount);
						}
						// Any failure while tuning LOB prefetch is only logged at FINEST; the
						// query still runs.
						if (dbCache) {
							// Prefetch lob columns; the driver specific setter is called via reflection
							try {
								setLobPreFetchSize(pstmt, maxRecordCount, idList);
							} catch (Exception e) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("Lob prefetch size was not set: " + e.getMessage());
								}
							}
						}

						if (logger.isLoggable(Level.FINER)) {
							logger.finer("\nSQL for cache " + tableName
									+ " loading in load() (general case): \n  "
									+ qstring);
						}

						// The public filter overload passes a null id list, so the filter value
						// and IN parameters never compete for position 1 in the shown callers.
						if (filterColumn != null) {
							pstmt.setInt(1, filterValue);
						}
						for (int i = 0; i < statementParameters.size(); i++) {
							pstmt.setInt(i + 1, statementParameters.get(i));
						}

						ResultSet rs = pstmt.executeQuery();
		
						// Each batch has its own statement, so this iterator closes both the
						// result set and the statement.
						return new ResultSetCloseableIterator(rs, fieldNameList, acceptor) {
		            		@Override
		            		public void close() throws PersistenceException {
		                    	try {
									rs.close();
									pstmt.close();
								} catch (SQLException e) {
									throw new PersistenceException(e);
								}
		                	}
		                };
					} catch (SQLException e) {
						System.out.println("msg: " + e.getMessage());
						// The exception carries the SQL text and the placeholder map.
						throw new PersistenceException("SQL failed: "
								+ qstring + ", parameters: " + parameters, e);
					}
				}

				@Override
				protected void closeChain() throws PersistenceException {
                    if (isAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            throw new PersistenceException(e);
                        }
                    }
				}
			};
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Set the lob prefetch size using reflection
	 */
	private void setLobPreFetchSize(PreparedStatement pstmt, int maxRecordCount,
			IntVector idList) throws Exception {
		// Only DBMS code 1 gets a LOB prefetch size. The setter is looked up by name at runtime on
		// the driver's statement class, so nothing here depends on that driver at compile time.
		if (dbms != 1) {
			return;
		}

		Method setLobPreFetchSizeMethod = pstmt.getClass().getMethod("setLobPrefetchSize", Integer.TYPE);
		if (setLobPreFetchSizeMethod == null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Lob prefetch setting method not found.");
			}
			return;
		}
		// maximum rows to be fetched in an iteration
		int maxFetchedRowCount = FETCH_SIZE;
		// Row estimate: FETCH_SIZE, lowered to a positive maxRecordCount when that is smaller, and
		// raised to the id list's size when that is larger.
		if (maxRecordCount != 0 && maxRecordCount < maxFetchedRowCount) {
			maxFetchedRowCount = maxRecordCount;
		}
		// find the maximum record count to be loaded in one go
		if (idList != null && idList.size() > maxFetchedRowCount) {
			maxFetchedRowCount = idList.size();
		}
		// try to find the number of lob columns in the result
		int lobColumnCount = 0;
		// Counts BLOB and CLOB columns from the statement's metadata, before the query is
		// executed.
		ResultSetMetaData rsmd = pstmt.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            if (rsmd.getColumnType(i) == Types.BLOB
                    || rsmd.getColumnType(i) == Types.CLOB) {
            	lobColumnCount++;
            	if (logger.isLoggable(Level.FINEST)) {
					logger.finest(lobColumnCount + " .lob column: " + pstmt.getMetaData().getColumnName(i));
            	}
            }
        }
        if (lobColumnCount == 0) {
        	// if no lob columns are found, no prefetch setting is required
        	return;
        }
		// force gc to make a relatively good approximation of available memory
		System.gc();
		// approximate the prefetch size to be used as the percentage of the avaliable memory
		long lobPrefetchSize = Runtime.getRuntime().freeMemory()
							* MAXIMUM_PERCENTAGE_OF_FREE_MEMORY_USED / 100
							/ maxFetchedRowCount
							/ lobColumnCount;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Calculated lob prefetch size: " + lobPrefetchSize);
		}
		if (lobPrefetchSize < MINIMUM_LOB_FETCH_SIZE) {
			// if prefetch size is below the threshold, no prefetch setting is required
			return;
		}
		if (lobPrefetchSize > MAXIMUM_LOB_FETCH_SIZE) {
			lobPrefetchSize = MAXIMUM_LOB_FETCH_SIZE;
		}
		setLobPreFetchSizeMethod.setAccessible(true);
		setLobPreFetchSizeMethod.invoke(pstmt, (int)lobPrefetchSize);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Lob prefetch size set to : " + lobPrefetchSize);
		}
	}

    /**
     * Prepares cd_id = ? once and re-executes it for each id in list order. Each result set is
     * closed by its own iterator; the statement is closed in closeChain. A duplicate id is queried
     * again.
     */
    private CloseableExIterator<StructureRecord,PersistenceException> getRecordIteratorOneByOne(Connection con,
            final String sqlSelectionString, final IntVector idList, final List<String> fieldNameList,
            final ColumnAcceptor acceptor, final Map<String, String> parameters)
            throws SQLException, PersistenceException {
        String sql = sqlSelectionString + " WHERE " + TABLE_ALIAS+"."+"cd_id" + "= ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName
                        + " loading one by one: \n  " + sql);
        }

        final int size = idList.size();

        final boolean isAutoCommit;
		boolean prevAutoCommit = false;
		// Same code 7 auto-commit handling as the general path, restored in closeChain.
		if (dbms == 7) {
			// auto-commit is switched off while reading, restored in closeChain()
			prevAutoCommit = con.getAutoCommit();
			if (prevAutoCommit) {
				con.setAutoCommit(false);
			}
		}
		isAutoCommit = prevAutoCommit;

        final PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sql, parameters);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started = false;
			private int nextIndex;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue)
                    throws PersistenceException {
                // The first call reads index 0 and later calls advance by one, so the k-th call
                // queries idList[k-1]; once past the end the chain gets null.
                if (!started) {
                    nextIndex = 0;
                    started = true;
                } else {
                	nextIndex++;
                }
                if (nextIndex < size) {
                    try {
                        int nextId = idList.get(nextIndex);
                        pstmt.setInt(1, nextId);
                        final ResultSet rsNext = pstmt.executeQuery();
                        return new ResultSetCloseableIterator(rsNext, fieldNameList, acceptor) {
                    		@Override
                    		public void close() throws PersistenceException {
		                    	try {
									rsNext.close();
								} catch (SQLException e) {
									throw new PersistenceException(e);
								}
		                	}
		                };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                } else {
                    return null;
                }
            }

			@Override
			protected void closeChain() throws PersistenceException {
				try {
                    pstmt.close();
                    if (isAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            throw new PersistenceException(e);
                        }
                    }
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
			}
        };
    }

    /**
     * Keyset paging: each query takes up to 1024 rows with cd_id >= start in ascending order. The
     * next start is one past the last id delivered, so blocks neither overlap nor skip rows,
     * whatever gaps the ids have.
     */
    private CloseableExIterator<StructureRecord,PersistenceException> getRecordIteratorForEmptyIdListWithMaxRows(Connection con,
            final String sqlSelectionString, final List<String> fieldNameList,
            final ColumnAcceptor acceptor, final Map<String, String> parameters)
            throws SQLException, PersistenceException {
        int blockSize = DB_CHUNK_SIZE_MAXROWS;
        String sql = sqlSelectionString + " WHERE " +TABLE_ALIAS+"."+ "cd_id" + ">=? ORDER BY " + TABLE_ALIAS+"."+"cd_id" + " ASC";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName
                        + " loading with max rows: \n  " + sql);
        }

        final PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, sql, parameters);
        DatabaseOptions.setFetchSize(pstmt, DB_CHUNK_SIZE_MAXROWS, dbms);
        // setMaxRows caps each block; the ORDER BY makes that cap cut off the highest ids, which
        // the next block then picks up.
        pstmt.setMaxRows(blockSize);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started = false;
			private int startId;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue)
                    throws PersistenceException {
                final boolean hasMoreRows;

                if (!started) {
                    hasMoreRows = true;
                    // Paging starts at cd_id 1.
                    startId = 1;
                    started = true;
                } else if (lastValue == null) {
                    hasMoreRows = false;
                } else {
                    // Example: a block ending at id 1500 makes the next query start at 1501. If
                    // the id does not grow, as when +1 wraps at Integer.MAX_VALUE, paging stops.
                    int newStartId = lastValue.getId() + 1;
                    hasMoreRows = newStartId > startId;
                    startId = newStartId;
                }
                if (hasMoreRows) {
                    try {
                        pstmt.setInt(1, startId);
                        final ResultSet rsNext = pstmt.executeQuery();
                        return new ResultSetCloseableIterator(rsNext, fieldNameList, acceptor) {
                    		@Override
                    		public void close() throws PersistenceException {
		                    	try {
									rsNext.close();
								} catch (SQLException e) {
									throw new PersistenceException(e);
								}
		                	}
		                };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                } else {
                    return null;
                }
            }

			@Override
			protected void closeChain() throws PersistenceException {
				try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
			}
        };
    }

    /**
     * Reads MIN and MAX cd_id, then queries half-open ranges [id, id + 2000) until the start
     * passes MAX. For example, with min 5 and max 4100, the ranges are [5,2005), [2005,4005) and
     * [4005,6005). Sparse ids can yield empty ranges.
     */
    private CloseableExIterator<StructureRecord,PersistenceException> getRecordIteratorForEmptyIdListBySections(Connection con,
            String statement, final List<String> fieldNameList, final ColumnAcceptor acceptor,
            final Map<String, String> parameters)
            throws SQLException, PersistenceException {
        int minid=-1;
        int maxid=-1;
        int blockSize = DB_CHUNK_SIZE_SECTIONS;
        
        // Both aggregate statements are closed in finally before the paging statement is prepared.
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, GET_MIN_ID_SQL, tableName);
		try {
            ResultSet rs = stmt.executeQuery();
            try {
                // On an empty table the aggregate still returns one row with NULL, which getInt
                // reads as 0, so a single range [0,2000) is queried.
                if (rs.next()) {
                    minid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get lowest cd_id");
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, GET_MAX_ID_SQL, tableName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    maxid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get highest cd_id");
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }

        statement += " WHERE " +TABLE_ALIAS+"."+ "cd_id" + ">=? AND " +
			TABLE_ALIAS+"."+ "cd_id" + "<?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName
                        + " loading by sections: \n  " + statement);
        }
        final int lastid = maxid;
        final int firstid = minid;

        final PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                con, statement, parameters);
        DatabaseOptions.setFetchSize(pstmt, DB_CHUNK_SIZE_SECTIONS, dbms);

        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started = false;
			private int current_id;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(StructureRecord lastValue)
                    throws PersistenceException {
                if (!started) {
                    current_id = firstid;
                    started = true;
                }
                if (current_id <= lastid) {
                    try {
                        pstmt.setInt(1, current_id);
                        pstmt.setInt(2, current_id + DB_CHUNK_SIZE_SECTIONS);
                        final ResultSet rsNext = pstmt.executeQuery();
                        // The start advances only after the query has executed without error.
                        current_id += DB_CHUNK_SIZE_SECTIONS;
                        return new ResultSetCloseableIterator(rsNext, fieldNameList, acceptor) {
                    		@Override
                    		public void close() throws PersistenceException {
		                    	try {
									rsNext.close();
								} catch (SQLException e) {
									throw new PersistenceException(e);
								}
		                	}
		                };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                } else {
                    return null;
                }
            }

			@Override
			protected void closeChain() throws PersistenceException {
				try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
			}
        };
    }

    @Override
    public CloseableExIterator<StructureRecord,PersistenceException> getRecordIterator(List<String> fieldNameList,
            String filterColumn, int filterValue, int maxRecordCount)
            throws PersistenceException {
        // Filtered read: no id list, no ordering, no acceptor and no cache hint. It is a single
        // query with WHERE column = value, capped at maxRecordCount rows when that is positive.
        return getRecordIterator(null, fieldNameList, false, filterColumn, filterValue, maxRecordCount, null, false);
    }

	@Override
	public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
			List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache) throws PersistenceException {
		// Always unordered, so with a non-empty id list and a DBMS code other than 8 it reads in
		// IN batches.
		return getRecordIterator(idList, fieldNameList, false, acceptor, dbCache);
	}
}
