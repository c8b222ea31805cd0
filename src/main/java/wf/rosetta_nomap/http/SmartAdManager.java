/*
 * Loads ad settings from an ad server when the manager is constructed and uses them to insert an
 * ad element into parsed documents. The constructor fills the URL templates and fetches and parses
 * the settings page. browseAds then reads the ads, metas and ad elements into ads_enable, the
 * position, the white and black lists and ad_ObjectList. appendAd checks a document's base URI
 * against these settings. It builds a "smartad" element from an offline ad picked in rotation or
 * an online ad fetched per call, and places it by metas_positon. currentAd and totalAd are static
 * and reset by every constructor call.
 */
package wf.rosetta_nomap.http;

import android.net.Uri;

import java.io.Reader;
import java.util.ArrayList;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Parser;
import wf.rosetta_nomap.utils.Logging;

public class SmartAdManager {

	/**
	 * Created on the first getInstance call; later calls return it and ignore their URL argument.
	 */
	private static SmartAdManager instance = null;
	public static final int TOP    = 100;
	public static final int BOTTOM = 101;
	public static final int HEADER = 102;
	public static final int FOOTER = 103;
	public static final int NON_SPECIFY = 104;
	
	/**
	 * Rotation counter for offline ads, advanced on each get_offline_ad call.
	 */
	public static int currentAd;
	public static int totalAd       = 0;
	
	private SmartAdObject mCurrentAdObj; 
	
	/**
	 * The [wf:...] placeholders are filled by Variable.replace and the [SA:...] ones by
	 * check_adsettings.
	 */
	String URL_adsettings 	 = "http://adserver.example/v1/adsettings/?app_id=[wf:app_id]&device_id=[wf:device_id]&region=[SA:REGION]";
	String URL_online_get_ad = "http://adserver.example/v1/addata/?app_id=[wf:app_id]&device_id=[wf:device_id]&url=[SA:CURRENT_APP_URL]&region=[SA:REGION]";
	String URL_offline_sync  = "http://adserver.example/update_adset/";
	String URL_online_action = "http://adserver.example/update/";
	String URL_conversion_link = "http://adserver.example/conversion/";
	

	public  boolean ads_enable = false;

	public  boolean metas_mode_online; // default: false		
	public  int   metas_positon; // one of TOP, BOTTOM, HEADER, FOOTER, NON_SPECIFY
	
	public  ArrayList<String> metas_whiteList;		
	public  ArrayList<String> metas_blackList;		
	
	public  ArrayList<SmartAdObject> ad_ObjectList = new ArrayList<SmartAdObject>(10);
	
	String previous_URL_adstate;

	/**
	 * The constructor fetches the settings synchronously through RequestManager.getSyncPage before
	 * returning.
	 */
	public SmartAdManager( String initURL ) {
		totalAd = 0;
		currentAd	= 0;
		
		check_adsettings(initURL);
	}

	
	
	public static SmartAdManager getInstance( String initURL ) {
		if (instance == null) instance = new SmartAdManager( initURL );
		return instance;
	}
    
	
	
	/* fetch the ad settings and parse them */
	private void check_adsettings ( String currentAppLandingPage ) { 
		// Variable.replace runs first, then the region is fixed to "others" and the landing page
		// goes into the online ad URL. Any exception from parsing or browseAds is discarded, so a
		// failed load keeps whatever browseAds had set by then.
		URL_adsettings 				= Variable.replace(  URL_adsettings, null );		
		URL_adsettings 				= URL_adsettings.replace(  "[SA:REGION]", 	"others" );
		URL_online_get_ad			= Variable.replace( URL_online_get_ad, null );
		URL_online_get_ad 			= URL_online_get_ad.replace( "[SA:REGION]", 	  "others" );
		URL_online_get_ad 			= URL_online_get_ad.replace( "[SA:CURRENT_APP_URL]", currentAppLandingPage);
		
		Logging.d("SmartAdManager", "checking URL_adsettings:" + URL_adsettings);
		Logging.d("SmartAdManager", "checking URL_online_get_ad:" + URL_online_get_ad);
		
		Uri uri = Uri.parse(URL_adsettings);
		Reader html = RequestManager.getSyncPage(uri, null, "UTF-8");
		
		try {
			Document doc = Parser.parse(html, uri);
			doc.printTree();
			Logging.d("SmartAdManager","going to traverse");
			browseAds(doc);

			// totalAd is set only when parsing succeeds; get_offline_ad uses it as a divisor.
			totalAd = ad_ObjectList.size();
		} catch (Exception e) {
		}
	}
	
	public SmartAdObject get_ad(){
		if (metas_mode_online) return get_online_ad();
			else return get_offline_ad();
	}

	
	/**
	 * Rotates through the list. With three ads, successive calls return entries 0, 1, 2, 0.
	 * totalAd must be above zero, which needAd checks in offline mode before appendAd asks for an
	 * ad. The returned object is the shared list entry itself.
	 */
	public SmartAdObject get_offline_ad(){
		// simply select ad (for android pre-fetch mode only)
		SmartAdObject newAd = ad_ObjectList.get( currentAd++ % totalAd );
		newAd.ad_mode_online = false;
		return newAd;
	}

