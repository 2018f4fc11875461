/*
 * Holds, as one immutable value, seven booleans: a display flag for each of four address books and
 * a sync flag for three of them, with no sync flag for the company book. equals and hashCode cover
 * all seven fields, so two instances built from separate server answers compare equal only when
 * every flag matches. The getters box the primitive fields, so they never return null.
 */
package app.account;

/**
 * Display and sync flags of the server's address books (company, shared, private, customer), as
 * the server reports them at login and in the account status.
 */
public class DisplayFlags {

    private final boolean dispCompany;
    private final boolean dispShare;
    private final boolean dispPrivate;
    private final boolean dispCustomer;
    private final boolean syncShare;
    private final boolean syncPrivate;
    private final boolean syncCustomer;

    /**
     * All seven arguments are positional booleans (four display flags, then three sync flags), so
     * a swapped pair still compiles and silently mixes up two flags.
     */
    public DisplayFlags(boolean dispCompany, boolean dispShare, boolean dispPrivate, boolean dispCustomer, boolean syncShare, boolean syncPrivate, boolean syncCustomer) {
        this.dispCompany = dispCompany;
        this.dispShare = dispShare;
        this.dispPrivate = dispPrivate;
        this.dispCustomer = dispCustomer;
        this.syncShare = syncShare;
        this.syncPrivate = syncPrivate;
        this.syncCustomer = syncCustomer;
    }

    public Boolean getDispCompany() {
        return dispCompany;
    }

    public Boolean getDispShare() {
        return dispShare;
    }

    public Boolean getDispPrivate() {
        return dispPrivate;
    }

    public Boolean getDispCustomer() {
        return dispCustomer;
    }

    public Boolean getSyncShare() {
        return syncShare;
    }

    public Boolean getSyncPrivate() {
        return syncPrivate;
    }

    public Boolean getSyncCustomer() {
        return syncCustomer;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof DisplayFlags)) {
            return false;
        }
        DisplayFlags other = (DisplayFlags) obj;
        return dispCompany == other.dispCompany && dispShare == other.dispShare && dispPrivate == other.dispPrivate
                && dispCustomer == other.dispCustomer && syncShare == other.syncShare && syncPrivate == other.syncPrivate
                && syncCustomer == other.syncCustomer;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the same seven fields that equals compares, so equal objects hash
        // alike. A new flag must go into both methods.
        return java.util.Arrays.hashCode(new boolean[] {dispCompany, dispShare, dispPrivate, dispCustomer, syncShare, syncPrivate, syncCustomer});
    }
}
