/*
 * Fetches pages and images over HTTP, checking several caches before the network, and runs
 * asynchronous fetches as a bounded pool of RequestThread objects. Asynchronous callers go through
 * getPage or getImage into getResource, which either answers from a cache at once or queues a
 * RequestThread keyed by URI. startRequest then starts up to MAX_REQUESTS of them, and only
 * requestCompleted frees a slot again. Synchronous callers use getSyncResource or
 * getSyncResourceRetry, which run getSyncRecsource on the calling thread. Cookies pass both ways
 * between these requests and the android CookieManager. Every synchronized static method here
 * shares the class lock, so a synchronous fetch holds off queue changes until it returns.
 */
package wf.rosetta_nomap.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.utils.Logging;

/**
 * Static-only request manager: all state lives in static fields shared by every caller, and
 * sContext must be set before generateImage is used.
 */
public class RequestManager {
	public static final int RES_PAGE = 0;
	public static final int RES_IMAGE = 1;
	/**
	 * Number of attempts getSyncResourceRetry makes; with the value 1 a failed fetch is never
	 * retried.
	 */
	public static int RETRY_COUNT = 1;
	public static BasicCookieStore _cCookieStore = null;
	/**
	 * Guards _canStartRequest, _requestingThreadsCounter and every change to cRequests and
	 * cRequestQueue.
	 */
	private static Object _requestLock = new Object();
	/**
	 * Cleared by stop and set by start; while false, startRequest starts nothing, but requests
	 * that are already running are not interrupted.
	 */
	private static boolean _canStartRequest = true;
	/**
	 * Count of started requests that have not yet called requestCompleted; startRequest keeps it
	 * below MAX_REQUESTS.
	 */
	private static int _requestingThreadsCounter = 0;
	static {
		// Turns off connection reuse for HttpURLConnection for the whole process; the "Connection:
		// close" header set on every request matches this.
		java.lang.System.setProperty("http.keepAlive", "false");
	}

	/**
	 * Builds a new client on every call, with only the URI's own scheme registered, on its
	 * explicit port or on 443 for https and 80 otherwise. Its cookie store starts empty and is
	 * filled from the CookieManager for this URL, so a POST carries the same cookies as the
	 * WebView.
	 */
	public static synchronized DefaultHttpClient getHttpClient(Uri uri) {
		CookieStore cookieStore = new BasicCookieStore();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ClientConnectionManager ccm = httpClient.getConnectionManager();
		SchemeRegistry schemeRegistry = ccm.getSchemeRegistry();
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		int port = uri.getPort();

		if (uri.getScheme().equals("https")) {
			if (port == -1)
				port = 443;

			schemeRegistry.register(new Scheme("https", sf, port));
		} else {
			if (port == -1)
				port = 80;

			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
		}

		syncCookieToCookieStore(cookieStore, uri.toString());
		httpClient.setCookieStore(cookieStore);
		return httpClient;
	}

	/**
	 * Copies each cookie the CookieManager holds for the URL into the Apache store, keeping name,
	 * value, comment, domain, expiry, path and version; expired cookies are dropped. A null cookie
	 * string leaves the store empty.
	 */
	private static void syncCookieToCookieStore(CookieStore cookieStore, String url) {
		String cookieString = CookieManager.getInstance().getCookie(url);

		if (cookieString != null) {
			List<HttpCookie> cookies = HttpCookie.parse(cookieString);
			int numCookies = cookies.size();

			for (int i = 0; i < numCookies; i++) {
				HttpCookie tempCookie = cookies.get(i);

				if (tempCookie.hasExpired() == false) {
					BasicClientCookie realCookie = new BasicClientCookie(tempCookie.getName(), tempCookie.getValue());
					realCookie.setComment(tempCookie.getComment());
					realCookie.setDomain(tempCookie.getDomain());
					realCookie.setExpiryDate(tempCookie.getExpiresDate());
					realCookie.setPath(tempCookie.getPath());
					realCookie.setVersion(tempCookie.getVersion());
					cookieStore.addCookie(realCookie);
				}
			}
		}
	}

	/**
	 * Calls getSyncRecsource up to RETRY_COUNT times and stops at the first non-null result. A
	 * SocketTimeoutException ends the loop at once without another try, while any other exception
	 * is kept and the next attempt runs. If no attempt gives a result, the last exception is
	 * rethrown.
	 */
	public static Object getSyncResourceRetry(Uri uri, HttpEntity postData, int resourceType, int cacheType,
			String encoding, RequestThread rt) throws Exception {
		Object bmr = null;
		Exception errorException = null;

		for (int retry = RETRY_COUNT; retry > 0; retry--) {
			Logging.d("retry", Integer.toString(retry));
			Logging.d("TIME", "request thread retry" + Long.toString(System.currentTimeMillis() % 100000));

			try {
				bmr = getSyncRecsource(uri, postData, resourceType, cacheType, encoding, rt);

				if (bmr != null)
					break;
			} catch (SocketTimeoutException ste) {
				errorException = ste;
				ste.printStackTrace();
				bmr = null;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				errorException = e;
			}
		}

		if (bmr == null) {
			throw (errorException);
		}

		Logging.d("retry", "Done");
		return bmr;
	}

