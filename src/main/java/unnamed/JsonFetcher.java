/*
 * fetch blocks on an HTTP GET with 15-second connect and read timeouts. It hands the stream and an
 * in-memory buffer to Splash.copyStream, then parses the whole buffer as UTF-8. Any exception,
 * such as a network failure, an error status or malformed JSON, becomes null, and the finally
 * block disconnects in every case.
 */
package unnamed;

import global.photoblend.strat.Splash;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a JSON object over HTTP. Call it off the UI thread. */
public class JsonFetcher {

    /** The JSONObject that an HTTP GET of url answers, or null when the request or parse fails. */
    public JSONObject fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Splash.copyStream(in, body);
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
