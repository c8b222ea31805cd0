/*
 * Provides a form input that stores a contact id, shows that contact's name in a disabled text box
 * and sends the contact's details when the form is submitted. preConstructUI must run first
 * because it keeps the Context and builds the container and the picker button. onUpdateUI then
 * creates the text box and fills it from the element's "value" attribute. The button sends an
 * Intent for ContactsActivity through mIntentor, and onIntentResult stores the chosen id back into
 * "value". The three build methods each read the selected contact's row and emit getName() +
 * "_id", "_name", "_phone" or "_email" for each field listed in wf_fields.
 */
package wf.rosetta_nomap.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import wf.rosetta_nomap.hardware.ContactsActivity;
import wf.rosetta_nomap.html.Element;

public class UIContactInputElement extends UIInputElement implements
		OnUpdateUIListener {
	private Context mContext;
	/**
	 * Set to -1 until a contact is chosen; the build methods emit nothing while it is negative.
	 */
	private long mContactId = -1;
	/**
	 * Created lazily in onUpdateUI and disabled, so the name can only change through the contact
	 * picker.
	 */
	protected EditText mTextBox;
	private ImageButton mContactButton;
	private FrameLayout mTextBoxContainer;
	
	private UpdateUIHandler mUpdateUIHandler;
	private OnIntentListener mIntentor;
	public UIContactInputElement(Element el, UIElement parentUIElement,
			String type, int id, OnIntentListener in, UpdateUIHandler updateUIHandler) {
		super(el, parentUIElement, type, id);

		mUpdateUIHandler = updateUIHandler;
		mIntentor = in;
	}

	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);

		mContext = context;
		
		mTextBoxContainer = new FrameLayout(context);
		
		int tbWidth = width;
		mContactButton = new ImageButton(context);
		mContactButton.setOnClickListener(this);
		mContactButton.setImageResource(android.R.drawable.sym_contact_card);

		// Whatever getWidth reports for the button plus 10 goes to the button, and the container
		// gets the rest; for example, width 320 and a reported 48 give a 58-wide button and a
		// 262-wide text area.
		int buttonWidth = getWidth(mContactButton, tbWidth) + 10;

		tbWidth -= buttonWidth;

		mContactButton.setLayoutParams(new ViewGroup.LayoutParams(
				buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mTextBoxContainer.setLayoutParams(new ViewGroup.LayoutParams(
				tbWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The text box is built later in onUpdateUI through the handler, not here.
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}

	public ViewGroup constructUI(Context context, int width) {
		return null;
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft) {

		// start filling the screen with the views (horizontal, wrapping
		// width)
		widthLeft = Screen
				.addViewToContainer(currentContainer, rowViews,
						mTextBoxContainer, mTextBoxContainer.getWidth(), width, widthLeft);
		// The text area is added before the button, so the two appear in that order within the
		// current row; each call returns the width still free.
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
				mContactButton, mContactButton.getWidth(), width, widthLeft);
		widthLeft = super.constructUIBeforeChildren(currentContainer, rowViews, context,
				width, widthLeft);
		
		return widthLeft;
	}

	public synchronized void onUpdateUI() {
		// mContext and mTextBoxContainer come from preConstructUI, so that method must have run
		// before the first update.
		if (mTextBox == null) {
			mTextBox = new EditText(mContext);
			mTextBox.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			mTextBox.setSingleLine();
			
			mTextBox.setEnabled(false);
			
			// A "value" that is not a number only prints a stack trace, and the box keeps its
			// previous text.
			if (mElement.hasAttribute("value")) {
				try {
					setContactValue(Long.parseLong(mElement.getAttribute("value")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// Done only when the box is created, so the container never holds more than one text
			// box.
			mTextBoxContainer.addView(mTextBox);
		}
		else {
			if (mElement.hasAttribute("value")) {
				try {
					setContactValue(Long.parseLong(mElement.getAttribute("value")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stores the id as the "value" string; the name is looked up only when the handler triggers an
	 * update, not here.
	 */
	public void setValue(Object value) {
		mElement.setAttribute("value", (String) value);
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}
	
	/**
	 * Needs mTextBox to exist, so it is called only from onUpdateUI after the box has been
	 * created.
	 */
	public void setContactValue(long contactId) {
		mContactId = contactId;
		Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
		Cursor cur = mContext.getContentResolver().query(myPerson, null, null, null, null);

		// If no row matches, mContactId is still updated but the displayed name stays as it was.
		if (cur.moveToFirst()) {
			mTextBox.setText(cur.getString(cur.getColumnIndex(Contacts.People.NAME)));
		}
		cur.close();
	}

	public String getValue() {
		// Returns the displayed name, not the id; the id is sent only by the build methods.
		return mTextBox.getText().toString();
	}

	public void onClick(View v) {
		Intent i = new Intent(mContext, ContactsActivity.class);
		
		try {
			// The request code is Screen.INTENT_CONTACTINPUT + mID, so each contact input on a
			// screen gets its own result code.
			mIntentor.onIntent(i, Screen.INTENT_CONTACTINPUT + mID);
		}
		catch (ActivityNotFoundException ex) {  
			ex.printStackTrace();
		}	
	}

	public void onIntentResult(Intent data) {	
		long contactId = data.getLongExtra("contact_id", -1);
		// A missing "contact_id" extra defaults to -1 and is ignored, so cancelling the picker
		// keeps the current contact.
		if (contactId >= 0) {
			setValue(Long.toString(contactId));
		}
	}
	
	public String getEmail(Uri uri) {
		// Reads the contact-methods rows under the given person URI, which may include both email
		// and postal entries.
		Uri emailUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		Cursor emailCur = mContext.getContentResolver().query(emailUri, null,  null, null, null);
		String email = "";
		if (emailCur.moveToFirst()) {
			int cKind = emailCur.getColumnIndex(Contacts.People.ContactMethods.KIND);
			int cData = emailCur.getColumnIndex(Contacts.People.ContactMethods.DATA);
			do {
				switch (emailCur.getInt(cKind)) {
					case Contacts.KIND_EMAIL:
						email = emailCur.getString(cData);
						break;
				}
	
			} while (email.equalsIgnoreCase("") && emailCur.moveToNext());
		}
		emailCur.close();
		return email;
	}
	
	/**
	 * Fields are matched case-insensitively and not trimmed, so "id, name" matches only id.
	 * Unknown names and birthday add nothing. With name "to" and wf_fields "name,id" this appends
	 * "to_name=...&to_id=...". A contact without a name or number sends it empty.
	 */
	public void buildQueryString(StringBuffer sb) {
		// With no contact chosen, nothing is appended, not even a separator.
		if (mContactId >= 0) {
			//wf_fields
			String wfFields = "id,name,birthday,phone,email";
			if (mElement.hasAttribute("wf_fields")) {
				wfFields = mElement.getAttribute("wf_fields");
			}

			String[] fields = wfFields.split(",");

			Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, mContactId);
			Cursor cur = mContext.getContentResolver().query(myPerson, null, null, null, null);

			if (cur.moveToFirst()) {
				int j = 0;
				for (int i = 0; i < fields.length; i++) {
					String field = fields[i];
					if (field.equalsIgnoreCase("id")) {
						
						// j counts only the pairs this call appends, so the first pair gets no
						// leading "&" even when sb already holds other fields.
						if (j > 0) {
	    					sb.append("&");
	    				}
						
						sb.append(Uri.encode(getName() + "_id"));
						sb.append('=');
						// The id comes from the queried row rather than from mContactId.
						sb.append(Uri.encode(Long.toString(cur.getLong(cur.getColumnIndex(Contacts.People._ID)))));
						j++;
					}
					else if (field.equalsIgnoreCase("name")) {
						
						if (j > 0) {
	    					sb.append("&");
	    				}
						
						sb.append(Uri.encode(getName() + "_name"));
						sb.append('=');
						String name = cur.getString(cur.getColumnIndex(Contacts.People.NAME));
						sb.append(Uri.encode(name == null ? "" : name));
						j++;
					}
					else if (field.equalsIgnoreCase("phone")) {
						
						if (j > 0) {
	    					sb.append("&");
	    				}
						
						sb.append(Uri.encode(getName() + "_phone"));
						sb.append('=');
						String phone = cur.getString(cur.getColumnIndex(Contacts.People.NUMBER));
						sb.append(Uri.encode(phone == null ? "" : phone));
						
						j++;
					}
					else if (field.equalsIgnoreCase("email")) {
						
						if (j > 0) {
	    					sb.append("&");
	    				}
						
						
						sb.append(Uri.encode(getName() + "_email"));
						sb.append('=');
						sb.append(Uri.encode(getEmail(myPerson)));
						
						j++;
					}
					else if (field.equalsIgnoreCase("birthday")) {
						// NOT IMPLEMENTED YET
					}
				}
			}
			cur.close();
		}
	}
	
    /**
     * Uses the same wf_fields rules as buildQueryString, but the values are not URL-encoded, and a
     * missing name or number is passed as null rather than "".
     */
    public void buildBasicNameValuePair(ArrayList<BasicNameValuePair> pairs) {
    	
    	if (mContactId >= 0) {
			//wf_fields
			String wfFields = "id,name,birthday,phone,email";
			if (mElement.hasAttribute("wf_fields")) {
				wfFields = mElement.getAttribute("wf_fields");
			}
	
			String[] fields = wfFields.split(",");
	
			Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, mContactId);
			Cursor cur = mContext.getContentResolver().query(myPerson, null, null, null, null);
	
			if (cur.moveToFirst()) {
				for (int i = 0; i < fields.length; i++) {
					String field = fields[i];
					if (field.equalsIgnoreCase("id")) {						
						pairs.add(new BasicNameValuePair(getName() + "_id", Long.toString(cur.getLong(cur.getColumnIndex(Contacts.People._ID)))));
					}
					else if (field.equalsIgnoreCase("name")) {
						
						pairs.add(new BasicNameValuePair(getName() + "_name", cur.getString(cur.getColumnIndex(Contacts.People.NAME))));
					}
					else if (field.equalsIgnoreCase("phone")) {
						
						pairs.add(new BasicNameValuePair(getName() + "_phone", cur.getString(cur.getColumnIndex(Contacts.People.NUMBER))));
					}
					else if (field.equalsIgnoreCase("email")) {
						
						pairs.add(new BasicNameValuePair(getName() + "_email", getEmail(myPerson)));
					}
					else if (field.equalsIgnoreCase("birthday")) {
						// NOT IMPLEMENTED YET
					}
				}
			}
			cur.close();
    	}
	}
    
    /**
     * The same fields as buildQueryString, each added as a separate StringBody part; a null name
     * or number is sent as "". The StringBody constructor is the source of the
     * UnsupportedEncodingException.
     */
    public void buildMultipart(MultipartEntity requestContent) throws UnsupportedEncodingException {
    	if (mContactId >= 0) {
			//wf_fields
			String wfFields = "id,name,birthday,phone,email";
			if (mElement.hasAttribute("wf_fields")) {
				wfFields = mElement.getAttribute("wf_fields");
			}
	
			String[] fields = wfFields.split(",");
	
			Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, mContactId);
			Cursor cur = mContext.getContentResolver().query(myPerson, null, null, null, null);
	
			if (cur.moveToFirst()) {
				StringBody value;
				
				for (int i = 0; i < fields.length; i++) {
					String field = fields[i];
					if (field.equalsIgnoreCase("id")) {
						value = new StringBody(Long.toString(cur.getLong(cur.getColumnIndex(Contacts.People._ID))));
						requestContent.addPart(getName() + "_id", value);						
					}
					else if (field.equalsIgnoreCase("name")) {
						
						String name = cur.getString(cur.getColumnIndex(Contacts.People.NAME));
						value = new StringBody(name == null ? "" : name);
						requestContent.addPart(getName() + "_name", value);
					}
					else if (field.equalsIgnoreCase("phone")) {
						
						String phone = cur.getString(cur.getColumnIndex(Contacts.People.NUMBER));
						value = new StringBody(phone == null ? "" : phone);
						requestContent.addPart(getName() + "_phone", value);
					}
					else if (field.equalsIgnoreCase("email")) {
						
						value = new StringBody(getEmail(myPerson));
						requestContent.addPart(getName() + "_email", value);
					}
					else if (field.equalsIgnoreCase("birthday")) {
						// NOT IMPLEMENTED YET
					}
				}
			}
			cur.close();
    	}
	}
}
