/*
 * Holds one contact's names, phones, emails, addresses, events, groups, photo and extended profile
 * fields, and moves them between JSON, a cursor of contact data rows, and a batch of insert
 * operations. fromJson turns one JSON object into a single-contact list, while fromCursor walks
 * data rows, each carrying one mime type, and groups them by contact id. clone gives a copy whose
 * row lists and row objects are new, so edits to it leave the source untouched. saveToDevice
 * queues every part into one ContactBatch, resolving groups by title against the target account,
 * and commits once.
 */
package app.contact;

import account.AccountType;
import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.ContactRow;
import account.model.ContactsUtil;
import account.model.DataReader;
import account.model.DataRow;
import account.model.EmailData;
import account.model.ExtendedProfileRow;
import account.model.GroupColumns;
import account.model.Nickname;
import account.model.Note;
import account.model.OrganizationRow;
import account.model.PhotoData;
import account.model.RelationData;
import account.model.StringPair;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import app.data.ContactsManager;
import app.log.ContactBatch;
import app.log.LogBuilder;
import app.log.SafeJsonObject;
import app.log.StringUtils;
import app.query.ContactQueryBuilder;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactData implements Cloneable {

    public String                  sourceId         = "";
    public String                  contactId        = "";
    public String                  displayName      = "";
    public String                  accountName      = "";
    public AccountType            accountType      = AccountType.Device;
    /**
     * Carries the contact row's custom ringtone: fromCursor reads it from the contact row and
     * saveToDevice writes it back only when non-empty.
     */
    public String                  sourceAccount    = "";
    public StructuredName          name             = new StructuredName(null);
    public Note                    note             = new Note(null);
    public PhotoData               photo            = new PhotoData(null);
    public Nickname                nickname         = new Nickname(null);
    public ArrayList<DataReader>   phones           = new ArrayList<>();
    /**
     * Set true by fromJson and fromCursor once any phone has a non-empty label; nothing resets or
     * recomputes it when phones is edited directly.
     */
    public boolean                 hasPrimaryPhone  = false;
    public ArrayList<EmailData>    emails           = new ArrayList<>();
    /**
     * Same pattern as hasPrimaryPhone, but the test is a non-empty email value rather than a
     * label.
     */
    public boolean                 hasPrimaryEmail  = false;
    public ArrayList<StructuredPostalRow> addresses       = new ArrayList<>();
    public ArrayList<OrganizationRow> organizations   = new ArrayList<>();
    public ArrayList<ContactReader> instantMessages = new ArrayList<>();
    public boolean                 starred          = false;
    /**
     * Read from and written to the extended profile row's flag, not the contact row.
     */
    public boolean                 pinned           = false;
    /**
     * company, phoneticCompany and jobTitle hold the extended profile row's work assignment, work
     * skill and work history, as fromJson, fromCursor and saveToDevice map them.
     */
    public String                  company          = "";
    public String                  phoneticCompany  = "";
    public String                  jobTitle         = "";
    /**
     * nameStyle and phoneticNameStyle hold the localized names of the extended profile row's blood
     * type and star sign; they stay empty when the row holds UNSET, and saveToDevice passes them
     * on only when non-empty.
     */
    public String                  nameStyle        = "";
    public String                  phoneticNameStyle= "";
    /**
     * Holds both the top-level birthday read by fromJson and any further event rows, in the order
     * they were read.
     */
    public ArrayList<BirthdayData> events           = new ArrayList<>();
    public ArrayList<UrlEntry>     websites         = new ArrayList<>();
    public ArrayList<RelationData> relations        = new ArrayList<>();
    /**
     * Each entry describes one group: label and value are the group's account pair, source its
     * account type, sourceId its id and displayName its title; saveToDevice looks groups up by
     * displayName alone.
     */
    public ArrayList<ContactInfo>  groups           = new ArrayList<>();
    public int                     dataVersion      = 0;

    @Override
    public ContactData clone() {

        try {
            // super.clone gives a shallow copy, so strings, flags and accountType are shared as
            // is; every mutable field below is then replaced by a new object so the clone's lists
            // and rows are independent of this one's.
            ContactData clone = (ContactData) super.clone();
            clone.name = new StructuredName(null);
            clone.name.setFamilyName(this.name.getFamilyName());
            clone.name.setMiddleName(this.name.getMiddleName());
            clone.name.setGivenName(this.name.getGivenName());
            clone.name.setPhoneticGivenName(this.name.getPhoneticGivenName());
            clone.name.setPhoneticMiddleName(this.name.getPhoneticMiddleName());
            clone.name.setPhoneticFamilyName(this.name.getPhoneticFamilyName());
            clone.name.setPrefix(this.name.getPrefix());
            clone.name.setSuffix(this.name.getSuffix());
            clone.phones = new ArrayList<>();
            // Each row is rebuilt with a null cursor and only the properties set here; a property
            // of a row type that these loops do not copy does not reach the clone, so a new
            // property must be added here too.
            for (Object dataRow : this.phones) {
                DataReader src = (DataReader)dataRow;
                DataReader dst = new DataReader(null);
                dst.setValue(src.getValue());
                dst.setLabel(src.getLabel());
                clone.phones.add(dst);
            }
            clone.emails = new ArrayList<>();
            for (final Object dataRow : this.emails) {
                EmailData src = (EmailData) dataRow;
                EmailData dst = new EmailData(null);
                dst.setValue(src.getValue());
                dst.setLabel(src.getLabel());
                clone.emails.add(dst);
            }
            clone.addresses = new ArrayList<>();
            for (final Object dataRow : this.addresses) {
                StructuredPostalRow src = (StructuredPostalRow) dataRow;
                StructuredPostalRow dst = new StructuredPostalRow(null);
                dst.setCity(src.getCity());
                dst.setCountry(src.getCountry());
                dst.setType(src.getLabel());
                dst.setNeighborhood(src.getNeighborhood());
                dst.setPostcode(src.getPostcode());
                dst.setRegion(src.getRegion());
                dst.setStreet(src.getStreet());
                clone.addresses.add(dst);
            }
            clone.organizations = new ArrayList<>();
            for (final Object dataRow : this.organizations) {
                OrganizationRow src = (OrganizationRow) dataRow;
                OrganizationRow dst = new OrganizationRow(null);
                dst.setCompany(src.getCompany());
                dst.setDepartment(src.getDepartment());
                dst.setTitle(src.getTitle());
                clone.organizations.add(dst);
            }
            clone.instantMessages = new ArrayList<>();
            for (final Object dataRow : this.instantMessages) {
                ContactReader src = (ContactReader) dataRow;
                ContactReader dst = new ContactReader(null);
                dst.setValue(src.getValue());
                dst.setLabel(src.getLabel());
                dst.setProtocol(src.getLabel());
                clone.instantMessages.add(dst);
            }
            clone.note = new Note(null);
            clone.note.setNote(this.note.getNote());
            clone.nickname = new Nickname(null);
            clone.nickname.setNickname(this.nickname.getNickname());
            clone.events = new ArrayList<>();
            for (final Object dataRow : this.events) {
                BirthdayData src = (BirthdayData) dataRow;
                BirthdayData dst = new BirthdayData(null);
                dst.setDate(src.getDate());
                dst.setType(src.getType());
                clone.events.add(dst);
            }
            clone.websites = new ArrayList<>();
            for (final Object dataRow : this.websites) {
                UrlEntry src = (UrlEntry) dataRow;
                UrlEntry dst = new UrlEntry(null);
                dst.setValue(src.getValue());
                dst.setLabel(src.getLabel());
                clone.websites.add(dst);
            }
            clone.groups = new ArrayList<>();
            // Groups are plain ContactInfo objects, so their five fields are copied directly.
            for (final ContactInfo contactInfo : this.groups) {
                ContactInfo src = contactInfo;
                ContactInfo dst = new ContactInfo();
                dst.label = src.label;
                dst.value = src.value;
                dst.source = src.source;
                dst.sourceId = src.sourceId;
                dst.displayName = src.displayName;
                clone.groups.add(dst);
            }
            clone.photo = new PhotoData(null);
            clone.photo.setPhoto(this.photo.getPhoto(false));
            clone.relations = new ArrayList<>();
            for (final Object dataRow : this.relations) {
                RelationData src = (RelationData) dataRow;
                RelationData dst = new RelationData(null);
                dst.setValue(src.getValue());
                dst.setLabel(src.getLabel());
                clone.relations.add(dst);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is rethrown as
            // InternalError so clone need not declare a checked exception.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Always returns a list of exactly one contact, even when source holds none of the expected
     * data, in which case every field keeps its initial empty value.
     */
    public static List fromJson(SafeJsonObject source, SparseArray groupData) {

        List destination = new ArrayList<>();
        ContactData newData = new ContactData();

        // Each list section follows the same steps: read the array, re-serialize each element to a
        // string and wrap it in SafeJsonObject, turn it into a cursor and build a row from it; a
        // null array skips the section and a null cursor skips the element.
        JSONArray phones = DataReader.readPhoneList(source);
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                try {
                    Cursor c = DataReader.createCursorFromValues(new SafeJsonObject(phones.getJSONObject(i).toString()));
                    if (c != null) {
                        DataReader phone = new DataReader(c);
                        // hasPrimaryPhone becomes true when any phone carries a non-empty label; a
                        // contact whose phones all have empty labels keeps false.
                        if (StringUtils.isNotEmpty(phone.getLabel())) {
                            newData.hasPrimaryPhone = true;
                        }
                        newData.phones.add(phone);
                    }
                } catch (JSONException e) {
                    // A malformed element is logged and skipped, and the loop goes on, so the
                    // other elements of the array still load.
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        JSONArray emails = EmailData.readEmailList(source);
        if (emails != null) {
            for (int i = 0; i < emails.length(); i++) {
                try {
                    Cursor c = EmailData.createCursorFromValues(new SafeJsonObject(emails.getJSONObject(i).toString()));
                    if (c != null) {
                        EmailData email = new EmailData(c);
                        if (StringUtils.isNotEmpty(email.getValue())) {
                            newData.hasPrimaryEmail = true;
                        }
                        newData.emails.add(email);
                    }
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        JSONArray addresses = StructuredPostalRow.readAddressList(source);
        if (addresses != null) {
            for (int i = 0; i < addresses.length(); i++) {
                try {
                    Cursor c = StructuredPostalRow.createCursorFromValues(new SafeJsonObject(addresses.getJSONObject(i).toString()));
                    if (c != null) {
                        StructuredPostalRow address = new StructuredPostalRow(c);
                        newData.addresses.add(address);
                    }
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        // The top-level birthday is added before the event list is read, so when present it is
        // always the first entry of events.
        Cursor cursor = BirthdayData.entityToCursor(source);
        if (cursor != null) {
            BirthdayData birthday = new BirthdayData(cursor);
            newData.events.add(birthday);
        }

        JSONArray events = BirthdayData.readEventList(source);
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                try {
                    Cursor c = BirthdayData.createCursorFromValues(new SafeJsonObject(events.getJSONObject(i).toString()));
                    if (c != null) {
                        BirthdayData event = new BirthdayData(c);
                        newData.events.add(event);
                    }
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        JSONArray imRows = ContactReader.readImList(source);
        if (imRows != null) {
            for (int i = 0; i < imRows.length(); i++) {
                try {
                    Cursor c = ContactReader.toCursor(new SafeJsonObject(imRows.getJSONObject(i).toString()));
                    if (c != null) {
                        ContactReader im = new ContactReader(c);
                        newData.instantMessages.add(im);
                    }
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        JSONArray websites = UrlEntry.readUrlList(source);
        if (websites != null) {
            for (int i = 0; i < websites.length(); i++) {
                try {
                    Cursor c = UrlEntry.createCursorFromValues(new SafeJsonObject(websites.getJSONObject(i).toString()));
                    if (c != null) {
                        UrlEntry  website = new UrlEntry  (c);
                        newData.websites.add(website);
                    }
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        JSONArray relations = RelationData.readRelationList(source);
          if (relations != null) {
            for (int i = 0; i < relations.length(); i++) {
                try {
                    Cursor c = RelationData.createCursorFromValues(new SafeJsonObject(relations.getJSONObject(i).toString()));
                    if (c != null) {
                        RelationData relation = new RelationData(c);
                        newData.relations.add(relation);
                    }
                } catch (JSONException e) {
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }

        // Single-value parts replace the initial empty objects only when a cursor can be built;
        // otherwise the defaults from the field initializers remain.
        cursor = Nickname.entityToCursor(source);
        if (cursor != null) {
            newData.nickname = new Nickname(cursor);
        }

        cursor = OrganizationRow.buildFallbackCursor(source);
        if (cursor != null) {
            OrganizationRow organization = new OrganizationRow(cursor);
            newData.organizations.add(organization);
        }

        // The extended profile row feeds five string fields and pinned; blood type and star sign
        // are copied only when not UNSET, while the work fields and the flag are copied whatever
        // they hold.
        cursor = ExtendedProfileRow.toCursor(source);
        if (cursor != null) {
            ExtendedProfileRow organization = new ExtendedProfileRow(cursor);
            if (!organization.getBloodType().equals(ExtendedProfileRow.BloodType.UNSET)) {
                newData.nameStyle = organization.getBloodType().getLocalizedName();
            }
            newData.company = organization.getWorkAssign();
            newData.jobTitle = organization.getWorkHistory();
            newData.phoneticCompany = organization.getWorkSkill();
            if (!organization.getStarSign().equals(ExtendedProfileRow.StarSign.UNSET)) {
                newData.phoneticNameStyle = organization.getStarSign().getLocalizedName();
            }
            newData.pinned = organization.getFlag();

        }

        cursor = StructuredName.entityToCursor(source);
        if (cursor != null) {
            newData.name = new StructuredName(cursor);
        }

        cursor = PhotoData.entityToCursor(source);
        if (cursor != null) {
            newData.photo = new PhotoData(cursor);
        }

        destination.add(newData);

        return destination;
    }

    /**
     * Returns contacts in the order each contact id first appears in the cursor; rows of one
     * contact need not be adjacent, because contactMap finds the object built for an earlier row.
     */
    public static List fromCursor(Cursor cursor, SparseArray groupData) {

        List contacts = new ArrayList<>();
        SparseArray<ContactData> contactMap = new SparseArray<>();

        if (cursor != null) {
            // Rewinds before the first row so every row is read whatever position the cursor was
            // left at; the cursor is not closed here.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int dataContactId = DataRow.getContactId(cursor);
                ContactData newData = contactMap.get(dataContactId);
                if (newData == null) {
                    newData = new ContactData();
                    contactMap.append(dataContactId, newData);
                    contacts.add(newData);
                }
                // An empty contactId marks a contact not yet filled in, so the contact-level
                // columns are read only from its first row. Example: rows for ids 7, 9, 7 give two
                // contacts, 7 and 9, and the third row only adds its data to contact 7.
                if (newData.contactId.equals("")) {
                    newData.contactId = Integer.toString(DataRow.getContactId(cursor));
                    newData.displayName = DataRow.getDisplayName(cursor);
                    newData.accountName = DataRow.getAccountName(cursor);
                    // accountType is taken from the row only for that one account name; for every
                    // other account it keeps the Device default.
                    if (StringUtils.isNotEmpty(newData.accountName) && newData.accountName.equals("SMART\u30a2\u30c9\u30ec\u30b9\u5e33")) {
                        newData.accountType = DataRow.getDbType(cursor);
                    }
                    newData.sourceAccount = ContactRow.getCustomRingtone(cursor);
                    newData.starred = ContactRow.isStarred(cursor);
                }

                // Each row carries one kind of data, picked by its mime type: list kinds append a
                // row, while nickname, note, name and photo replace the current object so the last
                // such row wins. A mime type not listed here is ignored.
                String mimeType = DataRow.getMimeType(cursor);
                if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    DataReader phone = new DataReader(cursor);
                    if (StringUtils.isNotEmpty(phone.getLabel())) {
                        newData.hasPrimaryPhone = true;
                    }
                    newData.phones.add(phone);
                }
                else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                    EmailData email = new EmailData(cursor);
                    if (StringUtils.isNotEmpty(email.getValue())) {
                        newData.hasPrimaryEmail = true;
                    }
                    newData.emails.add(email);
                }
                else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
                    newData.addresses.add(new StructuredPostalRow(cursor));
                }
                else if (mimeType.equals("vnd.android.cursor.item/contact_event")) {
                    BirthdayData birthdayData = new BirthdayData(cursor);
                    newData.events.add(birthdayData);
                }
                else if (mimeType.equals("vnd.android.cursor.item/vnd.smartphonebook.orgim")) {
                    newData.instantMessages.add(new ContactReader(cursor));
                }
                else if (mimeType.equals("vnd.android.cursor.item/website")) {
                    newData.websites.add(new UrlEntry(cursor));
                }
                else if (mimeType.equals("vnd.android.cursor.item/relation")) {
                    newData.relations.add(new RelationData(cursor));
                }
                else if (mimeType.equals("vnd.android.cursor.item/nickname")) {
                    newData.nickname = new Nickname(cursor);
                }
              else if (mimeType.equals("vnd.android.cursor.item/note")) {
                    newData.note = new Note(cursor);
                }
                else if (mimeType.equals("vnd.android.cursor.item/organization")) {
                    newData.organizations.add(new OrganizationRow(cursor));
                }
                else if (mimeType.equals("vnd.android.cursor.item/group_membership")) {
                    // Membership rows are resolved through groupData, keyed by group id; they are
                    // dropped when groupData is null or has no entry for that id.
                    if (groupData != null) {
                        ContactsUtil cgroup = new ContactsUtil(cursor);
                        GroupColumns group = (GroupColumns)groupData.get(cgroup.getGroupId().intValue());
                        if (group != null) {
                            ContactInfo groupInfo = new ContactInfo();
                            groupInfo.label = group.getAccount().getFirst();
                            groupInfo.value = group.getAccount().getSecond();
                            groupInfo.source = group.getAccountType();
                            groupInfo.sourceId = group.getId();
                            groupInfo.displayName = group.getTitle();
                            newData.groups.add(groupInfo);
                        }
                    }
                }
                else if (mimeType.equals("vnd.android.cursor.item/vnd.smartphonebook.org")) {
                    // Same mapping as in fromJson: blood type and star sign only when not UNSET,
                    // the work fields and the flag always.
                    ExtendedProfileRow organization = new ExtendedProfileRow(cursor);
                    if (!organization.getBloodType().equals(ExtendedProfileRow.BloodType.UNSET)) {
                        newData.nameStyle = organization.getBloodType().getLocalizedName();
                    }
                    newData.company = organization.getWorkAssign();
                    newData.jobTitle = organization.getWorkHistory();
                    newData.phoneticCompany = organization.getWorkSkill();
                    if (!organization.getStarSign().equals(ExtendedProfileRow.StarSign.UNSET)) {
                        newData.phoneticNameStyle = organization.getStarSign().getLocalizedName();
                    }
                    newData.pinned = organization.getFlag();
                }
              else if (mimeType.equals("vnd.android.cursor.item/name")) {
                    newData.name = new StructuredName(cursor);
                }
                else if (mimeType.equals("vnd.android.cursor.item/photo")) {
                    newData.photo = new PhotoData(cursor);
                }
            }
        }
        return contacts;
    }

    /**
     * Builds all inserts for this contact into one batch and commits it once at the end. The
     * contact row's operations are appended before every data row. False means the commit failed.
     */
    public boolean saveToDevice(Context context, StringPair aType) {

        ContactBatch batch = new ContactBatch(context);
        List groupRows = new ArrayList<>();

        ContactRow contact = new ContactRow(null);
        // The ringtone is set only when sourceAccount is non-empty; starred is always set.
        if (StringUtils.isNotEmpty(this.sourceAccount)) {
            contact.setCustomRingtone(this.sourceAccount);
        }
        contact.setStarred(this.starred);
        contact.appendSaveOperations(batch, aType, false);
        // The name is queued unconditionally, unlike note and nickname below, which are skipped
        // when empty.
        this.name.addSaveOperation(batch, null);

        // Every list row is queued as is, with no check for empty values.
        for (Object dataRow : phones) {
            DataReader row = (DataReader)dataRow;
            row.addSaveOperation(batch, null);
        }
        for (Object dataRow : emails) {
            EmailData row = (EmailData) dataRow;
            row.addSaveOperation(batch, null);
        }
        for (Object dataRow : addresses) {
            StructuredPostalRow row = (StructuredPostalRow) dataRow;
            row.appendSaveOperation(batch, null);
        }
        for (Object dataRow : organizations) {
            OrganizationRow row = (OrganizationRow) dataRow;
            row.addOperations(batch, null);
        }
        for (Object dataRow : instantMessages) {
            ContactReader row = (ContactReader) dataRow;
            row.addSaveOperation(batch, null);
        }
        if (StringUtils.isNotEmpty(this.note.getNote())) {
            this.note.addSaveOperation(batch, null);
        }
        if (StringUtils.isNotEmpty(this.nickname.getNickname())) {
            this.nickname.addSaveOperation(batch, null);
        }
        for (Object dataRow : events) {
            BirthdayData row = (BirthdayData) dataRow;
            row.addSaveOperation(batch, null);
        }
        for (Object dataRow : websites) {
            UrlEntry row = (UrlEntry) dataRow;
            row.addSaveOperation(batch, null);
        }

        // addedGroupNames keeps one membership per group title, so duplicate displayNames in
        // groups add a single row; groupRows records the group ids queued, for the check further
        // down.
        List addedGroupNames = new ArrayList();
        for (ContactInfo contactInfo : this.groups) {
            ContactInfo groupInfo = contactInfo;
            if (!addedGroupNames.contains(groupInfo.displayName)) {
                // -1 means the title has not been found among the account's groups.
                Integer groupValue = -1;
                // The query is limited to the aType account and is re-run for each distinct title;
                // the first group whose title matches wins.
                ContactQueryBuilder query = ContactQueryBuilder.create();
                List groups = new ArrayList<>();
                groups.add(aType);
                query.setAccounts(groups);
                GroupColumns groupColumns;
                SparseArray goorps = ContactsManager.getInstance().getGroups(query);
                for (int i = 0; i < goorps.size(); i ++) {
                    groupColumns = (GroupColumns)goorps.valueAt(i);
                    if (groupColumns.getTitle().equals(groupInfo.displayName)) {
                        groupValue = groupColumns.getId();
                        break;
                    }
                }
                // When the title is missing, checkAccount is called with the title and account,
                // the groups are fetched again and searched once more; if it is still absent, no
                // membership is queued and the title is not recorded, so a later duplicate tries
                // again. Example: groups titled A, A, B, with A found as id 5 and B found only
                // after the refetch as id 9, queue memberships 5 and 9, and the second A is
                // skipped.
                if (-1 == groupValue) {
                    ContactsManager.getInstance().checkAccount(groupInfo.displayName, aType);
                    SparseArray updateGroups = ContactsManager.getInstance().getGroups(query);
                    for (int i = 0; i < updateGroups.size(); i ++) {
                        groupColumns = (GroupColumns)updateGroups.valueAt(i);
                        if (groupColumns.getTitle().equals(groupInfo.displayName)) {
                            groupValue = groupColumns.getId();
                            break;
                        }
                    }
                }
                if (-1 != groupValue) {
                    ContactsUtil groupMembership = new ContactsUtil(null);
                    groupMembership.setGroupId(groupValue);
                    groupMembership.addInsertOperation(batch, null);
                    addedGroupNames.add(groupInfo.displayName);
                    groupRows.add(groupValue);
                }
            }
        }
        // For an account whose name ends in @gmail.com, the contact is also added to the first
        // group of that account's my-contacts query, unless a membership to that group id was
        // already queued above.
        if (aType.getFirst().endsWith("@gmail.com")) {
            Integer updateId = 0;
            String updatedGroupName = null;
            ContactQueryBuilder query = ContactQueryBuilder.create();
            query.setAccountScope(AccountType.Device);
            List accounts = new ArrayList<>();
            accounts.add(aType);
            query.setAccounts(accounts);
            query.setMyContactsOnly(true);
            SparseArray response = ContactsManager.getInstance().getGroups(query);
            if (0 != response.size()) {
                // keyAt(0) is the smallest group id, since SparseArray keeps its keys in ascending
                // order, so that group is the one chosen.
                GroupColumns group = (GroupColumns) response.get(response.keyAt(0));
                if (group != null) {
                    boolean exists = false;
                    for (int j = 0; j < groupRows.size(); j ++) {
                        Integer groupId = (Integer)groupRows.get(j);
                        if (group.getId().equals(groupId)) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        updateId = group.getId();
                        updatedGroupName = group.getTitle();
                    }
                }
                // updateId stays 0 when the group was already queued, so no second membership to
                // it is added.
                if (updateId > 0) {
                    ContactsUtil groupMembership = new ContactsUtil(null);
                    groupMembership.setGroupId(updateId);
                    groupMembership.addInsertOperation(batch, null);
                    addedGroupNames.add(updatedGroupName);
                }
            }
        }

        // The extended profile row is always queued, even with every string empty, and carries
        // pinned as its flag; each string setter is called only for a non-empty value.
        ExtendedProfileRow organization = new ExtendedProfileRow(null);
        if (StringUtils.isNotEmpty(this.nameStyle)) {
            organization.setBloodType(this.nameStyle);
        }
        if (StringUtils.isNotEmpty(this.phoneticNameStyle)) {
            organization.setStarSign(this.phoneticNameStyle);
        }
        if (StringUtils.isNotEmpty(this.company)) {
            organization.setWorkAssign(this.company);
        }
        if (StringUtils.isNotEmpty(this.phoneticCompany)) {
            organization.setWorkSkill(this.phoneticCompany);
        }
        if (StringUtils.isNotEmpty(this.jobTitle)) {
            organization.setWorkHistory(this.jobTitle);
        }
        organization.setFlag(this.pinned);
        organization.addOperations(batch, null);

        // Each image kind is queued as its own operation, tagged photo, surface or back, and only
        // when that image is present.
        if (null != this.photo.getPhoto(false)) {
            this.photo.addImageSaveOperation(batch, null, "photo");
        }
        if (null != this.photo.getSurfaceImage(false)) {
            this.photo.addImageSaveOperation(batch, null, "surface");
        }
        if (null != this.photo.getBackImage(false)) {
            this.photo.addImageSaveOperation(batch, null, "back");
        }

        for (Object dataRow : relations) {
            RelationData row = (RelationData) dataRow;
            row.addSaveOperation(batch, null);
        }

        // The queued operations are sent only here, in this single commit, and its result is
        // returned as is.
        return batch.commit();
    }
}
