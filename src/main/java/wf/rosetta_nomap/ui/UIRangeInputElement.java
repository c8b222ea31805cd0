/*
 * A range input shown as a text label above a seek bar in a vertical layout. The float range
 * min..max maps to integer progress scaled by 100, so progress 0 is min and each step is 0.01.
 * preConstructUI builds the views and the listener, constructUIBeforeChildren adds them and
 * applies the value attribute, and moving the bar rewrites the label with the current value.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UIRangeInputElement extends UIInputElement implements OnUpdateUIListener {
	
	private SeekBar mSeekBar = null;
	private Context mContext;
	private int mWidth = 0;
	private float mMin = 0.0f, mMax = 0.0f;
	private LinearLayout mLayout;
	private TextView mTextView;
	private UpdateUIHandler mUpdateUIHandler;
	public final static int cPadding = 10;
	/**
	 * This is the number of progress units per unit of value; with min 1 and max 3 the bar's max
	 * is 200.
	 */
	public final static float cScale = 100.0f;
	
	public UIRangeInputElement(Element element, UIElement parentUIElement, String type, int id,UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id);
		// The second argument is the fallback, so without min and max attributes both stay 0 and
		// the bar's max is 0.
		mWidth = Utils.tryParse(mElement.getAttribute("width"), mWidth);
		mMax = Utils.tryParseFloat(mElement.getAttribute("max"), mMax);
		mMin = Utils.tryParseFloat(mElement.getAttribute("min"), mMin);
		mUpdateUIHandler=updateUIHandler;
	}
	
	@Override
	public void preConstructUI(Context context, int width){
		super.preConstructUI(context, width);
		
		mContext = context;
		mSeekBar = new SeekBar(mContext);
		mLayout = new LinearLayout(mContext);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mTextView = new TextView(mContext);
		mTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		mTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
        if (mWidth != 0) {
        	mSeekBar.getLayoutParams().width = mWidth;
        	mTextView.getLayoutParams().width = mWidth;
        }
        
        // The cast truncates, so a range of 0.005 gives a bar max of 0.
        mSeekBar.setMax((int)((mMax-mMin)*cScale));
        mSeekBar.setPadding(cPadding, 0, cPadding, 0);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The value is read from the bar rather than from the progress argument; progress
				// 150 with min 1 shows 2.5.
				float value = mSeekBar.getProgress()/cScale;
				value += mMin;
				mTextView.setText(Float.toString(value));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	    
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayout.setLayoutParams(layout);
        
		if(mUpdateUIHandler!=null)
		{
			mUpdateUIHandler.updateUI(this);
		}
	}
	
	@Override
	public void setValue(Object v) {
		// The value must be a String holding a float, or Float.parseFloat throws.
		setSeekBarValue(Float.parseFloat((String) v));
	}
	
	/**
	 * The text shows the value as given, but the bar position is clamped. Here "offset" holds the
	 * value less min clamped below at 0, and "clamped" holds it clamped above at the range. With min
	 * 1, max 3 and value 5 the progress is 200. With value 0 the progress is 0.
	 */
	private void setSeekBarValue(float value) {
		
		if(mSeekBar != null) {
			mTextView.setText(Float.toString(value));
			// Calculate position (min, max) and set to seek bar
			float offset = Math.max(value-mMin, 0.0f);
			float clamped = Math.min(mMax-mMin, offset);
			Logging.d("range", "v2 "+Float.toString(clamped*cScale));
			mSeekBar.setProgress((int)(clamped*cScale));
		} else {
			Logging.d("range", "v2 seekBar null");
		}
	}

	@Override
	public String getValue() {
		Float value = 0.0f;
		
		if (mSeekBar != null) {
			// With progress 150 and min 1 this returns "2.5"; before the bar exists it returns
			// "0.0".
			value = mSeekBar.getProgress()/cScale + mMin;
		}
		
		return value.toString();
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		return null;
	}
	
	@Override
	public  int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, 
			Context context, int width, int widthLeft) {
		
		mLayout.addView(mTextView);
        mLayout.addView(mSeekBar);
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, 
				mLayout, mLayout.getWidth(), width, widthLeft);
		
		// The value is applied after the views are added, and a missing or unparsable value
		// attribute falls back to min, which is progress 0.
		this.setSeekBarValue(Utils.tryParseFloat(mElement.getAttribute("value"), mMin));
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}
	
	@Override
	public void dispose(){
		// Once the bar is null, setSeekBarValue only logs and getValue returns "0.0".
		mSeekBar = null;
		super.dispose();
	}


	public void onUpdateUI() {
	}
}
