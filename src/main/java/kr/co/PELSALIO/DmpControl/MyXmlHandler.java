/*
 * Collects one ad response from SAX parse events. The attributes of the ads and ad elements fill
 * the scalar fields, and text inside banner and url elements is appended to two buffers. The ad
 * attributes and the text flags are only taken once an ads element has set resultCode to 200. The
 * getters are meant to be read after parsing ends.
 */
package kr.co.PELSALIO.DmpControl;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class MyXmlHandler extends DefaultHandler{
    /**
     * Stays 0 until an ads element is seen, so elements before it are ignored; parseInt throws if
     * the resultCode attribute is missing or not numeric.
     */
    private int resultCode;
    private String slotID;
    private String type;
    private String houseAD;
    private int interval;
    /**
     * Both buffers keep growing across every banner or url element and are never cleared, so text
     * from repeated elements is concatenated.
     */
    private StringBuffer banner = new StringBuffer();
    private StringBuffer url = new StringBuffer();

    private boolean hasBanner    = false;
    private boolean hasURL       = false;
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts){
        if(localName.equals("ads")){
            resultCode = Integer.parseInt(atts.getValue("resultCode"));
        }
        if(resultCode == 200){
            if(localName.equals("ad")){
                slotID = atts.getValue("slotID");
                type = atts.getValue("type");
                houseAD = atts.getValue("houseAD");
                // parseInt throws on a missing or non-numeric interval attribute, which ends the
                // parse.
                interval = Integer.parseInt(atts.getValue("interval"));
            } else if(localName.equals("banner")){
                // Marks that the following character data belongs to the banner; endElement clears
                // the flag again.
                hasBanner = true;
            } else if(localName.equals("url")){
                hasURL = true;
            }
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName){
    	if(localName.equals("ad")){
            if(PhoneManager.RemainLog())
        	{
        		Log.d("PELSALIO", String.format("banner:%s", banner));
        		Log.d("PELSALIO", String.format("url:%s", url));
        	}
        } else if(localName.equals("banner")) {
            hasBanner = false;
        } else if(localName.equals("url")) {
            hasURL = false;
        }
    }
    @Override
    public void characters(char ch[], int start, int leng){
        // A parser may deliver one element's text in several chunks, so text is appended rather
        // than assigned; if both flags were set, banner wins.
        if(hasBanner){
            banner.append(ch, start, leng);
        }else if(hasURL){
            url.append(ch, start, leng);            
        }
    }
    public int getResultCode(){
        return resultCode;
    }
    public String getSlotID(){
        return slotID;
    }
    public String getType(){
        return type;
    }
    public String getHouseAD(){
        return houseAD;
    }
    public int getInterval(){
        return interval;
    }
    public String getBanner(){
        // trim removes the whitespace and line breaks that surround element text in indented XML.
        return banner.toString().trim();
    }
    public String getUrl(){
        return url.toString().trim();
    }

}
