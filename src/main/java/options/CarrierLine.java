package options;

/**
 * Number of lines of each contact cell in the lists (setting DISPLAY_CONTACT_CELLLINE).
 */
public enum CarrierLine {

    LINE2(0),
    LINE3(1);

    private final int value;

    CarrierLine(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /** Unknown values give LINE2. */
    public static CarrierLine fromValue(int value) {
        for (CarrierLine line : values()) {
            if (line.value == value) {
                return line;
            }
        }
        return LINE2;
    }
}