	/**
	 * Resolves one resource in this order: the fetch cache (unless the call forces a fetch), the
	 * permanent cache (GETs only), then the network. A 301 or 302 restarts the loop with the new
	 * URI. fromCacheType records which store the current cache entry came from: 1 for
	 * FetchCacheProvider, 0 for CacheProvider. Any failure other than a socket timeout falls back
	 * to that cache entry through getCachedResponse.
	 */
	public static Object getSyncRecsource(Uri uri, HttpEntity postData, int resourceType, int cacheType,
			String encoding, RequestThread rt) throws Exception {
		Object bmr = null;
		CacheObject cache = null;
		int fromCacheType = 0;
		String newETag = null, newLastModified = null;
		String errorString = "";
		HttpURLConnection connection = null;
		HttpResponse response = null;

		try {
			Logging.d("TIME", "RequestThread: load from  " + uri);
			// A redirect restarts the lookup with the new URI
			fetch_label: while (true) {
				Logging.d("TIME",
						"RequestThread: load from fetch " + Long.toString(System.currentTimeMillis() % 100000));
				// Looked up on every pass, so after a redirect the new URI's fetch cache entry is
				// checked too.
				cache = FetchCacheProvider.getCacheObject(uri);
				Logging.d("CACHE_TYPE", "Request_Thread " + Integer.toString(cacheType));

				if (cache != null)
					fromCacheType = 1;

				// A fetch-cache entry that cannot be turned into an object falls through to the
				// network, and the entry is still used for conditional headers and fallback.
				if ((cacheType != OnNavigateListener.CACHE_FORCE_FETCH) && (cache != null)) {
					Logging.d("CACHE_TYPE", "Request_Thread Fetch Has Cache");
					bmr = FetchCacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");

					if (bmr != null) {
						Logging.d("CACHE_TYPE", "Request_Thread Fetch Has Cache Object");
						return bmr;
					}
				}

				Logging.d("TIME", "RequestThread: No Cache" + Long.toString(System.currentTimeMillis() % 100000));
				Logging.d("CACHE_TYPE", "Request_Thread no Fetch Cache");
				// Responses to a POST are never taken from the permanent cache.
				if ((postData == null) && (cacheType != OnNavigateListener.CACHE_FORCE_FETCH)) {
					Logging.d("RequestManager", "Permanent Caching");
					InputStream data = PermanentCacheManager.getCache(uri);

					if (data != null) {
						bmr = RequestThread.getObject(resourceType, uri, data, encoding);
						if (bmr != null)
							return bmr;
					}
				}

				String url = uri.toString().trim();
				Logging.d("URI", url);
				InputStream data;
				int statusCode;

				// A POST goes through the Apache client, because it carries an HttpEntity body; a
				// GET goes through HttpURLConnection.
				if (postData != null) {
					DefaultHttpClient client = getHttpClient(uri);
					HttpRequestBase method = initializePostHttpClient(uri, postData, resourceType, connection, client);

					Logging.d("TIME",
							"RequestThread: start get url " + Long.toString(System.currentTimeMillis() % 100000));
					response = client.execute(method);
					Logging.d("TIME",
							"RequestThread: end get url " + Long.toString(System.currentTimeMillis() % 100000));

					StatusLine statusLine = response.getStatusLine();
					statusCode = statusLine.getStatusCode();

					// The POST client has redirects turned off, so a 301 or 302 lands here. Its
					// first Set-Cookie is stored under the old URI before moving on. postData is
					// cleared, so the new location is fetched as a GET with a fresh cache lookup.
					if (isRedirected(statusCode)) {
						String newUrl = response.getFirstHeader("Location").getValue();
						Header cookieHeader = response.getFirstHeader("Set-Cookie");
						String cookieString = (cookieHeader != null) ? cookieHeader.getValue() : null;

						if (cookieString != null) {
							CookieManager.getInstance().setCookie(uri.toString(), cookieString);
							CookieManager.getInstance().removeExpiredCookie();
						}

						uri = updateRequestThreadUri(rt, newUrl);
						postData = null;
						Logging.d("StatusCode", Integer.toString(statusCode));
						cache = null;
						fromCacheType = 0;
						continue fetch_label;
					}

					// cookies that the reply sets (a login's session) go to the shared cookie manager,
					// as a GET's do
					for (Header cookieHeader : response.getHeaders("Set-Cookie"))
						CookieManager.getInstance().setCookie(uri.toString(), cookieHeader.getValue());

					// Content of a 200 POST reply; it is parsed straight from the stream below and
					// never cached.
					HttpEntity entity = response.getEntity();
					data = entity.getContent();
				} else {
					Logging.d("Uri", uri.toString());
					// Trimmed as in url above, so the cookie URL and the connection address agree.
					URL serverAddress = new URL(uri.toString().trim());

					if (serverAddress.getQuery() != null)
						Logging.d("URL", serverAddress.getQuery());

					Logging.d("URL", serverAddress.toString());
					Logging.d("TIME",
							"RequestThread: start http connection"
									+ Long.toString(System.currentTimeMillis() % 100000));
					Ssl.getInstance();
					connection = createHttpGetConnection(resourceType, serverAddress);
					setConnectionHeader(connection);
					// Redirects are handled by the loop, not the connection, so that cookies are
					// synced and rt.mUri is updated for each hop.
					connection.setInstanceFollowRedirects(false);
					Logging.d("TIME",
							"RequestThread: http connection created"
									+ Long.toString(System.currentTimeMillis() % 100000));

					// Without a fetch-cache entry, the HTTP cache entry for the URL is used to
					// make the GET conditional, and it becomes the fallback if the network fails.
					if (cache == null) {
						Logging.d("TIME",
								"RequestThread: load from http cache "
										+ Long.toString(System.currentTimeMillis() % 100000));
						cache = CacheProvider.getCacheObject(uri.toString().trim());

						if (cache != null)
							fromCacheType = 0;
					}

					setConnectionCacheProperty(cache, connection);
					syncConnectionCookieFromCookieManager(connection, url);
					Logging.d("TIME",
							"RequestThread: URLConnection start get url "
									+ Long.toString(System.currentTimeMillis() % 100000));
					connection.connect();
					Logging.d("TIME",
							"RequestThread: URLConnection end get url "
									+ Long.toString(System.currentTimeMillis() % 100000));

					statusCode = connection.getResponseCode();
					Logging.d("TIME",
							"RequestThread: URL Status code" + Long.toString(System.currentTimeMillis() % 100000));
					Logging.d("StatusCode", Integer.toString(statusCode));
					// Set-Cookie headers are stored before the redirect check, so cookies set by a
					// 301 or 302 reply are kept.
					syncConnectionCookieToCookieMananger(connection, url);

					// Only 301 and 302 are followed; any other redirect status reaches the default
					// branch and fails.
					if ((statusCode == HttpURLConnection.HTTP_MOVED_PERM)
							|| (statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
						String newUrl = connection.getHeaderField("Location");
						uri = updateRequestThreadUri(rt, newUrl);
						connection.disconnect();
						Logging.d("StatusCode", Integer.toString(statusCode));
						cache = null;
						fromCacheType = 0;
						continue fetch_label;
					}

					data = connection.getInputStream();

					// Validators are kept only from a 200 reply and are saved with the new cache
					// entry.
					if (statusCode == HttpURLConnection.HTTP_OK) {
						newETag = connection.getHeaderField("ETag");
						newLastModified = connection.getHeaderField("Last-Modified");
					}
				}

				InputStream iStream;

				switch (statusCode) {
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					// On 304 the cached copy is still current. It may first be copied into the
					// store that cacheType targets, and the object is then read back from cache.
					cache = saveCacheIfNotModified(uri, cacheType, cache, fromCacheType);

					if (fromCacheType == 0)
						bmr = CacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");
					else
						bmr = FetchCacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");

					if (connection != null)
						connection.disconnect();

					// Thrown inside the try, so it is caught below and ends in getCachedResponse.
					if (bmr == null) {
						errorString = UI.Message.UnknownResourceError;
						throw new Exception(errorString);
					}

					return bmr;
				case HttpURLConnection.HTTP_OK:
					iStream = data;

					// A 200 GET is written to a cache first, and the object is then built from the
					// saved copy. Both steps pick the store from cacheType: fetch cache for
					// CACHE_FETCH and CACHE_FORCE_FETCH, HTTP cache otherwise.
					if (postData == null) {
						Logging.d("TIME",
								"RequestThread: start saving cache "
										+ Long.toString(System.currentTimeMillis() % 100000));
						if ((cacheType == OnNavigateListener.CACHE_FETCH) || (cacheType == OnNavigateListener.CACHE_FORCE_FETCH))
							cache = FetchCacheProvider.saveStreamToCache(uri, newLastModified, newETag, iStream);
						else
							cache = CacheProvider.saveStreamToCache(uri.toString().trim(), newLastModified, newETag,
									iStream);

						iStream.close();
						Logging.d("TIME",
								"RequestThread: end saving cache "
										+ Long.toString(System.currentTimeMillis() % 100000));

						if (cache == null) {
							bmr = null;
							errorString = UI.Message.CacheError;
						}

						if ((cacheType == OnNavigateListener.CACHE_FETCH) || (cacheType == OnNavigateListener.CACHE_FORCE_FETCH))
							bmr = FetchCacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");
						else
							bmr = CacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");

						if (bmr == null)
							errorString = UI.Message.UnknownResourceError;
					}

					// Reached with an empty errorString only for a POST, whose body is parsed
					// directly from the live stream.
					if ((bmr == null) && errorString.equals("")) {
						bmr = RequestThread.getObject(resourceType, uri, iStream, "utf8");

						if (bmr == null)
							errorString = UI.Message.UnknownResourceError;
					}

					if (connection != null)
						connection.disconnect();
					break;
				// Any other status is raised as an exception with the server's reason text. The
				// catch below then tries the cache entry found earlier, if there is one.
				default:
					if (response != null)
						throw new Exception(response.getStatusLine().getReasonPhrase());

					if (connection != null)
						throw new Exception(connection.getResponseMessage());

					return bmr;
				}
				// Leaves the loop after a 200; only redirects run it again.
				break;
			}

			// A null result after a 200 becomes an exception, which the generic catch turns into a
			// cache fallback.
			if (bmr == null)
				throw new Exception(errorString);
		} catch (java.net.SocketTimeoutException ste) {
			throw ste;
		} catch (org.apache.http.client.ClientProtocolException cpe) {
			cpe.printStackTrace();
			bmr = getCachedResponse(uri, resourceType, cache, fromCacheType, bmr, cpe);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			bmr = getCachedResponse(uri, resourceType, cache, fromCacheType, bmr, ioe);
		} catch (Exception e) {
			e.printStackTrace();
			bmr = getCachedResponse(uri, resourceType, cache, fromCacheType, bmr, e);
		}

		return bmr;
	}

	/**
	 * Sends the CookieManager's cookies for the URL as one Cookie header; with no cookies stored,
	 * no header is added.
	 */
	private static void syncConnectionCookieFromCookieManager(HttpURLConnection connection, String url) {
		String cookieString = CookieManager.getInstance().getCookie(url);
		Log.d("COOKIE", "cookie:" + cookieString);

		if (cookieString != null) {
			connection.addRequestProperty("Cookie", cookieString);
		}
	}

	/**
	 * Header names are lowercased so that "Set-Cookie" is found whatever case the server used.
	 * Each value is stored separately under the requested URL.
	 */
	private static void syncConnectionCookieToCookieMananger(HttpURLConnection connection, String url) {
		Map<String, List<String>> headers = connection.getHeaderFields();
		Iterator<String> iter = headers.keySet().iterator();
		HashMap<String, List<String>> lowerCasedHeaders = new HashMap<String, List<String>>();
		while (iter.hasNext()) {
			String origKey = iter.next();
			if (origKey == null)
				continue; // the status line
			String lowerCasedKey = origKey.toLowerCase();
			lowerCasedHeaders.put(lowerCasedKey, headers.get(origKey));
		}

		if (lowerCasedHeaders.containsKey("set-cookie")) {
			List<String> cookieHeaderList = lowerCasedHeaders.get("set-cookie");
			int numCookies = cookieHeaderList.size();
			for (int i = 0; i < numCookies; i++) {
				String cookieString = cookieHeaderList.get(i);
				CookieManager.getInstance().setCookie(url, cookieString);
				Log.d("COOKIE", "set cookie:" + cookieString);
			}
		}
	}

	/**
	 * Sets a 15000 ms connect timeout. A read timeout is set only for pages, so image reads keep
	 * the connection's default.
	 */
	private static HttpURLConnection createHttpGetConnection(int resourceType, URL serverAddress) throws IOException,
			ProtocolException {
		HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();

		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier(Ssl.sHostnameVerifier);
		}

		connection.setRequestMethod("GET");
		connection.setDoOutput(false);
		connection.setConnectTimeout(15000);

		if (resourceType == RES_PAGE)
			connection.setReadTimeout(RequestThread.GET_CONNECTION_TIMEOUT);

		return connection;
	}

