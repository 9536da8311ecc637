package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;

/**
 * Compares screen descriptors held as bit strings: a target passes when it has every bit of the
 * query (in a superstructure search: when the query has every bit of the target).
 */
public class ScreenHandlerBytes {

    public boolean isPassed(byte[] query, byte[] target, ScreenOptions options) {
        int n = Math.max(query.length, target.length);
        for (int i = 0; i < n; i++) {
            int q = i < query.length ? query[i] : 0;
            int t = i < target.length ? target[i] : 0;
            if ((options.isSuperstructure() ? t & ~q : q & ~t) != 0) {
                return false;
            }
        }
        return true;
    }
}
