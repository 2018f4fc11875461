package options;

/**
 * Colour theme of the screens (setting DISPLAY_COLOR): NORMAL, or BUSINESS, which every screen
 * draws with its alternate resources.
 */
public enum DisplayColor {

    NORMAL(0),
    BUSINESS(1);

    private final int value;

    DisplayColor(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /** Unknown values give NORMAL. */
    public static DisplayColor fromValue(int value) {
        for (DisplayColor color : values()) {
            if (color.value == value) {
                return color;
            }
        }
        return NORMAL;
    }
}