	/**
	 * On a 304, copies the cached file into the store that cacheType targets when the entry came
	 * from the other one. A CacheProvider entry goes to FetchCacheProvider for CACHE_FETCH or
	 * CACHE_FORCE_FETCH, and a FetchCacheProvider entry goes to CacheProvider for CACHE_NORMAL.
	 * Validators are carried over, and the returned entry is the new copy if one was made.
	 */
	private static CacheObject saveCacheIfNotModified(Uri uri, int cacheType, CacheObject cache, int fromCacheType)
			throws IOException {
		if ((fromCacheType == 0) && ((cacheType == OnNavigateListener.CACHE_FETCH) || (cacheType == OnNavigateListener.CACHE_FORCE_FETCH))) {
			FileInputStream fileStream = CacheProvider.getStream(cache);

			if (fileStream != null) {
				cache = FetchCacheProvider.saveStreamToCache(uri, cache.LastModified, cache.ETag, fileStream);
				fileStream.close();
			}
		} else if ((fromCacheType == 1) && (cacheType == OnNavigateListener.CACHE_NORMAL)) {
			FileInputStream fileStream = FetchCacheProvider.getStream(cache);

			if (fileStream != null) {
				cache = CacheProvider.saveStreamToCache(uri.toString().trim(), cache.LastModified, cache.ETag,
						fileStream);
				fileStream.close();
			}
		}
		return cache;
	}

