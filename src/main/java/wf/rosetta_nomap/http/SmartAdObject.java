/*
 * Holds the fields of one ad parsed by SmartAdManager: ids, image and page URLs, type, display
 * style, and whether it came from an online fetch. printinfo logs every field except order and
 * openInBrowser.
 */
package wf.rosetta_nomap.http;

import wf.rosetta_nomap.utils.Logging;

public class SmartAdObject {
	public  String ad_id;
	public  int    ad_version = 0;
	public  boolean ad_mode_online = false; // default: preloading mode

	public  String order = null;
	public  String type = null;
	public  String ad_image = null; 
	public  String ad_page = null;

	public  String show_style = null;
	public  boolean openInBrowser;
	
	public void printinfo() {
		Logging.d("SmartAdObj", "[SmartAdObject]:  ad_id:"+ad_id + " ad_version:"+ad_version+
				" ad_mode: "+(ad_mode_online?"online":"offline")+ 
				" type:"+type+" ad_image:"+ad_image+" ad_page:"+ad_page+
				" show_style:"+show_style);
	}

}
