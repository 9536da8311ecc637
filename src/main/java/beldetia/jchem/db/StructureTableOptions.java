package beldetia.jchem.db;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.sss.search.options.TautomerTransformationMode;
import java.util.Map;

public class StructureTableOptions {

    public String getName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public void setName(String name) { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getTableType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getStructureColumnType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getFpNumberOfInts() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getFpNumberOfOnes() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getFpNumberOfEdges() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public StructuralKeyConfig getStructuralKeyConfig() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getExtraColumnDefinitions() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getMysqlTableType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getStandardizerConfig() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isAbsoluteStereo() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isTautomerDuplicateChecking() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isDuplicateFiltering() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public CacheUpdaterType getCacheUpdaterType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public TautomerTransformationMode getTautomerEqualityMode() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public Map<String, String> getChemTermColsConfig() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public static class StructuralKeyConfig {

        public int getNumberOfIntegersNeeded() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

        public String getConfig() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }
    }
}
