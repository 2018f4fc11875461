package contactdata;

import account.AccountType;

/**
 * One raw contact of the old web DB with the extra fields of its original_data row, as the
 * upgrade carries it into the device's contacts.
 */
public class RawContactRecord {

    public int id;
    public int contactIdDev;
    public int contactIdSvr;
    public AccountType accountType;
    public String syncTime;
    public String bloodType;
    public String zodiac;
    public String workAssign;
    public String workSkill;
    public String workHistory;
}
