/*
 * Base for the per-request response types. Each subclass passes parseStatus(headers) to this
 * constructor, so the status comes from the reply headers before the body is read. A subclass may
 * later lower the status to ERROR_OTHER when its body fails to parse.
 */
package app.account;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ApiResponse {

    //----------------------
    // メンバ変数
    //----------------------
    private ResultCode status;


    //----------------------
    // メンバ関数
    //----------------------
    public ApiResponse(ResultCode status) {
        setStatus(status);
    }

    /**
     * Null headers give ERROR_OTHER, and headers with neither key give SUCCESS. Only the first
     * value of a header is read, and keys must match exactly.
     */
    protected static ResultCode parseStatus(Map headers) {
        if (headers == null) {
            return ResultCode.ERROR_OTHER;
        }
        else {
            ResultCode status = ResultCode.SUCCESS;

            for (Map.Entry<String, List<String>> entry : (Set<Map.Entry>) headers.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                else {
                    List<String> values = entry.getValue();

                    // A value other than "0" sets ERROR_OTHER but keeps scanning, so a later
                    // X-Error-Status can still replace it; "0" ends the scan with SUCCESS. When
                    // both headers are present, the map's iteration order decides which one wins.
                    if (entry.getKey().equals("X-Process-Result")) {
                        // "0":Success
                        if (values.get(0).equals("0")) {
                            status = ResultCode.SUCCESS;
                            break;
                        }
                        else {
                            status = ResultCode.ERROR_OTHER;
                        }
                    }
                    else if (entry.getKey().equals("X-Error-Status")) {
                        status = ResultCode.fromCode(values.get(0));
                        break;
                    }
                }
            }

            return status;
        }
    }


    //----------------------
    // getter / setter
    //----------------------
    public ResultCode getStatus() {
        return status;
    }

    /**
     * ステータスセット
     * @param status[in] レスポンスのステータス
     */
    public void setStatus(ResultCode status) {
        this.status = status;
    }
}
