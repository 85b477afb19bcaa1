package api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import util.AdLog;

/**
 * Sends ApiRequests as form-encoded HTTP POSTs. The hosts are tried in order: a host that throws,
 * answers other than 200 or gives no parsable JSON is added to the request's error gateways and
 * the next one is tried.
 */
public class ApiClient {
    private static final int TIMEOUT_MS = 10000;

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "api-client");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Sends on a background thread and calls back on the main thread: onSuccess with any parsed
     * answer, onError when every host failed.
     */
    public static void post(final ApiRequest request, final ApiCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = null;
                try {
                    response = send(request);
                } catch (IOException e) {
                    AdLog.log(e.getMessage());
                }
                final ApiResponse result = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends on the calling thread, which must not be the main thread. Throws IOException when
     * every host failed.
     */
    public static ApiResponse send(ApiRequest request) throws IOException {
        for (String host : request.getHosts()) {
            HttpURLConnection connection = null;
            try {
                connection = open(host, request);
                String body = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
                return new ApiResponse(request.getPath(), new JSONObject(body));
            } catch (Exception e) {
                fail(request, host, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw new IOException("No API host answered " + request.getPath());
    }

    /**
     * For raw downloads (the speed test file): the body of the first host that answers 200, or
     * null when every host failed. The caller reads and closes it.
     */
    public static InputStream openStream(ApiRequest request) {
        for (String host : request.getHosts()) {
            try {
                return open(host, request).getInputStream();
            } catch (Exception e) {
                fail(request, host, e);
            }
        }
        return null;
    }

    /**
     * Posts the form to host + path and returns the connection once it has answered 200. A host
     * without a scheme gets "http://".
     */
    private static HttpURLConnection open(String host, ApiRequest request) throws IOException {
        if (host == null || host.trim().length() == 0) {
            throw new IOException("empty host");
        }
        String base = host.contains("://") ? host : "http://" + host;
        String path = request.getPath();
        if (base.endsWith("/") && path.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        boolean answered = false;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] form = encodeForm(request.getParams()).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(form);
            } finally {
                output.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + base);
            }
            answered = true;
            return connection;
        } finally {
            if (!answered) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null and empty hosts are skipped without being recorded: they name no gateway.
     */
    private static void fail(ApiRequest request, String host, Exception e) {
        AdLog.log("API host failed: " + host + " " + e);
        if (host != null && host.length() > 0) {
            request.getErrorGateways().add(host);
        }
    }

    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append('=');
            builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }
}
