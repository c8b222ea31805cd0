/*
 * Shows a banner ad inside a RelativeLayout. Ads are fetched on a background thread through
 * PELSALIOAdRequester and each one is wrapped in a PELSALIOAdContainer. The container is swapped
 * in on the handler's thread, with a fade for the first ad and a two-half rotation for later ones.
 * A Timer repeats the request every adInterval ms while the view is attached and focused, once a
 * shown ad has set a non-zero interval. The requestingAd flag allows at most one request in flight
 * and is cleared on every exit path of the worker or the posted runnable. Becoming visible
 * triggers a request; hiding stops the timer and drops the current ad.
 */
package kr.co.PELSALIO.DmpControl;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

public class PELSALIOAdView extends RelativeLayout 
{
	/**
	 * All three callbacks run on the worker thread, not the UI thread. onNewAd and then
	 * onReceiveAd fire before the new ad is placed on screen, and onFailedToReceiveAd fires only
	 * when the requester returns null. Exceptions thrown by the listener are caught and printed.
	 */
	public interface TmiAdListener 
	{
		void onNewAd();
		void onReceiveAd(PELSALIOAdView p_PELSALIOAdView);
		void onFailedToReceiveAd(PELSALIOAdView p_PELSALIOAdView);
	}

    /**
     * Length of the fade and push animations; a rotation splits it into two halves of 250 ms.
     */
    private static final int ANIMATION_DURATION = 500;//ms
    /**
     * Multiplied by the view width to give the depth argument of each rotation, e.g. a width of
     * 480 gives 192.
     */
    private static final float ANIMATION_Z_DEPTH = 0.4f;

    protected static final int HEIGHT = 36;

    private String deliveryURL;
    private String slotID;
    private int backgroundColor;
    private int textColor;
    /**
     * Non-null only while a repeating schedule is active; it is created and cancelled under the
     * view's lock in manageAdTimer.
     */
    private Timer adTimer;
    /**
     * Milliseconds between timer requests, taken from the last visibly shown ad. It stays 0 until
     * then, so the timer cannot start before the first visible ad.
     */
    private int adInterval;
    /**
     * The ad currently shown; while it is null the overridden getVisibility reports GONE.
     */
    private PELSALIOAdContainer adContainer;
    /**
     * Created on the thread of the first requestAd call, so that call must come from a thread with
     * a Looper, normally the UI thread; timer ticks later reuse it from the Timer thread.
     */
    private Handler handler;
    private Context context;
    /**
     * Set on attach and cleared on detach; the fade animation only plays while it is true.
     */
    private boolean isOnScreen;
    private boolean houseAD;

    private ViewFlipper flipper;
    private TmiAdListener listener;
    
    /**
     * True from the moment a request starts until its result is shown, dropped or has failed;
     * while true, further requestAd calls return at once.
     */
    private boolean requestingAd;

    public PELSALIOAdView(Context context) 
    {
        this(context, null, 0);
    }

    public PELSALIOAdView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public PELSALIOAdView(Context context, AttributeSet attrs, int defStyle) 
    {
        // Custom attributes are read from a namespace built from the app's own package name. If
        // the view starts visible with a non-empty slotID, an ad is requested immediately.
        super(context, attrs, defStyle);
        this.context = context;

        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        int textColor = PELSALIOAdContainer.DEFAULT_TEXT_COLOR;
        int backColor = PELSALIOAdContainer.DEFAULT_BACKGROUND_COLOR;
        String slotID = "";
        boolean houseAD = false;
        requestingAd = false;

        if (attrs != null) 
        {
            String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
            deliveryURL = attrs.getAttributeValue(namespace, "deliveryURL");
            slotID = attrs.getAttributeValue(namespace, "slotID");
            houseAD = attrs.getAttributeBooleanValue(namespace, "houseAD", false);
            // Colors are read as unsigned ints, so full ARGB values with the alpha bits set are
            // accepted.
            textColor = attrs.getAttributeUnsignedIntValue(namespace, "textColor", PELSALIOAdContainer.DEFAULT_TEXT_COLOR);
            backColor = attrs.getAttributeUnsignedIntValue(namespace, "backgroundColor", PELSALIOAdContainer.DEFAULT_BACKGROUND_COLOR);
            
            if(PhoneManager.RemainLog())
        	{
                Log.d("PELSALIO", String.format("deliveryURL:%s", deliveryURL));
                Log.d("PELSALIO", String.format("slotID:%s", slotID));
                Log.d("PELSALIO", String.format("houseAD:%s", houseAD));
                Log.d("PELSALIO", String.format("textColor:%x", textColor));
                Log.d("PELSALIO", String.format("backColor:%x", backColor));
        	}
        }

        // The setters are used so that the background color is also applied to the layout itself.
        setTextColor(textColor);
        setBackgroundColor(backColor);
        setSlotID(slotID);
        setHouseAD(houseAD);
        
        // 생성 시 한번 호출
        if(super.getVisibility() == View.VISIBLE && slotID != null && slotID.length() > 0) 
        {
            if(PhoneManager.RemainLog())
        	{
        		Log.d("PELSALIO", "Init >>>> Visible requestAd");	
        	}
        	requestAd();
        }
    }

