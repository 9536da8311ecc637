package beldetia.sss.screen.options;

import beldetia.sss.search.SearchOptions;

public class DefaultScreenOptions extends ScreenOptions {

    public DefaultScreenOptions(SearchOptions options) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
