/*
 * Parses the two restriction XML texts into lists of RestrictionEntry. On first use,
 * getRestrictions reads both texts through PrimaryRestrictions and SecondaryRestrictions and then
 * calls loadXml, which runs parseRestrictions over each. The lists, the texts and the current tag
 * are static state shared by all callers.
 */
package app.dialer;

import android.app.Activity;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.LogBuilder;

public abstract class RestrictionLoader {
   private static final String logTag = "g";
   static ArrayList primaryRestrictions;
   static ArrayList secondaryRestrictions;
   static String currentTag = "";
   static String primaryXml = "";
   static String secondaryXml = "";

   // type 0 selects the primary list, anything else the secondary one.
   public static ArrayList getRestrictions(Activity activity, int type) {
      // Both lists load together, so asking for either one loads both.
      if (primaryRestrictions == null || secondaryRestrictions == null) {
         primaryXml = PrimaryRestrictions.readPrimaryXml(activity);
         secondaryXml = SecondaryRestrictions.readSecondaryXml(activity);
         loadXml();
      }

      return type == 0 ? primaryRestrictions : secondaryRestrictions;
   }

   public static void loadXml() {
      XmlPullParser parser = Xml.newPullParser();
      // Both lists are set to empty before parsing, so after a failure getRestrictions sees
      // non-null lists and does not retry. A failure on the secondary text keeps the primary list
      // already parsed.
      if (primaryRestrictions == null || secondaryRestrictions == null) {
         primaryRestrictions = new ArrayList();
         secondaryRestrictions = new ArrayList();

         try {
            int event;
            parser.setInput(new StringReader(primaryXml));
            event = parser.getEventType();
            primaryRestrictions = parseRestrictions(event, parser);
            parser.setInput(new StringReader(secondaryXml));
            event = parser.getEventType();
            secondaryRestrictions = parseRestrictions(event, parser);
         } catch (XmlPullParserException e) {
            LogBuilder.error().withPriority(2).withTag(logTag).withKeyValue("XmlPullParserException", e.getLocalizedMessage()).log();
         } catch (Exception e) {
            LogBuilder.error().withPriority(2).withTag(logTag).withKeyValue("Exception", e.getLocalizedMessage()).log();
         }
      }
   }

   /**
    * Walks pull-parser events until END_DOCUMENT (1). START_TAG (2) remembers the tag and reads
    * the restriction attribute of a restriction element, TEXT (4) fills phoneNumber or name of the
    * current entry, and END_TAG (3) of restriction appends the entry and starts a new one. A parse
    * or I/O error ends the walk and returns the entries collected so far.
    */
   public static ArrayList parseRestrictions(int mEventType, XmlPullParser mParser) {
      RestrictionEntry mRestrictionEntry = new RestrictionEntry();
      ArrayList mRestrictions = new ArrayList();

      while (mEventType != 1) {
         try {
            if (mEventType == 2) {
               currentTag = mParser.getName();
               if (currentTag.equals("restriction")) {
                  mRestrictionEntry.restriction = mParser.getAttributeValue((String)null, "restriction");
               }
            } else if (mEventType == 3) {
              String mEndTagName = mParser.getName();
              if (mEndTagName.equals("restriction")) {
                  mRestrictions.add(mRestrictionEntry);
                  mRestrictionEntry = new RestrictionEntry();
               }
            } else if (mEventType == 4) {
              if (currentTag.equals("phone_number")) {
                  mRestrictionEntry.phoneNumber = mParser.getText();
              } else if (currentTag.equals("name")) {
                  mRestrictionEntry.name = mParser.getText();
              }
              // Clearing the tag lets only the first text after a start tag count, so whitespace
              // between elements does not overwrite phone_number or name.
              currentTag = "";
            }
            mEventType = mParser.next();
         } catch (XmlPullParserException e) {
            LogBuilder.error().withPriority(2).withTag(logTag).withKeyValue("XmlPullParserException", e.getLocalizedMessage()).log();
            e.printStackTrace();
            break;
         } catch (IOException e) {
            LogBuilder.error().withPriority(2).withTag(logTag).withKeyValue("IOException", e.getLocalizedMessage()).log();
            e.printStackTrace();
            break;
         }
      }
      return mRestrictions;
   }
}