    /**
     * Tmi Ad View Event Listener
     * @param listener
     */
    public void setListener(TmiAdListener listener) 
    {
    	synchronized (this) 
    	{
            this.listener = listener;
		}
    	
    }

    /**
     * Text Color Return
     * @return
     */
    public int getTextColor() 
    {
    	return this.textColor;
    }

    /**
     * Text Color Set
     * @param textColor
     */
    public void setTextColor(int textColor) 
    {
    	// Only containers created after this call get the new color; the ad on screen keeps its
    	// old one.
    	this.textColor = textColor;
    }

    /**
     * Background Color Return
     * @return
     */
    public int getBackgroundColor() 
    {
    	return this.backgroundColor;
    }

    /**
     * Background Color Set
     * @param backgroundColor
     */
    public void setBackgroundColor(int backgroundColor)
    {
    	// Stored so each new container copies it, and also painted on this layout.
    	this.backgroundColor = backgroundColor;
        super.setBackgroundColor(backgroundColor);
    }

    /**
     * Ad SlotID Return
     * @return
     */
    public String getSlotID() 
    {
    	return this.slotID;
    }

    /**
     * Ad SlootID Set
     * @param slotID
     */
    public void setSlotID(String slotID) 
    {
    	// Takes effect on the next request; changing it does not trigger one.
    	this.slotID = slotID;
    }

    /**
     * Use DeliveryURL , Default URI
     * @return
     */
    public String getDeliveryURL() 
    {
    	return this.deliveryURL;
    }

    /**
     * Use DeliveryURL, Default URI
     * @param deliveryURL
     */
    public void setDeliveryURL(String deliveryURL)
    {
    	this.deliveryURL = deliveryURL;
    }

    /**
     * Use Default Advertisement
     * @return
     */
    public boolean getHouseAD() 
    {
    	return this.houseAD;
    }

    /**
     * Use Default Advertisement
     * @param houseAD
     */
    public void setHouseAD(boolean houseAD) 
    {
    	this.houseAD = houseAD;
    }

