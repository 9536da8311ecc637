package beldetia.jchem.base.search.context;

public class ConfigurationContext {
}
