/*
 * Requests the account status endpoint and turns its JSON reply into a set of display and sync
 * flags. A caller runs the ApiTask steps on this object in order: isValid, buildUrl with a server,
 * getItems for the request pairs (none here), then parseResponse with the header fields and body.
 * After that, getResult holds the parsed StatusResult. Until parseResponse runs, getResult returns
 * a placeholder result with status ERROR_OTHER and no flags.
 */
package app.account;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.server.CarrierType;
import app.log.LogBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusResponse extends ApiTask {
    private StatusParams params = new StatusParams();
    /**
     * Starts as ERROR_OTHER, so a caller that reads the result before any response was parsed sees
     * a failure status.
     */
    private StatusResult result = new StatusResult(ResultCode.ERROR_OTHER);

    @Override
    public boolean isValid() {
        // params is assigned at construction and has no setter here, so this null check is the
        // only validity rule.
        if (this.params == null) {
            return false;
        }
        return true;
    }

    @Override
    public String buildUrl(CarrierType server) {
        // A null server gives a null URL rather than an exception.
        if (server != null) {
            return server.getUrl("/v2/accounts/status");
        }
        return null;
    }

    @Override
    public List<Pair<String, String>> getItems() {
        return this.params.getPairs();
    }

    @Override
    public ResultCode parseResponse(Map fields, String response) {
        // Replaces the previous result on each call, so only the latest response is kept.
        this.result = new StatusResult(fields, response);
        return this.result.getStatus();
    }

    public StatusResult getResult() {
        return this.result;
    }

    public static class StatusParams {
        public List<Pair<String, String>> getPairs() {
            // Returns a new empty list on each call, so the request carries no form items.
            return new ArrayList();
        }
    }

    public static class StatusResult extends ApiResponse {
        private DisplayFlags flags;

        public DisplayFlags getFlags() {
            return flags;
        }

        public void setFlags(DisplayFlags flags) {
            this.flags = flags;
        }

        public StatusResult(ResultCode code) {
            super(code);
        }

        /**
         * The status comes from the header fields through parseStatus, and the body is read only
         * when that status is SUCCESS; on any other status flags stays null.
         */
        public StatusResult(Map<String, List<String>> fields, String response) {
            super(ApiResponse.parseStatus(fields));
            boolean dispShare;
            boolean dispPrivate;
            boolean dispCustomer;
            boolean syncShare;
            boolean syncPrivate;
            boolean syncCustomer;
            LogBuilder.debug().withPriority(Integer.valueOf(2)).withTag("API").withKeyValue("result", getStatus().toString()).log();
            if (getStatus().equals(ResultCode.SUCCESS)) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Each of the seven flags is true only when its key is present and its string
                    // value is exactly "0"; a missing key or any other value, such as "1", gives
                    // false. For example {"share_disp_flg":"0","private_disp_flg":"1"} gives
                    // dispShare true and dispPrivate false.
                    boolean dispCompany = responseJson.has("company_disp_flg") ? responseJson.getString("company_disp_flg").equals("0") : false;
                    if (responseJson.has("share_disp_flg")) {
                        dispShare = responseJson.getString("share_disp_flg").equals("0");
                    } else {
                        dispShare = false;
                    }
                    if (responseJson.has("private_disp_flg")) {
                        dispPrivate = responseJson.getString("private_disp_flg").equals("0");
                    } else {
                        dispPrivate = false;
                    }
                    if (responseJson.has("customer_disp_flg")) {
                        dispCustomer = responseJson.getString("customer_disp_flg").equals("0");
                    } else {
                        dispCustomer = false;
                    }
                    if (responseJson.has("share_sync_flg")) {
                        syncShare = responseJson.getString("share_sync_flg").equals("0");
                    } else {
                        syncShare = false;
                    }
                    if (responseJson.has("private_sync_flg")) {
                        syncPrivate = responseJson.getString("private_sync_flg").equals("0");
                    } else {
                        syncPrivate = false;
                    }
                    if (responseJson.has("customer_sync_flg")) {
                        syncCustomer = responseJson.getString("customer_sync_flg").equals("0");
                    } else {
                        syncCustomer = false;
                    }
                    // Flags are set only after every key was read, so a JSONException part-way
                    // through leaves flags null.
                    setFlags(new DisplayFlags(dispCompany, dispShare, dispPrivate, dispCustomer, syncShare, syncPrivate, syncCustomer));
                    LogBuilder.debug().withPriority(Integer.valueOf(2)).withTag("API")
                            .withKeyValue("dispCompany", getFlags().getDispCompany().toString())
                            .withKeyValue("dispShare", getFlags().getDispShare().toString())
                            .withKeyValue("dispPrivate", getFlags().getDispPrivate().toString())
                            .withKeyValue("dispCustomer", getFlags().getDispCustomer().toString())
                            .withKeyValue("syncShare", getFlags().getSyncShare().toString())
                            .withKeyValue("syncPrivate", getFlags().getSyncPrivate().toString())
                            .withKeyValue("syncCustomer", getFlags().getSyncCustomer().toString()).log();
                } catch (JSONException e) {
                    // A body that is not valid JSON is only logged; the status stays SUCCESS while
                    // getFlags returns null.
                    LogBuilder.error().withPriority(Integer.valueOf(2)).withException("JSONException", e).log();
                }
            }
        }
    }
}
