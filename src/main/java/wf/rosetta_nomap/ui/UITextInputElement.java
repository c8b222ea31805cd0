/*
 * Single-line text input whose EditText is built lazily. preConstructUI stores the context and
 * creates the container; for "search" style it also creates a submit button and narrows the
 * container to leave room for it. It then asks the update handler to run onUpdateUI, which creates
 * the EditText with its listeners, length limit, hint and initial value on the first call. Later
 * calls only re-apply the value attribute. constructUIBeforeChildren places the container and then
 * the button in the row. The keyboard is shown on touch and hidden on Enter or focus loss.
 */
package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Utils;

public class UITextInputElement extends UIInputElement implements OnUpdateUIListener {
	private Context mContext;
	protected boolean mSingleLine = true;
	private String mPlaceHolder = null;
	private int mMaxCharacters = 0;
	protected EditText mTextBox;
	private UpdateUIHandler mUpdateUIHandler;
	private Button mSearchButton;
	private FrameLayout mTextBoxContainer;
	
	public UITextInputElement(Element aElement, UIElement aParentUIElement, String aType, int aElementIndex, UpdateUIHandler aUpdateUIHandler) {
		super(aElement, aParentUIElement, aType, aElementIndex);
		
		mUpdateUIHandler = aUpdateUIHandler;
	}
	
	@Override
	public void preConstructUI(Context aContext, int aColumnWidth) {
		super.preConstructUI(aContext, aColumnWidth);
		mContext = aContext;
		// The container exists before the EditText, so constructUIBeforeChildren can place it even
		// if onUpdateUI has not run yet.
		mTextBoxContainer = new FrameLayout(aContext);
		
		int totalWidth = aColumnWidth;
	
		Localization localization = Localization.getInstance();
		
		if(hasStyle("search")) {
			mSearchButton = new Button(aContext);
			mSearchButton.setOnClickListener(this);
			
			if(mElement.hasAttribute("title")) {
				mSearchButton.setText(mElement.getAttribute("title"));
			} else {					
				mSearchButton.setText(localization.get(Localization.INPUT_SEARCH));
			}
			
			// A wf_button_text attribute overrides both the title and the localized label, using
			// the current label as its default.
			mSearchButton.setText(mElement.getAttribute("wf_button_text", mSearchButton.getText().toString()));		
			
			int width = getWidth(mSearchButton, aColumnWidth);
			
			// For example, a column of 300 and a button width of 80 give the button 90 and the
			// text box container 210.
			totalWidth = aColumnWidth - width - 10;
			
			mSearchButton.setLayoutParams(new ViewGroup.LayoutParams(width + 10, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// The current value, 0, is passed as the fallback; 0 means no length filter is applied
		// later.
		mMaxCharacters = Utils.tryParse(mElement.getAttribute("max_char", "0"), mMaxCharacters);
		
		mTextBoxContainer.setLayoutParams(new ViewGroup.LayoutParams(totalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The EditText is created only through this update request, and getValue reads mTextBox,
		// so onUpdateUI must have run before the value is read.
		if(mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}
	
	@Override
	public ViewGroup constructUI(Context aContext, int aColumnWidth) {
		// Returning null means no wrapping container; the views are placed directly in
		// constructUIBeforeChildren.
		return null;
	}
	// If we have a search element, the order will be 
	//[textbox] [search button] 
	@Override
	public int constructUIBeforeChildren(ViewGroup aCurrentContainer, ArrayList<View> aRowViews,
			Context aContext, int aColumnWidth, int aLeftWidth) {
		int leftWidth = aLeftWidth;
		leftWidth = Screen.addViewToContainer(aCurrentContainer, aRowViews, mTextBoxContainer, mTextBoxContainer.getWidth(), aColumnWidth, leftWidth);
		
		if(hasStyle("search")) {
			leftWidth = Screen.addViewToContainer(aCurrentContainer, aRowViews, mSearchButton, mSearchButton.getWidth(), aColumnWidth, leftWidth);
		}
		
		return super.constructUIBeforeChildren(aCurrentContainer, aRowViews, aContext, aColumnWidth, leftWidth);
	}
	
	@Override
	public synchronized void onUpdateUI() {
		// Only the first call builds the EditText; later calls, for example after setValue, only
		// copy the value attribute into it.
		if(mTextBox == null) {
			mTextBox = new EditText(mContext);
			
			mTextBox.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent aEvent) {
					if(aEvent.getAction() == MotionEvent.ACTION_DOWN) {
						showKeyboard();
					}
					// Returning false lets the EditText still handle the touch itself, for focus
					// and cursor placement.
					return false;
				}
			});
			mTextBox.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int aKeyCode, KeyEvent aEvent) {
					
					if (aEvent.getAction() == KeyEvent.ACTION_DOWN){  
						switch (aKeyCode){
						// Enter is consumed: it submits only for the search style, always hides
						// the keyboard, and returning true keeps it from reaching the EditText.
						case KeyEvent.KEYCODE_ENTER:
							if(hasStyle("search")) submit();
							hideKeyboard();
							return true;
						}
					}
					
					return false;
				}
			});
			mTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) hideKeyboard();
				}
			});
			if(mMaxCharacters > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(mMaxCharacters);
			mTextBox.setFilters(FilterArray);
			}
			mTextBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if(mSingleLine)
				mTextBox.setSingleLine();
			
			if(mElement.hasAttribute("value")) {
				mTextBox.setText(mElement.getAttribute("value"));
			}
		
			mTextBoxContainer.addView(mTextBox);
			
			mPlaceHolder = mElement.getAttribute("placeholder");
			
			if(mPlaceHolder != null) {
				mTextBox.setHint(mPlaceHolder);
			}
			// The row layout is updated once the container actually holds the EditText.
			UITableCellElement.updateRowLayout(this);
		} else if(mElement.hasAttribute("value")) {
			mTextBox.setText(mElement.getAttribute("value"));
		}
	}
	
	protected void showKeyboard() {
		if(mContext != null)  {
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			
			// The context must be an Activity; the keyboard is toggled for the window of the view
			// currently in focus, and then shown for the text box.
			View v = ((Activity)mContext).getCurrentFocus();
			if(v != null){
				imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, InputMethodManager.SHOW_IMPLICIT);
			}
			
			imm.showSoftInput(mTextBox, 0);
			Log.d("asdf", "show");
		}
	}

	@Override
	public void setValue(Object aValue) {
		super.setValue(aValue);
		if(mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}
	
	@Override
	public String getValue() {
		// Returns the live text of the box, not the value attribute.
		return mTextBox.getText().toString();
	}
	
	@Override
	public void onClick(View aView) {
		// The search button's click listener is this element, so pressing it submits the form.
		submit();
	}
	
	private void hideKeyboard() {
		if(mContext != null)  {
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			
			View v = ((Activity)mContext).getCurrentFocus();
			if(v != null){
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	public void clearFocus() {
		// Only hides the keyboard; focus stays on the EditText.
		if(mTextBox != null) hideKeyboard();
	}
}
