/*
 * Parses vCard text read from a content Uri into ContactData objects, one per BEGIN to END card.
 * readStream decodes the whole stream as Shift_JIS and rejoins quoted-printable soft breaks. It
 * then hands each line to processLine through the currentLine field, and processLine dispatches on
 * the property name to the add and set methods, which write into the current contact. Parser state
 * such as contact, relation, photoBuffer, inPhoto, inCard and lineNumber is kept in fields, so
 * every call on one instance shares it. In batch mode, finished contacts are saved to the device
 * in chunks instead of being kept in the returned list.
 */
package app.contacts;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Base64;

import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.DataReader;
import account.model.EmailData;
import account.model.StringPair;
import account.model.StructuredPostalRow;
import app.contact.ContactData;
import app.contact.ContactInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VCardParser {
    /**
     * Card being filled by the add and set methods; processLine replaces it with a fresh object at
     * each BEGIN seen outside a card.
     */
    private ContactData contact;
    /**
     * Finished cards. In batch mode this list is saved and replaced once it reaches 100 entries,
     * so it holds only the unsaved tail.
     */
    private ArrayList contacts;
    /**
     * Exact TYPE parameter strings mapped to Android Phone type codes, filled by readStream before
     * any line is parsed.
     */
    private HashMap phoneTypes;
    private HashMap emailTypes;
    private String currentLine = "";
    private Context context;
    /**
     * Pending group entry: X-GNO sets its sourceId and X-GN completes it, so X-GNO must come first
     * for the index to land on the right entry.
     */
    private ContactInfo relation;
    /**
     * Base64 text of the current photo, gathered across lines and cleared once decoded at END.
     */
    private StringBuffer photoBuffer = new StringBuffer();
    private boolean inPhoto = false;
    private boolean inCard = false;
    /**
     * Counts lines across the whole run and is compared with photoStartLine to detect the line
     * right after the last photo line.
     */
    private int lineNumber = 0;
    private int photoStartLine = 0;
    private boolean batchMode = false;
    private String accountName;
    private String accountType;

    public VCardParser(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the input is null or when Base64.decode throws IllegalArgumentException,
     * so callers get either bytes or null and never an exception.
     */
    public byte[] decodeBase64(String strBase64){
        byte[] bytes = null;
        if (strBase64 != null) {
            try {
                bytes = Base64.decode(strBase64.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * Runs readStream without batch saving, so every parsed card stays in the returned list; on an
     * I/O error the list holds whatever was parsed before it.
     */
    public ArrayList parse(Uri uri) {
        readStream(uri, false);
        return contacts;
    }

    /**
     * Resets the type maps, the contact list, the current contact and the relation on each call.
     */
    public void readStream(Uri uri, boolean batchMode) {
        phoneTypes = new HashMap();
        // Values are Android Phone type codes: 1 home, 2 mobile, 3 work, 4 work fax, 7 other, 17
        // work mobile, and 0 custom for PCS. Keys must match the parameter text exactly, so
        // "TYPE=HOME,PREF" would not be found.
        phoneTypes.put("TYPE=PREF,PCS", 0);
        phoneTypes.put("TYPE=PREF,HOME", 1);
        phoneTypes.put("TYPE=PREF,CELL", 2);
        phoneTypes.put("TYPE=PREF,WORK", 3);
        phoneTypes.put("TYPE=PREF,FAX", 4);
        phoneTypes.put("TYPE=PREF,VOICE", 7);
        phoneTypes.put("TYPE=PREF,CELL,WORK", 17);
        phoneTypes.put("TYPE=PCS", 0);
        phoneTypes.put("TYPE=HOME", 1);
        phoneTypes.put("TYPE=CELL", 2);
        phoneTypes.put("TYPE=WORK", 3);
        phoneTypes.put("TYPE=FAX", 4);
        phoneTypes.put("TYPE=VOICE", 7);
        phoneTypes.put("TYPE=CELL,WORK", 17);

        emailTypes = new HashMap();
        // Email codes: 1 home, 2 work, 3 other, 4 mobile; PCS and SCHOOL map to 0 but get their
        // own labels in addEmail.
        emailTypes.put("TYPE=PREF,PCS", 0);
        emailTypes.put("TYPE=PREF,SCHOOL", 0);
        emailTypes.put("TYPE=PREF,HOME", 1);
        emailTypes.put("TYPE=PREF,CELL", 4);
        emailTypes.put("TYPE=PREF,WORK", 2);
        emailTypes.put("TYPE=PREF,INTERNET", 3);
        emailTypes.put("TYPE=PCS", 0);
        emailTypes.put("TYPE=SCHOOL", 0);
        emailTypes.put("TYPE=HOME", 1);
        emailTypes.put("TYPE=CELL", 4);
        emailTypes.put("TYPE=WORK", 2);
        emailTypes.put("TYPE=INTERNET", 3);

        contacts = new ArrayList();
        contact = new ContactData();
        relation = new ContactInfo();
        this.batchMode = batchMode;
        BufferedReader bufferedReader = null;

        try {
            InputStream in = context.getContentResolver()
                    .openInputStream(uri);

            bufferedReader = new BufferedReader(new InputStreamReader(in, "SHIFT_JIS"));
            StringBuilder builder = new StringBuilder();

            // The whole stream is read into memory first, so soft line breaks can be rejoined
            // across lines before any parsing.
            while ((currentLine = bufferedReader.readLine()) != null) {
                builder.append(currentLine);
                builder.append("\n");
            }

            // Joins a quoted-printable soft break with the escape after it: "AB=\n=82" becomes
            // "AB=82", dropping the newline and one of the two equals signs.
            String content = builder.toString().replace("=\n=", "=");
            inCard = false;

            for (String line : content.split("\n")) {
                currentLine = line;
                lineNumber++;

                // Base64 photo data continues on the lines following PHOTO
                if (inPhoto) {
                    // After a PHOTO line, every following line is one past photoStartLine, so each
                    // line up to END is appended. An END:VCARD line adds nothing once that text is
                    // removed.
                    if (lineNumber - photoStartLine == 1) {
                        photoBuffer.append(currentLine.trim().replace("END:VCARD", ""));
                        photoStartLine = lineNumber;
                    }
                }

                // Continuation lines are still dispatched, so a photo line only has an effect here
                // if its first token matches a property name.
                processLine();
            }

            in.close();

            // Saves the cards left over after the last full chunk of 100 that processLine already
            // saved.
            if (batchMode) {
                for (Object contact : contacts) {
                    ((ContactData) contact).saveToDevice(context, new StringPair(accountName, accountType));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void processLine() {
        String[] parts = VCardTokenizer.tokenize(currentLine);

        // A BEGIN inside an open card is ignored, so the contact built so far keeps growing until
        // the next END.
        if (!inCard && parts[0].equals("BEGIN")) {
            inCard = true;
            contact = null;
            contact = new ContactData();
        }

        if (parts[0].equals("N")) {
            addName(parts);
        } else if (parts[0].equals("SORT-STRING")){
            addSortString(parts);
        } else if (parts[0].equals("TEL")) {
            addPhone(parts);
        } else if (parts[0].equals("EMAIL")) {
            addEmail(parts);
        } else if (parts[0].equals("ADR")) {
            addAddress(parts);
        } else if (parts[0].equals("NOTE")) {
            addNote(parts);
        } else if (parts[0].equals("BDAY")) {
            addBirthday(parts);
        } else if (parts[0].equals("PHOTO")) {
            // The Base64 text after the first colon starts the buffer; the lines that follow are
            // added in readStream.
            if (parts.length > 1) {
                inPhoto = true;
                photoStartLine = lineNumber;
                int colon = currentLine.indexOf(':');
                if (colon != -1) {
                    photoBuffer.append(currentLine.substring(colon + 1).trim());
                }
            }
        } else if (parts[0].equals("X-GNO")) {
            setIndex(parts);
        } else if (parts[0].equals("X-GN")) {
            addNickname(parts);
        } else if (parts[0].equals("CLASS")) {
            setClassification(parts);
        } else if (parts[0].equals("X-BLOODTYPE")) {
            addBloodType(parts);
        } else if (parts[0].equals("X-CONSTELLATION")) {
            addConstellation(parts);
        } else if (parts[0].equals("EVENT")) {
            addEvent(parts);
        } else if (parts[0].equals("X-AIM")) {
            addIm(parts);
        } else if (parts[0].equals("END")) {
            // An END outside a card adds no contact, but the size check below still runs.
            if (inCard) {
                inCard = false;

                if (inPhoto) {
                    // Decodes the gathered photo only at card end; if decoding fails, setBytes
                    // receives null.
                    byte[] decodedString = decodeBase64(photoBuffer.toString());
                    contact.photo.setBytes(decodedString);
                    photoBuffer.delete(0, photoBuffer.length());
                }

                inPhoto = false;

                if (accountName != null && accountType != null) {
                    contact.displayName = accountName;
                    contact.accountName = accountType;
                }

                contacts.add(contact);
            }

            // Checked at every END line: in batch mode, 100 finished cards are saved and the list
            // is started again, keeping memory bounded for large files.
            if (contacts.size() >= 100) {
                if (batchMode) {
                    for (Object contact : contacts) {
                        ((ContactData) contact).saveToDevice(context, new StringPair(accountName, accountType));
                    }
                    contacts = new ArrayList();
                }
            }
        }
    }

    public void addAddress(String[] parts) {
        // Accepts only 4 to 9 components, and uses parts[3] for the address text and parts[7] and
        // parts[8] when present.
        if (parts.length > 9 || parts.length <= 3) {
            return;
        }

        StructuredPostalRow postalData = new StructuredPostalRow(null);
        postalData.setType(StructuredPostal.getTypeLabel(context.getResources(),
                StructuredPostal.TYPE_OTHER, "").toString());

        // Split off the prefecture at the start of the address
        String address = parts[3];
        // Lazy 2 or 3 characters then one prefecture suffix at the start: "神奈川県横浜市" fails with 2
        // characters ("神奈" then "川"), then matches "神奈川県".
        String pattern = "^.{2,3}?[都道府県]";
        Pattern p1 = Pattern.compile(pattern);
        Matcher m1 = p1.matcher(address);
        String region = "";
        String postcode = "";

        if (m1.find()) {
            region = m1.group();
        }

        // replaceFirst restarts the matcher and strips the first match; with no match the whole
        // address is kept in postcode and region stays empty.
        postcode = m1.replaceFirst("");
        postalData.setRegion(region);
        postalData.setPostcode(postcode);

        if (parts.length > 7) {
            postalData.setPoBox(parts[7]);
        }

        if (parts.length > 8) {
            postalData.setCountry(parts[8]);
        }

        contact.addresses.add(postalData);
    }

    public void addBirthday(String[] parts) {
        String date;

        if (parts.length > 1) {
            // An 8-character value is split as a year, month and day: "19900105" becomes
            // "1990/01/05". Any other length is kept as written.
            if (parts[1].length() == 8) {
                date = parts[1].substring(0, 4) + "/" + parts[1].substring(4, 6) + "/" + parts[1].substring(6);
            } else {
                date = parts[1];
            }

            BirthdayData event = new BirthdayData(null);
            event.setType(BirthdayData.EventType.BIRTHDAY.getCode());
            event.setDate(date);
            contact.events.add(event);
        }
    }

    public void addBloodType(String[] parts) {
        if (parts.length > 1) {
            // The blood type value is stored in the contact's nameStyle field.
            contact.nameStyle = parts[1];
        }
    }

    public void setClassification(String[] parts) {
        if (parts.length > 1) {
            // Values other than PUBLIC or PRIVATE leave pinned as it was.
            if (parts[1].equals("PUBLIC")) {
                contact.pinned = false;
            } else if (parts[1].equals("PRIVATE")) {
                contact.pinned = true;
            }
        }
    }

    public void addConstellation(String[] parts) {
        if (parts.length > 1) {
            // The constellation value is stored in phoneticNameStyle.
            contact.phoneticNameStyle = parts[1];
        }
    }

    public void addEvent(String[] parts) {
        String date;

        // Needs a type in parts[1] and a date in parts[2]; the type string is passed on unchanged,
        // and the date is reformatted as in addBirthday.
        if (parts.length > 2) {
            if (parts[2].length() == 8) {
                date = parts[2].substring(0, 4) + "/" + parts[2].substring(4, 6) + "/" + parts[2].substring(6);
            } else {
                date = parts[2];
            }

            BirthdayData event = new BirthdayData(null);
            event.setType(parts[1]);
            event.setDate(date);
            contact.events.add(event);
        }
    }

    public void addSortString(String[] parts) {
        if (parts.length > 1) {
            String name = parts[1];
            String firstname;
            String lastname;
            // Same first-space split as addName, applied to the sort names. The first word is the
            // family reading, which setPhoneticGivenName keeps in data9, as getPhoneticName writes it.
            int index = name.indexOf(" ");

            if (index != -1) {
                firstname = name.substring(0, index);
                lastname = name.substring(index + 1);
                contact.name.setPhoneticGivenName(firstname);
                contact.name.setPhoneticFamilyName(lastname);
            } else {
                // With no space, the whole sort string goes to the phonetic given name and the
                // phonetic family name is left unset.
                contact.name.setPhoneticGivenName(name);
            }
        }
    }

    public void addNickname(String[] parts) {
        if (parts.length > 1) {
            // Completes the pending relation and starts a new one, so a later X-GNO applies to the
            // next entry.
            relation.displayName = parts[1];
            contact.groups.add(relation);
            relation = new ContactInfo();
        }
    }

    public void setIndex(String[] parts) {
        if (parts.length > 1) {
            // A value that is not a whole number throws NumberFormatException, which readStream
            // does not catch.
            relation.sourceId = Integer.parseInt(parts[1]);
        }
    }

    public void addIm(String[] parts) {
        if (parts.length > 2) {
            ContactReader im = new ContactReader(null);
            // parts[1] becomes the label and parts[2] the handle, with the protocol fixed to
            // OTHER.
            im.setLabel(parts[1]);
            im.setProtocol(ContactReader.ImProtocol.OTHER.getLabel());
            im.setValue(parts[2]);
            contact.instantMessages.add(im);
        }
    }

    public void addEmail(String[] parts) {
        if (parts.length > 2) {
            EmailData email = new EmailData(null);
            email.setValue(parts[2]);

            // Unknown TYPE strings get the localized custom label; the known codes are turned into
            // labels by Email.getTypeLabel.
            if (!emailTypes.containsKey(parts[1])) {
                email.setLabel(
                        Email.getTypeLabel(context.getResources(), Email.TYPE_CUSTOM, "").toString()
                );
            } else {
                if (parts[1].equals("TYPE=PREF,PCS") || parts[1].equals("TYPE=PCS")) {
                    email.setLabel("PHS");
                } else if (parts[1].equals("TYPE=PREF,SCHOOL") || parts[1].equals("TYPE=SCHOOL")) {
                    email.setLabel("学校");
                } else {
                    int typeValue = (int) emailTypes.get(parts[1]);

                    email.setLabel(
                            Email.getTypeLabel(context.getResources(), typeValue, "").toString()
                    );
                }
            }

            contact.emails.add(email);
        }
    }

    public void addName(String[] parts) {
        if (parts.length > 1) {
            String name = parts[1];
            String firstname;
            String lastname;
            // Splits at the first space only: "AB CD EF" gives family name "AB" and given name "CD
            // EF"; with no space the whole value is the family name.
            int index = name.indexOf(" ");

            if (index != -1) {
                firstname = name.substring(0, index);
                lastname = name.substring(index + 1);
                contact.name.setFamilyName(firstname);
                contact.name.setGivenName(lastname);
            } else {
                contact.name.setFamilyName(name);
            }
            // A given name in its own component ("N:Nakamura;Hiro") replaces the split's.
            if (parts.length > 2 && parts[2].length() > 0) {
                contact.name.setGivenName(parts[2]);
            }
        }
    }

    public void addNote(String[] parts) {
        if (parts.length > 1) {
            // A second NOTE line in one card replaces the earlier note.
            contact.note.setNote(parts[1]);
        }
    }

    public void addPhone(String[] parts) {
        if (parts.length > 2) {
            DataReader phoneNumber = new DataReader(null);
            phoneNumber.setValue(parts[2]);

            if (!phoneTypes.containsKey(parts[1])) {
                // Unknown TYPE strings store the CUSTOM code itself as the label, not a localized
                // text as addEmail does.
                phoneNumber.setLabel(DataReader.LabelType.CUSTOM.getCode());
            } else {
                if (parts[1].equals("TYPE=PREF,PCS") || parts[1].equals("TYPE=PCS")) {
                    phoneNumber.setLabel("PHS");
                } else {
                    int typeValue = (int) phoneTypes.get(parts[1]);

                    phoneNumber.setLabel(
                            Phone.getTypeLabel(context.getResources(), typeValue, "").toString()
                    );
                }
            }

            contact.phones.add(phoneNumber);
        }
    }
}
