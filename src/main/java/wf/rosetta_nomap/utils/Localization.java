/*
 * Maps numeric message ids to display strings for Chinese, English and Japanese, with one
 * Hashtable per language indexed by language code. The constructor creates the empty tables, picks
 * a starting language and fills the tables through init_table, which calls addString for each
 * entry. The newest constructed object becomes the shared instance that getInstance returns.
 * Callers look text up with get(id), which reads the current language and falls back to the
 * Chinese table when a string is absent. setCurrentLanguage only changes the language after
 * setEnabled(true), while fixLanguage sets it directly and turns switching off.
 */
package wf.rosetta_nomap.utils;

import java.util.Hashtable;

public class Localization {
	/**
	 * Each code is also the index of its table in mTables, so the values must stay 0, 1, 2 in this
	 * order. LANGUAGES[0], Chinese, is the table that failed lookups in the other languages fall
	 * back to.
	 */
	public final static int[] LANGUAGES = {0 /* CHINESE */, 1 /* ENGLISH */, 2 /*JAPANESE*/};
	/**
	 * One flag per entry of LANGUAGES. get, setCurrentLanguage and addString check only the
	 * numeric range 0..2, not these flags.
	 */
	public final static boolean[] LANGUAGES_ENABLE = {true, true, false};
	
	/**
	 * These codes are the lang arguments of the constructor, get, setCurrentLanguage, addString
	 * and fixLanguage. The same numbers 0 and 1 are also used as message ids that hold the names
	 * of Chinese and English.
	 */
	public static final int CHINESE = 0;
	public static final int ENGLISH = 1;
	public static final int JAPANESE= 2;
	
	/**
	 * Message ids are keys shared by all three tables, not positions, so they need not be
	 * contiguous or ordered. An id only returns text once init_table or a subclass has called
	 * addString for it.
	 */
	public static final int ROAMING_MESSAGE = 66;
	public static final int SETTING = 34;
	public static final int ROAMING_UPDATE_DATA = 35;
	public static final int MESSAGE_AUTO_POPUP = 36;
	public static final int VIBRATION_FEED_BACK = 37;
	public static final int JOCKEY_APP = 38;
	public static final int SAVE= 39;
	public static final int CANCEL = 40;
	public static final int MEMO = 41;
	public static final int USAGE = 42;
	public static final int DISABLE_AUTO_UPDTAE = 43;
	public static final int AUTO_UPDATE = 44;
	public static final int AUTO_UPDATE_2 = 141;
	public static final int ABOUT = 45;
	public static final int MORE = 46;
	public static final int EXIT = 47;
	public static final int SHUTDOWN_AUTO_UPDATE = 48;
	public static final int PRESS_TO_SHUTDOWN_AUTO_UPDATE = 49;
	public static final int ACTIVATE_AUTO_UPDATE = 50;
	public static final int PRESS_TO_ACTIVATE_AUTO_UPDATE = 51;
	public static final int MARKETING_MESSAGE = 52;
	
	public static final int EXIT_TITLE = 53;
	public static final int EXIT_2 = 56;
	public static final int EXIT_MESSAGE = 54;
	public static final int DONT_EXIT = 55;
	public static final int ASK_ALLOW_USE_DATA_ROAMING_TITLE = 20;
	public static final int ASK_ALLOW_USE_DATA_ROAMING_MESSAGE = 21;
	public static final int ASK_ALLOW_USE_DATA_ROAMING_YES = 22;
	public static final int ASK_ALLOW_USE_DATA_ROAMING_NO = 23;
	public static final int CONNECTION_FAIL = 24;
	public static final int CONTENT_FORMAT_FAIL = 25;
	public static final int DATA_USAGE_ALERT_TITLE = 57;
	public static final int DATA_USAGE_ALERT_NO = 58;
	public static final int DATA_USAGE_ALERT_YES = 59;
	public static final int DATA_USAGE_ALERT = 60;

	public static final int AUDIO_ERROR = 61;
	
	public static final int DONT_PROMPT_ME_AGAIN = 62;
	public static final int CONFIRM_BUTTON = 63;
	public final static int FOR_SUBSCRIBER_ONLY = 64;
	public final static int SWITCH_OFF_WIFI = 65; 
	public final static int NO_NETWORK = 67;
	public final static int SMARTONE_TITLE = 68;
	public final static int UPDATING = 69;
	public final static int LOADING = 70;
	public final static int NO_DEFAULT_PROGRAM_ERROR = 71;
	public final static int INSERT = 72;
	public final static int NO_NOTES = 73;
	public final static int DELETE_NOTE = 74;
	public final static int VIEW_NOTE = 75;
	public final static int SAVE_NOTE = 76;
	public final static int UPDATE_TITLE = 80;
	public final static int UPDATE_MESSAGE = 81;
	public final static int UPDATE_DOWNLOAD = 82;
	public final static int UPDATE_REMINDER = 83;
	public final static int UPDATE_INSTRUCTION_MESSAGE = 84;
	
