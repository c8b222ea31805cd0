package wf.rosetta_nomap.ui.custom;

import android.content.Context;
import android.net.Uri;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.OnUpdateUIListener;
import wf.rosetta_nomap.ui.UpdateUIHandler;

/**
 * Base for module views. Each instance adds itself to CustomViewFactory's static list when built,
 * and is later looked up by its wf_module_id.
 */
public class CustomView extends LinearLayout implements OnUpdateUIListener {
    public static final String ID_ATTRIBUTE_KEY = "wf_module_id";
    protected static final String ID_NAME = "dummy_view";

    private String mModuleId;

    public CustomView(Context context, Element el, UpdateUIHandler updateUIHandler, OnNavigateListener nav, int maxWidth) {
        super(context);
        // Width is fixed to maxWidth; height wraps the content.
        setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
        CustomViewFactory.addView(this);
        mModuleId = el.getAttribute(ID_ATTRIBUTE_KEY, "");
    }

    public String getModuleId() {
        return mModuleId;
    }

    /**
     * Always false, so the factory never picks the base class. Subclasses declare their own static
     * checkModuleId, which the factory finds by reflection.
     */
    public static boolean checkModuleId(Element el) {
        return false;
    }

    public boolean performGetAction(Uri u, Element el, Hashtable<String, String> hash) {
        // Hook for get actions on links; the default lets navigation go on
        return true;
    }

    public HttpEntity performPostAction(Uri u, HttpEntity entity, Element el) {
        // Hook for form post actions; the default returns the entity unchanged
        return entity;
    }

    @Override
    public void onUpdateUI() {
    }

    public void dispose() {
        // Override this if there are resources held in the custom view --> called in UICustomViewElement dispose
    }

    public static boolean performGetAction(Uri u, Element el) {
        return true;
    }

    // Adds the pairs of the hash to a multipart or url-encoded entity
    public static HttpEntity updateEntityWithHash(HttpEntity entity, Hashtable<String, String> hash) {
        Enumeration<String> keys = hash.keys();
        HttpEntity result = null;

        if (entity instanceof MultipartEntity) {
            try {
                MultipartEntity mpe = (MultipartEntity) entity;
                
                while (keys.hasMoreElements()) {
                    String k = keys.nextElement();
                    String v = hash.get(k);

                    // passed hash should contain only Strings
                    mpe.addPart(k, new StringBody(v));
                }
                result = mpe;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (entity instanceof UrlEncodedFormEntity){
            try {
                UrlEncodedFormEntity formEntity = (UrlEncodedFormEntity) entity;
                // Parsed into a list of its own, which the pairs are added to, and decoded as the
                // UTF-8 that the form and the result are encoded in.
                List<NameValuePair> newList = new ArrayList<NameValuePair>();
                URLEncodedUtils.parse(newList, new Scanner(EntityUtils.toString(formEntity)), "utf-8");
                
                while (keys.hasMoreElements()) {
                    String k = keys.nextElement();
                    String v = hash.get(k);

                    newList.add(new BasicNameValuePair(k, v));
                }
                result = new UrlEncodedFormEntity(newList, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
