/*
 * Describes the profile request: its URL is built from the carrier type, and its reply is parsed
 * into a ProfileResponse. The task starts with an ERROR_OTHER response; parseResponse replaces it
 * with one built from the headers and body, and getResponse exposes the result. The body is parsed
 * as JSON only when the header status is SUCCESS. A parse failure turns the status into
 * ERROR_OTHER and is logged.
 */
package app.account;

import android.content.Context;

import app.server.CarrierType;
import app.log.LogBuilder;
import app.log.SafeJsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ProfileResult extends ApiTask {

    private ProfileResponse response;
    private ProfileHolder data = new ProfileHolder();

    public static class ProfileHolder {
        public List getList() {
            return new ArrayList();
        }
    }

    public static class ProfileResponse extends ApiResponse {

        private SafeJsonObject profile;

        public ProfileResponse(Context context, ResultCode status) {
            super(status);
        }

        public SafeJsonObject getProfile() {
            return profile;
        }

        /**
         * A malformed body leaves profile null while the status becomes ERROR_OTHER.
         */
        public ProfileResponse(Map headers, String body) {
            super(parseStatus(headers));
            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    this.profile = new SafeJsonObject(body);
                } catch (JSONException e) {
                    setStatus(ResultCode.ERROR_OTHER);
                    LogBuilder.error().withPriority(2).withException("JSONException", e).log();
                }
            }
        }
    }

    public ProfileResult(Context context) {
        this.response = new ProfileResponse(context, ResultCode.ERROR_OTHER);
    }

    @Override
    public boolean isValid() {
        // data is set at construction and never reassigned here, so this check passes; getItems
        // returns a new empty list on each call.
        return this.data != null;
    }

    @Override
    public String buildUrl(CarrierType carrierType) {
        // Without a carrier type there is no URL, and null is returned.
        if (carrierType != null) {
            return carrierType.getUrl("/v2/profile");
        }
        return null;
    }

    @Override
    public List getItems() {
        return this.data.getList();
    }

    @Override
    public ResultCode parseResponse(Map headers, String body) {
        this.response = new ProfileResponse(headers, body);
        return this.response.getStatus();
    }

    public ProfileResponse getResponse() {
        return this.response;
    }
}