	/**
	 * Keeps the thread's mUri on the final address after a redirect. rt is null for the
	 * synchronous entry points, and then only the parsed URI is returned.
	 */
	private static Uri updateRequestThreadUri(RequestThread rt, String newUrl) {
		Logging.d("HEADER", newUrl);
		Uri uri = Uri.parse(newUrl);

		if (rt != null) {
			rt.mUri = uri;
		}
		return uri;
	}

	/**
	 * Adds conditional headers only for non-empty validators, so an entry with neither makes an
	 * unconditional GET.
	 */
	private static void setConnectionCacheProperty(CacheObject cache, HttpURLConnection connection) {
		if (cache != null) {
			if ((cache.LastModified != null) && (cache.LastModified.equalsIgnoreCase("") == false))
				connection.addRequestProperty("If-Modified-Since", cache.LastModified);
			if ((cache.ETag != null) && (cache.ETag.equalsIgnoreCase("") == false))
				connection.addRequestProperty("If-None-Match", cache.ETag);
		}
	}

	/**
	 * Socket timeout is 15000 ms for pages and 30000 ms otherwise. Redirects are off so
	 * getSyncRecsource can handle 301 and 302 itself.
	 */
	private static HttpRequestBase initializePostHttpClient(Uri uri, HttpEntity postData, int resourceType,
			HttpURLConnection connection, DefaultHttpClient client) {
		HttpRequestBase method;
		HttpParams params = client.getParams();
		HttpConnectionParams
				.setSoTimeout(params, resourceType == RES_PAGE ? 15000 : 30000);
		HttpClientParams.setRedirecting(params, false);
		HttpPost post = new HttpPost(uri.toString().trim());
		post.setEntity(postData);
		method = post;
		client.setParams(params);
		setConnectionHeader(method);
		return method;
	}

