package wf.rosetta_nomap.ui;

import android.widget.TextView;

/**
 * TextViewTextColor class is a class that contains a TextView reference and 
 * a restore text color value. 
 * 
 */
public class TextViewTextColor {
	/**
	 * Holding this keeps the TextView referenced until it is dropped.
	 */
	public TextView mTextView;
	public int mTextColor;
	public TextViewTextColor(TextView tv, int tc){
		mTextView = tv;
		mTextColor = tc;
	}
}