	public final static int DAY_HORSE = 85;
	public final static int NIGHT_HORSE = 86;
	public final static int ONLY_SUBSCRIBER = 87; 
	
	public final static int NO_MESSAGE = 90;
	public final static int MESSAGE = 91;
	
	public final static int ROAMING_WONT_UPDATE = 95;
	
	public final static int CLICK_TO_RETRY = 96;
	
	public final static int TOGGLE_LANGUAGE = 140;
	
	public final static int LANGUAGE = 150;

	public final static int TELEBET_NUMBER = 151;
	
	public final static int CANTONESE = 152;
	
	public final static int PUTONGHUA = 153;
	
	/**
	 * Id 100 is also used by NTH_ROUND. Because init_table adds the round strings later, they
	 * replace the testing strings, so get(MESSAGE_TESTING) returns the round text.
	 */
	public final static int MESSAGE_TESTING = 100;
	
	public final static int TELEBET_SERVICE = 154;
	
	public final static int QUICK_LINE = 155;
	
	public final static int EXPRESS = 156;
	
	public final static int INVESTMENT_BET_200 = 157;
	
	public final static int INVESTMENT_BET_500 = 159;

	public final static int TELEBET = 158;
	
	public final static int ENQUIRY = 160;
	
	public final static int JOCKEY_APP_INVALID_SCREEN_MESSAGE = 161;
	
	public final static int BASIC_AUTH_USER = 162;
	public final static int BASIC_AUTH_PASSWORD = 163;
	public final static int BASIC_AUTH_REQUIRED = 164;
	public final static int OK = 165;
	
	public final static int INPUT_BROWSE = 31;
	public final static int INPUT_SUBMIT = 32;
	public final static int INPUT_SEARCH = 33;
	
	// Live updates
	public final static int NTH_ROUND = 100;
	public final static int RACE_STATUS_PARADE_RING = 130;
	public final static int RACE_STATUS_AT_GATE = 131;
	public final static int RACE_STATUS_ENTERING_GATE = 132;
	public final static int RACE_STATUS_READY = 133;
	public final static int RACE_STATUS_RACE_BEGINS = 134;
	public final static int RACE_STATUS_RACE_FINISHES = 135;
	public final static int RACE_STATUS_UNOFFICIAL_RESULTS = 136;
	public final static int RACE_STATUS_DISPUTE = 137;
	public final static int RACE_STATUS_OFFICIAL_DIVIDENDS = 138;
	
	// Menu Operation
	public final static int MENU_CLOSE = 26;
	public final static int MENU_DOWN_ARROW = 27;
	public final static int MENU_UP_ARROW = 28;
	public final static int MENU_LEFT_ARROW = 29;
	public final static int MENU_RIGHT_ARROW = 30;
	
	public final static int INPUT_CAPTURE = 120;

	/**
	 * Starts false, so setCurrentLanguage does nothing until setEnabled(true). Only the
	 * constructor or fixLanguage can choose the language before then.
	 */
	private boolean mEnableLocalization = false;
	
	/**
	 * Starts at -1, but the constructor always replaces it with a value in 0..2. Only fixLanguage
	 * can later store a value outside that range.
	 */
	private int mCurrentLanguage = -1;
	/**
	 * Holds one table per entry in LANGUAGES, indexed by language code. The tables are built in
	 * the constructor before init_table runs, because addString writes into them and would fail on
	 * a null array.
	 */
	private Hashtable<Integer, String>[] mTables = null;
	
	/**
	 * Used by getInstance when no object has been built yet, so the lazily created instance always
	 * starts in English.
	 */
	public Localization() {
		this(ENGLISH);
	}
	
	public Localization(int lang) {
		mTables = new Hashtable[LANGUAGES.length];
		for (int i = 0; i < LANGUAGES.length; i++) {
			mTables[i] = new Hashtable<>();
		}
		// This default is kept when lang is out of range. For example, new Localization(7) and new
		// Localization(-1) both start in English.
		mCurrentLanguage = ENGLISH;
		if (lang >=0 && lang < LANGUAGES.length) {
			mCurrentLanguage = lang;
		}
		// Must come after the table creation above. Because init_table is called from a
		// constructor, an override in a subclass runs here, before that subclass's own field
		// initializers have run.
		init_table();
		
		// Every construction replaces the shared instance, so getInstance returns the most
		// recently built object, which is not necessarily the first.
		sInstance = this;
	}
	
