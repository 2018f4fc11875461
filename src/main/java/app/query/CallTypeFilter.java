/*
 * Turns each filter into a call-log selection on the call type column. All and FREQUENCY add no
 * condition and return null.
 */
package app.query;

import android.provider.CallLog;

public enum CallTypeFilter {
	All, 
	OUT_GOING,
	IN_COMING, 
	FREQUENCY;
	
	public String toSelection() {
		StringBuilder builder = new StringBuilder();
		
		switch (this) {
		case OUT_GOING:
			builder.append(CallLog.Calls.TYPE).append(" = ").append(CallLog.Calls.OUTGOING_TYPE);
			break;
		case IN_COMING:
			builder.append(CallLog.Calls.TYPE).append(" = ").append(CallLog.Calls.INCOMING_TYPE);
			// The three type tests are joined by OR with no parentheses around them, so anything
			// ANDed onto this string must wrap it first.
			builder.append(" OR ").append(CallLog.Calls.TYPE).append(" = ").append(CallLog.Calls.MISSED_TYPE);
			builder.append(" OR ").append(CallLog.Calls.TYPE).append(" = ").append(CallLog.Calls.REJECTED_TYPE);
			break;
		}
		if (builder.length() > 0) {
			return builder.toString();
		}
		return null;
	}
}