	private static void setConnectionHeader(HttpRequestBase method) {
		method.addHeader("User-Agent", RequestThread.USER_AGENT);
		method.addHeader("UA-Pixels", RequestThread.UA_PIXELS);
		method.addHeader("UA-OS", "Android");
		method.addHeader("Connection", "close");
	}

	/**
	 * Fallback after a failed fetch. Without a cache entry, the failure is rethrown as a plain
	 * Exception carrying the original message, so a timeout wrapped here is retried by
	 * getSyncResourceRetry like any other error. With an entry, the object is read from the store
	 * fromCacheType names, and an unreadable entry raises UnknownResourceError.
	 */
	private static Object getCachedResponse(Uri uri, int resourceType, CacheObject cache, int fromCacheType,
			Object bmr, Exception e) throws Exception {
		if (cache == null) {
			throw new Exception(e.getLocalizedMessage());
		} else {
			if (fromCacheType == 0)
				bmr = CacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");
			else
				bmr = FetchCacheProvider.getObjectFromCache(resourceType, uri, cache, "utf8");

			if (bmr == null)
				throw new Exception(UI.Message.UnknownResourceError);
		}
		return bmr;
	}

	private static void setConnectionCookies(HttpURLConnection connection, BasicCookieStore cookieManager,
			BrowserCompatSpec cookieSpec, List<Cookie> cookies) {
		if (cookies.size() > 0) {
			List<Header> cookieHeaders = cookieSpec.formatCookies(cookieManager.getCookies());

			for (int i = (cookieHeaders.size() - 1); i >= 0; i--)
				connection.addRequestProperty("Cookie", cookieHeaders.get(i).getValue());
		}
	}

	private static boolean isRedirected(int statusCode) {
		return statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP;
	}

	public interface HttpHeaderAdder {
		void addHttpHeader(HttpURLConnection connection);

		void addHttpHeader(HttpRequestBase method);
	}

	private static void setConnectionHeader(HttpURLConnection connection) {
		connection.addRequestProperty("User-Agent", RequestThread.USER_AGENT);
		connection.addRequestProperty("UA-Pixels", RequestThread.UA_PIXELS);
		connection.addRequestProperty("UA-OS", "Android");
		connection.addRequestProperty("Connection", "close");
	}

