package account;

/**
 * Account type of a contact or group as a bitmask. Private, Share and Customer are the server's
 * type codes, kept in RawContacts sync2, Data data_sync1/data_sync2 and Groups sync2; a contact
 * in groups of several types carries their codes ORed. Device stands for the contacts of the
 * other accounts on the device. The combined constants name each union of bits.
 */
public enum AccountType {

    Invalid(0),
    Private(1),
    Share(2),
    PrivateShare(3),
    Customer(4),
    PrivateCustomer(5),
    ShareCustomer(6),
    Server(7),
    Device(8),
    DevicePrivate(9),
    DeviceShare(10),
    DeviceSharePrivate(11),
    DeviceCustomer(12),
    DevicePrivateCustomer(13),
    DeviceShareCustomer(14),
    All(15);

    private final int bits;

    AccountType(int bits) {
        this.bits = bits;
    }

    public Integer getValue() {
        return bits;
    }

    /** True when every bit of the given type is set here. */
    public boolean contains(AccountType type) {
        return type.bits != 0 && (bits & type.bits) == type.bits;
    }

    /** The type with exactly these bits; Invalid for none or an unknown value. */
    public static AccountType fromValue(int bits) {
        for (AccountType type : values()) {
            if (type.bits == bits) {
                return type;
            }
        }
        return Invalid;
    }

    public static AccountType fromCode(Integer code) {
        return code == null ? Invalid : fromValue(code.intValue());
    }

    /** A server group type: its code as text, or the constant's name in any case. */
    public static AccountType fromName(String name) {
        if (name == null) {
            return Invalid;
        }
        for (AccountType type : values()) {
            if (type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        try {
            return fromValue(Integer.parseInt(name.trim()));
        } catch (NumberFormatException e) {
            return Invalid;
        }
    }
}
