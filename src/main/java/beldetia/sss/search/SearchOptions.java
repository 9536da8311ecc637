package beldetia.sss.search;

public class SearchOptions {
}
