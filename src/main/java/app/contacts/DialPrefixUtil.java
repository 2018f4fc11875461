/*
 * Removes a dialing prefix from a phone number, but only for a logged-in session whose server is
 * not NEOS and when the office-number setting is on. In every other case the number is returned
 * unchanged.
 */
package app.contacts;

import app.account.UserSession;
import app.account.UserSession.SessionState;
import app.server.CarrierType;
import app.log.StringUtils;
import app.settings.SettingsStore;

import android.content.Context;

public abstract class DialPrefixUtil {

  public static String stripPrefix(final Context context, final String number, final UserSession session) {
    CarrierType server = session.getServer();
    SessionState state = session.getState();
    if (context == null || !StringUtils.isNotEmpty(number)) {
      return number;
    }
    if (!SessionState.LOGIN.equals(state)) {
      return number;
    }
    if (SessionState.LOGIN.equals(state) && server.equals(CarrierType.NEOS)) {
      return number;
    }
    if (SettingsStore.create(context).isAuOfficeNumber()) {
      String auPbxNumber = SettingsStore.create(context).getAuOfficeNumberBcd();
      // The fixed "007726" prefix is checked before the configured office number, and at most one
      // prefix is removed. For example, "0077260312345678" becomes "0312345678".
      if (number.startsWith("007726")) {
        return number.replaceFirst("007726", "");
      } else if (number.startsWith(auPbxNumber)) {
        return number.substring(auPbxNumber.length());
      }
    }
    return number;
  }
}
