package beldetia.sss.search.options;

public enum TautomerTransformationMode {
    /** Tautomers are equal when their standard InChI keys are. */
    GENERIC("generic");

    private final String optionString;

    TautomerTransformationMode(String optionString) {
        this.optionString = optionString;
    }

    public String getOptionString() {
        return optionString;
    }

    public static TautomerTransformationMode getDefault() {
        return GENERIC;
    }

    /**
     * @throws IllegalArgumentException for an option string no mode has
     */
    public static TautomerTransformationMode getType(String optionString) {
        for (TautomerTransformationMode mode : values()) {
            if (mode.optionString.equalsIgnoreCase(optionString)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown tautomer equality mode: " + optionString);
    }
}
