/*
 * Downloads the firmware config over HTTP, reads the whole body as UTF-8 JSON and publishes it as
 * the shared ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO. It blocks on the network, so callers must run
 * it off Android's main thread.
 */
package com.renridor.archtone;

import com.renridor.archtone.data.ArchtOneFwUpgradeInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonUtil {

    /**
     * Fetches the firmware config, {"version": "1.115.0", "url1": "...", "url8": "..."}, and sets
     * ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO from it.
     */
    public static void getFwUpgradeInfo(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits on connecting and on each read make an unresponsive server fail with
        // an IOException instead of hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the stream in 1 KB chunks until read returns -1, so the body may be of any
            // length.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            JSONObject config = new JSONObject(body.toString("UTF-8"));
            // A missing key makes getString throw JSONException before the assignment, so the
            // earlier value stays in place.
            ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO = new ArchtOneFwUpgradeInfo(
                    config.getString("version"), config.getString("url1"), config.getString("url8"));
        } finally {
            connection.disconnect();
        }
    }
}
