package beldetia.jchem.base.storage.update;

import java.util.Map;

/**
 * One row of a structure table: the values of the requested fields, by field name.
 */
public class StructureRecord {

    private final Map<String, Object> values;

    public StructureRecord(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * The row's cd_id, or null where it was not requested.
     */
    public Integer getId() {
        Object id = values.get("CD_ID");
        return id == null ? null : ((Number) id).intValue();
    }

    public Object getValue(String fieldName) {
        return values.get(fieldName);
    }
}
