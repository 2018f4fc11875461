/*
 * Describes the profile update request. The caller fills the item list through getData().setList;
 * isValid accepts the task only with a non-empty list, and getItems hands that same list on. The
 * response starts as ERROR_OTHER and is replaced in parseResponse by one whose status comes from
 * the headers alone.
 */
package app.account;

import app.server.CarrierType;
import app.log.LogBuilder;

import java.util.List;
import java.util.Map;

public class ProfileUpdateResult extends ApiTask {

    public static class ProfileUpdateHolder {

        private List list;

        public List getList() {
            return this.list;
        }

        public void setList(List list) {
            this.list = list;
        }
    }

    public static class ProfileUpdateResponse extends ApiResponse {

        public ProfileUpdateResponse(ResultCode status) {
            super(status);
        }

        /**
         * The body is not read; only the header status is kept and logged at verbose level.
         */
        public ProfileUpdateResponse(Map headers, String body) {
            super(parseStatus(headers));
            LogBuilder.debug().withPriority(android.util.Log.VERBOSE).withTag("API").withKeyValue("result", getStatus().toString()).log();
        }
    }

    private ProfileUpdateHolder data = new ProfileUpdateHolder();
    private ProfileUpdateResponse response = new ProfileUpdateResponse(ResultCode.ERROR_OTHER);

    @Override
    public boolean isValid() {
        if (this.data == null) {
            return false;
        }
        // A null or empty list makes the task invalid, so it is valid only after a non-empty list
        // has been set.
        if (this.data.getList() == null || this.data.getList().size() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public String buildUrl(CarrierType carrierType) {
        if (carrierType != null) {
            return carrierType.getUrl("/v2/profile/update");
        }
        return null;
    }

    @Override
    public List getItems() {
        return this.data.getList();
    }

    @Override
    public ResultCode parseResponse(Map headers, String body) {
        this.response = new ProfileUpdateResponse(headers, body);
        return this.response.getStatus();
    }

    public ProfileUpdateHolder getData() {
        return this.data;
    }

    public ProfileUpdateResponse getResponse() {
        return this.response;
    }
}
