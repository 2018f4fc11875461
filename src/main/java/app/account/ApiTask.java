/*
 * Base for one Web-API request: a subclass supplies validation, URL, parameters and response
 * parsing, while a one-count latch lets a thread block in waitForResult until another thread calls
 * complete.
 */
package app.account;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.server.CarrierType;

import app.log.LogBuilder;

/**
 * Web-API要求に対する結果を保持するクラス
 *
 */
public abstract class ApiTask {

    //----------------------
    // メンバ変数
    //----------------------
    private CountDownLatch latch;


    //----------------------
    // メンバ関数
    //----------------------
    public ApiTask() {
        // 1処理分
        this.latch = new CountDownLatch(1);
    }

    /**
     * The latch never resets, so after complete every later wait returns at once. On interrupt it
     * logs, restores the interrupt flag and returns without a result.
     */
    public void waitForResult() {
        try {
            this.latch.await();
        }
        catch (InterruptedException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("InterruptedException", e).log();
            Thread.currentThread().interrupt();
        }
    }

    public void complete() {
        this.latch.countDown();
    }

    public boolean isRefreshable() {
        return false;
    }

    public abstract boolean isValid();

    public abstract String buildUrl(CarrierType server);

    public abstract List getItems();

    public abstract ResultCode parseResponse(Map headers, String body);
}
