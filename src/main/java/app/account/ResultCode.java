package app.account;

/**
 * Result of a request to the web address book. ERROR_CODE_nnn stands for the server's
 * X-Error-Status nnn.
 */
public enum ResultCode {

    SUCCESS(null),
    ERROR_CODE_100("100"),
    ERROR_CODE_101("101"),
    ERROR_CODE_102("102"),
    ERROR_CODE_103("103"),
    ERROR_CODE_104("104"),
    ERROR_CODE_105("105"),
    ERROR_CODE_109("109"),
    ERROR_CODE_110("110"),
    ERROR_CODE_113("113"),
    ERROR_CODE_200("200"),
    ERROR_CODE_201("201"),
    ERROR_CODE_202("202"),
    ERROR_CODE_203("203"),
    ERROR_CODE_204("204"),
    ERROR_CODE_900("900"),
    ERROR_OTHER(null),
    NOT_LOGIN(null),
    INTERRUPTED_ERROR(null),
    PARAM_ERROR(null);

    private final String code;

    ResultCode(String code) {
        this.code = code;
    }

    /**
     * An unknown code gives ERROR_OTHER.
     */
    public static ResultCode fromCode(String code) {
        for (ResultCode result : values()) {
            if (result.code != null && result.code.equals(code)) {
                return result;
            }
        }
        return ERROR_OTHER;
    }
}
