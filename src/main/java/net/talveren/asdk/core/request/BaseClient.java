/*
 * Makes an HTTP request and reports it to an OnResponseCallback. request runs send either on the
 * caller's thread or on the shared pool, and in the second case posts the delivery to the main
 * looper. send writes the optional UTF-8 body and packs the status, the headers and the response
 * or error body into a Result, whose deliver picks onSuccess for 2xx and onFailure otherwise.
 */
package net.talveren.asdk.core.request;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.talveren.asdk.core.GLog;

import org.json.JSONObject;

/**
 * Sends the platform's HTTP requests over HttpURLConnection. A synchronous request delivers its
 * outcome on the calling thread before it returns; an asynchronous one is sent from a background
 * thread and delivers its outcome on the main thread.
 */
public class BaseClient {
    private static final String TAG = BaseClient.class.getSimpleName();
    /**
     * Used for both connecting and reading, so a stalled server ends the request through the
     * IOException path after about 30 seconds at either stage.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * A cached pool reuses idle threads and makes new ones as needed, so asynchronous requests
     * never queue behind each other; daemon threads do not hold the process open.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "platform request");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The JSON text of the map, as a request body.
     */
    public static String toEntityJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    protected void request(final String url, final String method, final Map<String, String> headers,
            final String body, boolean sync, final OnResponseCallback<String> callback) {
        if (sync) {
            send(url, method, headers, body).deliver(callback);
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = send(url, method, headers, body);
                // Posting to the main looper runs the callback on the UI thread, whichever pool
                // thread made the request.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.deliver(callback);
                    }
                });
            }
        });
    }

    private static Result send(String url, String method, Map<String, String> headers, String body) {
        GLog.d(TAG, method + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                // Fixed-length mode sends the byte count, not the character count, so "é" counts
                // as 2 bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so the error stream is read
            // instead; it can be null when no body came back, which gives a null body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Result(status, connection.getHeaderFields(), in == null ? null : read(in));
        } catch (IOException e) {
            GLog.w(TAG, method + " " + url + " failed: " + e);
            // Any IOException, such as a timeout or a refused connection, turns into status 0 with
            // empty headers and no body, which deliver routes to onFailure.
            return new Result(0, Collections.<String, List<String>>emptyMap(), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding once, after all chunks are collected, keeps intact any multibyte character that
        // straddles a 4096-byte boundary.
        return out.toString("UTF-8");
    }

    private static final class Result {
        final int status;
        final Map<String, List<String>> headers;
        final String body;

        Result(int status, Map<String, List<String>> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        void deliver(OnResponseCallback<String> callback) {
            if (callback == null) {
                return;
            }
            // For example 204 goes to onSuccess, while 304, 404 and 0 go to onFailure.
            if (200 <= status && status < 300) {
                callback.onSuccess(status, headers, body);
            } else {
                callback.onFailure(status, headers, body);
            }
        }
    }
}
