/*
 * Runs one resource fetch through RequestManager on its own thread and hands the result to each
 * listener attached to it. Each listener is paired with the user object at the same index. run
 * first checks the trashed flag under mIsTrashedLock and then calls getSyncResourceRetry. It
 * dispatches success or failure, then calls RequestManager.requestCompleted and clears both lists.
 * compareTo orders requests by priority plus a penalty when the current document id no longer
 * matches the original. getObject turns a stream into a page or a cached bitmap resource, chosen
 * by resource type.
 */
package wf.rosetta_nomap.http;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

import wf.rosetta_nomap.app.NavigateObject;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.utils.Logging;

public class RequestThread extends Thread implements Comparable<RequestThread>
{
	public static String USER_AGENT 	= "Mozilla/5.0 (Android) AppleWebKit/525.18.1 (KHTML, like Gecko) Version/3.1.1 Mobile/5G77 Rosetta/1.0";
	public static String UA_PIXELS		= "320x480";
	public static int GET_CONNECTION_TIMEOUT 	= 30000;
	
	/**
	 * Pairs a bitmap with a width and height supplied by the caller; getBitmap returns null for a
	 * null resource instead of throwing.
	 */
	public static class BitmapResource{
		public Bitmap mBitmap;
		public int mOriginalWidth;
		public int mOriginalHeight;
		
		public static Bitmap getBitmap(BitmapResource bmRes){
			return bmRes == null ? null:bmRes.mBitmap;
		}
		public BitmapResource(Bitmap bm, int width, int height){
			mBitmap = bm;
			mOriginalWidth = width;
			mOriginalHeight = height;
		}
	}
	
	public Uri mUri;
	/**
	 * Parallel to mUserObjs: sendRequestFailed and sendRequestSuccess pass mUserObjs.get(i) with
	 * handler i, so entries must be added to both lists together.
	 */
	public ArrayList<OnResponseListener> mResponseHandlers		= new ArrayList<OnResponseListener>(20);
	public int mPriority 					= 0;
	public int mDocId 						= 0;
	/**
	 * Starts equal to mDocId; compareTo adds 2000 to this request's weight whenever the two
	 * differ.
	 */
	public int mCurrentDocId				= 0;
	public ArrayList<Object>mUserObjs		= new ArrayList<Object>(20);
	
	private HttpEntity mPostData;
	
	private int mResourceType;
	private int mCacheType;
	
	/**
	 * Read and written under mIsTrashedLock in run and both senders, so a request trashed
	 * mid-fetch notifies no listener.
	 */
	private boolean mIsTrashed				= false;
	private Object mIsTrashedLock 			= new Object();
	
	public RequestThread( 
			Uri url, HttpEntity postdata, int docId, 
			int cacheType, int resourceType, 
			OnResponseListener responseHandler, Object userObj, 
			int priority
			){
		// No group and no runnable, so the run method below is the thread body; 32768 is the
		// requested stack size in bytes.
		super(null, null, "RequestThread", 32768L);
		mUri = url;
		mResponseHandlers.add(responseHandler);
		mResourceType	= resourceType;
		mPriority 		= priority;
		mPostData		= postdata;
		
		mDocId			= docId;
		mCurrentDocId	= docId;
		
		mCacheType		= cacheType;
		
		mUserObjs.add(userObj);
		
		if (userObj instanceof NavigateObject){
			int navType = ((NavigateObject)userObj).mNavType;
			// Strips the UPDATE_SCREEN offset before testing. Example: navType UPDATE_SCREEN +
			// NAVIGATION_BACKGROUND with priority 10 becomes NAVIGATION_BACKGROUND, and priority
			// becomes 1510.
			if (navType>=OnNavigateListener.UPDATE_SCREEN) navType -= OnNavigateListener.UPDATE_SCREEN;
			if (navType == OnNavigateListener.NAVIGATION_BACKGROUND){
				mPriority = mPriority + 1500;
			}
		}
	}
	@Override
	public int compareTo(RequestThread another){
		int w = 1, w2 = 1;
		if (mCurrentDocId == mDocId) w = 0;
		if (another.mCurrentDocId == another.mDocId) w2 = 0;
		return mPriority + w * 2000
			- another.mPriority - w2 * 2000;
	}

