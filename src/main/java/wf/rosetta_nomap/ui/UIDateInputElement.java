/*
 * Provides a date input that keeps its date in a Calendar, which defaults to the current date and
 * time, and shows it as yyyy-MM-dd text with a calendar button beside it. A valid "value"
 * attribute, setValue or the DatePickerDialog opened by the button changes the Calendar and then
 * asks the update handler to refresh. onUpdateUI rewrites the text from the Calendar.
 */
package wf.rosetta_nomap.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;

public class UIDateInputElement extends UIInputElement implements
		DatePickerDialog.OnDateSetListener, OnUpdateUIListener {
	
	static String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Static, so one formatter is shared by every instance of this class.
	 */
	static SimpleDateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);
	
	private Context mContext;
	private TextView mTextView;
	private ImageButton mPickButton;
	
	private Calendar mCalendar;
	
	private UpdateUIHandler mUpdateUIHandler;
	
	public UIDateInputElement(Element el, UIElement parentUIElement,
			String type, int id, UpdateUIHandler updateUIHandler) {
		super(el, parentUIElement, type, id);
		
		mID = id;
		mCalendar = new GregorianCalendar();
		
		if (mElement.hasAttribute("value")) {
			try {
				// An unparsable value only prints a stack trace and leaves the current date.
				setDate(mElement.getAttribute("value"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		mUpdateUIHandler = updateUIHandler;
	}
	
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		
		mContext = context;

		TextView textView = new TextView(context);
		textView.setTextSize(UI.TextSizeNormal);

		mTextView = textView;
		mTextView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(sDateFormat.format(mCalendar.getTime()));
		
		mPickButton = new ImageButton(context);
		mPickButton.setImageResource(android.R.drawable.ic_menu_my_calendar);
		mPickButton.setLayoutParams(new ViewGroup.LayoutParams(48,
				48));
		mPickButton.setOnClickListener(this);
	}

	public ViewGroup constructUI(Context context, int width) {
		return null;
	}

	public int constructUIBeforeChildren(ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft) {

		// Flushes any views already in the row so that the date starts on a new row.
		if (rowViews.size() > 0) {
			Screen.addRowViewsToContainer(currentContainer, rowViews);
			widthLeft = width;
		}

		// The text gets width - 64, which leaves room for the 48-pixel button plus spacing.
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
				mTextView, width - 64, width, widthLeft);
		
		Screen.addViewToContainer(currentContainer, rowViews,
				mPickButton, mPickButton.getWidth(), width, widthLeft);
		// The row is flushed after the button and widthLeft is reset, so the next content starts
		// on a fresh line.
		Screen.addRowViewsToContainer(currentContainer, rowViews);
		widthLeft = width;

		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}

	/**
	 * Returns the displayed text, so it reflects the Calendar only as of the last onUpdateUI.
	 */
	public String getValue() {
		return mTextView.getText().toString();
	}
	
	public void setDate(String s) throws ParseException {
		Date d = sDateFormat.parse(s);
		mCalendar.setTime(d);
	}

	/**
	 * A null value is ignored, and a parse failure keeps the old date without a refresh.
	 */
	public void setValue(Object v) {
		if (v != null) {
			try {
				setDate((String) v);
				if (mUpdateUIHandler != null) {
					mUpdateUIHandler.updateUI(this);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClick(View v) {
		Calendar c = mCalendar;
		// Calendar.MONTH is zero-based, which matches the month index DatePickerDialog expects.
		DatePickerDialog dlg = new DatePickerDialog(mContext, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dlg.show();
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar c = mCalendar;
		// Only year, month and day change; the time-of-day fields keep their values.
		c.set(year, monthOfYear, dayOfMonth);
		
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}

	public synchronized void onUpdateUI() {
		mTextView.setText(sDateFormat.format(mCalendar.getTime()));
    }


}
