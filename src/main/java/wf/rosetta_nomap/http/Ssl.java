/*
 * Copies the platform's default HTTPS hostname verifier into sHostnameVerifier when getInstance
 * first builds the one instance; getInstance is synchronized, so the constructor runs only once.
 */
package wf.rosetta_nomap.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * One-time SSL set-up for the HttpURLConnections that RequestManager opens.
 */
public class Ssl {
	private static Ssl sInstance;
	public static HostnameVerifier sHostnameVerifier;

	private Ssl() {
		sHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	public static synchronized Ssl getInstance() {
		if (sInstance == null)
			sInstance = new Ssl();
		return sInstance;
	}
}
