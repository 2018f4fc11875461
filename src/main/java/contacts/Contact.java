/*
 * Serializable caller record holding a name, an optional photo URI, a contact id and a list of
 * numbers, of which only the first is ever read. The four constants stand for callers without a
 * usable number, each with an empty number and no photo. The Cursor constructor reads one contacts
 * row using the column names declared here.
 */
package contacts;

import android.database.Cursor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {

    public static final Contact PRIVATE_NUMBER = new Contact("非通知","", null);
    public static final Contact PAY_PHONE = new Contact("公衆電話","", null);
    public static final Contact UNAVAILABLE = new Contact("通知不可能","", null);
    public static final Contact CONFERENCE = new Contact("グループ通話","", null);

    /**
     * Leaves photoUri null and contactId 0; the list always gets one element, even when number is
     * null.
     */
    public Contact(String name, String number){
        this.name = name;
        this.numbers = new ArrayList();
        this.numbers.add(number);
        contactId = 0;
        photoUri = null;
    }

    /**
     * URL-decodes the first number, so "%2B81" becomes "+81" and a literal "+" stays.
     * Returns null only when numbers is empty.
     */
    public String getDecodedNumber(){
        if(this.numbers.isEmpty()){
            return null;
        }else {
            String number = (String) this.numbers.get(0);
            try {
                // URLDecoder turns "+" into a space, so it is escaped first. A malformed escape
                // such as a lone "%" throws IllegalArgumentException, which is not caught here.
                number = URLDecoder.decode(number.replace("+", "%2B"),"UTF-8");
            }catch (UnsupportedEncodingException e){

            }
            return number;
        }
    }

    public static String CONTACT_ID_COLUMN = "contact_id";
    public static String DISPLAY_NAME_COLUMN = "display_name";
    public static String PHOTO_URI_COLUMN = "photo_uri";
    public static String DATA1_COLUMN = "data1";
    public static String STARRED_COLUMN = "starred";

    private long contactId;
    private String name;
    private String photoUri;
    /**
     * Raw list of number strings; every constructor stores exactly one entry, so
     * getDecodedNumber's empty case is not reached through them.
     */
    private List numbers;

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public Contact(String name, String number, String photoUri){
        this.name = name;
        this.photoUri = photoUri;
        this.numbers = new ArrayList();
        this.numbers.add(number);
        contactId = 0;
    }

    /**
     * The cursor must be positioned on a row whose projection includes all four column names
     * above.
     */
    public Contact(Cursor cursor){
        contactId = cursor.getLong(cursor.getColumnIndex(CONTACT_ID_COLUMN));
        name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME_COLUMN));
        photoUri = cursor.getString(cursor.getColumnIndex(PHOTO_URI_COLUMN));
        numbers = new ArrayList();
        numbers.add(cursor.getString(cursor.getColumnIndex(DATA1_COLUMN)));
    }
}
