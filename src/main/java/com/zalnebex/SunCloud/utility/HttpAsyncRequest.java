package com.zalnebex.SunCloud.utility;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body to a URL and hands the reply's body to the delegate. The parameters are the
 * URL and the JSON (null sends an empty body). The result is null on any failure: no connection,
 * an I/O error or a status other than 2xx. A cancelled task reports nothing.
 */
public class HttpAsyncRequest extends AsyncTask<String, Void, String> {
    private static final int TIMEOUT_MS = 15000;

    private final HttpAsyncPostExecuteDelegate delegate;

    public HttpAsyncRequest(HttpAsyncPostExecuteDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            byte[] body = params[1] == null ? new byte[0] : params[1].getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, count);
                }
                return reply.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.onHttpAsyncPostExecute(result);
    }
}
