/*
 * Turns one contact received as JSON into a batch of Android contacts-provider operations and
 * commits it. saveNew and saveStarred insert a new raw contact as the batch's first operation.
 * updateContact instead reuses an existing raw contact id and first deletes that contact's data
 * rows. In both paths collectOperations then appends one data-row insert per filled field, tags
 * each with the account type derived from the contact's groups, and returns that type so a closing
 * raw-contact update can store it in sync2. ContactSink supplies the local group rows that the
 * group memberships point to.
 */
package app.account;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;

import account.AccountType;
import app.log.BitmapLoader;
import app.log.ContactBatch;
import app.log.LogBuilder;
import app.log.SafeJsonObject;
import app.log.StringUtils;
import app.prefs.AccountProvider;

import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.ContactsContractHelper;
import account.model.ContactsUtil;
import account.model.DataReader;
import account.model.DataRow;
import account.model.EmailData;
import account.model.ExtendedProfileRow;
import account.model.GroupColumns;
import account.model.Nickname;
import account.model.OrganizationRow;
import account.model.PhotoData;
import account.model.RelationData;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactOperations {

    /**
     * Parsed once in the constructor, never reassigned, and read by every method below.
     */
    private SafeJsonObject contact;

    /**
     * The context is not used; a malformed jsonString fails here with JSONException before any
     * batch can be built.
     */
    public ContactOperations(Context context, String jsonString) throws JSONException {
        SafeJsonObject mSafeJsonObject = new SafeJsonObject(jsonString);
        this.contact = mSafeJsonObject;
    }

    /**
     * Appends the data-row inserts for this contact to contractBatch and returns the account type
     * stamped on them. rowId is the existing raw contact id, or null when the raw contact is
     * operation 0 of the same batch. It only adds operations; committing is left to the caller.
     * Without a group list the type stays Share.
     */
    private AccountType collectOperations(ContactBatch contractBatch, Integer rowId, ContactSink contactSink) throws JSONException {
        // Boxed zero used both as the starting value of the group flags and as data1 of the
        // extended profile row.
        Integer zero = 0;
        AccountType accountType = AccountType.Share;
        JSONArray communityList = ContactsUtil.readGroupList(this.contact);
        if (communityList != null) {
            List<ContentProviderOperation.Builder> builders = new ArrayList<>();
            Integer dataSync1 = zero;
            // Each group's type value is OR-ed into dataSync1, so the result is the union of all
            // group types; an empty array leaves it at zero, which is still passed to
            // AccountType.fromCode.
            for (int i = 0; i < communityList.length(); i++) {
                // Each array element is turned back into a string and re-parsed, so the
                // ContactsUtil readers get a SafeJsonObject.
                SafeJsonObject community = new SafeJsonObject(communityList.getJSONObject(i).toString());
                Integer communityId = ContactsUtil.readGroupId(community);
                AccountType communityType = ContactsUtil.readGroupType(community);
                dataSync1 = dataSync1.intValue() | communityType.getValue().intValue();
                GroupColumns group;
                // Only Private, Share and Customer groups are looked up in contactSink; any other
                // type leaves group null.
                switch (communityType) {
                    case Private:
                        group = contactSink.findPrivateGroup(communityId);
                        break;
                    case Share:
                        group = contactSink.findShareGroup(communityId);
                        break;
                    case Customer:
                        group = contactSink.findCustomerGroup(communityId);
                        break;
                    default:
                        group = null;
                        break;
                }
                // A group that contactSink cannot find adds no membership row, although its type
                // was already OR-ed into the flags above.
                if (group != null) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/group_membership")
                            .withValue("data_sync2", communityType.getValue()).withValue("data1", group.getId());
                    setRawContactId(builder, rowId);
                    builders.add(builder);
                }
            }
            // The combined group flags decide the type stamped on every row of this contact
            accountType = AccountType.fromCode(dataSync1);
            // Membership rows are built but held back until here, because data_sync1 needs the
            // combined type that is known only after the whole list has been read.
            for (ContentProviderOperation.Builder builder2 : builders) {
                contractBatch.add(builder2.withValue("data_sync1", accountType.getValue()).build());
            }
        }
        byte[] sPhoto = PhotoData.readSmallPhoto(this.contact);
        byte[] mPhoto = PhotoData.readMediumPhoto(this.contact);
        byte[] lPhoto = PhotoData.readLargePhoto(this.contact);
        // A single photo row carries all three sizes and is written when at least one of them is
        // present.
        if (sPhoto != null || mPhoto != null || lPhoto != null) {
            ContentProviderOperation.Builder photoBuilder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue("mimetype", "vnd.android.cursor.item/photo").withValue("data_sync1", accountType.getValue())
                    .withValue("data15", sPhoto).withValue("data_sync1", mPhoto).withValue("data_sync2", lPhoto);
            setRawContactId(photoBuilder, rowId);
            contractBatch.add(photoBuilder.build());
        }
        String familyName = StructuredName.entityFamilyName(this.contact);
        String givenName = StructuredName.entityGivenName(this.contact);
        String entityMiddleName = StructuredName.entityMiddleName(this.contact);
        String entityPrefix = StructuredName.entityPrefix(this.contact);
        String entitySuffix = StructuredName.entitySuffix(this.contact);
        String entityPhoneticFamilyName = StructuredName.entityPhoneticFamilyName(this.contact);
        String entityPhoneticGivenName = StructuredName.entityPhoneticGivenName(this.contact);
        // The name row is written if any of the seven name parts is non-empty; the empty parts are
        // still set as columns on that row.
        if (StringUtils.isNotEmpty(familyName) || StringUtils.isNotEmpty(givenName) || StringUtils.isNotEmpty(entityMiddleName) || StringUtils.isNotEmpty(entityPrefix) || StringUtils.isNotEmpty(entitySuffix) || StringUtils.isNotEmpty(entityPhoneticFamilyName) || StringUtils.isNotEmpty(entityPhoneticGivenName)) {
            ContentProviderOperation.Builder nameBuilder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data_sync1", accountType.getValue())
                    .withValue("data3", familyName).withValue("data2", givenName).withValue("data5", entityMiddleName)
                    .withValue("data4", entityPrefix).withValue("data6", entitySuffix)
                    .withValue("data9", entityPhoneticFamilyName).withValue("data7", entityPhoneticGivenName);
            setRawContactId(nameBuilder, rowId);
            contractBatch.add(nameBuilder.build());
        }
        JSONArray phoneList = DataReader.readPhoneList(this.contact);
        if (phoneList != null) {
            // Each phone entry with a non-empty number adds one row; an entry without a number is
            // skipped along with its type and label.
            for (int i = 0; i < phoneList.length(); i++) {
                SafeJsonObject phone = new SafeJsonObject(phoneList.getJSONObject(i).toString());
                String phoneNumber = DataReader.readNumber(phone);
                DataReader.LabelType phoneType = DataReader.readType(phone);
                String phoneCustomType = DataReader.readLabel(phone);
                if (StringUtils.isNotEmpty(phoneNumber)) {
                    ContentProviderOperation.Builder insertPhoneOperation = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data_sync1", accountType.getValue())
                            .withValue("data1", phoneNumber).withValue("data2", phoneType.getCode()).withValue("data3", phoneCustomType);
                    setRawContactId(insertPhoneOperation, rowId);
                    contractBatch.add(insertPhoneOperation.build());
                }
            }
        }
        JSONArray emailList = EmailData.readEmailList(this.contact);
        if (emailList != null) {
            // Same rule as phones: an email entry adds a row only when its address is non-empty.
            for (int i = 0; i < emailList.length(); i++) {
                SafeJsonObject email = new SafeJsonObject(emailList.getJSONObject(i).toString());
                String emailAddress = EmailData.readAddress(email);
                EmailData.EmailType emailType = EmailData.readType(email);
                String emailLabel = EmailData.readLabel(email);
                if (StringUtils.isNotEmpty(emailAddress)) {
                    ContentProviderOperation.Builder insertEmailOperation = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/email_v2").withValue("data_sync1", accountType.getValue())
                            .withValue("data1", emailAddress).withValue("data2", emailType.getCode()).withValue("data3", emailLabel);
                    setRawContactId(insertEmailOperation, rowId);
                    contractBatch.add(insertEmailOperation.build());
                }
            }
        }
        String birthday = BirthdayData.readBirthday(this.contact);
        // The single birthday field becomes an event row whose type and label are fixed to
        // BIRTHDAY, separate from the event list read next.
        if (StringUtils.isNotEmpty(birthday)) {
            ContentProviderOperation.Builder birthdayBuilder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue("mimetype", "vnd.android.cursor.item/contact_event").withValue("data_sync1", accountType.getValue())
                    .withValue("data1", birthday);
            BirthdayData.EventType eventType = BirthdayData.EventType.BIRTHDAY;
            ContentProviderOperation.Builder type = birthdayBuilder.withValue("data2", eventType.getCode()).withValue("data3", eventType.getLabel());
            setRawContactId(type, rowId);
            contractBatch.add(type.build());
        }
        JSONArray eventList = BirthdayData.readEventList(this.contact);
        if (eventList != null) {
            // Every event with a non-empty date adds its own event row, so the contact can end up
            // with event rows from both sources.
            for (int i = 0; i < eventList.length(); i++) {
                SafeJsonObject event = new SafeJsonObject(eventList.getJSONObject(i).toString());
                String eventDate = BirthdayData.readDate(event);
                BirthdayData.EventType eventType2 = BirthdayData.readType(event);
                String eventLabel = BirthdayData.readLabel(event);
                if (StringUtils.isNotEmpty(eventDate)) {
                    ContentProviderOperation.Builder type = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/contact_event")
                            .withValue("data_sync1", accountType.getValue()).withValue("data1", eventDate).withValue("data2", eventType2.getCode())
                            .withValue("data3", eventLabel);
                    setRawContactId(type, rowId);
                    contractBatch.add(type.build());
                }
            }
        }
        JSONArray addressList = StructuredPostalRow.readAddressList(this.contact);
        if (addressList != null) {
            for (int i = 0; i < addressList.length(); i++) {
                SafeJsonObject address = new SafeJsonObject(addressList.getJSONObject(i).toString());
                String country = StructuredPostalRow.readCountry(address);
                String zipCode = StructuredPostalRow.readZipCode(address);
                String region = StructuredPostalRow.readRegion(address);
                String city = StructuredPostalRow.readCity(address);
                String street = StructuredPostalRow.readStreet(address);
                StructuredPostalRow.AddressType addrType = StructuredPostalRow.readType(address);
                String addrLabel = StructuredPostalRow.readLabel(address);
                // An address row needs at least one of country, zip code, region, city or street;
                // a type and label alone are not enough.
                if (StringUtils.isNotEmpty(country) || StringUtils.isNotEmpty(zipCode) || StringUtils.isNotEmpty(region) || StringUtils.isNotEmpty(city) || StringUtils.isNotEmpty(street)) {
                    ContentProviderOperation.Builder type = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/postal-address_v2")
                            .withValue("data_sync1", accountType.getValue()).withValue("data10", country).withValue("data9", zipCode)
                            .withValue("data8", region).withValue("data7", city).withValue("data4", street)
                            .withValue("data2", addrType.getTypeId()).withValue("data3", addrLabel);
                    setRawContactId(type, rowId);
                    contractBatch.add(type.build());
                }
            }
        }
        JSONArray imList = ContactReader.readImList(this.contact);
        if (imList != null) {
            for (int i = 0; i < imList.length(); i++) {
                SafeJsonObject im = new SafeJsonObject(imList.getJSONObject(i).toString());
                String imAddress = ContactReader.readAddress(im);
                ContactReader.SocialNetwork socialNetwork = ContactReader.readNetwork(im);
                String socialCustomNetwork = ContactReader.readCustomNetwork(im);
                // The IM protocol is fixed to OTHER for every entry; the entry's network code goes
                // into data5 and its custom network name into data6.
                ContactReader.ImProtocol customImProtocol = ContactReader.ImProtocol.OTHER;
                if (!imAddress.isEmpty()) {
                    ContentProviderOperation.Builder type = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.orgim")
                            .withValue("data_sync1", accountType.getValue()).withValue("data1", imAddress).withValue("data2", customImProtocol.getCode())
                            .withValue("data3", customImProtocol.getLabel()).withValue("data5", socialNetwork.getCode()).withValue("data6", socialCustomNetwork);
                    setRawContactId(type, rowId);
                    contractBatch.add(type.build());
                }
            }
        }
        JSONArray urlList = UrlEntry.readUrlList(this.contact);
        if (urlList != null) {
            for (int i = 0; i < urlList.length(); i++) {
                SafeJsonObject url = new SafeJsonObject(urlList.getJSONObject(i).toString());
                String urlString = UrlEntry.readUrl(url);
                UrlEntry.UrlType urlCategory = UrlEntry.readType(url);
                String customUrlType = UrlEntry.readLabel(url);
                if (!urlString.isEmpty()) {
                    ContentProviderOperation.Builder type = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/website").withValue("data_sync1", accountType.getValue())
                            .withValue("data1", urlString).withValue("data2", urlCategory.getCode()).withValue("data3", customUrlType);
                    setRawContactId(type, rowId);
                    contractBatch.add(type.build());
                }
            }
        }
        String companyTitle = OrganizationRow.readCompanyTitle(this.contact);
        String deptName = OrganizationRow.readDeptName(this.contact);
        String companyName = OrganizationRow.readCompanyName(this.contact);
        // One organization row is written if title, department or company name is set, with its
        // type fixed to CUSTOM.
        if (StringUtils.isNotEmpty(companyTitle) || StringUtils.isNotEmpty(deptName) || StringUtils.isNotEmpty(companyName)) {
            ContentProviderOperation.Builder organizationBuilder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue("mimetype", "vnd.android.cursor.item/organization").withValue("data_sync1", accountType.getValue())
                    .withValue("data4", companyTitle).withValue("data5", deptName).withValue("data1", companyName);
            OrganizationRow.OrgType orgType = OrganizationRow.OrgType.CUSTOM;
            ContentProviderOperation.Builder type = organizationBuilder.withValue("data2", orgType.getTypeId()).withValue("data3", orgType.getDisplayLabel());
            setRawContactId(type, rowId);
            contractBatch.add(type.build());
        }
        String nickname = Nickname.entityNickname(this.contact);
        // The nickname row likewise takes the fixed CUSTOM type and that type's label.
        if (StringUtils.isNotEmpty(nickname)) {
            ContentProviderOperation.Builder nicknameBuilder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                    .withValue("mimetype", "vnd.android.cursor.item/nickname").withValue("data_sync1", accountType.getValue())
                    .withValue("data1", nickname);
            Nickname.NicknameType nicknameCategory = Nickname.NicknameType.CUSTOM;
            ContentProviderOperation.Builder type = nicknameBuilder.withValue("data2", nicknameCategory.getTypeId()).withValue("data3", nicknameCategory.getLabel());
            setRawContactId(type, rowId);
            contractBatch.add(type.build());
        }
        JSONArray connectionList = RelationData.readRelationList(this.contact);
        if (connectionList != null) {
            // Each relation with a non-empty name adds a relation row with its type code and
            // custom label.
            for (int i = 0; i < connectionList.length(); i++) {
                SafeJsonObject connection = new SafeJsonObject(connectionList.getJSONObject(i).toString());
                String social = RelationData.readName(connection);
                RelationData.LabelType relation = RelationData.readType(connection);
                String customRelation = RelationData.readLabel(connection);
                if (!social.isEmpty()) {
                    ContentProviderOperation.Builder type = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                            .withValue("mimetype", "vnd.android.cursor.item/relation").withValue("data_sync1", accountType.getValue())
                            .withValue("data1", social).withValue("data2", relation.getCode()).withValue("data3", customRelation);
                    setRawContactId(type, rowId);
                    contractBatch.add(type.build());
                }
            }
        }
        // The eleven extended-profile values below are written together into one row of a custom
        // mimetype, or not at all.
        ExtendedProfileRow.StarSign starSign = ExtendedProfileRow.readStarSign(this.contact);
        ExtendedProfileRow.BloodType bloodType = ExtendedProfileRow.readBloodType(this.contact);
        String workAssign = ExtendedProfileRow.readWorkAssign(this.contact);
        String workSkill = ExtendedProfileRow.readWorkSkill(this.contact);
        String workHobby = ExtendedProfileRow.readWorkHistory(this.contact);
        String workDetail = ExtendedProfileRow.readCamcardId(this.contact);
        String createdUser = ExtendedProfileRow.readCreateUser(this.contact);
        String createdDate = ExtendedProfileRow.readCreatedAt(this.contact);
        String updatedUser = ExtendedProfileRow.readUpdateUser(this.contact);
        String updatedDate = ExtendedProfileRow.readUpdatedAt(this.contact);
        String uploadEditFlag = ExtendedProfileRow.readCustomerEditFlg(this.contact);
        // When both enums are UNSET and every string is empty, no extended row is added and the
        // method returns early with the type already computed.
        if (starSign.equals(ExtendedProfileRow.StarSign.UNSET) && bloodType.equals(ExtendedProfileRow.BloodType.UNSET) && !StringUtils.isNotEmpty(workAssign) && !StringUtils.isNotEmpty(workSkill) && !StringUtils.isNotEmpty(workHobby) && !StringUtils.isNotEmpty(workDetail) && !StringUtils.isNotEmpty(createdUser) && !StringUtils.isNotEmpty(createdDate) && !StringUtils.isNotEmpty(updatedUser) && !StringUtils.isNotEmpty(updatedDate) && !StringUtils.isNotEmpty(uploadEditFlag)) {
            return accountType;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DataRow.CONTENT_URI)
                .withValue("mimetype", "vnd.android.cursor.item/vnd.smartphonebook.org").withValue("data_sync1", accountType.getValue())
                .withValue("data1", zero).withValue("data2", starSign.getCode()).withValue("data3", bloodType.getCode())
                .withValue("data4", workAssign).withValue("data5", workSkill).withValue("data6", workHobby).withValue("data7", workDetail)
                .withValue("data8", createdUser).withValue("data9", createdDate).withValue("data10", updatedUser).withValue("data11", updatedDate)
                .withValue("data12", uploadEditFlag);
        setRawContactId(builder, rowId);
        contractBatch.add(builder.build());
        return accountType;
    }

    // Without a row id the data row refers back to the raw contact inserted first in the batch
    private void setRawContactId(ContentProviderOperation.Builder builder, Integer rawContactId) {
        if (builder != null) {
            if (rawContactId == null) {
                builder.withValueBackReference("raw_contact_id", 0);
            } else {
                // An existing raw contact id is written as a plain Long column value instead of a
                // back reference.
                builder.withValue("raw_contact_id", Long.valueOf(rawContactId.longValue()));
            }
        }
    }

    /**
     * Reads address_id from the contact JSON; saveNew and saveStarred also store it in the raw
     * contact's sync1.
     */
    public Integer getAddressId() {
        return this.contact.getInt("address_id");
    }

    /**
     * Joins family name then given name with one space and skips empty parts: last X and first Y
     * give "X Y", only first Y gives "Y", both empty give an empty string.
     */
    public String getDisplayName() {
        String familyName = this.contact.getString("name_last");
        String givenName = this.contact.getString("name_first");
        StringBuilder displayName = new StringBuilder();
        if (!familyName.isEmpty()) {
            displayName.append(familyName);
        }
        if (!givenName.isEmpty()) {
            if (displayName.length() > 0) {
                displayName.append(" ");
            }
            displayName.append(givenName);
        }
        return displayName.toString();
    }

    /**
     * Inserts the contact as a new raw contact for the signed-in account. Returns false without
     * touching the provider when there is no session or its state is NONE; otherwise it returns
     * true even if the commit fails, which is only logged.
     */
    public boolean saveNew(Context context, ContactSink contactSink) throws JSONException {
        UserSession account = AccountProvider.getSession(context);
        if (account == null || account.getState().equals(UserSession.SessionState.NONE)) {
            return false;
        }
        AccountType accountType;
        ContactBatch ops = new ContactBatch(context);
        // This insert must stay operation 0, because every data row from collectOperations and the
        // final update refer back to its result. Aggregation mode 3 is the disabled mode in
        // ContactsContract.RawContacts, so the provider does not merge this raw contact with
        // others.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI)).withValue("account_name", account.getId()).withValue("account_type", "SMART\u30a2\u30c9\u30ec\u30b9\u5e33").withValue("aggregation_mode", Integer.valueOf(3));
        // sync1, sync3 and sync4 store the contact's address_id, time and customer_edit_flg on the
        // raw contact.
        builder.withValue("sync1", this.contact.getInt("address_id")).withValue("sync3", this.contact.getString("time")).withValue("sync4", this.contact.getString("customer_edit_flg"));
        ops.add(builder.build());
        // A null row id makes every data row refer back to operation 0.
        accountType = collectOperations(ops, null, contactSink);
        // The one-element selection argument is filled from operation 0's result, so this update
        // targets exactly the raw contact just inserted and clears its dirty flag.
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI)).withSelection("_id = ?", new String[1]).withSelectionBackReference(0, 0).withValue("dirty", Integer.valueOf(0));
        // sync2 gets the type that collectOperations derived from the groups, which is why this
        // update is built only after the data rows.
        updateBuilder.withValue("sync2", accountType.getValue());
        ops.add(updateBuilder.build());
        if (!ops.commit()) {
            LogBuilder.error().withPriority(2).withTag("SYNC").withKeyValue("DB格納失敗", this.contact.toString()).log();
        }
        return true;
    }

    /**
     * Builds the same batch as saveNew, with the given starred value also set on the new raw
     * contact; the session check and return values are the same.
     */
    public boolean saveStarred(Context context, ContactSink contactSink, Integer starred) throws JSONException {
        UserSession account = AccountProvider.getSession(context);
        if (account == null || account.getState().equals(UserSession.SessionState.NONE)) {
            return false;
        }
        AccountType accountType;
        ContactBatch ops = new ContactBatch(context);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI)).withValue("account_name", account.getId()).withValue("account_type", "SMART\u30a2\u30c9\u30ec\u30b9\u5e33").withValue("aggregation_mode", Integer.valueOf(3));
        builder.withValue("sync1", this.contact.getInt("address_id")).withValue("sync3", this.contact.getString("time")).withValue("sync4", this.contact.getString("customer_edit_flg")).withValue("starred", starred);
        ops.add(builder.build());
        accountType = collectOperations(ops, null, contactSink);
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI)).withSelection("_id = ?", new String[1]).withSelectionBackReference(0, 0).withValue("dirty", Integer.valueOf(0));
        updateBuilder.withValue("sync2", accountType.getValue());
        ops.add(updateBuilder.build());
        if (!ops.commit()) {
            LogBuilder.error().withPriority(2).withTag("SYNC").withKeyValue("DB格納失敗", this.contact.toString()).log();
        }
        return true;
    }

    /**
     * Rewrites an existing raw contact in place: it undeletes the row, deletes all its data rows,
     * then inserts fresh ones from the JSON. rawContactId must not be null, since longValue is
     * called on it directly. No session check is made, and true is returned whether or not the
     * commit succeeds.
     */
    public boolean updateContact(Context context, Integer rawContactId, ContactSink contactSink) throws JSONException {
        AccountType accountType;
        ContactBatch ops = new ContactBatch(context);
        ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI), rawContactId.longValue()));
        updateBuilder.withValue("deleted", Integer.valueOf(0));
        ops.add(updateBuilder.build());
        // Deleting every data row first makes the inserts below replace the old rows instead of
        // adding to them, so this delete must stay ahead of collectOperations in the batch.
        ops.add(ContentProviderOperation.newDelete(DataRow.CONTENT_URI).withSelection("raw_contact_id = " + rawContactId, null).build());
        ContentProviderOperation.Builder updateBuilder2 = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI), rawContactId.longValue())).withValue("dirty", Integer.valueOf(0));
        updateBuilder2.withValue("aggregation_mode", Integer.valueOf(3));
        ops.add(updateBuilder2.build());
        // Here the data rows get the explicit raw contact id, not a back reference.
        accountType = collectOperations(ops, rawContactId, contactSink);
        // The closing update sets dirty, deleted and aggregation mode again together with sync2,
        // sync3 and sync4; the reassignments that follow all refer to this same builder.
        updateBuilder2 = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(BitmapLoader.addSyncAdapterFlag(ContactsContractHelper.CONTENT_URI), rawContactId.longValue())).withValue("dirty", Integer.valueOf(0)).withValue("deleted", Integer.valueOf(0));
        updateBuilder2.withValue("aggregation_mode", Integer.valueOf(3));
        updateBuilder = updateBuilder2;
        updateBuilder.withValue("sync2", accountType.getValue());
        updateBuilder2 = updateBuilder;
        updateBuilder2.withValue("sync3", this.contact.getString("time"));
        updateBuilder = updateBuilder2;
        updateBuilder.withValue("sync4", this.contact.getString("customer_edit_flg"));
        ops.add(updateBuilder.build());
        if (!ops.commit()) {
            LogBuilder.error().withPriority(2).withTag("SYNC").withKeyValue("DB格納失敗", this.contact.toString()).log();
        }
        return true;
    }
}
