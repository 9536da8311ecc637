/*
 * Parses configuration text into an ordered list of standardizer actions when it is constructed.
 * The text is split on ".." or line breaks, and blank pieces are skipped. Each trimmed token is
 * matched case-insensitively against the actionStringToken of the known action classes, and the
 * matching class is built through its Map constructor with null. Standardizer runs the list in
 * order and copies a configuration by re-parsing getConfigText.
 */
package beldetia.standardizer.configuration;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.MapReactionAction;
import beldetia.standardizer.actions.StripSaltsAction;
import beldetia.util.standardizer.RLogicCleanerAction;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The actions of a standardizer configuration. The text names one action a line (or separates
 * them by ".."), each by the action string token of its StandardizerActionInfo.
 */
public class StandardizerConfiguration {

    /**
     * Search order of createAction; each listed class must carry StandardizerActionInfo and
     * declare a constructor taking a Map.
     */
    private static final List<Class<? extends StandardizerAction>> KNOWN_ACTIONS =
            List.of(AromatizeAction.class, StripSaltsAction.class, MapReactionAction.class, RLogicCleanerAction.class);

    private final String configText;

    private final List<StandardizerAction> actions = new ArrayList<StandardizerAction>();

    public StandardizerConfiguration(String configText) {
        // Null text is kept as empty, which yields no actions.
        this.configText = configText == null ? "" : configText;
        // "stripsalts\naromatize" and "stripsalts..aromatize" both give StripSaltsAction then
        // AromatizeAction; "\r\n" endings split the same way.
        for (String token : this.configText.split("\\.\\.|\\r?\\n")) {
            if (!token.trim().isEmpty()) {
                actions.add(createAction(token.trim()));
            }
        }
    }

    public String getConfigText() {
        return configText;
    }

    public List<StandardizerAction> getActions() {
        // Read-only view; the list is filled only in the constructor.
        return Collections.unmodifiableList(actions);
    }

    private static StandardizerAction createAction(String token) {
        for (Class<? extends StandardizerAction> type : KNOWN_ACTIONS) {
            if (type.getAnnotation(StandardizerActionInfo.class).actionStringToken().equalsIgnoreCase(token)) {
                try {
                    Constructor<? extends StandardizerAction> constructor = type.getDeclaredConstructor(Map.class);
                    constructor.setAccessible(true);
                    // The cast to Object passes null as the one params argument rather than as a
                    // null varargs array.
                    return constructor.newInstance((Object) null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create standardizer action " + token, e);
                }
            }
        }
        throw new IllegalArgumentException("Unknown standardizer action: " + token);
    }
}
