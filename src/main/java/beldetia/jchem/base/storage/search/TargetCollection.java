package beldetia.jchem.base.storage.search;

public class TargetCollection {
}
