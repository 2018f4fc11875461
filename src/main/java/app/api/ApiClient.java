package app.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.account.ApiTask;
import app.account.AuthResponse;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.prefs.AccountProvider;

/**
 * Sends the requests of the web address book. Each task's items are posted form-encoded to the URL
 * the task builds, with the device id that the login registered, and the response headers and body
 * are handed to the task's parseResponse.
 */
public class ApiClient {

    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Sends a request to the server of the stored session.
     */
    public void execute(ApiTask task) {
        run(task, task.buildUrl(AccountProvider.getSession(context).getServer()));
    }

    /**
     * Sends the login request, whose URL comes from the server in its own parameters.
     */
    public void executeLogin(AuthResponse task) {
        run(task, task.buildUrl(null));
    }

    /**
     * The request runs on its own thread, as Android allows no network on the main thread, and
     * the caller waits for it. An invalid task or one without URL is not sent and keeps its
     * ERROR_OTHER result.
     */
    private void run(final ApiTask task, final String url) {
        if (!task.isValid() || url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(task, url);
                } catch (IOException e) {
                    LogBuilder.error().withPriority(Log.VERBOSE).withException("IOException", e).log();
                } finally {
                    task.complete();
                }
            }
        }).start();
        task.waitForResult();
    }

    private void send(ApiTask task, String url) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Pair<String, String> item : (List<Pair<String, String>>) task.getItems()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(item.first, "UTF-8")).append('=');
            form.append(item.second == null ? "" : URLEncoder.encode(item.second, "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The address pages are always fetched anew.
            conn.setUseCaches(!task.isRefreshable());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("HTTP_X_SMART_ADDRESS", "app-v2");
            conn.setRequestProperty("HTTP_X_SMAD_UUID", StringUtils.emptyIfNull(AccountProvider.getSession(context).getUuid()));
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            // Header names are case-insensitive; they are handed on in their usual form
            // (X-Process-Result), whatever case the server wrote them in.
            Map<String, List<String>> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                headers.put(header.getKey() == null ? null : canonical(header.getKey()), header.getValue());
            }
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            task.parseResponse(headers, body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private static String canonical(String name) {
        StringBuilder result = new StringBuilder();
        for (String part : name.toLowerCase().split("-")) {
            if (result.length() > 0) {
                result.append('-');
            }
            result.append(part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return result.toString();
    }
}