	public boolean isEnabled() {
		return mEnableLocalization;
	}
	
	/**
	 * This is the only switch that lets setCurrentLanguage change the language. Passing false
	 * freezes the current language without changing it.
	 */
	public void setEnabled(boolean flag) {
		mEnableLocalization = flag;
	}
	
	/**
	 * Sets the language without a range check and turns switching off. Later setCurrentLanguage
	 * calls are ignored until setEnabled(true). An out-of-range value makes every lookup fall
	 * back to the Chinese table.
	 */
	public void fixLanguage(int lang) {
		mCurrentLanguage = lang;
		mEnableLocalization = false;
	}

	private static Localization sInstance = null;
	/**
	 * Lazily creates an English instance on the first call if no constructor has run yet.
	 * Otherwise it returns whichever object was constructed last.
	 */
	public static Localization getInstance() {
		if (sInstance == null) {
			sInstance = new Localization();
		}
		return sInstance;
	}
	
    /**
     * Looks id up in the table for lang and returns at once on a hit. On a miss, or when lang is
     * outside 0..2, it logs the id and retries once in the Chinese table. That retry cannot
     * recurse again because its lang equals LANGUAGES[0]. If Chinese also lacks the id, the result
     * is the empty string, never null. Example: get(JAPANESE, SETTING) misses in the Japanese
     * table, logs 34, and returns 設定 from the Chinese table.
     */
    public String get(int lang, int id) {
    	// Hashtable.get returns null for an absent key, so the null check below, not this initial
    	// value, decides whether the lookup succeeded.
    	String s = "";
    	if (lang >= 0 && lang < LANGUAGES.length) {
    		s = mTables[lang].get(id);
    		if (s != null) {
    			return s;
    		}
    	}
    	// This is logged on every miss, so an id absent from both the requested table and the
    	// Chinese table is logged twice, once at each level.
    	Logging.d("local", "Word Missing " + Integer.toString(id));
    	// Compares the language code, not the table contents. An out-of-range lang such as 5 also
    	// takes this branch and reads Chinese, while a miss in Chinese itself ends with the empty
    	// string.
    	if (lang != LANGUAGES[0]) {
    		s = get(LANGUAGES[0], id);
    	} else {
    		s = "";
    	}
    	return s;
    }

    /**
     * Uses whatever mCurrentLanguage holds, including an out-of-range value stored by fixLanguage.
     * In that case get sends the lookup to the Chinese table.
     */
    public String get(int id) {
    		return get(mCurrentLanguage, id);
    }
	
	/**
	 * May return a value outside 0..2 after fixLanguage, since only the constructor and
	 * setCurrentLanguage check the range.
	 */
	public int getCurrentLanguage() {
		return mCurrentLanguage;
	}
	
	/**
	 * Ignored entirely while switching is off, and ignored for codes outside 0..2 even when it is
	 * on. For example, after setEnabled(true), setCurrentLanguage(3) keeps the previous language.
	 */
	public void setCurrentLanguage(int lang) {
		// Language Switching
		if (mEnableLocalization) {
			if (lang >=0 && lang < LANGUAGES.length) {
				mCurrentLanguage = lang;
			}
		}
	}
	
	/**
	 * Stores or replaces the text for id in one language's table, so a later call with the same
	 * lang and id wins. Codes outside 0..2 are dropped silently. Hashtable rejects null values, so
	 * msg must not be null.
	 */
	protected void addString(int lang, int id, String msg) {
		if (lang >= 0 && lang < LANGUAGES.length) {
			mTables[lang].put(id, msg);
		}
	}
	
