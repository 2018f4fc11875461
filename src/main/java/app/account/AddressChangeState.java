/*
 * Maps the numeric change_state codes in server replies to enum values; each constant carries its
 * code, and fromCode finds a constant by that code.
 */
package app.account;

public enum AddressChangeState {

    UNCHANGED(0),
    ADD(1),
    UPDATE(2),
    DELETE(3);


    //----------------------
    // メンバ変数
    //----------------------
    private Integer code;


    //----------------------
    // メンバ関数
    //----------------------
    AddressChangeState(Integer code) {
        this.code = code;
    }

    /**
     * コード値からenum値取得
     * @param code コード値
     * @return enum値
     */
    public static AddressChangeState fromCode(Integer code) {
        // The lookup scans the constants in order. For example, fromCode(2) gives UPDATE, while
        // null or an unlisted code such as 7 gives null.
        for (AddressChangeState type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