	/**
	 * Fetches a fresh reply on every call; a reply with no ad element returns null.
	 */
	public SmartAdObject get_online_ad() {
		SmartAdObject newAd = null;

		Document doc = null;
		Uri uri = Uri.parse(URL_online_get_ad);
		Reader html = RequestManager.getSyncPage(uri, null, "UTF-8");
		
		try {
			doc = Parser.parse(html, uri);
			doc.printTree();
		} catch (Exception e) {
			// no reply, or one that is not markup: no ad
			return null;
		}
		
		
		ArrayList<Node> adNodeList = doc.getElementsByTagName("ad");

		if( adNodeList.size() > 0 ) {
			// take the first ad of the reply
			Node adNode = adNodeList.get(0);
			newAd = parseAd(adNode, metas_mode_online);
			newAd.ad_mode_online = true;
			newAd.printinfo();
		}
		return newAd;
	}
	
	
	
	
	/**
	 * Rules apply in order. Ads disabled gives false, and offline mode with no ads gives false. A
	 * blacklist prefix match gives false, and a missing whitelist gives false. Otherwise the
	 * result is true only if some whitelist entry is a prefix of the URL.
	 */
	public boolean needAd( String url ) {
		if( !ads_enable ) 
			return false;
			
		// check if we have SmartAd set @adsettings or not
		if( metas_mode_online == false && totalAd == 0) {
			return false;
		}
			
		
		// check blackList first; settings without one blacklist nothing
		for (int i =0 ; metas_blackList != null && i< metas_blackList.size(); i++)	{
			if (url.startsWith(metas_blackList.get(i))) 
				return false;
		}
		// check if whiteList has this domain or not
		if (metas_whiteList==null) return false; 
		for (int i =0 ; i< metas_whiteList.size(); i++)	{
			if (url.startsWith(metas_whiteList.get(i))) return true;
		}
		
		return false;
	}
	
	
	
	
	
	private void parseMetas( Node element ) {

		// Only a mode of "online", in any letter case, turns online mode on; a missing attribute
		// leaves it off.
		metas_mode_online = "online".equalsIgnoreCase( element.getAttribute("mode") );
		Logging.d("SmartAdManager", "metas_mode_online:"+metas_mode_online);
		
		// Unknown or missing pos gives NON_SPECIFY, for which appendAd inserts nothing.
		if     ( "top".equalsIgnoreCase( element.getAttribute("pos") ))
			metas_positon = TOP;
		else if( "bottom".equalsIgnoreCase( element.getAttribute("pos") ))
			metas_positon = BOTTOM;	
		else if( "header".equalsIgnoreCase( element.getAttribute("pos") ))
			metas_positon = HEADER;
		else if( "footer".equalsIgnoreCase( element.getAttribute("pos") ))
			metas_positon = FOOTER;		
		else
			metas_positon = NON_SPECIFY;
		Logging.d("SmartAdManager", "metas_positon:"+metas_positon);
		
		
		// both lists are '|'-separated URL prefixes
		metas_whiteList = parseList( element.getAttribute("whitelist") );
		metas_blackList = parseList( element.getAttribute("blacklist") );
		
	}	
	
	
	
	/**
	 * Splits on '|' and keeps empty pieces: "a||b" gives ["a", "", "b"], and "" gives [""]. An
	 * empty piece is a prefix of every URL, so in the whitelist it admits every page.
	 */
	private ArrayList<String> parseList( String listString  ) {
		if( listString == null ) {
			return null; 
		}
		ArrayList<String> list = new ArrayList<String>(5);
		int idx = 0;
		int startidx = 0;
		while ( idx >= 0 ) {
			idx = listString.indexOf('|',startidx);
			if( idx == -1 ) {
				list.add( listString.substring(startidx) );
				break;
			} else {
				list.add( listString.substring(startidx, idx)); 
				startidx = idx + 1;
			}
		}
		return list;
	}
	
	/**
	 * A version attribute must be numeric, or Integer.parseInt throws. The ad must carry a type
	 * attribute, since openInBrowser calls indexOf on it.
	 */
	private SmartAdObject parseAd( Node element, boolean online_mode ) {
		
		SmartAdObject newAd = new SmartAdObject();
		
		newAd.ad_id    = element.getAttribute("id");
		String tmpString = element.getAttribute("version");
		if (tmpString!=null) {
			newAd.ad_version = Integer.parseInt(tmpString); 
		}
		newAd.order		= element.getAttribute("order");
		newAd.type     = element.getAttribute("type");	
		newAd.ad_image = element.getAttribute("image");
		newAd.ad_page  = element.getAttribute("page");
		newAd.show_style = element.getAttribute("show_style");
		
		// a type containing "browser" opens the ad page in the browser
		newAd.openInBrowser = (newAd.type.indexOf("browser") >= 0);
		
		return newAd;
	}
	
	
	
