/*
 * Keeps the field editors of one contact being edited, checks them against per-field count limits,
 * and writes them out. ContactField derives each field's limit from two flags, strictMode and
 * localOnly. The has* methods use those limits to say whether another editor of a kind may be
 * added, and collectOperations validates every editor and then pads operationList with empty
 * projections up to the limits. save writes each editor either straight to the device or through
 * one ContactBatch, handling removed editors after the live ones. The account panel must be set
 * with setAccount before save; that call also registers this saver as the panel's SelectionGuard.
 */
package app.contact;

import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.ContactsUtil;
import account.model.DataReader;
import account.model.EmailData;
import account.model.ExtendedProfileRow;
import account.model.Nickname;
import account.model.OrganizationRow;
import account.model.PhotoData;
import account.model.RelationData;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.contact.edit.AddressEditPanel;
import app.contact.edit.AddressEditor;
import app.contact.edit.BirthdayEditPanel;
import app.contact.edit.ContactFieldsEditor;
import app.contact.edit.EmailPart;
import app.contact.edit.GroupFieldEditor;
import app.contact.edit.LabeledFieldEditor;
import app.contact.edit.NameEditor;
import app.contact.edit.NicknameEditor;
import app.contact.edit.NoteEditor;
import app.contact.edit.PhonePart;
import app.contact.edit.PhotoPart;
import app.contact.edit.RingtoneAccountPanel;
import app.contact.edit.TypedFieldEditor;
import app.contact.edit.ValidatedFieldEditor;

import app.data.ContactsManager;
import app.log.ContactBatch;
import app.settings.SettingsStore;

import account.AccountType;

import app.editor.ContactEditorBase;
import app.editor.SaveResult;

public class ContactSaver implements RingtoneAccountPanel.SelectionGuard {
    /**
     * Passed as the account flag to limitFor and to every editor call; it also selects the direct
     * device-write path in save.
     */
    private boolean localOnly;
    /**
     * Passed as the original flag to limitFor; collectOperations does nothing unless this is set.
     */
    private boolean strictMode;
    
    private RingtoneAccountPanel account;
    /**
     * Live editors in insertion order, which is also the order in which they are validated and
     * saved.
     */
    private List entries;
    /**
     * Editors taken out by moveToRemoved; this stays null until the first removal, and save
     * deletes these editors' records.
     */
    private List removedEntries;

    /**
     * Per-field editor limits read through limitFor. The four constructor numbers are baseLimit,
     * limitIfFirst, limitIfSecond and limitIfBoth, in that order. For example, Address is
     * unlimited by default, 1 when strict, 1 when local only and 0 when both are set.
     */
    public static enum ContactField {
        Name(1, 1, 1, 1),
        Photo(1, 1, 1, 1),
        Phone(-1, 5, -1, 5),
        Mail(-1, 5, -1, 5),
        Address(-1, 1, 1, 0),
        Event(-1, 1, -1, 1),
        IM(-1, 3, -1, 3),
        Organization(1, 1, 1, 0),
        Website(-1, 1,-1,  1),
        Relation(-1, 1, -1, 1),
        Nickname(1, 1, 1, 1),
        Note(1, 0, 1, 0),
        Group(1, 1, 0, 0),
        Original(1, 1, 1, 1),
        OriginalPersonal(1, 1, 1, 1),
        OriginalWork(1, 1, 0, 1);

        private int baseLimit;
        private int limitIfFirst;
        private int limitIfSecond;
        private int limitIfBoth;

        private ContactField(int baseLimit, int limitIfFirst, int limitIfSecond, int limitIfBoth) {
            this.baseLimit = baseLimit;
            this.limitIfFirst = limitIfFirst;
            this.limitIfSecond = limitIfSecond;
            this.limitIfBoth = limitIfBoth;
        }
    
        /**
         * original alone selects limitIfFirst, account alone limitIfSecond, both select
         * limitIfBoth, and neither selects baseLimit. Callers pass strictMode and then localOnly,
         * so Group gives 1 with only strictMode on and 0 once localOnly is also on.
         */
        public int limitFor(boolean original, boolean account) {
            if (original) {
                if (account) 
                    return this.limitIfBoth;
                else
                    return this.limitIfFirst;
            } else if (account)
                return this.limitIfSecond;
            else
                return this.baseLimit;
        }
    }

    /**
     * removedEntries and account stay null until moveToRemoved and setAccount are called.
     */
    public ContactSaver(boolean strictOn, boolean deviceOnly) {
        strictMode = strictOn;
        localOnly = deviceOnly;
        entries = new ArrayList();
    }

