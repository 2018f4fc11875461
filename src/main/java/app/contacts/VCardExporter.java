/*
 * Writes a list of contacts into one vCard 3.0 file, one BEGIN/END block per contact, in a
 * character set read from the app's export settings. exportContacts builds the phone, email and
 * address type tables, prepares the target file and opens the shared PrintWriter, then calls
 * writeContact for each contact. writeContact reads those fields, so it only works after
 * exportContacts has set them. Contact values pass through VCardLineSplitter.escape, except the
 * photo, which is written as Base64 text, and each property ends with a bare newline.
 */
package app.contacts;

import account.model.BirthdayData;
import app.contact.ContactData;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.settings.SettingsStore;

import android.content.Context;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class VCardExporter {
    /**
     * Shared output for the file being written; it is set in exportContacts and closed there after
     * the last contact.
     */
    PrintWriter writer;
    /**
     * These three tables map ContactsContract type codes to vCard TYPE parameters. They are
     * rebuilt on every exportContacts call and are null until the first one.
     */
    SparseArray<String> phoneTypeLabels;
    SparseArray<String> emailTypeLabels;
    SparseArray<String> addressTypeLabels;
    /**
     * Used only to read the export charset setting.
     */
    private Context context;



    /**
     * コンストラクタ
     */
    public VCardExporter(Context context){
        this.context = context;
    }

    /**
     * 連絡先情報 ContactData を vCard 形式で書き出す
     */
    public void writeContact(ContactData contact) {
        // A null contact writes nothing. For any other contact, name, note, nickname, nameStyle,
        // phoneticNameStyle, events and photo are read without null checks, while list fields such
        // as phones are skipped when null.
        if (contact != null) {
        //前準備:
        writer.append("BEGIN:VCARD");
        writer.append("\n");
        writer.append("VERSION:3.0");
        writer.append("\n");

        // 名前
        writer.append("FN:");
        writer.append(VCardLineSplitter.escape(contact.name.getDisplayName()));
        writer.append("\n");

        writer.append("SORT-STRING:");
        writer.append(VCardLineSplitter.escape(contact.name.getPhoneticName()));
        writer.append("\n");

        // N is written as family;given;middle;prefix; with a trailing semicolon that leaves the
        // last component empty. A non-empty suffix is joined to the family name by a space instead
        // of taking its own component; for example, family Yamada, suffix Jr and given Taro give
        // N:Yamada Jr;Taro;... once escaped.
        writer.append("N:");
        writer.append(VCardLineSplitter.escape(contact.name.getFamilyName()));
        if(StringUtils.isNotEmpty(contact.name.getSuffix())){
            writer.append(" ");
        writer.append(VCardLineSplitter.escape(contact.name.getSuffix()));
        }
        writer.append(";");
        writer.append(VCardLineSplitter.escape(contact.name.getGivenName()));
        writer.append(";");
        writer.append(VCardLineSplitter.escape(contact.name.getMiddleName()));
        writer.append(";");
        writer.append(VCardLineSplitter.escape(contact.name.getPrefix()));
        writer.append(";");
        writer.append("\n");

        //-------------------------------------------
                // Phones
            if(contact.phones!=null){
                for (int i = 0; i < contact.phones.size(); i ++) {
                    writer.append("TEL;");
                    String phoneType;
                    // A label of exactly PHS overrides the table and becomes TYPE=PCS. Otherwise
                    // the type code is looked up, where SparseArray.get gives null for a code not
                    // in the table, and any label failing the isNotEmpty check is replaced by
                    // TYPE=OTHER.
                    if(contact.phones.get(i).getLabel().equals("PHS")){
                        phoneType = "TYPE=PCS";
                    }else{
                        phoneType = phoneTypeLabels.get(contact.phones.get(i).getType().getCode());
                    }
                    if (StringUtils.isNotEmpty(phoneType) == true) {
                        writer.append(VCardLineSplitter.escape(phoneType));
                    } else {
                        writer.append("TYPE=OTHER");
                    }
                    writer.append(":");
                    writer.append(VCardLineSplitter.escape(contact.phones.get(i).getValue()));
                    writer.append("\n");
                }
            }

        // Emails
            if(contact.emails!=null) {
                for (int i = 0; i < contact.emails.size(); i++) {
                    writer.append("EMAIL;");
                    String emailType;
                    // Uses the same lookup and fallback as phones, keyed by the email type code;
                    // the table maps the other type to TYPE=INTERNET.
                    emailType = emailTypeLabels.get(contact.emails.get(i).getType().getCode());
                    if (StringUtils.isNotEmpty(emailType) == true) {
                        writer.append(VCardLineSplitter.escape(emailType));
                    } else {
                        writer.append("TYPE=OTHER");
                    }
                    writer.append(":");
                    writer.append(VCardLineSplitter.escape(contact.emails.get(i).getValue()));
                    writer.append("\n");
                }
            }

        // Address
            if(contact.addresses!=null) {
                for (int i = 0; i < contact.addresses.size(); i++) {
                    writer.append("ADR;");
                    String addressType;
                    // Address types are keyed by getTypeId rather than getCode, and are looked up
                    // in the postal table.
                    addressType = addressTypeLabels.get(contact.addresses.get(i).getType().getTypeId());
                    if (StringUtils.isNotEmpty(addressType) == true) {
                        writer.append(VCardLineSplitter.escape(addressType));
                    } else {
                        writer.append("TYPE=OTHER");
                    }
                    // After the colon come an empty first component and then region, city, street
                    // and neighborhood appended back to back. Four semicolons, the postcode, a
                    // semicolon and the country follow, giving seven components with the postcode
                    // sixth and the country seventh.
                    writer.append(":;");
                    writer.append(VCardLineSplitter.escape(contact.addresses.get(i).getRegion()));//Region
                    writer.append(VCardLineSplitter.escape(contact.addresses.get(i).getCity()));//City
                    writer.append(VCardLineSplitter.escape(contact.addresses.get(i).getStreet()));//Street
                    writer.append(VCardLineSplitter.escape(contact.addresses.get(i).getNeighborhood()));
                    writer.append(";");
                    writer.append(";");
                    writer.append(";");
                    writer.append(";");
                    writer.append(VCardLineSplitter.escape(contact.addresses.get(i).getPostcode()));//Postal Code
                    writer.append(";");
                    writer.append(VCardLineSplitter.escape(contact.addresses.get(i).getCountry()));//Country
                    writer.append("\n");
                }
            }

        // Organization
            if(contact.organizations!=null) {
                for(int i = 0; i < contact.organizations.size(); i++) {
                    // Each organization yields its own ORG line, with the company followed by an
                    // empty unit after the semicolon, and its own TITLE line.
                    writer.append("ORG:");
                    writer.append(VCardLineSplitter.escape(contact.organizations.get(i).getCompany()));
                    writer.append(";");
                    writer.append("");
                    writer.append("\n");

                    writer.append("TITLE:");
                    writer.append(VCardLineSplitter.escape(contact.organizations.get (i).getTitle()));
                    writer.append("\n");
                }
            }

        // IM
            if(contact.instantMessages!=null) {
                    for (int i = 0; i < contact.instantMessages.size(); i++) {
                        // Every instant message is written as X-AIM whatever its label, with
                        // value, label and custom label as three semicolon-separated parts.
                        writer.append("X-AIM:");
                        writer.append(VCardLineSplitter.escape(contact.instantMessages.get(i).getValue()));
                        writer.append(";");
                        writer.append(VCardLineSplitter.escape(contact.instantMessages.get(i).getLabel()));
                        writer.append(";");
                        writer.append(VCardLineSplitter.escape(contact.instantMessages.get(i).getCustomLabel()));
                        writer.append("\n");
                    }
            }

        // NOTE
            writer.append("NOTE:");
            writer.append(VCardLineSplitter.escape(contact.note.getNote()));
            writer.append("\n");

        // Nickname
            writer.append("NICKNAME:");
        writer.append(VCardLineSplitter.escape(contact.nickname.getNickname()));
        writer.append("\n");

        // WEBサイト
        if(contact.websites!=null) {
            for (int i = 0; i < contact.websites.size(); i++) {
                        // The website's label goes in the parameter position, between URL; and the
                        // colon.
                        writer.append("URL;");
                                writer.append(VCardLineSplitter.escape(contact.websites.get(i).getLabel()));
                                writer.append(":");
                        writer.append(VCardLineSplitter.escape(contact.websites.get(i).getValue()));
                        writer.append("\n");
                    }
        }

        // Group
            if(contact.groups!=null) {
            for(int i = 0; i < contact.groups.size(); i++) {
                        // Each group yields two lines: X-GNO with the group's sourceId as text and
                        // X-GN with its display name. sourceId must be non-null for toString to
                        // work.
                        writer.append("X-GNO:");
                                writer.append(VCardLineSplitter.escape(contact.groups.get(i).sourceId.toString()));
                                writer.append("\n");
                        writer.append("X-GN:");
                        writer.append(VCardLineSplitter.escape(contact.groups.get(i).displayName));
                        writer.append("\n");
            }
            }

        // 血液型
        if(contact.nameStyle.length() != 0){
                    // nameStyle is exported as X-BLOODTYPE and phoneticNameStyle as
                    // X-CONSTELLATION, each only when non-empty; neither may be null, because
                    // length() is called on both.
                    writer.append("X-BLOODTYPE:");
                    writer.append(VCardLineSplitter.escape(contact.nameStyle));
                    writer.append("\n");
            }


        // 星座
        if(contact.phoneticNameStyle.length() != 0){
                    writer.append("X-CONSTELLATION:");
                    writer.append(VCardLineSplitter.escape(contact.phoneticNameStyle));
                    writer.append("\n");
            }

        //イベント
        for (BirthdayData event : contact.events) {
            // BIRTHDAY becomes BDAY, while ANNIVERSARY, OTHER and CUSTOM share one EVENT form with
            // the label as its parameter. Any other type matches no case and writes nothing.
            switch (event.getType()) {
                        case BIRTHDAY:
                    writer.append("BDAY:");
                    writer.append(VCardLineSplitter.escape(event.getDate()));
                            writer.append("\n");
                            break;
                        case ANNIVERSARY:
                        case OTHER:
                        case CUSTOM:
                    writer.append("EVENT;");
                    writer.append(VCardLineSplitter.escape(event.getLabel()));
                    writer.append(":");
                    writer.append(VCardLineSplitter.escape(event.getDate()));
                    writer.append("\n");
            }
        }

        // CLASS
            writer.append("CLASS:");
            if(contact.pinned == true) {
                writer.append("PRIVATE");
            } else {
                writer.append("PUBLIC");
            }
            writer.append("\n");

            // A null or empty photo byte array skips the PHOTO property entirely.
            if(contact.photo.getBytes(false)!=null
                    && contact.photo.getBytes(false).length > 0) {
            writer.append("PHOTO;ENCODING=B;TYPE=JPEG:");
            writer.append("\n");
                String stringEncodedBase64 = Base64.encodeToString(contact.photo.getBytes(false), Base64.DEFAULT);
                try {
                    // Base64.DEFAULT wraps its output with newlines, and putting a space after
                    // each one folds the data into continuation lines; the header line is ended
                    // first, so all the data sits on space-led lines. For example, 100 bytes give
                    // 136 Base64 characters, written as a 76-character line and a 60-character
                    // line.
                    String encodedString = stringEncodedBase64.replace("\n", "\n ");
        writer.append(" ");
                    writer.append(encodedString);
        writer.append("\n");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        //完
        writer.append("END:VCARD");
        writer.append("\n");
        }
    }


    /**
     * Builds the type tables, writes every contact into createPath and returns that File. It
     * returns null when opening, encoding or writing fails with an IOException; other exceptions
     * propagate after the finally block closes the stream.
     */
    public File exportContacts(List<ContactData> contacts, String createPath){
        phoneTypeLabels = new SparseArray<>();
        emailTypeLabels = new SparseArray<>();
        addressTypeLabels = new SparseArray<>();

        // 辞書の事前構築
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, "");
        // Custom and callback map to empty strings, both fax types collapse to TYPE=FAX, and work
        // mobile and work pager carry two comma-joined types.
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_HOME,	"TYPE=HOME");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "TYPE=CELL");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, 	"TYPE=WORK");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, 	"TYPE=FAX");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, 	"TYPE=FAX");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, 	"TYPE=PAGER");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, 	"TYPE=VOICE");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK, "");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_CAR, 		"TYPE=CAR");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_ISDN, 		"TYPE=ISDN");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, 		"TYPE=CELL,WORK");
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER, "TYPE=PAGER,WORK");

        emailTypeLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM, "");
        emailTypeLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_HOME,	"TYPE=HOME");
        emailTypeLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE,"TYPE=CELL");
        emailTypeLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_WORK,	"TYPE=WORK");
        emailTypeLabels.put(ContactsContract.CommonDataKinds.Email.TYPE_OTHER,	"TYPE=INTERNET");

        addressTypeLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM,	"");
        addressTypeLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,		"TYPE=HOME");
        addressTypeLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,		"TYPE=WORK");
        addressTypeLabels.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER,		"TYPE=INTERNET");

        File file = new File(createPath);
        // The old file is deleted first because the stream below opens in append mode. A failed
        // delete, including the case where no file exists yet, is only logged.
        boolean success = file.delete();
        if (!success) {
            LogBuilder.error()
                .withPriority(Log.VERBOSE)
                .withMessage("file.delete() failed:")
                .log();
        }
        // mkdir creates only the immediate parent and returns false when the directory already
        // exists, so this log also appears on exports into an existing folder.
        success = file.getParentFile().mkdir();
        if (!success) {
            LogBuilder.error()
                .withPriority(Log.VERBOSE)
                .withMessage("file.getParentFile().mkdir() failed:")
                .log();
        }
        FileOutputStream fos = null;
        try {
            // 設定に保存された文字コードを読み込む
            String setCharSet = SettingsStore.create(context).getContactExport().getCharsetName();

            fos = new FileOutputStream(file, true);//追記で
            // An unknown charset name makes OutputStreamWriter throw UnsupportedEncodingException,
            // which is an IOException, so the method returns null.
            OutputStreamWriter ouw = new OutputStreamWriter(fos, setCharSet);
            writer = new PrintWriter(ouw);

            for(int i= 0; i < contacts.size();i++ ){
                writeContact(contacts.get(i));
            }
            writer.close();
            // PrintWriter swallows write errors, so checking checkError after close turns any such
            // error, including one raised while flushing on close, into the null return.
            if (writer.checkError()) {
                throw new IOException("write error");
            }
            ouw.close();
            fos.close();
        }catch (IOException e){
            e.printStackTrace();
            return null;
        } finally {
            // Closes the byte stream again on every path, which also covers an exception thrown
            // before the writers were closed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
