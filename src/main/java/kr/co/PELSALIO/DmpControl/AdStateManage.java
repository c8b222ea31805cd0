/*
 * Keeps one error code for the whole package in a single instance created when the class loads.
 * Each setError overwrites the previous code, so getError reports only the most recent one.
 */
package kr.co.PELSALIO.DmpControl;

/**
 * Error state of the last ad request, shared by the package.
 * 0 is no error; PELSALIOAdRequester sets 5 when the request fails and
 * PELSALIOAdContainer sets 6 when the banner image can't be fetched.
 */
class AdStateManage {
	private static AdStateManage sInstance = new AdStateManage();
	/**
	 * Starts at 0, the int default, until a caller sets a code.
	 */
	private int mError;

	static AdStateManage getInstance() { return sInstance; }
	void setError(int code) { mError = code; }
	int getError() { return mError; }
}