    /**
     * 광고 요청 로직, 광고요청은 이 함수를 통해 Async로 독자적인 Thread생성하여 처리
     */
    public void requestAd()
    {        
    	// Returns at once; the network call runs on a new Thread, and the view changes are posted
    	// back through the handler.
    	if(PhoneManager.RemainLog())
    	{
    		Log.d("PELSALIO", String.format("requestAd slotID:%s houseAD:%s", slotID, houseAD));
    	}
        // Drops duplicate calls, so timer ticks and visibility changes never stack requests.
        if(requestingAd) 
        {
        	if(PhoneManager.RemainLog())
        	{
        		Log.d("PELSALIO", "requesting Advertisement");        		
        	}
            return;
        }

        if(handler == null) 
        {
            handler = new Handler();
        }
        // Set before the thread starts, so a second call made in between already sees it.
        requestingAd = true;
        new Thread() 
        {
            public void run() 
            {
            	try
	            {
	                // Stays true when no ad is shown yet, which selects the fade over the
	                // rotation.
	                boolean firstAd = true;
	                Context context = getContext();
	                PELSALIOAdElem newAd = PELSALIOAdRequester.requestAd(context, deliveryURL, slotID, houseAD);
	                // NOTE: adRequester might return null if parsing the server result failed.
	                if(newAd != null) 
	                {
	                	if(PhoneManager.RemainLog())
	                	{
	                		Log.d("PELSALIO", newAd.toString());
	                	}
	                    synchronized (this) 
	                    {                        
	                    	// 같은 광고를 두번 내보내지 않음
	                        if (adContainer == null || !newAd.equals(adContainer.getAdElem()))
	                        {
	                            // An existing container means this ad replaces one, so the
	                            // rotation is used.
	                            if (adContainer != null)
	                            {
	                                firstAd = false;
	                            }
	                            // Calls the superclass directly because the override reports GONE
	                            // while adContainer is null, which would hide the first ad.
	                            final int visibility = PELSALIOAdView.super.getVisibility();
	                            final PELSALIOAdContainer newAdContainer = new PELSALIOAdContainer(newAd, context);// 광고 개채하나하나 만들어 주는 꼴
	                            
	                            // A non-zero error in AdStateManage stops the swap. The exception
	                            // reaches the outer catch, which clears requestingAd and notifies
	                            // no listener.
	                            if (AdStateManage.getInstance().getError()!=0)
	                            {
	                            	throw new Exception(String.format("No Ad >>>>>>>>>> %d", AdStateManage.getInstance().getError()));
	                            }

	                            newAdContainer.setBackgroundColor(getBackgroundColor());
	                            newAdContainer.setTextColor(getTextColor());
	                            // Uses the visibility sampled on this worker thread, not at the
	                            // time the runnable runs.
	                            newAdContainer.setVisibility(visibility);

	                            newAdContainer.setLayoutParams(new RelativeLayout.LayoutParams(
	                                    LayoutParams.MATCH_PARENT,
	                                    LayoutParams.MATCH_PARENT));
	                            
	                            // 수신 이벤트 전달
	                            if (listener != null)
	                            {
	                            	// Listener exceptions are swallowed so they cannot stop the ad
	                            	// from being shown.
	                            	try {
		                                listener.onNewAd();
		                                listener.onReceiveAd(PELSALIOAdView.this);
									} catch (Exception e) {
										e.printStackTrace();
									}
	                            }
	                            final boolean isFirstAd = firstAd;
	                            // View changes are posted to the handler's thread. requestingAd is
	                            // cleared in the finally, so no new request can start before the
	                            // swap has been made; a rotation may still be animating at that
	                            // point.
	                            handler.post(new Runnable() 
	                            {
	                                public void run() 
	                                {	
	                                	try
	                                	{
		                                    // If the view was not visible, the ad is attached
		                                    // without any animation and the timer is left
		                                    // untouched.
		                                    if (visibility == View.VISIBLE)
		                                    {                                    
						            	    	if (isFirstAd)
						            	    	{
						            	    		applyFadeIn(newAdContainer);
						            	    	}
						            	    	else
						            	    	{
						            	            applyRotate(newAdContainer);
						            	    	}
						            	    	// The ad's interval is in seconds, e.g. 30 becomes
						            	    	// 30000 ms. manageAdTimer only schedules when no
						            	    	// timer exists, so a running timer keeps its old
						            	    	// period.
						            	    	adInterval = newAdContainer.getAdElem().getInterval() * 1000;
					                            manageAdTimer(true);
		                                    	
                                    	        if (PhoneManager.RemainLog())
					                    		{
					                    			Log.d("DMP", "Ad View.");
					                    		}
		                                    }
		                                    else
		                                    {                                	
		                                      	adContainer = newAdContainer;
		                                        addView(adContainer);
		                                        if (PhoneManager.RemainLog())
					                    		{
					                    			Log.d("DMP", "Ad Invisible.");
					                    		}
		                                    }	
	                                	}
	                                	catch(Exception ex) 
	                                	{
	                                        ex.printStackTrace();
				                    	}
	                                	finally
				                    	{
				                	    	requestingAd = false;
				                    	}   
	                                }
	                            });
	                        }
	                        else
	                        {
                            	if(PhoneManager.RemainLog())
                                	Log.d("PELSALIO", "Received the same ad we already had.");
                                // Receiving the same ad again fires no listener callback and
                                // leaves the timer as it is.
                                requestingAd = false;
                            }
	                    }
	                } 
	                else
	                {
                        // A null ad means the request failed, so listeners are told through
                        // onFailedToReceiveAd.
                        if(PhoneManager.RemainLog())
	                    	Log.w("PELSALIO", "newAd is null.");
	                    
                        // 수신 실패 이벤트 전달
                        if (listener != null)
                        {
                        	try {
                                listener.onFailedToReceiveAd(PELSALIOAdView.this);								
							} catch (Exception e) {
								e.printStackTrace();
							}
                        }
	                	requestingAd = false;
	                }
            	}
            	catch(Exception ex)
            	{
                    // Catches any failure on the worker thread, including the error check above,
                    // so the flag never stays set.
                    ex.printStackTrace();
                    requestingAd = false;
            	}
            }
        }.start();        
    }

