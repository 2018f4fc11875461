package config;

/**
 * Distribution of the app, named by the string resource account_type.
 */
public enum AppFlavor {

    GOOGLE_PLAY,
    AU_SMART_PASS,
    NEOS;

    /** The constant of that name in any case; anything else gives GOOGLE_PLAY. */
    public static AppFlavor fromString(String name) {
        for (AppFlavor flavor : values()) {
            if (flavor.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return flavor;
            }
        }
        return GOOGLE_PLAY;
    }
}