	/**
	 * Only the first ads element decides ads_enable, and a document with none disables ads. Every
	 * element returned for "ad" is parsed into ad_ObjectList, in both modes.
	 */
	private void browseAds( Document doc ){
		
		ArrayList<Node> adsNodeList = doc.getElementsByTagName("ads");
		if( adsNodeList.size() > 0 ) {
			Node adsNode = adsNodeList.get(0);
			if( adsNode != null ) {
				ads_enable = "yes".equalsIgnoreCase( adsNode.getAttribute("enable") );
				Logging.d("SmartAdManager", "ads_enable:"+ads_enable);
				if(!ads_enable) {
					return ;
				}
			}


			
			ArrayList<Node> metasNodeList = doc.getElementsByTagName("metas");
			Node metasNode = null;
			if( metasNodeList.size() > 0 ) {
				metasNode = metasNodeList.get(0);
			}
			if( metasNode != null ) {
				parseMetas( metasNode );
			}

			
			
			ArrayList<Node> adNodeList = doc.getElementsByTagName("ad");
			if( adNodeList.size() > 0 ) {
				for( int i = 0 ; i < adNodeList.size() ; i++ ) {
					Node adNode = adNodeList.get(i);
					SmartAdObject newAd = parseAd( adNode, metas_mode_online );
					
					newAd.printinfo();

					ad_ObjectList.add( newAd );

					
					if( !metas_mode_online                  && 
						newAd.ad_image != null ){
					}
				}
			}
			
		} else {
			ads_enable = false;
			return ;
		}
		
		return ;
	
	}
	
	
	/**
	 * Stores the chosen ad in mCurrentAdObj, which getCurrentAd returns, even if the caller then
	 * inserts nothing.
	 */
	private Element getAdNode( Document doc ) {
		Element newNode = null;
		
	
		mCurrentAdObj = get_ad();
		// an online reply without an ad gives no node
		if (mCurrentAdObj == null)
			return null;
		
		newNode = new Element(doc, "smartad");
		
		newNode.setAttribute("href", mCurrentAdObj.ad_page);

		// Example: type "browser" with show_style "popup" gives "button browser_launched popup".
		newNode.setAttribute("wf_style", "button"
							+	((mCurrentAdObj.openInBrowser)?" browser_launched":"")
							+   ((mCurrentAdObj.show_style!=null && 
							      mCurrentAdObj.show_style.indexOf("popup")>=0)?" popup":""));
		
		
		newNode.setAttribute("src",  mCurrentAdObj.ad_image);

		return newNode;
		
	}
	public void appendAd( Document doc ) {
		
		if ( !ads_enable ) {
			Logging.d("SmartAdManager", "not enable ads -- ads_enable:"+ads_enable);
			return ;
		}
		
		if (!needAd( doc.mBaseUri.toString() )) {
			Logging.d("SmartAdManager", "no ad needed for "+doc.mBaseUri.toString());
			return ;
		}
		
		Logging.d("SmartAdManager", "now, try to add ad on "+doc.mBaseUri.toString());
		
		Node adNodeObj = getAdNode( doc );
		ArrayList<Node> bodyNodes = doc.getElementsByTagName("body");
		Element bodyEl;
		// getAdNode has already run by this point. In offline mode the rotation counter has
		// advanced and in online mode a fetch has been made, even when there is no body.
		if(adNodeObj == null || bodyNodes.size()==0){
			return;//No ad, or no body tag found.
		}
		bodyEl = (Element)bodyNodes.get(0);

		// For NON_SPECIFY no branch matches and the ad is dropped.
		if( metas_positon == TOP ) {
			bodyEl.insertChild(0, adNodeObj);
		} else if( metas_positon == BOTTOM ) {
			bodyEl.appendChild(adNodeObj);
		} else if( metas_positon == HEADER ) {
			if (doc.mHeaderElement != null)doc.mHeaderElement.appendChild(adNodeObj);
			else{
				// With no header element, a new header div is appended at the end of body, and the
				// document's header/footer search is re-run once it is attached.
				Element newHeaderNode = new Element(doc, "div");
				newHeaderNode.setAttribute("wf_style", "header");
				newHeaderNode.appendChild(adNodeObj);

				bodyEl.appendChild(newHeaderNode);

				doc.searchHeaderFooter();
			}
		} else if( metas_positon == FOOTER ) {
			if (doc.mFooterElement != null)doc.mFooterElement.appendChild(adNodeObj);
			else{
				Element newFooterNode = new Element(doc, "div");
				newFooterNode.setAttribute("wf_style", "footer");
				newFooterNode.appendChild(adNodeObj);
			
				bodyEl.appendChild(newFooterNode);
				
				doc.searchHeaderFooter();
			}
		}

		doc.printTree();
		
	}

	/**
	 * The last ad picked by getAdNode, or null if none was picked or the online reply had no ad.
	 */
	public SmartAdObject getCurrentAd() {
		return mCurrentAdObj;
	}

}
