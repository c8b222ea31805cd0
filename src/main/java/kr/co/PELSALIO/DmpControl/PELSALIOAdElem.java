/*
 * Turns the server's XML reply into an ad value. createAdElem runs a SAX parse with MyXmlHandler,
 * which collects the reply's attributes and texts, and the private constructor copies them into
 * final-by-use fields. Only a reply with result code 200 and a non-empty banner becomes an object.
 * Equality and hashing use just the banner and URL, so two replies for the same creative compare
 * equal whatever their slot, type or interval.
 */
package kr.co.PELSALIO.DmpControl;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * One ad of the server reply: <ads resultCode><ad slotID type houseAD interval><banner/><url/></ad></ads>
 */
class PELSALIOAdElem {
	private int mResultCode;
	private String mSlotID;
	private String mType;
	private String mHouseAD;
	private int mInterval;
	private String mBanner;
	private String mUrl;

	/**
	 * Private: instances come only from createAdElem, after the reply has passed its checks.
	 */
	private PELSALIOAdElem(MyXmlHandler handler) {
		mResultCode = handler.getResultCode();
		mSlotID = handler.getSlotID();
		mType = handler.getType();
		mHouseAD = handler.getHouseAD();
		mInterval = handler.getInterval();
		mBanner = handler.getBanner();
		mUrl = handler.getUrl();
	}

	/**
	 * Parses the server reply
	 * @param c Context
	 * @param in reply stream, closed here
	 * @return the ad, or null when the reply holds no ad
	 */
	static PELSALIOAdElem createAdElem(Context c, InputStream in) throws Exception {
		// The handler outlives the parse, and its getters are read after the stream is closed.
		MyXmlHandler handler = new MyXmlHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// MyXmlHandler matches the element's local name, which only a namespace aware parser gives
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, handler);
		} finally {
			// The stream is closed even when parsing throws; the exception then reaches the
			// caller.
			in.close();
		}
		// For example, result code 204, or code 200 with an empty banner, gives null rather than
		// an exception.
		if (handler.getResultCode() != 200 || handler.getBanner().length() == 0)
			return null;
		return new PELSALIOAdElem(handler);
	}

	/**
	 * Refresh interval in seconds
	 */
	int getInterval() {
		return mInterval;
	}

	/**
	 * Banner image URL
	 */
	String getBanner() {
		return mBanner;
	}

	/**
	 * URL opened when the ad is clicked
	 */
	String getUrl() {
		return mUrl;
	}

	/**
	 * The same ad: same banner and same URL
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof PELSALIOAdElem))
			return false;
		PELSALIOAdElem other = (PELSALIOAdElem) o;
		// Slot, type, house flag, interval and result code are ignored, so a refreshed reply for
		// the same creative equals the one already held.
		return mBanner.equals(other.mBanner) && mUrl.equals(other.mUrl);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal ads always hash alike.
		return mBanner.hashCode() * 31 + mUrl.hashCode();
	}

	@Override
	public String toString() {
		return String.format("PELSALIOAdElem resultCode:%d slotID:%s type:%s houseAD:%s interval:%d banner:%s url:%s",
				mResultCode, mSlotID, mType, mHouseAD, mInterval, mBanner, mUrl);
	}
}
