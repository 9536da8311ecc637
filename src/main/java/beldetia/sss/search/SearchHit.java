package beldetia.sss.search;

public class SearchHit {
}