    /**
     * Returns null unless strictMode is on and operationList is non-null. Otherwise each editor
     * validates into operationList, and the first failing result is returned at once. When all
     * pass, every field's unused slots are filled with empty projections and SUCCESS is returned.
     */
    public SaveResult collectOperations(List operationList, AccountType group) {
        if (strictMode && operationList != null) {
            int nameMax = ContactField.Name.limitFor(strictMode, localOnly);
            int photoMax = ContactField.Photo.limitFor(strictMode, localOnly);
            int phoneMax = ContactField.Phone.limitFor(strictMode, localOnly);
            int emailMax = ContactField.Mail.limitFor(strictMode, localOnly);
            int addrMax = ContactField.Address.limitFor(strictMode, localOnly);
            int eventMax = ContactField.Event.limitFor(strictMode, localOnly);
            // Birthdays have one fixed slot that is separate from the Event limit, so Event counts
            // only the other event types.
            int birthdayMax = 1;
            int mimsgMax = ContactField.IM.limitFor(strictMode, localOnly);
            int orgMax = ContactField.Organization.limitFor(strictMode, localOnly);
            int websiteMax = ContactField.Website.limitFor(strictMode, localOnly);
            int relationMax = ContactField.Relation.limitFor(strictMode, localOnly);
            int nicknameMax = ContactField.Nickname.limitFor(strictMode, localOnly);
            int groupMax = ContactField.Group.limitFor(strictMode, localOnly);
            int extraMax = ContactField.Original.limitFor(strictMode, localOnly);
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                SaveResult check = null;
                // A photo editor whose validation yields PHOTO_NO_SETTING is accepted but uses no
                // photo slot, so the empty photo projection is still added. Any other non-success
                // result ends the check with that result.
                if (e instanceof PhotoPart) {
                    check = e.validate(operationList, localOnly);
                    if (check.equals(SaveResult.SUCCESS))
                        photoMax--;
                    else if (!check.equals(SaveResult.PHOTO_NO_SETTING))
                        return check;
                } else {
                    check = e.validate(operationList, localOnly);
                    if (!check.equals(SaveResult.SUCCESS))
                        return check;
                }
                // Each editor type uses one slot of one field, paired the same way as in the has*
                // methods: AddressEditor counts as Organization, EmailPart as Website and
                // PhonePart as Relation. Editor types outside this chain, such as NoteEditor, use
                // no slot.
                if (e instanceof NameEditor)
                    nameMax--;
                else if (e instanceof LabeledFieldEditor)
                    phoneMax--;
                else if (e instanceof ValidatedFieldEditor)
                    emailMax--;
                else if (e instanceof AddressEditPanel)
                    addrMax--;
                else if (e instanceof BirthdayEditPanel) {
                    // Birthday editors are split by their selected type between the fixed birthday
                    // slot and the Event limit.
                    if (((BirthdayEditPanel) e).getSelectedType().equals(BirthdayData.EventType.BIRTHDAY))
                        birthdayMax--;
                    else
                        eventMax--;
                } else if (e instanceof TypedFieldEditor)
                    mimsgMax--;
                else if (e instanceof AddressEditor)
                    orgMax--;
                else if (e instanceof EmailPart)
                    websiteMax--;
                else if (e instanceof PhonePart)
                    relationMax--;
                else if (e instanceof NicknameEditor)
                    nicknameMax--;
                else if (e instanceof GroupFieldEditor)
                    groupMax--;
                else if (e instanceof ContactFieldsEditor)
                    extraMax--;
            }
            // fill the remaining slots of each field up to its limit
            while (nameMax > 0) {
                StructuredName.addEmptyProjection(operationList);
                nameMax--;
            }
            while (photoMax > 0) {
                PhotoData.addEmptyProjection(operationList);
                photoMax--;
            }
            // Example with strictMode on and localOnly off: Phone's limit is 5, so two phone
            // editors leave phoneMax at 3 and three empty phone projections are appended. A limit
            // of -1, or a counter already at or below 0, adds none.
            while (phoneMax > 0) {
                DataReader.addEmptyProjection(operationList);
                phoneMax--;
            }
            while (emailMax > 0) {
                EmailData.addEmptyProjection(operationList);
                emailMax--;
            }
            while (addrMax > 0) {
                StructuredPostalRow.addEmptyProjection(operationList);
                addrMax--;
            }
            while (birthdayMax > 0) {
                BirthdayData.addEmptyBirthdayProjection(operationList);
                birthdayMax--;
            }
            while (eventMax > 0) {
                BirthdayData.addEmptyProjection(operationList);
                eventMax--;
            }
            while (mimsgMax > 0) {
                ContactReader.addEmptyProjection(operationList);
                mimsgMax--;
            }
            while (orgMax > 0) {
                OrganizationRow.addEmptyProjection(operationList);
                orgMax--;
            }
            while (websiteMax > 0) {
                UrlEntry.addEmptyProjection(operationList);
                websiteMax--;
            }
            while (relationMax > 0) {
                RelationData.addEmptyProjection(operationList);
                relationMax--;
            }
            while (nicknameMax > 0) {
                Nickname.addEmptyProjection(operationList);
                nicknameMax--;
            }
            while (groupMax > 0) {
                // Each empty group projection is built for the account type passed in as group.
                ContactsUtil.addEmptyProjection(operationList, group);
                groupMax--;
            }
            while (extraMax > 0) {
                ExtendedProfileRow.appendEmptyPairs(operationList);
                extraMax--;
            }
            return SaveResult.SUCCESS;
        }
        return null;
    }

    /**
     * rawID comes from the account panel, so setAccount must have been called first. In localOnly
     * mode each editor writes its own record and each removed editor deletes its own, with no
     * batch and no commit.
     */
    public SaveResult save(Context context) {
        Integer rawID = account.getRawContactId();
        if (localOnly) {
            if (entries != null) {
                Iterator e = entries.iterator();
                while (e.hasNext()) {
                    ((ContactEditorBase) e.next()).writeRecord(localOnly, rawID);
                }
            }
            if (removedEntries != null) {
                Iterator e = removedEntries.iterator();
                while (e.hasNext()) {
                    ((ContactEditorBase) e.next()).deleteRecord(localOnly);
                }
            }
            return SaveResult.SUCCESS;
        }
        // Otherwise every change goes into one ContactBatch in a fixed order: the account panel's
        // data, then each editor's data, then the removals. commit then applies them together.
        ContactBatch updater = new ContactBatch(context);
        account.saveData(updater, null);
        if (entries != null) {
            Iterator e = entries.iterator();
            while (e.hasNext()) {
                ((ContactEditorBase) e.next()).saveData(updater, rawID);
            }
        }
        if (removedEntries != null) {
            Iterator e = removedEntries.iterator();
            while (e.hasNext()) {
                 ((ContactEditorBase) e.next()).applyData(updater);
            }
        }
        // When the selected account's first value ends with the Gmail domain and no group editor
        // is present, a group membership for that account is added to the batch before commit.
        if (account.getSelectedAccount().getFirst().endsWith("@gmail.com") && getGroupEntry() == null)
            GroupFieldEditor.saveGroupMembership(updater, rawID, account.getSelectedAccount());
        updater.commit();
        // Runs after commit and only with the secret-info setting on: a missing or non-positive
        // rawID triggers ContactsManager's starContactsFromPhone.
        if (SettingsStore.create(context).isSecretInfo()) {
            if ((rawID == null) || (rawID.intValue() <= 0))
                ContactsManager.getInstance().starContactsFromPhone();
        }
        return SaveResult.SUCCESS;
    }

    /**
     * Registering the listener lets the panel reach this saver's needsConfirmation and
     * applyChange.
     */
    public void setAccount(RingtoneAccountPanel spin) {
        account = spin;
        spin.setListener(this);
    }

    /**
     * Reports whether one more editor of checkType fits. The pre-increment fails the check once
     * the existing count reaches maxValue: with maxValue 5, four matching editors give true and
     * five give false. A null class gives false, and a null entries list counts as zero.
     */
    private boolean withinLimit(Class checkType, int maxValue) {
        if (checkType == null) 
            return false;
        // -1 means no limit, 0 means the field is not allowed
        if (maxValue == -1) 
            return true;
        if (maxValue == 0) 
            return false;
        if (entries != null) {
            int currentCount = 0;
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                if ((checkType.isInstance(e)) && (++currentCount >= maxValue))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns the first group editor, or null when there is none or entries is null. save,
     * needsConfirmation and applyChange all rely on this lookup.
     */
    public GroupFieldEditor getGroupEntry() {
        if (entries != null) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                if (GroupFieldEditor.class.isInstance(e))
                    return (GroupFieldEditor) e;
            }
        }
        return null;
    }

    /**
     * Null editors are ignored, and entries is recreated if it is null.
     */
    public void addEntry(ContactEditorBase entry) {
        if (entry != null) {
            if (entries == null) 
                entries = new ArrayList();
            entries.add(entry);
        }
    }

    public RingtoneAccountPanel getAccount() {
        return account;
    }

    /**
     * Each has* method returns true when another editor of that kind may still be added under the
     * current flags.
     */
    public boolean hasAddress() {
        return withinLimit(AddressEditPanel.class, ContactField.Address.limitFor(strictMode, localOnly));
    }

    /**
     * bool true asks about a birthday and bool false about any other event type. A birthday
     * request fails as soon as any birthday editor exists. Otherwise non-birthday editors are
     * counted against the Event limit: with strictMode on the limit is 1, so one existing
     * non-birthday event editor gives false. With strictMode off the limit is -1, so only the
     * birthday rule applies.
     */
    public boolean hasEvent(Boolean bool) {
        int maxValue = ContactField.Event.limitFor(strictMode, localOnly);
        Iterator iterator = entries.iterator();
        int currentCount = 0;
        while (iterator.hasNext()) {
            ContactEditorBase e = (ContactEditorBase) iterator.next();
            if (BirthdayEditPanel.class.isInstance(e)) {
                if (((BirthdayEditPanel) e).getSelectedType().equals(BirthdayData.EventType.BIRTHDAY)) {
                    if (bool.booleanValue()) 
                        return false;
                } else if (!bool.booleanValue()) 
                    currentCount++;
                if ((maxValue != -1) && (currentCount >= maxValue)) 
                    return false;
            }
        }
        return true;
    }

    public boolean hasGroup() {
        return withinLimit(GroupFieldEditor.class, ContactField.Group.limitFor(strictMode, localOnly));
    }

    public boolean hasIm() {
        return withinLimit(TypedFieldEditor.class, ContactField.IM.limitFor(strictMode, localOnly));
    }

    public boolean hasMail() {
        return withinLimit(ValidatedFieldEditor.class, ContactField.Mail.limitFor(strictMode, localOnly));
    }

    public boolean hasName() {
        return withinLimit(NameEditor.class, ContactField.Name.limitFor(strictMode, localOnly));
    }

    public boolean hasNickname() {
        return withinLimit(NicknameEditor.class, ContactField.Nickname.limitFor(strictMode, localOnly));
    }

    public boolean hasNote() {
        return withinLimit(NoteEditor.class, ContactField.Note.limitFor(strictMode, localOnly));
    }

    public boolean hasOrganization() {
        return withinLimit(AddressEditor.class, ContactField.Organization.limitFor(strictMode, localOnly));
    }

    public boolean hasOriginal() {
        return withinLimit(ContactFieldsEditor.class, ContactField.Original.limitFor(strictMode, localOnly));
    }

    public boolean hasPhone() {
        return withinLimit(LabeledFieldEditor.class, ContactField.Phone.limitFor(strictMode, localOnly));
    }

    public boolean hasPhoto() {
        return withinLimit(PhotoPart.class, ContactField.Photo.limitFor(strictMode, localOnly));
    }

    public boolean hasRelation() {
        return withinLimit(PhonePart.class, ContactField.Relation.limitFor(strictMode, localOnly));
    }

    public boolean hasWebsite() {
        return withinLimit(EmailPart.class, ContactField.Website.limitFor(strictMode, localOnly));
    }

    /**
     * True as soon as any live editor reports changes; editors in removedEntries are not
     * consulted.
     */
    public boolean hasUnsavedChanges() {
        Iterator e = entries.iterator();
        while (e.hasNext()) {
            if (((ContactEditorBase) e.next()).hasChanges())
                return true;
        }
        return false;
    }

    /**
     * Moves only the first editor equal to entry from entries to removedEntries, so that save
     * later deletes it. Nothing happens when no editor matches or entries is null.
     */
    public void moveToRemoved(ContactEditorBase entry) {
        if (entries != null) {
            int i = 0;
            while (i < entries.size()) {
                ContactEditorBase checkEntry = (ContactEditorBase) entries.get(i);
                if (entry.equals(checkEntry)) {
                    if (removedEntries == null)
                        removedEntries = new ArrayList();
                    removedEntries.add(checkEntry);
                    entries.remove(i);
                    return;
                }
                i++;
            }
        }
    }

    /**
     * SelectionGuard callback: confirmation is needed only while a group editor is present.
     */
    @Override
    public boolean needsConfirmation() {
        return (getGroupEntry() != null);
    }

    /**
     * SelectionGuard callback: drops the current group editor by calling its removeSelf.
     */
    @Override
    public void applyChange() {
        GroupFieldEditor e = getGroupEntry();
        if (e != null)
            e.removeSelf();
    }

    /**
     * The get*Entry methods return the first editor of their type, or null when there is none or
     * entries is null.
     */
    public NameEditor getNameEntry() {
        if (entries != null) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                if (NameEditor.class.isInstance(e))
                    return (NameEditor) e;
            }
        }
        return null;
    }

    public AddressEditor getOrganizationEntry() {
        if (entries != null) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                if (AddressEditor.class.isInstance(e))
                    return (AddressEditor) e;
            }
        }
        return null;
    }

    public ContactFieldsEditor getOriginalEntry() {
        if (entries != null) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                if (ContactFieldsEditor.class.isInstance(e))
                    return (ContactFieldsEditor) e;
            }
        }
        return null;
    }

    public PhotoPart getPhotoEntry() {
        if (entries != null) {
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                ContactEditorBase e = (ContactEditorBase) iterator.next();
                if (PhotoPart.class.isInstance(e))
                    return (PhotoPart) e;
            }
        }
        return null;
    }

}
