package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.sql.Types;
import java.util.Map;

public class CdTableFieldHandler {
	private CdTableField cdTableField;
	
	public CdTableFieldHandler(CdTableField cdTableField){
		this.cdTableField=cdTableField;
	}


    /**
     * Only BLOB and VARCHAR get a size suffix; every other type gets an empty string. A VARCHAR of
     * size 100 becomes "(4000)" for dbms type 1, and size 1000 becomes "(255)" for dbms type 4.
     */
    private String getSizeString(int sqlType, int dbmsType){
        if(sqlType==Types.BLOB && dbmsType==6){
            return "(1M)";
        }
        if(sqlType==Types.VARCHAR){
            int size = cdTableField.getSize();
            if(dbmsType==1&&size<4000)
                size = 4000;
            if(dbmsType==4&&size>255)
                size = 255;
                
            return "("+String.valueOf(size)+")";
        }
        return "";
    }
	/**
	 * get a string representing this field of the CREATE TABLE sql script
	 */
    public String getCreateTableScript(TypeConverter tc, int dbmsType){
        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(sqlType);        
        return   cdTableField.getFieldName()+
            " "+localType+getSizeString(sqlType,dbmsType)+
            (cdTableField.isNullable()?"":" NOT NULL");
    }

    /**
     * Gets the createIndex script for the field
     * @param tableName table name where this field belongs to
     * @return null if no createIndex script needed or the script
     */
    public String getCreateIndexScript(String tableName, int dbmsType, Map<String,String> parameters){
        
        String indexNamePostFix = cdTableField.getIndexPostFix();
    	// A null postfix means this field has no index, so callers must handle a null script.
    	if(indexNamePostFix==null){
    		return null;
    	}

        // Both names are written into the caller's map, so the returned SQL must be prepared with
        // that same map.
        parameters.put("INDEXNAME",TableInfo.getIndexNamePrefix(dbmsType, tableName)+"_"+indexNamePostFix);
        parameters.put("TABLENAME",tableName);
		StringBuffer sb=new StringBuffer();
		sb.append("CREATE INDEX [INDEXNAME]");
		
    	sb.append(" ON [TABLENAME] (")
    		.append(cdTableField.getFieldName())
    		.append(")");		
		return sb.toString();
    }
    
	/**
	 * get a string representing this field of the ALTER TABLE sql script
	 */
	public String getAlterTableScript(TypeConverter tc, int dbmsType){
        final int sqlType=cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(sqlType);        
        StringBuilder sb=new StringBuilder(cdTableField.getFieldName()+" "+localType);
        sb.append(getSizeString(sqlType,dbmsType));

       	// Dbms types 6, 5 and 9 get no explicit NULL keyword; all other types do.
       	if (cdTableField.isNullable()) {
        	// some databases do not accept an explicit NULL option here
        	if(dbmsType!=6&&dbmsType!=5&&dbmsType!=9){
           		sb.append(" NULL");
        	}
       	} else {
    		// integer columns get a default value before the NOT NULL constraint
    		if(sqlType==Types.INTEGER&&dbmsType!=4){
    			sb.append(" DEFAULT 0 ");
    		}
    		sb.append(" NOT NULL");
		}
		return sb.toString();
	}

	
	/**
	 * Finalization part of the ALTER TABLE sql script for this field.
	 * @return always null, no finalization is needed
	 */
	public String getAlterTableScriptFinalization(int dbmsType){
		// Always null, for every dbms type.
		return null;
	}
	
}