    /**
     * Advertisement Fade In 함수
     * @param newAd
     */
    private void applyFadeIn(PELSALIOAdContainer newAd) 
    {
        // Sets adContainer at once, then fades in the whole layout from alpha 0 to 1. When the
        // view is detached, the ad simply appears without animation.
        if(PhoneManager.RemainLog())
    	{
    		Log.d("PELSALIO", "applyFadeIn");
    	}
        adContainer = newAd;
        addView(adContainer);
        if(isOnScreen) 
        {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(ANIMATION_DURATION);
            alphaAnimation.startNow();
            // fillAfter keeps the final alpha of 1 after the animation ends.
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            startAnimation(alphaAnimation);
        }
    }    

    /**
     * Advertisement Push Up 함수 ( 현재 사용하지 않음 )
     * @param newAd
     */
    private void applyPushUp(PELSALIOAdContainer newAd) 
    {
        if(PhoneManager.RemainLog())
    	{
    		Log.d("DMP", "applyPushUp");
    	}
    	// The flipper is created once and added as a child of this layout.
    	if(flipper == null) 
    	{
            flipper = new ViewFlipper(context);
            addView(flipper);
        }

    	if(flipper.getVisibility() != View.VISIBLE)
    	{
            flipper.setVisibility(View.VISIBLE);
        }        

    	// A view can only have one parent, so the old container must leave the layout before the
    	// flipper can take it.
    	removeView(adContainer);
        
        flipper.removeAllViews();
        flipper.addView(adContainer);
        flipper.addView(newAd);
        newAd.setVisibility(View.VISIBLE);

        flipper.setInAnimation(inFromDownAnimation());
        flipper.setOutAnimation(outToUpAnimation());

        // Slides the old ad up and out while the new one rises in from below.
        flipper.showNext();
        adContainer = newAd;
    }

    /**
     * 올라오는 애니메이션 설정
     * @return
     */
    private Animation inFromDownAnimation() 
    {
        // The Y offset runs from one full parent height below down to 0.
        Animation inFromDown = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        inFromDown.setDuration(ANIMATION_DURATION);
        inFromDown.setInterpolator(new AccelerateInterpolator());
        return inFromDown;
    }