	/**
	 * Images are stored in ImageMemoryCacheManager under the URI string, and their stream is
	 * closed here. Page streams are not closed by this method. Any other resource type returns
	 * null.
	 */
	public static Object getObject(int resourceType, Uri uri, InputStream data, String encoding){
		Object o = null;
		if ( resourceType == RequestManager.RES_PAGE ){
			o = RequestManager.generateString(data, encoding);
		}else if( resourceType == RequestManager.RES_IMAGE ){
			BitmapResource resource = RequestManager.generateImage(data, uri);
			o = resource;
			if ( resource!=null ) {
				ImageMemoryCacheManager.put( uri.toString(), resource );
			}
			try{
				data.close();
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
		return o;
	}

	/**
	 * Takes the thread's monitor, then mIsTrashedLock; isTrashed reads the flag under the thread's
	 * monitor only.
	 */
	public synchronized void trashRequest(){
		synchronized(mIsTrashedLock){
			mIsTrashed = true;
		}
	}
	
	public synchronized boolean isTrashed(){
		return mIsTrashed;
	}
	
	public void run(){
		Logging.d("TIME", "requestthread trashed lock" + Long.toString(System.currentTimeMillis()%100000));
		// A request trashed before it starts skips the fetch but still calls requestCompleted, so
		// RequestManager hears of it either way.
		synchronized(mIsTrashedLock){
			if (mIsTrashed) {
				RequestManager.requestCompleted();  
				mResponseHandlers.clear();
				mUserObjs.clear();
				return ;
			}
		}
		Logging.d("TIME", "requestthread trashed lock done" + Long.toString(System.currentTimeMillis()%100000));
		try {
			// Passes this request itself and a fixed "utf-8" encoding; any exception is turned
			// into a failure callback.
			Object o = RequestManager.getSyncResourceRetry(
					this.mUri, 
					this.mPostData,
					this.mResourceType,
					this.mCacheType,
					"utf-8", 
					this
					);
			sendRequestSuccess(o);
		} catch (Exception e) {
			sendRequestFailed(e.toString());
			e.printStackTrace();
		}
		// Reached after either the success or the failure dispatch; clearing the lists drops the
		// listener and user object references.
		RequestManager.requestCompleted();
		mResponseHandlers.clear();
		mUserObjs.clear();
		Logging.d("TIME", "RequestThread: end " + Long.toString(System.currentTimeMillis()%100000));
	}

	private void sendRequestFailed(String message){
		synchronized(mIsTrashedLock){
			// Once trashed, no failure callback is made.
			if (mIsTrashed) {
				mResponseHandlers.clear();
				return ;
			}
		}
		int length = mResponseHandlers.size();
		
		for (int i =0; i< length; i++){
			mResponseHandlers.get(i).onRequestFailed(mUri, message, mUserObjs.get(i));
		}
		
	}
	
	private void sendRequestSuccess( Object o ){
		synchronized(mIsTrashedLock){
			if (mIsTrashed) {
				mResponseHandlers.clear();
				mUserObjs.clear();
				return ;
			}
		}
		
		int length = mResponseHandlers.size();
		String s = "";
		// a reader can only be consumed once, so give every listener its own copy of the page
		if (mResourceType == RequestManager.RES_PAGE && length > 1){
			// readerToString drains and closes the single reader. Each listener then gets a fresh
			// reader built from that text. With one listener, the original object is passed
			// through unchanged.
			s = readerToString((InputStreamReader)o);
		}
		for (int i =0; i< length; i++){
			if (mResourceType == RequestManager.RES_PAGE && length > 1){
				o = stringToReader(s);
			}
			
			mResponseHandlers.get(i).onRequestSuccess(mUri, o, mUserObjs.get(i));
		}
	
	}
	/**
	 * Returns null only if UTF-8 encoding throws UnsupportedEncodingException.
	 */
	private static InputStreamReader stringToReader(String s){
		InputStreamReader reader = null;
		try {
			InputStream stream = new ByteArrayInputStream(s.getBytes("UTF-8"));
			reader = new InputStreamReader( stream );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return reader;
	}
	/**
	 * Reads 1024-char chunks until read returns -1, then closes the reader; returns null on
	 * IOException.
	 */
	public static String readerToString(InputStreamReader r){
		StringBuffer buffer = new StringBuffer();
		char[] d = new char[1024];
		
		try {
			int count = 0;
			while ((count = r.read(d)) != -1){
				buffer.append(d, 0, count);
			}
			r.close();
		return buffer.toString(); 
	} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
