/*
 * Performs one blocking HTTP(S) GET with Basic authentication on the calling thread, and records
 * the status code and, on a 200, the response body. Credentials are read from Preferences on every
 * call. The calling thread's StrictMode policy is loosened first, so the request is not rejected
 * on the main thread. A probe object can be reused, because status and body persist between calls.
 */
package com.dorviza.server;

import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerProbe {
    private final ServerUrl url;
    private int status;
    private String body;

    public ServerProbe(ServerUrl url) {
        this.url = url;
        // 404 is the value getStatus reports before any probe has run.
        this.status = 404;
    }

    private void readBody(HttpURLConnection urlConnection) {
        InputStream in = null;
        StringBuilder outputStr = new StringBuilder();

        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            // Lines are joined without separators, so a multi-line response becomes one string.
            while ((line = reader.readLine()) != null) {
                outputStr.append(line);
            }
            body = outputStr.toString();
        } catch (Exception e) {
            Log.i(LogTag.APK_DORVIZA_TAG.name(), "Error reading InputStream");
            // probe() returns the status after this call, so a failed body read turns a 200 into a
            // returned 404.
            status = 404;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(LogTag.APK_DORVIZA_TAG.name(), "Error closing InputStream");
                }
            }
        }
    }

    private String basicAuthHeader() {
        final String creds = String.format("%s:%s", Preferences.INSTANCE.getDorvizaId(), Preferences.INSTANCE.getPassword());
        // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
        return Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
    }

    private void allowNetworkOnMainThread() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public int probe() {
        HttpURLConnection connection = null;

        try {
            allowNetworkOnMainThread();
            connection = (HttpURLConnection) new URL(url.buildUrl()).openConnection();

            connection.setRequestProperty("Authorization", "Basic " + basicAuthHeader());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(1000);
            // The connect step waits at most 1 s and each read at most 3 s; when either expires it
            // throws and ends in the 404 catch path.
            connection.setReadTimeout(3000);

            connection.connect();

            if (connection.getResponseCode() == 200 && connection.getResponseMessage().equals("OK")) {
                status = 200;
            } else {
                status = connection.getResponseCode();
            }

            if (status == 200) {
                readBody(connection);
            }
            return status;
        } catch (Exception e) {
            Log.i(LogTag.APK_DORVIZA_TAG.name(), "DorvizaServerDiscovery: Unable to create https connection, e" + e);
            // Returns 404 without updating the status field, so getStatus still reports the
            // previous call's value.
            return 404;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    //Exception while closing https connection
                }
            }
        }
    }

    public String getBody() {
        return body;
    }

    public int getStatus() {
        return status;
    }
}
