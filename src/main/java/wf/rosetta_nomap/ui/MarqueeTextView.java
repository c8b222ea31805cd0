/*
 * A TextView that rotates through a list of strings with a slide-out, slide-in animation. A Timer
 * started in the constructor fires ShowNextMessageTask at once and then every 7000 ms. The task
 * passes the view to its UpdateUIHandler, and the onUpdateUI callback advances to the next
 * message. showNextMessage picks the string and index, switchToMessage starts the slide-out, and
 * CustomAnimationListener swaps the text and slides it back in when that ends. destroy has to be
 * called to stop the timer, which otherwise keeps ticking.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.utils.Logging;

/**
 * A TextView that cycles through a list of messages with a slide animation.
 * 
 * @modoc
 */
public class MarqueeTextView extends TextView implements OnUpdateUIListener{
	
	private ArrayList<String> messageList = null;
	/**
	 * Index of the next message to show. showNextMessage keeps it below messageList.size(), and
	 * setting a new list resets it to 0.
	 */
	int curIndex = 0;
	ShowNextMessageTask snmt;
	UpdateUIHandler updateUIHandler;
	Timer timer;

	public MarqueeTextView(Context context, UpdateUIHandler uiHandler) {
		super(context);
		updateUIHandler = uiHandler;
		Timer tt = new Timer();
		snmt = new ShowNextMessageTask(this);
		tt.schedule(snmt, 0, 7000);
		timer = tt;
	}	
	
	public void destroy(){		
		Logging.d("VMB", "destory");
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(snmt != null){
			snmt.destroy();
			snmt = null;
		}
		updateUIHandler = null;
		messageList = null;
	}
	
	public void onUpdateUI() {		
		// Only INVISIBLE suppresses the change; a GONE view still keeps cycling.
		if(getVisibility() != View.INVISIBLE)
			showNextMessage();
	}
	
	public void setMessageList(ArrayList<String> message){
		messageList = message;
		curIndex = 0;
	}
	
	public void showNextMessage(){
		if(messageList != null && !messageList.isEmpty()){
			String message = messageList.get(curIndex);
			curIndex++;
			ArrayList<String> next = messageList;
			// Wrap-around: with three messages, indices 0, 1 and 2 are shown. After index 2,
			// curIndex reaches 3, is reset to 0, and null is passed as next for that last message.
			if(curIndex == messageList.size()){
				next = null;
				curIndex = 0;
			}
			switchToMessage(message, next);
		}
	}
	
	public void updateTextView(String message, ArrayList<String> next){
		setText(message);
	}
	
	Animation prepareAnimation(Context context, String message, ArrayList<String> next){
		int slideIn = android.R.anim.slide_in_left;
		if(UI.SlideIn != -1){
			slideIn = UI.SlideIn;
		}
		
		int slideOut = android.R.anim.slide_out_right;
		if(UI.SlideOut != -1){
			slideOut = UI.SlideOut;
		}
		
		Animation fadeIn = AnimationUtils.loadAnimation(context, slideIn);
		Animation fadeOut = AnimationUtils.loadAnimation(context, slideOut);
		// The text is replaced only in the slide-out's end callback, so the old message stays
		// visible while it slides away and the new one arrives with the slide-in.
		fadeOut.setAnimationListener(new CustomAnimationListener(this, message, fadeIn, next));
		return fadeOut;
	}
	
	private void switchToMessage(String message, ArrayList<String> next) {				
		Animation animation = prepareAnimation(getContext(), message, next);
		startAnimation(animation);
	}
	
	public static class CustomAnimationListener implements Animation.AnimationListener {
	
		MarqueeTextView box;
		String message;
		Animation fadeIn;
		ArrayList<String> next;
		
		public CustomAnimationListener(MarqueeTextView box, String message, Animation fadeIn, ArrayList<String> next) {
			super();
			this.box = box;
			this.message = message;
			this.fadeIn = fadeIn;
			this.next = next;
		}
	
		/* (non-Javadoc)
		 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
		 */
		public void onAnimationEnd(Animation animation) {
			box.updateTextView(message, next);
			box.startAnimation(fadeIn);
			// Dropping the references lets the view and animation be released once this one-shot
			// listener has run.
			box = null;
			fadeIn = null;
			message = null;
			next = null;
		}
	
		/* (non-Javadoc)
		 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
		 */
		public void onAnimationRepeat(Animation animation) {
		}
	
		/* (non-Javadoc)
		 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
		 */
		public void onAnimationStart(Animation animation) {
		}
	}
	
	static class ShowNextMessageTask extends TimerTask {
		public MarqueeTextView box;
		
		public ShowNextMessageTask(MarqueeTextView box) {
			this.box = box;
		}
		
		public void run() {
			box.updateUIHandler.updateUI(box);
		}
		
		public void destroy(){
			box = null;			
		}
	}
}
