package beldetia.jchem.db;

/**
 * MySQL table types a property table or structure table can be created with.
 */
public interface TableTypeConstants {

    /** The server's default engine. */
    int MYSQL_TABLE_TYPE_DEFAULT = 0;

    int MYSQL_TABLE_TYPE_INNODB = 1;

    int MYSQL_TABLE_TYPE_MYISAM = 2;
}
