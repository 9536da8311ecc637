package beldetia.sss.screen.options;

import beldetia.sss.search.SearchOptions;

/**
 * The screen options that go with the search options.
 *
 * @throws IllegalArgumentException for a duplicate search, which screens by fingerprint only
 */
public class DefaultScreenOptions extends ScreenOptions {

    public DefaultScreenOptions(SearchOptions options) {
        super(options.getSearchType() == 6);
        if (options.getSearchType() == 5) {
            throw new IllegalArgumentException("Duplicate search has no screen descriptor options");
        }
    }
}
