/*
 * Stand-in for Fast Android Networking's request (not served by a registry): POSTs a JSON array
 * body off the main thread and hands the parsed JSON array, or the failure, to the listener on
 * the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {

    private final String url;
    private String body = "";
    private Object tag;

    public ANRequest(String url) {
        this.url = url;
    }

    public ANRequest addJSONArrayBody(JSONArray body) {
        this.body = body.toString();
        return this;
    }

    /**
     * The tag only names the worker thread here; in Fast Android Networking it also lets
     * AndroidNetworking.cancel drop the request.
     */
    public ANRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    // one thread a request: there is no queue to order
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest build() {
        return this;
    }

    /**
     * Starts a new thread for every request, where Fast Android Networking runs requests on its
     * own executor.
     */
    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONArray response = new JSONArray(post());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ANError(e));
                        }
                    });
                }
            }
        }, "ANRequest " + tag).start();
    }

    private String post() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP " + connection.getResponseCode() + " from " + url);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            answer.write(buffer, 0, count);
        }
        in.close();
        return answer.toString("UTF-8");
    }
}
