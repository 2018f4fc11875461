/*
 * Maps the stored export setting value to a Java charset name; fromValue turns a stored integer
 * back into a constant.
 */
package options;

/**
 * Character set of exported vCards (setting CONTACT_EXPORT).
 */
public enum CharsetType {

    SHIFT_JIS(0, "Shift_JIS"),
    UTF_8(1, "UTF-8");

    private final int value;
    private final String charsetName;

    CharsetType(int value, String charsetName) {
        this.value = value;
        this.charsetName = charsetName;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * A standard charset name, usable with java.nio.charset.Charset.forName.
     */
    public String getCharsetName() {
        return charsetName;
    }

    /** Unknown values give SHIFT_JIS. */
    public static CharsetType fromValue(int value) {
        for (CharsetType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return SHIFT_JIS;
    }
}
