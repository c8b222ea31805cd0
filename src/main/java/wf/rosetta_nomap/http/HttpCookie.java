/*
 * Holds a cookie's name and value and is built only by parse; the other getters report no
 * attributes, and hasExpired is always false.
 */
package wf.rosetta_nomap.http;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cookie of the WebView's cookie string ("n1=v1; n2=v2"), as RequestManager copies it into the
 * HTTP client's cookie store. The WebView gives names and values only.
 */
public class HttpCookie {
	private final String mName;
	private final String mValue;

	private HttpCookie(String name, String value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Splits on ';' and cuts each pair at its first '=', trimming both sides: "a=1; t=x=y; b; =z"
	 * gives a=1, t=x=y and b with an empty value, and =z is dropped because its name is empty. The
	 * header must not be null.
	 */
	public static List<HttpCookie> parse(String header) {
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();
		for (String pair : header.split(";")) {
			int eq = pair.indexOf('=');
			String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
			if (name.length() > 0)
				cookies.add(new HttpCookie(name, eq < 0 ? "" : pair.substring(eq + 1).trim()));
		}
		return cookies;
	}

	public boolean hasExpired() { return false; }
	public String getName() { return mName; }
	public String getValue() { return mValue; }
	public String getComment() { return null; }
	public String getDomain() { return null; }
	public Date getExpiresDate() { return null; }
	public String getPath() { return null; }
	public int getVersion() { return 0; }
}