	/**
	 * Returns null instead of throwing on any failure. Being synchronized on the class, it blocks
	 * startRequest, requestCompleted and getResource for the whole network call.
	 */
	public synchronized static Object getSyncResource(Uri uri, HttpEntity postData, int resourceType, int cacheType,
			String encoding) {
		Object bmr = null;

		try {
			bmr = RequestManager.getSyncResourceRetry(uri, postData, resourceType, cacheType, encoding, null);
		} catch (Exception e) {
		}

		return bmr;
	}

	/**
	 * Same as the public overload with CACHE_NORMAL; used by getSyncPage and getSyncImage(Uri).
	 */
	private synchronized static Object getSyncResource(Uri uri, HttpEntity postData, int resourceType, String encoding) {
		Object bmr = null;

		try {
			bmr = RequestManager.getSyncResourceRetry(uri, postData, resourceType, OnNavigateListener.CACHE_NORMAL, encoding, null);
		} catch (Exception e) {
		}

		return bmr;
	}

	/**
	 * Stops and drops only requests still waiting, since startRequest removes a request from
	 * cRequests once it starts. The values are copied first so the map is not read while requests
	 * are being stopped.
	 */
	public synchronized static void clear() {
		Logging.d("RequestURL", "attempt to clear");

		for (RequestThread request : new ArrayList<RequestThread>(cRequests.values()))
			request.stop();

		cRequests.clear();
		cRequestQueue.clear();
		Logging.d("RequestURL", "all requests are cleared");
	}

	public synchronized static void start() {
		synchronized (_requestLock) {
			_canStartRequest = true;
		}
		startRequest();
	}

	public synchronized static void stop() {
		synchronized (_requestLock) {
			_canStartRequest = false;
		}
	}

	/**
	 * Polls the queue in the order RequestThread's comparison gives and starts requests until
	 * MAX_REQUESTS are running. A trashed request is discarded without taking a slot. Started
	 * requests leave cRequests, so a later call for the same URI makes a new request instead of
	 * joining a running one.
	 */
	public synchronized static void startRequest() {
		RequestThread nextRequest;

		synchronized (_requestLock) {
			if (_canStartRequest == false) {
				return;
			}

			Logging.d("TIME", "start request" + Long.toString(System.currentTimeMillis() % 100000));

			while ((cRequestQueue.size() > 0) && (_requestingThreadsCounter < MAX_REQUESTS)) {
				Logging.d("TIME", "start request poll" + Long.toString(System.currentTimeMillis() % 100000));
				nextRequest = cRequestQueue.poll();
				cRequests.remove(nextRequest.mUri);
				Logging.d("TIME", "start request poll end" + Long.toString(System.currentTimeMillis() % 100000));

				if (nextRequest.isTrashed() == false) {
					Logging.d("TIME", "start request start" + Long.toString(System.currentTimeMillis() % 100000));
					nextRequest.start();
					Logging.d("TIME", "start request started" + Long.toString(System.currentTimeMillis() % 100000));
					_requestingThreadsCounter++;
				}
			}
		}

		Logging.d("TIME", "start request" + Long.toString(System.currentTimeMillis() % 100000));
	}

	/**
	 * Must be called exactly once for each started request; a missed call keeps a slot busy for
	 * good, and an extra call lets more than MAX_REQUESTS run.
	 */
	public synchronized static void requestCompleted() {
		synchronized (_requestLock) {
			_requestingThreadsCounter--;
		}
		startRequest();
	}

