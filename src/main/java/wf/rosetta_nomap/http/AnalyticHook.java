/*
 * Sends one HTTP GET per tracked URL, each on its own new thread, carrying device, app, connection
 * and build details plus a session id. sEnabled gates track. The session id is made lazily once
 * and then shared by every thread through the synchronized getter.
 */
package wf.rosetta_nomap.http;

import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Random;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.utils.Logging;

public class AnalyticHook {
    /**
     * Null until the first getSessionId call. After that it stays fixed for the life of the
     * process.
     */
    private static String sSessionId = null;
    private static Random cRandomGenerator = new SecureRandom();

    /**
     * Read only when track is called, so threads already started still send their request.
     */
    public static boolean sEnabled = true;

    /**
     * Synchronized so that two threads making their first call cannot create two different ids.
     */
    public synchronized static String getSessionId() {
        if (sSessionId != null) return sSessionId;

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 64; i++) {
            s.append(Integer.toHexString(cRandomGenerator.nextInt(16)));
        }
        sSessionId = s.toString();
        return sSessionId;
    }

    public static void track(String url) {
        if (sEnabled) {
            TrackThread t = new TrackThread(url);
            t.start();
        }
    }

    public static class TrackThread extends Thread {
        private String mUrl;

        public TrackThread(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            Logging.d("track", "running " + mUrl);
            Uri.Builder b = new Uri.Builder();
            // appendQueryParameter encodes each value, so the URL and device strings need no
            // escaping here.
            b.scheme("http");
            b.authority("analytics.example");
            b.path("/log/");

            b.appendQueryParameter("phone_id", Variable.getDeviceId());
            b.appendQueryParameter("app_id", UI.APP_ID);
            b.appendQueryParameter("action", "Enter");
            b.appendQueryParameter("url", mUrl);
            b.appendQueryParameter("session_id", AnalyticHook.getSessionId());

            b.appendQueryParameter("system_name", Build.HOST);
            b.appendQueryParameter("system_version", Build.VERSION.RELEASE);
            b.appendQueryParameter("device_model", Build.MODEL);
            b.appendQueryParameter("conn_type", Variable.getConnectType());
            b.appendQueryParameter("platform", "Android");
            try {
                URL url = new URL(b.toString());
                URLConnection con = url.openConnection();
                InputStream inputStream = con.getInputStream();
                // Reading one byte forces the request and its response. The logged value is -1
                // when the body is empty.
                int res = inputStream.read();
                Logging.d("LOG", Integer.toString(res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