    /**
     * 빠져나가는 애니메이션 설정
     * @return
     */
    private Animation outToUpAnimation() 
    {
        // The Y offset runs from 0 to one full parent height above.
        Animation outToUp = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f
        );
        outToUp.setDuration(ANIMATION_DURATION);
        outToUp.setInterpolator(new AccelerateInterpolator());
        return outToUp;
    }

    /**
     * Advertisement Rotate 함수
     * @param newAd
     */
    private void applyRotate(PELSALIOAdContainer newAd) 
    {
        // Set the destination ad to invisible
        newAd.setVisibility(View.GONE);

        // 중심
        final float centerX = getWidth() / 2.0f;
        // The rotation pivots on the center of this layout.
        final float centerY = getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        // -90도 회전부터
        final TmiRotateAnimation rotation = new TmiRotateAnimation(0, -90, centerX, centerY, ANIMATION_Z_DEPTH * getWidth(), true);
        rotation.setDuration(ANIMATION_DURATION / 2);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // When this half ends, DisplayNextView adds the new ad and starts the second half.
        rotation.setAnimationListener(new DisplayNextView(newAd));

        startAnimation(rotation);
    }

    /**
     * Ends the first half of the rotation. The new ad is added while still GONE, and ChangeViews
     * is posted so that it runs after this animation callback returns.
     */
    private final class DisplayNextView implements Animation.AnimationListener 
    {
        private PELSALIOAdContainer newAd;

        public DisplayNextView(PELSALIOAdContainer newAd)
        {
            this.newAd = newAd;
        }

        // called when the animation ends
        public void onAnimationEnd(Animation animation) 
        {
        	addView(newAd);
            post(new ChangeViews(newAd));
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation) 
        {
        }
    }

    private final class ChangeViews implements Runnable 
    {
        private PELSALIOAdContainer oldAd;
        private PELSALIOAdContainer newAd;

		public ChangeViews(PELSALIOAdContainer newAd)
		{
			this.newAd = newAd;
		}

        /**
         * Runs the second half. The old ad is hidden and the new one shown, then the layout turns
         * from 90 back to 0 degrees, mirroring the accelerated first half with a deceleration.
         */
        public void run()
        {
            // Read when this runs, so it is whatever container is still being shown.
            oldAd = adContainer;
            if (oldAd != null)
            {
                oldAd.setVisibility(View.GONE);
            }
            newAd.setVisibility(View.VISIBLE);

            // 중심
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            // 0도 회전
            final TmiRotateAnimation rotation = new TmiRotateAnimation(90, 0, centerX, centerY, ANIMATION_Z_DEPTH * getWidth(), false);
            rotation.setDuration(ANIMATION_DURATION / 2);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            rotation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (oldAd != null)
                    {
                        // The old ad is removed only once the second half ends. adContainer
                        // changes last, so until then requests still compare against the old ad.
                        removeView(oldAd);
                    }
                    adContainer = newAd;
                }

                @Override
                public void onAnimationRepeat(Animation animation) 
                {
                }

                @Override
                public void onAnimationStart(Animation animation) 
                {
                }
            });
            startAnimation(rotation);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
    	// 화면에 보이게 됨
        isOnScreen = true;
        // Restarts the repeating request; this does nothing until an ad has set adInterval.
        manageAdTimer(true);
        if(PhoneManager.RemainLog())
    	{
    		Log.d("PELSALIO", "onAttachedToWindow");
    	}
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
    	// 화면에서 사라짐
    	isOnScreen = false;
        // Stops the timer so no requests are made while the view is off screen.
        manageAdTimer(false);
        if(PhoneManager.RemainLog())
    	{
    		Log.d("PELSALIO", "onDetachedFromWindow");
    	}
        super.onDetachedFromWindow();
    }

    @Override
    public int getVisibility()
    {
        // Reports GONE until an ad container exists, whatever the layout's own state is.
        return adContainer == null ? View.GONE : super.getVisibility();
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Compares with the real state from the superclass, not the overridden value.
        final int originalVisiblity = super.getVisibility();
        if (originalVisiblity != visibility)
        {
            synchronized (this)
            {	                
            	int childs = getChildCount();
				for (int i=0; i < childs; i++)
				{
					View child = getChildAt(i);
					// Every child takes the new visibility, including the ad container.
					child.setVisibility(visibility);
				}
				
            	super.setVisibility(visibility);
            	if(visibility == View.VISIBLE)
            	{
            		if(PhoneManager.RemainLog())
                	{
                		Log.d("PELSALIO", "setVisility >>>> Visible requestAd");	
                	}
                	// Becoming visible asks for an ad right away.
                	requestAd();	                		
            	}
            	else
            	{
                    // Hiding stops the timer and drops the ad, so the next ad shown counts as the
                    // first one and fades in.
                    manageAdTimer(false);
                    removeView(adContainer);
                    adContainer = null;
                    invalidate();
            	}                 
            }
        }        
    }

    /**
     * With start true and a positive interval, a Timer is scheduled if none exists; its first tick
     * comes after one interval and it then repeats. A false start or a zero interval cancels any
     * timer. A negative interval with start true does nothing. Ticks call requestAd from the Timer
     * thread.
     */
    private void manageAdTimer(boolean start) 
    {
        synchronized (this) 
        {
            if (start && adInterval > 0) 
            {
                if (adTimer == null) 
                {
                    adTimer = new Timer();
                    adTimer.schedule(new TimerTask()
                    {
                        public void run()
                        {
                            if(PhoneManager.RemainLog())
    				    	{
    				    		Log.d("PELSALIO", "manageTimerAd requestAd");	
    				    	}
                            requestAd();
                        }
                    }, adInterval, adInterval);
                }
            } 
            else if(!start || adInterval == 0) 
            {
                if (adTimer != null)
                {
                    // A cancelled Timer cannot be rescheduled, so the field is cleared and the
                    // next start creates a new one.
                    adTimer.cancel();
                    adTimer = null;
                }
            }
        }
    }

    public void onWindowFocusChanged(boolean hasWindowFocus) 
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // The timer follows window focus: losing focus stops requests, and regaining focus
        // restarts them with the current interval.
        manageAdTimer(hasWindowFocus);
        if (PhoneManager.RemainLog())
		{
			Log.d("DMP", "onWindowFocusChanged");
		}
    }
}