	/**
	 * For a GET, a hit in the fetch cache or the permanent cache calls onRequestSuccess on the
	 * caller's thread and returns null. Otherwise, a request already queued for the URI gets this
	 * handler and user object appended, so one download answers every caller. Requests are keyed
	 * by URI only, so a POST to a queued URI joins that request. Without one, a new request is
	 * queued and startRequest runs.
	 */
	private synchronized static RequestThread getResource(Uri uri, HttpEntity postdata, int docId, int cacheType,
			int resourceType, Object userObj, OnResponseListener responseHandler, String encoding) {
		CacheObject cache = null;
		RequestThread request;
		Logging.d("TIME", "requestUrl getResources called" + Long.toString(System.currentTimeMillis() % 100000));

		if (postdata == null) {
			Logging.d("TIME", "getResource: load from fetch " + Long.toString(System.currentTimeMillis() % 100000));
			if (cacheType != OnNavigateListener.CACHE_FORCE_FETCH) {
				cache = FetchCacheProvider.getCacheObject(uri);
				Logging.d("CACHE_TYPE", "getResource " + Integer.toString(cacheType));

				if (cache != null) {
					Logging.d("CACHE_TYPE", "getResource Fetch Has Cache");
					Object bmr = FetchCacheProvider.getObjectFromCache(resourceType, uri, cache, encoding);
					if (bmr != null) {
						Logging.d("CACHE_TYPE", "getResource Fetch Has Cache Object");
						responseHandler.onRequestSuccess(uri, bmr, userObj);
						return null;
					}
				}
			}

			Logging.d("TIME", "permanent cache" + Long.toString(System.currentTimeMillis() % 100000));
			if (cacheType != OnNavigateListener.CACHE_FORCE_FETCH) {
				InputStream data = PermanentCacheManager.getCache(uri);

				if (data != null) {
					Object bmr = RequestThread.getObject(resourceType, uri, data, encoding);
					if (bmr != null) {
						responseHandler.onRequestSuccess(uri, bmr, userObj);
						return null;
					}
				}
			}
		}

		Logging.d("TIME", "requestthread get" + Long.toString(System.currentTimeMillis() % 100000));
		request = cRequests.get(uri);

		if (request == null) {
			request = new RequestThread(uri, postdata, docId, cacheType, resourceType, responseHandler, userObj,
					resourceType * 1000 + cRequestQueue.size());
			Logging.d("TIME", "request thread created " + Long.toString(System.currentTimeMillis() % 100000));

			synchronized (_requestLock) {
				cRequests.put(uri, request);
				cRequestQueue.add(request);
			}

			if (resourceType == RES_PAGE) {
				rearrangeRequestQueue(docId);
			}
		} else {
			Logging.d("TIME",
					"requestUrl not null add response " + uri + " " + Long.toString(System.currentTimeMillis() % 100000));
			synchronized (_requestLock) {
				// Handlers and user objects are appended together under the lock, so the two lists
				// stay the same length and matched by index.
				request.mResponseHandlers.add(responseHandler);
				request.mUserObjs.add(userObj);
			}
			Logging.d(
					"TIME",
					"requestUrl not null add response end " + uri + " "
							+ Long.toString(System.currentTimeMillis() % 100000));
		}

		startRequest();
		return request;
	}

	/**
	 * Sets mCurrentDocId on every queued request and re-inserts them all. A PriorityQueue orders
	 * elements only as they are inserted, so re-adding is what lets the new doc id affect their
	 * order.
	 */
	public synchronized static void rearrangeRequestQueue(int docId) {
		if (cRequestQueue.size() != 0) {
			RequestThread nextRequest;
			ArrayList<RequestThread> requests = new ArrayList<RequestThread>(cRequestQueue.size());

			synchronized (_requestLock) {
				while (cRequestQueue.size() > 0) {
					nextRequest = cRequestQueue.poll();
					nextRequest.mCurrentDocId = docId;
					requests.add(nextRequest);
				}

				int len = requests.size();

				for (int i = 0; i < len; i++)
					cRequestQueue.add(requests.get(i));
			}

			requests.clear();
		}
	}

	/**
	 * Drains the queue and re-adds every request whose mDocId differs, dropping those that belong
	 * to docId.
	 */
	public synchronized static void removeDocIdRequestFromRequestQueue(int docId) {
		if (cRequestQueue.size() != 0) {
			RequestThread nextRequest;
			ArrayList<RequestThread> requests = new ArrayList<RequestThread>(cRequestQueue.size());

			synchronized (_requestLock) {
				while (cRequestQueue.size() > 0) {
					nextRequest = cRequestQueue.poll();

					if (nextRequest.mDocId != docId)
						requests.add(nextRequest);
				}

				int len = requests.size();

				for (int i = 0; i < len; i++)
					cRequestQueue.add(requests.get(i));
			}

			requests.clear();
		}
	}

	public static RequestThread getPage(Uri uri, HttpEntity postdata, int docId, int cacheType, Object obj,
			OnResponseListener responseHandler) {
		Logging.d("TIME", "requestUrl getPage called" + Long.toString(System.currentTimeMillis() % 100000));
		return RequestManager.getResource(uri, postdata, docId, cacheType, RES_PAGE, obj, responseHandler, "utf8");
	}

	/**
	 * Returns null when the fetch fails, because getSyncResource swallows the exception.
	 */
	public static Reader getSyncPage(Uri uri, HttpEntity postdata, String encoding) {
		return (Reader) RequestManager.getSyncResource(uri, postdata, RES_PAGE, encoding);
	}

	/**
	 * Checks the in-memory image cache first and stores successful fetches there. A failed fetch
	 * returns NULL_BITMAP_RESOURCE, which is not cached, so the next call tries again; a null URI
	 * returns null.
	 */
	public static RequestThread.BitmapResource getSyncImage(Uri uri) {
		RequestThread.BitmapResource bmRes;

		if (uri == null) {
			bmRes = null;
		} else {
			bmRes = ImageMemoryCacheManager.get(uri.toString());

			if (bmRes == null) {
				bmRes = (RequestThread.BitmapResource) RequestManager.getSyncResource(uri, null, RES_IMAGE, "utf8");

				if (bmRes != null)
					ImageMemoryCacheManager.put(uri.toString(), bmRes);
				else
					bmRes = NULL_BITMAP_RESOURCE;
			}
		}

		return bmRes;
	}

