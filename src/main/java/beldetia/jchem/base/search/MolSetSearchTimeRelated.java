package beldetia.jchem.base.search;

class MolSetSearchTimeRelated {
}
