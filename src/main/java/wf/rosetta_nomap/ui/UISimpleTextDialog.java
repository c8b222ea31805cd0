/*
 * Builds a dialog from an inflated layout that shows a title, a multi-line message and a close
 * icon, and can show it either until closed or for a set time. The constructor creates the whole
 * view, so setText and popup can be called right after it. A nested listener drives the close
 * icon: it highlights the icon on touch and focus, and on click dismisses the dialog and then runs
 * an optional WfScript. The dialog is handed to the listener at the end of construction, and the
 * script is set through either the four-argument constructor or setOnCloseScript.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import wf.rosetta.script.WfScript;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.utils.Logging;

public class UISimpleTextDialog
{
    private Context mContext;
    public NoTitleDialog mDialog;
    public Spinner mSpinner;
    private String mText;
    private String mTitle;
    private UISimpleTextDialogCloseListener mCloseClickListener;
    
    /**
     * Delegates to the three-argument constructor, then attaches the script that runs after the
     * close icon dismisses the dialog.
     */
    public UISimpleTextDialog(final String title, final String text, Context c, WfScript s)
    {
        this(title, text, c);
        mCloseClickListener.setOnCloseScript(s);
    }
    
    public UISimpleTextDialog(final String title, final String text, Context c)
    {
        mText = text;
        mTitle = title;
        mContext = c;
        mCloseClickListener = new UISimpleTextDialogCloseListener();

        NoTitleDialog dialog = new NoTitleDialog(mContext);

        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogView = (LinearLayout) factory.inflate(UI.AlertDialogResId, null);
                
        TextView ttl = (TextView)dialogView.findViewById(UI.AlertDialogTitleId);
        ttl.setText(mTitle);
        
        
        ImageView imgView = (ImageView)dialogView.findViewById(UI.AlertDialogCloseIconId);

        // Making the icon focusable and clickable lets it be reached by keys as well as tapped;
        // one listener object serves click, focus and touch.
        imgView.setFocusable(true);
        imgView.setClickable(true);
                
        imgView.setOnClickListener(mCloseClickListener);
        
        imgView.setOnFocusChangeListener(mCloseClickListener);

        imgView.setOnTouchListener(mCloseClickListener);
        
        TextView view = (TextView)dialogView.findViewById(UI.AlertDialogMessageId);
        view.setText(mText);

        // For example, a ratio of 1.5 gives 15. The unit is pixels; at width 320 the default (scaled
        // pixel) unit is used instead.
        float textSize = (float) Screen.cDpiRatio * 10.f;
        
        if(Screen.cWidth != 320){
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }else{
            view.setTextSize(textSize);
        }
        
        view.setSingleLine(false);
        
        dialog.setContentView(dialogView);
        // The window layout is set after the content view: full width, with height wrapped to the
        // content.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        
        mDialog = dialog;
        // Until this point the listener has no dialog, and a click would only be logged.
        mCloseClickListener.setDialog(mDialog);
    }

    /**
     * Drops references and clears the close script held by the listener.
     */
    @Override
    public void finalize()
    {
        mDialog = null;
        mSpinner = null;
        mContext = null;
        
        if(mCloseClickListener != null){
            mCloseClickListener.clear();
        }
        mCloseClickListener = null;
    }
    
    /**
     * v must be a String. The message view is looked up through the dialog, so the change shows
     * even while the dialog is open.
     */
    public void setText(Object v)
    {
        mText = (String)v;
        TextView tv = (TextView)mDialog.findViewById(UI.AlertDialogMessageId);
        tv.setText(mText);
    }
    
    public void setOnCloseScript(WfScript s)
    {
        mCloseClickListener.setOnCloseScript(s);
    }
    
    public void popup(long autoCloseMilliSeconds)
    {
        // A failure in show is printed and ignored, and the auto-close timer below is still
        // scheduled.
        try{
            mDialog.show();    
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        // Zero or a negative value leaves the dialog open until it is closed by hand. Each call
        // starts its own Timer, which ends once it has closed the dialog.
        if(autoCloseMilliSeconds > 0){
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    // Runs on the Timer's own worker thread, not on the UI thread.
                    mDialog.dismiss();
                    timer.cancel();
                }
            }, autoCloseMilliSeconds);
        }
    } 
    
    /**
     * Equivalent to popup(0): the dialog stays open until it is closed by hand.
     */
    public void popup()
    {
        popup(0);
    }
    
    /**
     * Static, so it holds no reference to the outer dialog object; the dialog and the script reach
     * it only through the setters.
     */
    private static class UISimpleTextDialogCloseListener implements  android.view.View.OnClickListener, android.view.View.OnFocusChangeListener, android.view.View.OnTouchListener
    {
        private NoTitleDialog mDialog;
        private WfScript mScript;
        
        public UISimpleTextDialogCloseListener()
        {
            
        }
        
        public void clear()
        {
            mScript = null;
        }
        
        public void setDialog(NoTitleDialog dialog)
        {
            mDialog = dialog;
        }
        
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Highlights on press and clears on release; other actions leave the background as it
            // is. Returning false leaves the event unconsumed, so the click still reaches onClick.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundColor(UI.HighlightBackgroundColor);
            }else if (action == MotionEvent.ACTION_UP){
                v.setBackgroundColor(android.R.color.transparent);
            }
            return false;
        }

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus)
            {
                v.setBackgroundColor(UI.HighlightBackgroundColor);
            }
            else
            {                
                v.setBackgroundColor(android.R.color.transparent);
            }
        }

        @Override
        public void onClick(View v) {
            // Dismisses first, then runs the script if one was set.
            if(mDialog != null) {
                mDialog.dismiss();
                if(mScript != null) {
                    mScript.execute();
                }
            } else {
                Logging.d("SYNC", "mDialog is null!!!");
            }

        }
        
        public void setOnCloseScript(WfScript script)
        {
            mScript = script;
        }
    }
}