	/**
	 * Unlike the one-argument overload, a failed fetch returns null rather than
	 * NULL_BITMAP_RESOURCE.
	 */
	public static RequestThread.BitmapResource getSyncImage(Uri uri, int cacheType) {
		RequestThread.BitmapResource bmRes;

		if (uri == null) {
			bmRes = null;
		} else {
			bmRes = ImageMemoryCacheManager.get(uri.toString());

			if (bmRes == null) {
				bmRes = (RequestThread.BitmapResource) RequestManager.getSyncResource(uri, null, RES_IMAGE, cacheType,
						"utf8");

				if (bmRes != null)
					ImageMemoryCacheManager.put(uri.toString(), bmRes);
			}
		}

		return bmRes;
	}

	/**
	 * A memory-cache hit calls the handler at once on the caller's thread. A null URI does
	 * nothing, and the handler is never called.
	 */
	public static void getImage(Uri uri, HttpEntity postdata, int docId, int cacheType, Object userObj,
			OnResponseListener responseHandler) {
		if (uri != null) {
			RequestThread.BitmapResource bmRes = ImageMemoryCacheManager.get(uri.toString());

			if (bmRes == null)
				RequestManager.getResource(uri, postdata, docId, cacheType, RES_IMAGE, userObj, responseHandler, "utf8");
			else
				responseHandler.onRequestSuccess(uri, bmRes, userObj);
		}
	}

	/**
	 * Copies the stream into a private temp file, so the image can be read twice: once for its
	 * bounds, once to decode. Sampling halves both sides while both exceed the longer screen side.
	 * For example, 4000x3000 on a 1280x720 screen gives 2000x1500 (scale 2), then 1000x750 (scale
	 * 4), and stops at scale 4. The returned resource keeps the full 4000x3000 size. Returns null
	 * on IOException or OutOfMemoryError; the temp file is deleted only on success.
	 */
	public static RequestThread.BitmapResource generateImage(InputStream stream, Uri u) {
		try {
			String tmpFile = null;
			try {
				tmpFile = CacheProvider.md5String(u.toString() + "__RES_IMG__");
			} catch (Exception e) {
				e.printStackTrace();
			}

			FileOutputStream outStream = sContext.openFileOutput(tmpFile, Context.MODE_PRIVATE);
			CacheProvider.copyStream(stream, outStream);
			outStream.close();

			FileInputStream inStream = sContext.openFileInput(tmpFile);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inStream, null, options);
			inStream.close();

			inStream = sContext.openFileInput(tmpFile);
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			int maxLength = Math.max(Screen.cWidth, Screen.cHeight);
			int scale = 1;
			int iWidth = options.outWidth;
			int iHeight = options.outHeight;

			while ((options.outWidth > maxLength) && (options.outHeight > maxLength)) {
				options.outHeight /= 2;
				options.outWidth /= 2;
				scale *= 2;
			}

			sampleOptions.inSampleSize = scale;
			Bitmap bm = BitmapFactory.decodeStream(inStream, null, sampleOptions);
			Bitmap16.setDensity(bm, 0);
			inStream.close();
			stream.close();
			sContext.deleteFile(tmpFile);
			return new RequestThread.BitmapResource(bm, iWidth, iHeight);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		} catch (OutOfMemoryError mem) {
			mem.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the encoding is not supported.
	 */
	public static InputStreamReader generateString(InputStream stream, String encoding) {
		InputStreamReader iStringReader;

		try {
			iStringReader = new InputStreamReader(stream, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			iStringReader = null;
		}

		return iStringReader;
	}

	/**
	 * Placeholder with no bitmap and 0x0 size, returned by getSyncImage(Uri) when a fetch fails.
	 */
	public static final RequestThread.BitmapResource NULL_BITMAP_RESOURCE = new RequestThread.BitmapResource(null, 0, 0);
	/**
	 * Requests waiting to start, keyed by URI; used by getResource to merge callers asking for the
	 * same URI.
	 */
	private static Hashtable<Uri, RequestThread> cRequests = new Hashtable<Uri, RequestThread>(20);
	/**
	 * Waiting requests, ordered by RequestThread's own comparison; startRequest drains it and
	 * rearrangeRequestQueue re-sorts it.
	 */
	private static PriorityQueue<RequestThread> cRequestQueue = new PriorityQueue<RequestThread>(20);
	public static Context sContext = null;
	/**
	 * Upper bound on requests running at once; startRequest reads it on every call, so a change
	 * applies to the next start.
	 */
	public static int MAX_REQUESTS = 3;
}
