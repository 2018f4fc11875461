package app.api;

/**
 * Address pages of the web address book.
 */
public enum AddressKind {
    COMPANY,
    SHARE,
    PRIVATE,
    CUSTOMER
}
