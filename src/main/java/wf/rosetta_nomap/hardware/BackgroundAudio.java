/*
 * A single shared background audio player built on MediaPlayer, streaming one URL at a time.
 * togglePlay drives the state: it stops and releases a playing player, or creates one and prepares
 * it asynchronously, after which onPrepared starts playback. The flags mIsLoading and mIsPlaying
 * track the phase, and each change is reported to subscribed OnBackgroundAudioListener objects and
 * to registered WfScript objects whose statement is onPlay or onStop. Errors show a localized
 * alert through the navigator while one is set.
 */
package wf.rosetta_nomap.hardware;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import wf.rosetta.script.WfScript;
import wf.rosetta.script.WfScriptStatement;
import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.ui.OnBackgroundAudioListener;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;

public class BackgroundAudio implements    MediaPlayer.OnPreparedListener,
												   MediaPlayer.OnErrorListener,
												   MediaPlayer.OnBufferingUpdateListener,
												   MediaPlayer.OnCompletionListener{

	  
	  // media player
	  private MediaPlayer mMediaPlayer;
	  /**
	   * Stream used until stopOrPlay supplies another URL.
	   */
	  private String mAudioUrl = "rtsp://203.0.113.1/1.sdp";
	  
	  /**
	   * Cleared when a new player is created and set again in onPrepared, so pause can tell a
	   * prepared stream from one still loading.
	   */
	  private boolean mIsValidStream = true;
	  private boolean mIsLoading = false;
	  
	  //detect whether we have to repeat the audio after finish
	  private boolean mIsRepeated = false;
	  //whether media is in app
	  private boolean mIsInApp = false;
	  
	  // State variables
	  private boolean mIsPlaying;
	  /**
	   * Set by pause so that start knows to resume; start clears it.
	   */
	  boolean mIsPaused=false;

	  private OnNavigateListener mNav;
	  private ArrayList<OnBackgroundAudioListener> mButtonListen;
	  
	  private static BackgroundAudio instance = null; 
	  
	  /**
	   * Scripts notified by executeScript; the constructor replaces this list with an empty one.
	   */
	  private static ArrayList<WfScript> sWfScripts = null;

	 
	  protected BackgroundAudio(OnNavigateListener nav) {
	   mNav = nav;
	   mButtonListen = new ArrayList<OnBackgroundAudioListener>(5);
	   sWfScripts = new ArrayList<WfScript>();
	  }
	  
	  public void addWfScript(WfScript script){
		  sWfScripts.add(script);
	  }
	  
	  public void removeWfScript(WfScript script){
		  sWfScripts.remove(script);
	  }

	  
	  /**
	   * nav is used only on the first call, when the instance is built; later calls return the
	   * existing instance unchanged.
	   */
	  public static BackgroundAudio getInstance(OnNavigateListener nav){
		  if (instance==null){
			  instance =new BackgroundAudio(nav);
		  }
		  return instance;
	  }
	  
	  /**
	   * With forcePlay the player switches to url: if playing, the first togglePlay stops it and
	   * the second starts url; if idle, the first starts url and the second is ignored because
	   * loading is then set. Without it, a busy player is toggled and an idle one starts url.
	   */
	  public void stopOrPlay(RosettaController nav,String url,boolean forcePlay,boolean isRepeated) {
		mIsRepeated = isRepeated;
	   mNav = nav;
	   Logging.d("BackgroundAudio", "stopOrPlay");
	   if (forcePlay){
		   mAudioUrl=url;
		   this.togglePlay();
		   this.togglePlay();
	   }
	   else{
		   Logging.d("BackgroundAudio","after playing same audio");
		   if (mIsLoading || mIsPlaying){
			   this.togglePlay();
			   Logging.d("BackgroundAudio","stop playing audio");
		   }
		   else{
			   mAudioUrl=url;
			   this.togglePlay();
			   Logging.d("BackgroundAudio","start playing audio");
		   }
	   }
	  }
	  
	  public void stopOrPlay(RosettaController nav,String url) {
		  stopOrPlay(nav, url,false,false);
	  }
	  
	  public void pause(){
		  
		  // For a prepared stream only a playing player is stopped, and mIsPaused lets start
		  // resume it; otherwise any player, including one still loading, is released without
		  // marking a pause. Listeners get onStop either way.
		  if (mIsValidStream){
			if (mIsPlaying && mMediaPlayer!=null){
				mIsPlaying = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mIsPaused = true;
				mMediaPlayer = null;
			}
		  }else {
			if (mMediaPlayer!=null){
				  mIsPlaying = false;
				  mIsLoading = false;
				  mMediaPlayer.stop();
				  mMediaPlayer.release();
				  mMediaPlayer = null;
			  }
		  }
		  buttonOnStop();
	  }
	  
	  public boolean isPlaying(){
		  return (mIsLoading||mIsPlaying);
	  }
	  
	  public void start(){
		  if (mIsPaused){
			  mIsPaused = false;
			  this.togglePlay();
		  } 
	  }
	  
	  /**
	   * If the player was released while preparing, mMediaPlayer is null and playback is not
	   * started; listeners are only told it stopped.
	   */
	  public synchronized void onPrepared(MediaPlayer mp) {
		  if (mMediaPlayer==null){
			  buttonOnStop();
		  }
		  else{
			  mMediaPlayer.start();
			  mIsPlaying = true;
			  mIsLoading = false;
			  mIsValidStream = true;
			  this.buttonOnPlay();
		  }
	  }

	  /**
	   * Returning false tells MediaPlayer the error was not handled, so it goes on to call
	   * onCompletion, which runs the onStop scripts.
	   */
	  public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		  Localization localization = Localization.getInstance();
		  
		  if (mMediaPlayer!=null){
			  
			  if(mNav != null){
				  mNav.showAlert(localization.get(Localization.AUDIO_ERROR));
			  }
			  mMediaPlayer.release();
			  mMediaPlayer = null;
		  }
		  
		  mIsLoading = false;
		  mIsPlaying = false;
		  this.buttonOnStop();
		  
	   return false;
	  }

	  public void onBufferingUpdate(MediaPlayer mp, int percent) {
		  
	  }
	  
	  public void stop(){
		  if (mIsPlaying) {
			  mMediaPlayer.stop();
			  mMediaPlayer.release();

			  mIsPaused = false;
			  mMediaPlayer = null;
			  mIsPlaying = false;
			  this.buttonOnStop();
			  executeScript(1);
		  }
	  }
	  
	  /**
	   * true resumes only after a pause; false pauses.
	   */
	  public synchronized void togglePlay(boolean Play) {
		  if (Play){
			  this.start();
		  }
		  else{
			  this.pause();
		  }
	  }

	  /**
	   * Ignored entirely while a stream is loading. A playing player is stopped, released and
	   * reported with onStop; otherwise an existing player is prepared again, or a new one is
	   * created for mAudioUrl with this object as its prepared, error, buffering and completion
	   * listener. Listeners get onPlay as soon as loading starts, before onPrepared.
	   */
	  private synchronized void togglePlay() {
	 
	   Localization localization = Localization.getInstance();
	   if (mIsLoading==false){
		   if (mIsPlaying && mMediaPlayer!=null) {
			   mMediaPlayer.stop();
			   mMediaPlayer.release();
			   mMediaPlayer = null;
			   mIsPlaying = false;
			   this.buttonOnStop();
			   
			   Logging.d("WfScript","stopped");
			   executeScript(1);
		   }
		   else {
			   if (mMediaPlayer!=null){
				   mMediaPlayer.prepareAsync();
			   }
			   else{
				   mIsValidStream = false;
				   try{
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setDataSource(mAudioUrl);
						mMediaPlayer.setOnPreparedListener(this);
						mMediaPlayer.setOnErrorListener(this);
						mMediaPlayer.setOnBufferingUpdateListener(this);
						mMediaPlayer.setOnCompletionListener(this);
						mIsLoading = true;
					    mMediaPlayer.prepareAsync();
					    this.buttonOnPlay();
				   }
				   
				   catch (IOException e) {
						this.buttonOnStop();
					    e.printStackTrace();	
					    if (mNav != null){
					    	mNav.showAlert(localization.get(Localization.AUDIO_ERROR));
					    }
					    // On a data source failure the new player is released and cleared, so the
					    // next toggle builds a fresh one.
					    mMediaPlayer.release();
					    mMediaPlayer = null;
					   }
			   }
			   
			   Logging.d("WfScript","playing");
			   // Runs at the end of this branch whether or not a player was created.
			   executeScript(0);
		   }    
	   }
	  }
	  
	  public void subscribe(OnBackgroundAudioListener uiStopAudioButton){
		  Logging.d("BackgroundAudio","subscribe");
		  mButtonListen.add(uiStopAudioButton);
	  }

	  public void unSubscribe(OnBackgroundAudioListener uiStopAudioButton){ 
		  Logging.d("BackgroundAudio","unSubscribe");
		  mButtonListen.remove(uiStopAudioButton);
	  }
	  
	  private void buttonOnPlay(){
		  OnBackgroundAudioListener targetButton;
		  for (int counter = 0,totalSize=mButtonListen.size(); counter<totalSize; ++counter){
			  targetButton= mButtonListen.get(counter);
			  targetButton.onPlay();
		   }
	  }
	  
	  private void buttonOnStop(){
		  OnBackgroundAudioListener targetButton;
		  for (int counter = 0,totalSize=mButtonListen.size(); counter<totalSize; ++counter){
			  targetButton= mButtonListen.get(counter);
			  targetButton.onStop();
		   }
	  }
	  
	  /**
	   * Afterwards alerts are skipped until stopOrPlay sets a navigator again.
	   */
	  public void dispose(){
	   mNav = null;
	  }
	  
	  /**
	   * flag 1 selects onStop and any other value onPlay; only scripts whose statement function
	   * equals that keyword run, on the UI thread, with the matching event.
	   */
	  public void executeScript(int flag){
		  String keyword = "onPlay";
		  int event = WfScript.EVENT_AUDIO_ONPLAY;
		  if (flag==1){
			  keyword = "onStop";
			  event = WfScript.EVENT_AUDIO_ONSTOP;
		  }
			
		int numScripts = sWfScripts.size();
		Logging.d("WfScript","bgaudio "+numScripts); 
		 
		for (int i = 0;i<numScripts;i++){
			WfScript script = sWfScripts.get(i);
			WfScriptStatement statement = script.getStatement();
			if (statement!=null && keyword.equals(statement.getFunction())){
				script.executeInUiThread(event);
			}
		}
	  }

	public void onCompletion(MediaPlayer mp) {
		Logging.d("WfScript","stopped");
		executeScript(1);
		// When repeat is on, the same player restarts from the beginning. Otherwise it is released,
		// as stop does, so the next play loads the stream again.
		if (mp != null && mIsRepeated){
			mp.start();
		}
		else if (mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsPlaying = false;
			this.buttonOnStop();
		}
	}

	public boolean isInApp() {
		return mIsInApp;
	}

	public void setInApp(boolean isInApp) {
		this.mIsInApp = isInApp;
	}



}