	//
	// String Table
	//
    protected void init_table() {

    	// Entries are grouped by id, with one line per language. Order only matters where an id is
    	// added twice, because the later addString replaces the earlier text. Any language with no
    	// entry for an id falls back to Chinese in get.
    	addString(ENGLISH, MESSAGE_TESTING, "Testing 123.");
    	addString(CHINESE, MESSAGE_TESTING, "測試一二三。");
    	
    	// Ids 1 and 0 coincide with the ENGLISH and CHINESE codes, so get(code) returns the name
    	// of that language written in the current language.
    	addString(ENGLISH, 1, "English");
    	addString(CHINESE, 1, "英文");

    	addString(ENGLISH, 0, "Chinese");
    	addString(CHINESE, 0, "中文");
    	
    	addString(ENGLISH, ASK_ALLOW_USE_DATA_ROAMING_TITLE, "Roaming");
    	addString(CHINESE, ASK_ALLOW_USE_DATA_ROAMING_TITLE, "漫遊服務");
    	addString(JAPANESE, ASK_ALLOW_USE_DATA_ROAMING_TITLE, "Roaming ローミングサービス");
    	
    	addString(ENGLISH, ASK_ALLOW_USE_DATA_ROAMING_MESSAGE, "You are about to view content for which roaming data charges apply.\nTo proceed, click 「Go 繼續使用」\nTo quit, click 「Close 關閉程式」");
    	addString(CHINESE, ASK_ALLOW_USE_DATA_ROAMING_MESSAGE, "閣下將要收看之內容將收取數據漫游費用。\n如要播放，請按 「Go 繼續使用」\n如要取消，請按「Close 關閉程式」");
    	addString(JAPANESE, ASK_ALLOW_USE_DATA_ROAMING_MESSAGE, "これからご覧になる内容はローミングデータ料金がかかります。\n継続するには、「Go」を選んでください。\nキャンセルするには、「Close」を選んでください。");
    	
    	addString(ENGLISH, ASK_ALLOW_USE_DATA_ROAMING_YES, "Go");
    	addString(CHINESE, ASK_ALLOW_USE_DATA_ROAMING_YES, "繼續使用");
    	addString(JAPANESE, ASK_ALLOW_USE_DATA_ROAMING_YES, "Go");
    	
    	addString(ENGLISH, ASK_ALLOW_USE_DATA_ROAMING_NO, "Close");
    	addString(CHINESE, ASK_ALLOW_USE_DATA_ROAMING_NO, "關閉程式");
    	addString(JAPANESE, ASK_ALLOW_USE_DATA_ROAMING_NO, "Close");
    	
    	addString(ENGLISH, CONNECTION_FAIL, "Cannot connect server, please check your network connection");
    	addString(CHINESE, CONNECTION_FAIL, "暫時未能連接伺服器，請稍候。");
    	addString(JAPANESE, CONNECTION_FAIL, "サーバーへの接続は失敗しました。暫くお待ちしてから再度お試しください。");
    	
    	addString(ENGLISH, CONTENT_FORMAT_FAIL, "Something got wrong with the content, please contact the software provider.");
    	addString(CHINESE, CONTENT_FORMAT_FAIL, "暫時未能連接伺服器，請稍侯。");
    	
    	addString(ENGLISH, MENU_CLOSE, "Close");
    	addString(CHINESE, MENU_CLOSE, "關閉");
    	addString(JAPANESE, MENU_CLOSE, "終了");
    	
    	addString(ENGLISH, MENU_DOWN_ARROW, "Next Page");
    	addString(CHINESE, MENU_DOWN_ARROW, "下一頁");
    	
    	addString(ENGLISH, MENU_UP_ARROW, "Previous Page");
    	addString(CHINESE, MENU_UP_ARROW, "上一頁");
    	
    	addString(ENGLISH, SETTING, "Settings");
    	addString(CHINESE, SETTING, "設定");

    	addString(ENGLISH, ROAMING_UPDATE_DATA, "Auto Update While Roaming");
    	addString(CHINESE, ROAMING_UPDATE_DATA, "漫游時仍更新資料");

    	addString(ENGLISH, MESSAGE_AUTO_POPUP, "Message Auto Pop Up");
    	addString(CHINESE, MESSAGE_AUTO_POPUP, "訊息自動彈出");
    	
    	addString(ENGLISH, VIBRATION_FEED_BACK, "Vibration");
    	addString(CHINESE, VIBRATION_FEED_BACK, "震動回饋");

    	addString(ENGLISH, JOCKEY_APP, "HK Racing Infocast");
    	addString(CHINESE, JOCKEY_APP, "跑馬機");
    	
    	addString(ENGLISH, SAVE, "Save");
    	addString(CHINESE, SAVE, "儲存");
    	
    	addString(ENGLISH, CANCEL, "Cancel");
    	addString(CHINESE, CANCEL, "取消");
    	addString(JAPANESE, CANCEL, "キャンセル");
    	
    	addString(ENGLISH, MEMO, "Memo");
    	addString(CHINESE, MEMO, "備忘錄");
    	
    	addString(ENGLISH, USAGE, "Usage");
    	addString(CHINESE, USAGE, "使用說明");
    	
    	addString(ENGLISH, DISABLE_AUTO_UPDTAE, "Disable Auto Update");
    	addString(CHINESE, DISABLE_AUTO_UPDTAE, "立即更新");
    	
    	addString(ENGLISH, AUTO_UPDATE, "Update Now");
    	addString(CHINESE, AUTO_UPDATE, "立即更新");
    	
    	addString(ENGLISH, ABOUT, "About");
    	addString(CHINESE, ABOUT, "關於");
    	
    	// An empty string is still a stored value. get(MORE) therefore returns it without logging
    	// a miss, unlike an id that has no entry at all.
    	addString(ENGLISH, MORE, "");
    	addString(CHINESE, MORE, "");
    	
    	addString(ENGLISH, EXIT, "Close");
    	addString(CHINESE, EXIT, "關閉");
    	addString(JAPANESE, EXIT, "終了");
    	
    	addString(ENGLISH, AUTO_UPDATE_2, "Auto Update");
    	addString(CHINESE, AUTO_UPDATE_2, "自動更新");
    	
    	addString(ENGLISH, SHUTDOWN_AUTO_UPDATE, "Disable Auto Update");
    	addString(CHINESE, SHUTDOWN_AUTO_UPDATE, "關閉自動更新");
    	
    	addString(ENGLISH, PRESS_TO_SHUTDOWN_AUTO_UPDATE, "Press to Disable Auto Update");
    	addString(CHINESE, PRESS_TO_SHUTDOWN_AUTO_UPDATE, "按此關閉自動更新");
    	
    	addString(ENGLISH, ACTIVATE_AUTO_UPDATE, "Enable Auto Update");
    	addString(CHINESE, ACTIVATE_AUTO_UPDATE, "啟動自動更新");
    	
    	addString(ENGLISH, PRESS_TO_ACTIVATE_AUTO_UPDATE, "Press to Enable Auto Update ");
    	addString(CHINESE, PRESS_TO_ACTIVATE_AUTO_UPDATE, "按此啟動自動更新");
    	
    	addString(ENGLISH, MARKETING_MESSAGE, "Please wait, audio commentary will be available in a moment...\n\nYou may continue to browse all contents,\n\nwhile the audio commentary is playing.");
    	addString(CHINESE, MARKETING_MESSAGE, "請稍侯, 「即場評述」將會於數秒鐘後播放...\n\n而「即場評述」播放途中，你亦可繼續使用跑馬機緊貼賠率走勢");
    	
    	addString(ENGLISH, EXIT_TITLE, "Exit");
    	addString(CHINESE, EXIT_TITLE, "離開");
    	addString(JAPANESE, EXIT_TITLE, "終了");

    	addString(ENGLISH, EXIT_2, "Exit");
    	addString(CHINESE, EXIT_2, "離開");
    	
    	addString(ENGLISH, EXIT_MESSAGE, "Are you sure to exit?");
    	addString(CHINESE, EXIT_MESSAGE, "確定離開此程式?");
    	
    	addString(ENGLISH, DONT_EXIT, "Don't exit");
    	addString(CHINESE, DONT_EXIT, "取消");
    	
    	addString(ENGLISH, DATA_USAGE_ALERT_TITLE, "Data Usage");
    	addString(CHINESE, DATA_USAGE_ALERT_TITLE, "數據使用");
    	
    	addString(ENGLISH, DATA_USAGE_ALERT_NO, "Cancel");
    	addString(CHINESE, DATA_USAGE_ALERT_NO, "取消");
    	addString(JAPANESE, DATA_USAGE_ALERT_NO, "キャンセル");
    	
    	addString(ENGLISH, DATA_USAGE_ALERT_YES, "Continue");
    	addString(CHINESE, DATA_USAGE_ALERT_YES, "繼續");
    	addString(JAPANESE, DATA_USAGE_ALERT_YES, "続ける");
    	
    	addString(ENGLISH, DATA_USAGE_ALERT, "Data usage will be charged");
    	addString(CHINESE, DATA_USAGE_ALERT, "將會使用數據網絡");
    	addString(JAPANESE, DATA_USAGE_ALERT, "これからはデータの使用が発生します。");
    	
    	// Sits apart from its group, but the position has no effect because this id and language
    	// pair is written only once.
    	addString(JAPANESE, DATA_USAGE_ALERT_TITLE, "データの使用");
    	
    	addString(ENGLISH, AUDIO_ERROR, "Cannot play the audio stream");
    	addString(CHINESE, AUDIO_ERROR, "不能載入聲音");
    	
    	addString(ENGLISH, DONT_PROMPT_ME_AGAIN, "Don't prompt me again");
    	addString(CHINESE, DONT_PROMPT_ME_AGAIN, "Don't prompt me again");
    	addString(JAPANESE, DONT_PROMPT_ME_AGAIN, "このメッセージを再度表示しないで下さい。");
    	
    	addString(ENGLISH, MENU_LEFT_ARROW, "Go Left");
    	addString(CHINESE, MENU_LEFT_ARROW, "上一頁");
    	
    	addString(ENGLISH, MENU_RIGHT_ARROW, "Go Right");
    	addString(CHINESE, MENU_RIGHT_ARROW, "下一頁");
    	
    	addString(ENGLISH, INPUT_BROWSE, "Browse");
    	addString(CHINESE, INPUT_BROWSE, "瀏覽");
    	
    	addString(ENGLISH, INPUT_SUBMIT, "Submit");
    	addString(CHINESE, INPUT_SUBMIT, "送出");
    	
    	addString(ENGLISH, INPUT_SEARCH, "Search");
    	addString(CHINESE, INPUT_SEARCH, "搜尋");
    	
    	addString(ENGLISH, INPUT_CAPTURE, "Capture");
    	addString(CHINESE, INPUT_CAPTURE, "Capture");
    	addString(JAPANESE, INPUT_CAPTURE, "Capture");
    	
    	addString(ENGLISH, CONFIRM_BUTTON, "Confirm");
    	addString(CHINESE, CONFIRM_BUTTON, "確定");
    	addString(JAPANESE, CONFIRM_BUTTON, "OK");
    	
    	addString(ENGLISH, FOR_SUBSCRIBER_ONLY, "This application is exclusive for SmarTone-Vodafone customers.\n");
    	addString(CHINESE, FOR_SUBSCRIBER_ONLY, "此服務程式只適用於SmarTone-Vodafone 客戶。\n");
    	addString(JAPANESE, FOR_SUBSCRIBER_ONLY, "このアプリケーションはSmarTone-Vodafone SIMカードご利用のお客様のみご使用いただけます。");
    	
    	addString(ENGLISH, SWITCH_OFF_WIFI, "此應用程式只供SmarTone-Vodafone SIM Card網絡使用，請關掉wifi再試");
    	addString(CHINESE, SWITCH_OFF_WIFI, "此應用程式只供SmarTone-Vodafone SIM Card網絡使用，請關掉wifi再試");
    	addString(JAPANESE, SWITCH_OFF_WIFI, "このアプリケーションはSmarTone-Vodafone SIMカードご利用のお客様のみご使用いただけます。Wi-Fi機能をOFFにして再度お試しください。");
    	
    	// ROAMING_MESSAGE is written again further down this method. The English and Chinese texts
    	// here are replaced there, and only the Japanese text from this group is kept.
    	addString(ENGLISH, ROAMING_MESSAGE, "This application does not update during roaming.\n");
    	addString(JAPANESE, ROAMING_MESSAGE, "ローミングの際に、このアプリケーションは更新しません。");
    	addString(CHINESE, ROAMING_MESSAGE, "此程式在漫遊時不會更新。\n");
    	
    	addString(ENGLISH, ROAMING_WONT_UPDATE, "This application does not update during roaming.\n");
    	addString(CHINESE, ROAMING_WONT_UPDATE, "此程式在漫遊時不會更新。\n");
    	
    	addString(ENGLISH, NO_NETWORK, "Cannot load content from server, please check the connection");
    	addString(CHINESE, NO_NETWORK, "不能從伺服器取得內容，請確認你的連線沒有問題\n");
    	addString(JAPANESE, NO_NETWORK, "サーバーへの接続は失敗しました。暫くお待ちしてから再度お試しください。");
    	
    	addString(ENGLISH, SMARTONE_TITLE, "SmarTone-Vodafone首頁");
    	addString(CHINESE, SMARTONE_TITLE, "SmarTone-Vodafone首頁");
    	addString(JAPANESE, SMARTONE_TITLE, "提示");
    	
    	addString(ENGLISH, UPDATING, "Updating...");
    	addString(CHINESE, UPDATING, "更新中...");
    	
    	addString(ENGLISH, LOADING, "Loading...");
    	addString(CHINESE, LOADING, "更新中...");
    	
    	addString(ENGLISH, INSERT, "Create note");
    	addString(CHINESE, INSERT, "新增記事");
    	
    	addString(ENGLISH, NO_NOTES, "No notes\n\nPlease click menu to create one");
    	addString(CHINESE, NO_NOTES, "沒有記事\n\n請按下功能表，以建立新的記事");
    	
    	addString(ENGLISH, NO_DEFAULT_PROGRAM_ERROR, "No default program open this url");
    	addString(CHINESE, NO_DEFAULT_PROGRAM_ERROR, "沒有預設的程式開啟此路徑");
    	
    	addString(ENGLISH, DELETE_NOTE, "Delete note");
    	addString(CHINESE, DELETE_NOTE, "刪除記事");
    	
    	addString(ENGLISH, VIEW_NOTE, "View note");
    	addString(CHINESE, VIEW_NOTE, "查看記事");
    	
    	addString(ENGLISH, SAVE_NOTE, "Save note");
    	addString(CHINESE, SAVE_NOTE, "儲存記事");
    	
    	addString(ENGLISH, UPDATE_TITLE, "更新");
    	addString(CHINESE, UPDATE_TITLE, "更新");
    	
    	// Read with java.util.Formatter rules, %1s and %2s are ordinary string conversions with
    	// minimum widths 1 and 2, so they consume the first and second arguments in order. %3$td,
    	// %3$tb and %3$tY all read the third argument as a date, giving the day, abbreviated month
    	// name and year.
    	addString(ENGLISH, UPDATE_MESSAGE, "現有版本:%1s\n升級版本:%2s (%3$td %3$tb, %3$tY)");
    	addString(CHINESE, UPDATE_MESSAGE, "現有版本:%1s\n升級版本:%2s (%3$td %3$tb, %3$tY)");
    	addString(JAPANESE, UPDATE_MESSAGE, "現在のバージョン：%%1s\n更新するバージョン：%%2s（%%3$tY年%%3$tm月%%3$td日）");
    	
    	addString(ENGLISH, UPDATE_DOWNLOAD, "下載");
    	addString(CHINESE, UPDATE_DOWNLOAD, "下載");
    	addString(JAPANESE, UPDATE_DOWNLOAD, "ダウンロード");
    	
    	addString(ENGLISH, UPDATE_REMINDER, "稍後再通知我");
    	addString(CHINESE, UPDATE_REMINDER, "稍後再通知我");
    	addString(JAPANESE, UPDATE_REMINDER, "後で通知");
    	
    	addString(ENGLISH, UPDATE_INSTRUCTION_MESSAGE, "下載後, 請點擊已下載的檔案安裝");
    	addString(CHINESE, UPDATE_INSTRUCTION_MESSAGE, "下載後, 請點擊已下載的檔案安裝");
    	addString(JAPANESE, UPDATE_INSTRUCTION_MESSAGE, "ダウンロードが終わりましたら、ファイルをクリックしてインストールが始まります。");
    	
    	addString(ENGLISH, DAY_HORSE, "日馬");
    	addString(CHINESE, DAY_HORSE, "日馬");
    	
    	addString(ENGLISH, NIGHT_HORSE, "夜馬");
    	addString(CHINESE, NIGHT_HORSE, "夜馬");
    	
    	addString(ENGLISH, ONLY_SUBSCRIBER, "賠率資訊只供訂閱者觀看");
    	addString(CHINESE, ONLY_SUBSCRIBER, "賠率資訊只供訂閱者觀看");
    	
    	addString(ENGLISH, NO_MESSAGE, "No Message");
    	addString(CHINESE, NO_MESSAGE, "沒有訊息");
    	
    	addString(ENGLISH, MESSAGE, "Message");
    	addString(CHINESE, MESSAGE, "訊息");
    	
    	// This is the second write of ROAMING_MESSAGE, replacing the English and Chinese texts
    	// stored earlier in this method. get(ROAMING_MESSAGE) therefore returns these texts, while
    	// the Japanese entry is left untouched.
    	addString(ENGLISH, ROAMING_MESSAGE, "[To be translated]程式在漫遊時不會更新,如要更新請按此設定。");
    	addString(CHINESE, ROAMING_MESSAGE, "程式在漫遊時不會更新,如要更新請按此設定。");
    	
    	addString(ENGLISH, CLICK_TO_RETRY, "Click here to retry");
    	addString(CHINESE, CLICK_TO_RETRY, "按此重試");
    	
    	// %s takes the round number through a string conversion. Because NTH_ROUND shares id 100
    	// with MESSAGE_TESTING, these two lines overwrite the testing strings added at the start
    	// of this method.
    	addString(ENGLISH, NTH_ROUND, "%s round");
    	addString(CHINESE, NTH_ROUND, "第%s場");
    	
    	addString(ENGLISH, RACE_STATUS_PARADE_RING, "Parade Ring");
    	addString(CHINESE, RACE_STATUS_PARADE_RING, "沙圈");
    	
    	addString(ENGLISH, RACE_STATUS_AT_GATE, "At Gate");
    	addString(CHINESE, RACE_STATUS_AT_GATE, "閘前");
    	
    	addString(ENGLISH, RACE_STATUS_ENTERING_GATE, "Entering Gate");
    	addString(CHINESE, RACE_STATUS_ENTERING_GATE, "入閘");
    	
    	addString(ENGLISH, RACE_STATUS_READY, "Ready");
    	addString(CHINESE, RACE_STATUS_READY, "準備開跑");
    	
    	addString(ENGLISH, RACE_STATUS_RACE_BEGINS, "Race Begins");
    	addString(CHINESE, RACE_STATUS_RACE_BEGINS, "開跑");
    	
    	addString(ENGLISH, RACE_STATUS_RACE_FINISHES, "Race Finishes");
    	addString(CHINESE, RACE_STATUS_RACE_FINISHES, "賽事完畢");
    	
    	addString(ENGLISH, RACE_STATUS_UNOFFICIAL_RESULTS, "Unofficial Results");
    	addString(CHINESE, RACE_STATUS_UNOFFICIAL_RESULTS, "初部賽果");
    	
    	addString(ENGLISH, RACE_STATUS_DISPUTE, "Dispute");
    	addString(CHINESE, RACE_STATUS_DISPUTE, "研訊中");
    	
    	addString(ENGLISH, RACE_STATUS_OFFICIAL_DIVIDENDS, "Official Dividends");
    	addString(CHINESE, RACE_STATUS_OFFICIAL_DIVIDENDS, "派彩作實");
    	
    	// Each language's text names the other language, so the label shown in the current
    	// language describes switching away from it. There is no Japanese entry, so it falls back
    	// to the Chinese text.
    	addString(ENGLISH, TOGGLE_LANGUAGE, "Switch to Chinese");
    	addString(CHINESE, TOGGLE_LANGUAGE, "切換至英文");
    	
    	addString(ENGLISH, LANGUAGE, "Language");
    	addString(CHINESE, LANGUAGE, "語言設定");
    	
    	addString(ENGLISH, TELEBET_NUMBER, "Telebet number");
    	addString(CHINESE, TELEBET_NUMBER, "電話投注號碼設定");
    	
    	addString(ENGLISH, CANTONESE, "Cantonese");
    	addString(CHINESE, CANTONESE, "廣東話");
    	
    	addString(ENGLISH, PUTONGHUA, "Putonghua");
    	addString(CHINESE, PUTONGHUA, "普通話");
    	
    	addString(ENGLISH, TELEBET_SERVICE, "Telebet number");
    	addString(CHINESE, TELEBET_SERVICE, "電話投注號碼設定");
    	
    	addString(ENGLISH, QUICK_LINE, "Quickline");
    	addString(CHINESE, QUICK_LINE, "快線投注");
    	
    	addString(ENGLISH, EXPRESS, "Express");
    	addString(CHINESE, EXPRESS, "特快投注");
    	
    	// The leading newline is stored as part of the string, and get returns it unchanged.
    	addString(ENGLISH, INVESTMENT_BET_200, "\nTotal investment of each bet is HK$200 or above");
    	addString(CHINESE, INVESTMENT_BET_200, "\n每注總額達港幣200元");
    	
    	addString(ENGLISH, INVESTMENT_BET_500, "\nTotal investment of 1st bet is HK$500 or above");
    	addString(CHINESE, INVESTMENT_BET_500, "\n第一注總額達港幣500元");
    	
    	addString(ENGLISH, TELEBET, "Telebet");
    	addString(CHINESE, TELEBET, "電話投注");
    	
    	addString(ENGLISH, ENQUIRY, "Enquiry");
    	addString(CHINESE, ENQUIRY, "查詢");
    	
    	addString(ENGLISH, JOCKEY_APP_INVALID_SCREEN_MESSAGE, "RacingApp is designed for the most powerful smartphones, this handset does not support RacingApp.\nSupported handset should be Android 1.6 or above, and display resolution 320x480 or above. ");
    	addString(CHINESE, JOCKEY_APP_INVALID_SCREEN_MESSAGE, "「跑馬機」服務特別為頂尖的智能手機而設計, 你現有的手機並不支援。 \n而支援手機的基本規格為Android 1.6或以上及屏幕像素320x480或以上 ");
    	
    	// Ids 162 to 165 have entries in all three languages, so none of them needs the Chinese
    	// fallback.
    	addString(ENGLISH, BASIC_AUTH_USER, "Username");
    	addString(CHINESE, BASIC_AUTH_USER, "用戶名稱");
    	addString(JAPANESE,BASIC_AUTH_USER, "ユーザ名");
    	
    	addString(ENGLISH, BASIC_AUTH_PASSWORD, "Password");
    	addString(CHINESE, BASIC_AUTH_PASSWORD, "密碼");
    	addString(JAPANESE, BASIC_AUTH_PASSWORD, "パスワード");
    	
    	addString(ENGLISH, BASIC_AUTH_REQUIRED, "Authentication required:");
    	addString(CHINESE, BASIC_AUTH_REQUIRED, "需要認證:");
    	addString(JAPANESE, BASIC_AUTH_REQUIRED, "認証が必要です:");
    	
    	addString(ENGLISH, OK, "OK");
    	addString(CHINESE, OK, "確定");
    	addString(JAPANESE, OK, "確定");
    	
    }
}
