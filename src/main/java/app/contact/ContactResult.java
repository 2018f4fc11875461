/*
 * Holds one contact read from a QR code text and converts it between that text, Android Parcels
 * and the account.model row types. The static parse detects the format from the text's prefix and
 * hands it to parseMecard or parseMemory, which fill a fresh instance through the setters and add
 * methods. The getters turn the stored strings into model objects and return null when the
 * matching fields are blank. toFormattedString goes the other way and rebuilds MECARD or MEMORY
 * text from the same fields. writeToParcel and the Parcel constructor must read and write the
 * fields in the same order.
 */
package app.contact;

import account.model.BirthdayData;
import account.model.EmailData;
import account.model.Nickname;
import account.model.Note;
import account.model.DataReader;
import account.model.StructuredName;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;

import app.log.LogBuilder;
import app.log.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactResult implements Parcelable {

   /**
    * Reads fields in exactly the order writeToParcel writes them, and each list is read as a count
    * followed by that many strings. Fields that were null when written come back as the strings
    * emptyIfNull produced. Both lists are always created here, even with a count of zero, whereas
    * the no-argument constructor leaves them null until the first add.
    */
   public ContactResult(Parcel in) {
      this.lastName = in.readString();
      this.firstName = in.readString();
      this.phoneticLastName = in.readString();
      this.phoneticFirstName = in.readString();
      int size = in.readInt();
      this.phoneNumbers = new ArrayList<String>();
      for (int i = 0; i < size; i++) {
         phoneNumbers.add(in.readString());
      }
      size = in.readInt();
      this.emails = new ArrayList<String>();
      for (int i = 0; i < size; i++) {
         emails.add(in.readString());
      }
      this.note = in.readString();
      this.birthday = in.readString();
      this.poBox = in.readString();
      this.postalCode = in.readString();
      this.region = in.readString();
      this.street = in.readString();
      this.locality = in.readString();
      this.url = in.readString();
      this.nickname = in.readString();
   }

   public ContactResult() {
   }

   private String lastName;
   private String firstName;
   private String phoneticLastName;
   private String phoneticFirstName;
   /**
    * Raw lists of String values, cast back to List<String> where they are iterated; they stay null
    * until addPhone or addEmail first runs, unless filled from a Parcel.
    */
   private List phoneNumbers;
   private List emails;
   private String note;
   private String birthday;
   private String poBox;
   private String postalCode;
   private String region;
   private String street;
   private String locality;
   private String url;
   private String nickname;

   /**
    * Values isNotEmpty rejects are dropped, so entries added here are never blank; the list is
    * created lazily on the first accepted value.
    */
   public void addEmail(final String email) {
      if (!StringUtils.isNotEmpty(email)) {
         return;
      }

      if (emails == null) {
         emails = new ArrayList();
      }
      emails.add(email);
   }

   public void addPhone(final String phone) {
      if (!StringUtils.isNotEmpty(phone)) {
         return;
      }

      if (phoneNumbers == null) {
         phoneNumbers = new ArrayList();
      }
      phoneNumbers.add(phone);
   }

   /**
    * Returns null only when all five address parts fail isNotEmpty. Note that the create call
    * takes its parts as poBox, region, street, locality, postalCode, an order different from
    * setAddress, so swapping arguments here silently moves data between fields.
    */
   public StructuredPostalRow getAddress() {
      if (!StringUtils.isNotEmpty(poBox) && !StringUtils.isNotEmpty(postalCode) && !StringUtils.isNotEmpty(region)
            && !StringUtils.isNotEmpty(street) && !StringUtils.isNotEmpty(locality)) {
         return null;
      }

      return StructuredPostalRow.create(StructuredPostalRow.AddressType.HOME, "", StringUtils.emptyIfNull(poBox),
            StringUtils.emptyIfNull(region), StringUtils.emptyIfNull(street), StringUtils.emptyIfNull(locality),
            StringUtils.emptyIfNull(postalCode));
   }

   /**
    * The stored text goes through parseDate and then formatForDisplay, so the model object holds
    * the display form rather than the raw value read from the QR text.
    */
   public BirthdayData getBirthday() {
      if (StringUtils.isNotEmpty(birthday)) {
         return BirthdayData.create(BirthdayData.EventType.BIRTHDAY, "", BirthdayData.formatForDisplay(BirthdayData
               .parseDate(birthday)));
      } else {
         return null;
      }
   }

   /**
    * Builds a new list with one EmailData of type MOBILE per stored address. It returns null for a
    * null or empty list, but it can return an empty list when every stored entry is rejected,
    * which can happen with entries restored from a Parcel.
    */
   public List getEmailAddresses() {
      if (emails != null && emails.size() > 0) {
         List result = new ArrayList();
         for (String email : (List<String>) emails) {
            if (StringUtils.isNotEmpty(email)) {
               result.add(EmailData.create(EmailData.EmailType.MOBILE, "", email));
            }
         }
         return result;
      } else {
         return null;
      }
   }

   /**
    * Only one non-blank part among the two names and two phonetic names is needed; the blank parts
    * are passed on as emptyIfNull values rather than null.
    */
   public StructuredName getName() {
      if (StringUtils.isNotEmpty(lastName) || StringUtils.isNotEmpty(firstName)
            || StringUtils.isNotEmpty(phoneticLastName) || StringUtils.isNotEmpty(phoneticFirstName)) {
         return StructuredName.fromNames(StringUtils.emptyIfNull(lastName),
               StringUtils.emptyIfNull(firstName), StringUtils.emptyIfNull(phoneticLastName),
               StringUtils.emptyIfNull(phoneticFirstName));
      } else {
         return null;
      }
   }

   public Nickname getNickname() {
      if (StringUtils.isNotEmpty(nickname)) {
         return Nickname.fromNickname(nickname);
      } else {
         return null;
      }
   }

   public Note getNote() {
      if (StringUtils.isNotEmpty(note)) {
         return Note.fromNote(StringUtils.emptyIfNull(note));
      } else {
         return null;
      }
   }

   /**
    * Works like getEmailAddresses: each non-blank number becomes a DataReader entry labelled
    * MOBILE, and a null or empty list gives null.
    */
   public List getPhoneNumbers() {
      if (phoneNumbers != null && phoneNumbers.size() > 0) {
         List result = new ArrayList();
         for (String phoneNumber : (List<String>) phoneNumbers) {
            if (StringUtils.isNotEmpty(phoneNumber)) {
               result.add(DataReader.create(DataReader.LabelType.MOBILE, "", phoneNumber));
            }
         }
         return result;
      } else {
         return null;
      }
   }

   public UrlEntry getUrl() {
      if (StringUtils.isNotEmpty(url)) {
         return UrlEntry.create(UrlEntry.UrlType.WEB, "", url);
      } else {
         return null;
      }
   }

   public void setAddress(final String poBox, final String postalCode, final String region,
                          final String street, final String locality) {
      this.poBox = poBox;
      this.postalCode = postalCode;
      this.region = region;
      this.street = street;
      this.locality = locality;
   }

   public void setBirthday(final String birthday) {
      this.birthday = birthday;
   }

   public void setLastName(final String lastName) {
      this.lastName = lastName;
   }

   public void setFirstName(final String firstName) {
      this.firstName = firstName;
   }

   public void setNickname(final String nickname) {
      this.nickname = nickname;
   }

   public void setNote(final String note) {
      this.note = note;
   }

   public void setPhoneticLastName(final String phoneticLastName) {
      this.phoneticLastName = phoneticLastName;
   }

   public void setPhoneticFirstName(final String phoneticFirstName) {
      this.phoneticFirstName = phoneticFirstName;
   }

   public void setUrl(final String url) {
      this.url = url;
   }

   /**
    * The two constants whose prefix is MEMORY share toMemoryString. The final null is reached only
    * by a constant that has no case here.
    */
   public String toFormattedString(final ContactFormat contactFormat) {
      switch (contactFormat) {
      case au:
      case SoftBank:
         return toMemoryString();
      case docomo:
         return toMecardString();
      }
      return null;
   }

   /**
    * Example: last name Yamada, first name Taro and one phone 0312345678 give
    * MECARD:N:Yamada,Taro;TEL:0312345678;; where the extra semicolon closes the record. The comma
    * and first name are left out when the first name is blank. Only the names, phones, emails,
    * note and birthday are written; address, url and nickname are not.
    */
   private String toMecardString() {
      StringBuilder result = new StringBuilder();

      result.append("MECARD:");
      if (StringUtils.isNotEmpty(lastName) || StringUtils.isNotEmpty(firstName)) {
         result.append("N:");
         result.append(StringUtils.emptyIfNull(lastName));
         if (StringUtils.isNotEmpty(firstName)) {
            result.append(",");
            result.append(firstName);
         }
         result.append(";");
      }
      if (StringUtils.isNotEmpty(phoneticLastName) || StringUtils.isNotEmpty(phoneticFirstName)) {
         result.append("SOUND:");
         result.append(StringUtils.emptyIfNull(phoneticLastName));
         if (StringUtils.isNotEmpty(phoneticFirstName)) {
            result.append(",");
            result.append(phoneticFirstName);
         }
         result.append(";");
      }
      if (phoneNumbers != null && phoneNumbers.size() > 0) {
         for (String phoneNumber : (List<String>) phoneNumbers) {
            if (StringUtils.isNotEmpty(phoneNumber)) {
               result.append("TEL:");
               result.append(phoneNumber);
               result.append(";");
            }
         }
      }
      if (emails != null && emails.size() > 0) {
         for (String email : (List<String>) emails) {
            if (StringUtils.isNotEmpty(email)) {
               result.append("EMAIL:");
               result.append(email);
               result.append(";");
            }
         }
      }
      if (StringUtils.isNotEmpty(note)) {
         result.append("NOTE:");
         result.append(note);
         result.append(";");
      }
      // parseDate is called even when birthday is null or blank, and the BDAY property is emitted
      // only if toQrDate gives a non-blank result.
      String formatedBirthday = BirthdayData.toQrDate(BirthdayData.parseDate(birthday));
      if (StringUtils.isNotEmpty(formatedBirthday)) {
         result.append("BDAY:");
         result.append(formatedBirthday);
         result.append(";");
      }

      result.append(";");

      LogBuilder.debug().withPriority(Log.VERBOSE).withKeyValue("QRString", result.toString()).log();

      return result.toString();
   }

   /**
    * The note goes on the first line, directly after MEMORY:, and each further property starts on
    * its own CRLF line. The last and first names are joined with no separator, so parseMemory
    * later reads the joined text back into lastName alone.
    */
   private String toMemoryString() {
      StringBuilder result = new StringBuilder();

      result.append("MEMORY:");
      result.append(StringUtils.emptyIfNull(note));
      if (StringUtils.isNotEmpty(lastName) || StringUtils.isNotEmpty(firstName)) {
         result.append("\r\n");
         result.append("NAME1:");
         result.append(StringUtils.emptyIfNull(lastName));
         result.append(StringUtils.emptyIfNull(firstName));
      }
      if (StringUtils.isNotEmpty(phoneticLastName) || StringUtils.isNotEmpty(phoneticFirstName)) {
         result.append("\r\n");
         result.append("NAME2:");
         result.append(StringUtils.emptyIfNull(phoneticLastName));
         result.append(StringUtils.emptyIfNull(phoneticFirstName));
      }
      if (phoneNumbers != null && phoneNumbers.size() > 0) {
         int num = 1;
         // At most the first three list slots are examined, and num counts only the entries
         // actually written. For example, phones ["", "0311", "0322"] produce TEL1:0311 and
         // TEL2:0322, which keeps the numbering within the TEL1 to TEL3 range that parseMemory
         // accepts.
         for (int i = 0; i < phoneNumbers.size() && i < 3; i++) {
            String phoneNumber = (String) phoneNumbers.get(i);
            if (StringUtils.isNotEmpty(phoneNumber)) {
               result.append("\r\n");
               result.append("TEL");
               result.append(num++);
               result.append(":");
               result.append(phoneNumber);
            }
         }
      }
      if (emails != null && emails.size() > 0) {
         int num = 1;
         for (int i = 0; i < emails.size() && i < 3; i++) {
            String email = (String) emails.get(i);
            if (StringUtils.isNotEmpty(email)) {
               result.append("\r\n");
               result.append("MAIL");
               result.append(num++);
               result.append(":");
               result.append(email);
            }
         }
      }
      // Region, street and locality are joined with no separator. The post office box and postal
      // code are never written, so they are lost on a round trip through this format.
      if (StringUtils.isNotEmpty(region) || StringUtils.isNotEmpty(street) || StringUtils.isNotEmpty(locality)) {
         result.append("\r\n");
         result.append("ADD:");
         result.append(StringUtils.emptyIfNull(region));
         result.append(StringUtils.emptyIfNull(street));
         result.append(StringUtils.emptyIfNull(locality));
      }

      LogBuilder.debug().withPriority(Log.VERBOSE).withKeyValue("QRString", result.toString()).log();

      return result.toString();
   }

   public enum ContactFormat {
      /**
       * Each prefix is compared against the start of the text without a colon, and two constants
       * share the MEMORY prefix.
       */
      au("MEMORY"), docomo("MECARD"), SoftBank("MEMORY");

      private String prefix;

      ContactFormat(String prefix) {
         this.prefix = prefix;
      }

      /**
       * Constants are tried in declaration order and the first prefix match wins, so MEMORY text
       * always resolves to the earlier-declared of the two MEMORY constants. Text that isNotEmpty
       * rejects returns null without startsWith ever being called.
       */
      public static ContactFormat detectFormat(String readText) {
         ContactFormat[] readers = ContactFormat.values();
         for (ContactFormat contactReader : readers) {
            if (StringUtils.isNotEmpty(readText) && readText.startsWith(contactReader.prefix)) {
               return contactReader;
            }
         }
         return null;
      }
   }

   @Override
   public int describeContents() {
      // Zero means the Parcel carries no file descriptors, which fits the strings and ints written
      // below.
      return 0;
   }

   /**
    * The Parcelable framework uses this creator to rebuild instances through the Parcel
    * constructor and to size arrays of them.
    */
   public static final Parcelable.Creator<ContactResult> CREATOR = new Parcelable.Creator<ContactResult>() {
      @Override
      public ContactResult createFromParcel(Parcel in) {
         return new ContactResult(in);
      }

      @Override
      public ContactResult[] newArray(int size) {
         return new ContactResult[size];
      }
   };

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Nulls are written as emptyIfNull values. Each list is written as a count followed by its
      // entries, and a null list is written as a count of zero with no entries, which matches the
      // loops in the Parcel constructor.
      dest.writeString(StringUtils.emptyIfNull(this.lastName));
      dest.writeString(StringUtils.emptyIfNull(this.firstName));
      dest.writeString(StringUtils.emptyIfNull(this.phoneticLastName));
      dest.writeString(StringUtils.emptyIfNull(this.phoneticFirstName));
      dest.writeInt((this.phoneNumbers == null) ? 0 : this.phoneNumbers.size());
      if (this.phoneNumbers != null && this.phoneNumbers.size() > 0) {
         for (String number : (List<String>) this.phoneNumbers) {
            dest.writeString(StringUtils.emptyIfNull(number));
         }
      }
      dest.writeInt((this.emails == null) ? 0 : this.emails.size());
      if (this.emails != null && this.emails.size() > 0) {
         for (String email : (List<String>) this.emails) {
            dest.writeString(StringUtils.emptyIfNull(email));
         }
      }
      dest.writeString(StringUtils.emptyIfNull(this.note));
      dest.writeString(StringUtils.emptyIfNull(this.birthday));
      dest.writeString(StringUtils.emptyIfNull(this.poBox));
      dest.writeString(StringUtils.emptyIfNull(this.postalCode));
      dest.writeString(StringUtils.emptyIfNull(this.region));
      dest.writeString(StringUtils.emptyIfNull(this.street));
      dest.writeString(StringUtils.emptyIfNull(this.locality));
      dest.writeString(StringUtils.emptyIfNull(this.url));
      dest.writeString(StringUtils.emptyIfNull(this.nickname));
   }

   /**
    * Logs the raw text and returns null when no known prefix matches; otherwise the result is
    * whatever the chosen parser builds.
    */
   public static ContactResult parse(String result) {

      ContactResult contactResult = null;

      LogBuilder.debug().withPriority(Log.VERBOSE).withTag("QR").withKeyValue("read", result).log();

      ContactFormat contactFormat = ContactFormat.detectFormat(result);
      if (contactFormat == null) {
         return contactResult;
      }

      switch (contactFormat) {
      case docomo:
         contactResult = parseMecard(result);
         break;
      case au:
      case SoftBank:
         contactResult = parseMemory(result);
         break;
      }
      return contactResult;
   }

   /**
    * CRLF is first turned into LF so that both line endings split the same way, and blank lines
    * are skipped. When a tag repeats, a later line overwrites the earlier value for single fields
    * and adds another entry for phones and emails. TEL and MAIL tags numbered above 3 fall through
    * every branch and are ignored.
    */
   public static ContactResult parseMemory(String result) {
      ContactResult contactResult = new ContactResult();
      for (String line : result.replace("\r\n", "\n").split("\n")) {
         if (!StringUtils.isNotEmpty(line))
            continue;
         if (line.startsWith("MEMORY:")) {
            // The MEMORY: header line carries the note text, which mirrors how toMemoryString
            // writes it.
            contactResult.setNote(line.replaceFirst("MEMORY:", ""));
         } else if (line.startsWith("NAME1:")) {
            // The whole NAME1 value becomes the last name and the first name stays unset, because
            // the writer joins the two names with no separator.
            contactResult.setLastName(line.replaceFirst("NAME1:", ""));
         } else if (line.startsWith("NAME2:")) {
            contactResult.setPhoneticLastName(line.replaceFirst("NAME2:", ""));
         } else if (line.startsWith("TEL1:") || line.startsWith("TEL2:") || line.startsWith("TEL3:")) {
            contactResult.addPhone(line.replaceFirst("TEL[1-3]:", ""));
         } else if (line.startsWith("MAIL1:") || line.startsWith("MAIL2:") || line.startsWith("MAIL3:")) {
            contactResult.addEmail(line.replaceFirst("MAIL[1-3]:", ""));
         } else if (line.startsWith("ADD:")) {

            String region = "";
            String street = "";
            String poBox = "";
            String locality = "";
            String postalCode = "";

            // The pattern takes 2 or 3 leading characters, as few as possible, followed by one
            // character from the class. For example, 神奈川県横浜市 fails at two characters because 川 is
            // not in the class, then matches 神奈川県 as the region, leaving 横浜市 as the street. When
            // nothing matches, the whole value becomes the street.
            Pattern pattern = Pattern.compile("^.{2,3}?[都道府県]");
            String address = line.replaceFirst("ADD:", "");
            Matcher matcher = pattern.matcher(address);
            if (matcher.find()) {
               region = matcher.group();
               // The pattern is anchored at the start, so replacing the first match removes only
               // the region prefix.
               street = matcher.replaceFirst("");
            } else {
               street = address;
            }
            // The post office box, postal code and locality stay empty because this format gives
            // no way to tell them apart.
            contactResult.setAddress(poBox, postalCode, region, street, locality);
         }
      }
      return contactResult;
   }

   public static ContactResult parseMecard(String result) {

      ContactResult contactResult = new ContactResult();
      // The "MECARD:" prefix is removed first, so every piece starts with its property name.
      for (String prop : result.replaceFirst("^MECARD:", "").split(";")) {
         if (!StringUtils.isNotEmpty(prop))
            continue;

         if (prop.startsWith("N:")) {
            // A limit of 2 keeps any further commas inside the first name. N:Yamada gives a single
            // element, so the first name is set to an empty string.
            String[] names = prop.replaceFirst("N:", "").split(",", 2);
            contactResult.setLastName(names.length > 0 ? names[0] : "");
            contactResult.setFirstName(names.length > 1 ? names[1] : "");
         } else if (prop.startsWith("SOUND:")) {
            String[] names = prop.replaceFirst("SOUND:", "").split(",", 2);
            contactResult.setPhoneticLastName(names.length > 0 ? names[0] : "");
            contactResult.setPhoneticFirstName(names.length > 1 ? names[1] : "");
         } else if (prop.startsWith("TEL:")) {
            contactResult.addPhone(prop.replaceFirst("TEL:", ""));
         } else if (prop.startsWith("EMAIL:")) {
            contactResult.addEmail(prop.replaceFirst("EMAIL:", ""));
         } else if (prop.startsWith("NOTE:")) {
            contactResult.setNote(prop.replaceFirst("NOTE:", ""));
         } else if (prop.startsWith("BDAY:")) {
            contactResult.setBirthday(prop.replaceFirst("BDAY:", ""));
         } else if (prop.startsWith("ADR:")) {
            // not read
         } else if (prop.startsWith("URL:")) {
            // not read
         } else if (prop.startsWith("NICKNAME:")) {
            // not read
         }
      }
      return contactResult;
   }

}
