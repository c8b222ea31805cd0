package kr.co.PELSALIO.DmpControl;

class AdStateManage {
	private static AdStateManage sInstance = new AdStateManage();
	private int mError;

	static AdStateManage getInstance() { return sInstance; }
	void setError(int code) { mError = code; }
	int getError() { return mError; }
}
