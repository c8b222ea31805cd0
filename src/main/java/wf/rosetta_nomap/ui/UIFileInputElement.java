package wf.rosetta_nomap.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.barcode.BarcodeCaptureActivity;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;

/**
 * UIFileInputElement represents an <input type="file"> element in the UI layer
 *
 */
public class UIFileInputElement
	extends UIInputElement
	implements OnUpdateUIListener
{
	/** The file input form element. */
	protected EditText mFileBox;
	/** The ID of the file input form element. */
	private int mID;

	/** The container of the file input form element. */
	private FrameLayout mFileBoxContainer;
	/** The context the UI was constructed with. */
	private Context mContext;

	/** The button to trigger a file selection form. */
	private Button mBrowseButton;

	/** The intent listener of this file input element. */
	private OnIntentListener mIntentor;
	/** The update UI listener of this file input element. */
	private UpdateUIHandler mUpdateUIHandler;

	/** The type of this file input element. */
	private int mFileType;

	/** The URI of the selected file. */
	private Uri mUri;

	private static final int FILE_UNKNOWN =	255;
	private static final int FILE_CAMERA =	241;
	private static final int FILE_VIDEO =	242;
	private static final int FILE_USER =	243;
	private static final int FILE_ALBUM =	244;
	private static final int FILE_SYSTEM_ALBUM  =   245;
	private static final int FILE_FILE = 246;
	private static final int FILE_BARCODE = 247;
	
	private boolean mIsPopup;
	
	private Uri mCameraUri;

	/**
	 * Construct a UIFileInputElement object.
	 * @param element The file input form element.
	 * @param updateUIHandler The handler used to refresh the UI.
	 * @param intentor The listener that launches the selection intent.
	 */
	public UIFileInputElement(
		Element element,
		UIElement parentUIElement,
		String type,
		int id,
		OnIntentListener intentor,
		UpdateUIHandler updateUIHandler)
	{
		super(element, parentUIElement, type, id);
		mID = id;
		mIntentor = intentor;
		mUpdateUIHandler = updateUIHandler;
		// The type is read once, so later changes to wf_type are not seen.
		mFileType = getFileType();
	}

	/**
	 * Get the file type of this UIFileInputElement.
	 * @return The type of the file.
	 */
	public int getFileType()
	{
		return getFileType(mElement);
	}
	
	/**
	 * Maps wf_type to a picker kind; "album" and "file" both give FILE_ALBUM, while a missing or
	 * unrecognised wf_type gives FILE_FILE, so the starting FILE_ALBUM is always overwritten.
	 */
	public static int getFileType(Element element)
	{
		int ret = FILE_ALBUM;
		if (element.hasAttribute("wf_type")
				&& element.getAttribute("wf_type").equals("user"))
		{
			ret = FILE_USER;
		}
		else if (element.hasAttribute("wf_type")
			&& element.getAttribute("wf_type").equals("video"))
		{
			ret = FILE_VIDEO;
		}
		else if (element.hasAttribute("wf_type")
				&& element.getAttribute("wf_type").equals("camera"))
		{
			ret = FILE_CAMERA;
		}
		else if (element.hasAttribute("wf_type")
				&& (element.getAttribute("wf_type").equals("album") || 
						element.getAttribute("wf_type").equals("file")))
		{
			ret = FILE_ALBUM;
		}
		else if (element.hasAttribute("wf_type")
				&& (element.getAttribute("wf_type").equals("system_album")))
		{
			ret = FILE_SYSTEM_ALBUM;
		}
		else if (element.hasAttribute("wf_type")
				&& (element.getAttribute("wf_type").equals("barcode")))
		{
			ret = FILE_BARCODE;
		}
		else
		{
			ret = FILE_FILE;
		}
		
		return ret;
	}

	/**
	 * Create the browse button and the container of the file box.
	 */
	@Override
	public void preConstructUI(Context context, int width)
	{
		super.preConstructUI(context, width);
		
		mContext = context;
		mFileBoxContainer = new FrameLayout(context);
		Localization loc = Localization.getInstance();

		mBrowseButton = new Button(context);

		Paint paint = new Paint();
		paint.setTextSize(mBrowseButton.getTextSize());
		paint.setTypeface(mBrowseButton.getTypeface());
		// localized button labels: browse, or record for video inputs
		String buttonText = loc.get(Localization.INPUT_BROWSE);
		if (mFileType == FILE_VIDEO) {
			buttonText = loc.get(Localization.INPUT_CAPTURE);
		}
		
		buttonText = mElement.getAttribute("wf_button_text", buttonText);					
		// breakText stores the measured text width, capped at width, in widths[0]; the button
		// takes that plus 50 px and the box container gets the rest, e.g. 480 wide with 80 px of
		// text gives a 130 px button and a 350 px container.
		final float widths[] = { 0 };
		final int BUTTON_PADDING = 50;
		paint.breakText(buttonText, true, width, widths);
		int browseButtonWidth = (int) (widths[0] + BUTTON_PADDING);
		width -= browseButtonWidth;
		mBrowseButton.setLayoutParams(new ViewGroup.LayoutParams(
			browseButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		mBrowseButton.setOnClickListener(this);
		mBrowseButton.setText(buttonText);
		
		mIsPopup = hasStyle("popup");
		mBrowseButton.setLayoutParams(new ViewGroup.LayoutParams(
				browseButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFileBoxContainer.setLayoutParams(new ViewGroup.LayoutParams(
			width, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if (mElement.hasAttribute("value"))
		{
			String value = mElement.getAttribute("value");
			Uri valueUri = Uri.parse(value);
			// Only wf: URIs with exactly two path segments, the first "photo", are mapped to a
			// file under the camera folder; anything else leaves the value unset.
			if ("wf".equals(valueUri.getScheme()))
			{
				List<String> paths = valueUri.getPathSegments();
				if (paths.size() == 2  && paths.get(0).equals("photo"))
				{
					File cameraFolder = new File(UICameraInputElement.SD_CARD_MEDIA_ROOT);
					File photoFile = new File(cameraFolder, paths.get(1));
					if (isInsideFolder(cameraFolder, photoFile))
					{
						String photo = Uri.fromFile(photoFile).toString();
						setValue(photo);
					}
				}
			}
		}

		if (mUpdateUIHandler != null)
		{
			mUpdateUIHandler.updateUI(this);
		}
	}

	/**
	 * Canonical paths resolve ".." and links, and the trailing separator stops a sibling such as
	 * "Camera2" from matching by prefix; any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * The views are added in constructUIBeforeChildren, so nothing is returned here.
	 */
	@Override
	public ViewGroup constructUI(Context context, int width)
	{
		return null;
	}
	
	@Override
	public synchronized void onUpdateUI()
	{
		// The first call only builds the box and registers popup inputs with the form once; later
		// calls copy the value attribute into it. The box is disabled, so its text changes only
		// through the value attribute.
		if (mFileBox == null) {
			mFileBox = new EditText(mContext);
			mFileBox.setEnabled(false);
			mFileBox.setSingleLine();
			mFileBox.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

			mFileBoxContainer.addView(mFileBox);
			if (mIsPopup) {
				mForm.mUIForm.mPopupInputList.add(this);
			}
		} else {
			if (mElement.hasAttribute("value")) {
				mFileBox.setText(mElement.getAttribute("value"));
			}
			
		}
		Logging.d("Video", mFileBox.getText().toString());
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer,
		ArrayList<View> rowViews, Context context, int maxWidth, int widthLeft)
	{
		// Popup inputs are not laid out in the row; they are opened through popup() instead.
		if (!mIsPopup) {
			widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
				mFileBoxContainer, mFileBoxContainer.getWidth(), maxWidth,
				widthLeft);

			widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
				mBrowseButton, mBrowseButton.getWidth(), maxWidth, widthLeft);
		}
		return super.constructUIBeforeChildren(currentContainer, rowViews,
			context, maxWidth, widthLeft);
	}

	/**
	 * Get the value of the file input UI element.
	 */
	@Override
	public String getValue()
	{
		// Empty string when nothing has been selected.
		return mUri == null ? "" : mUri.toString();
	}
	
	@Override
	public void setValue(Object value)
	{
		String uriString = (String)value;
		// An empty value is ignored and keeps the previous selection; an unreadable URI is logged
		// and also leaves it unchanged.
		if (!uriString.equals(""))
		{
			Uri valueUri = Uri.parse(uriString);
			try{
				setUriValue(valueUri);
			}catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opening and closing the stream first makes an unreadable URI throw before mUri changes. The
	 * value attribute gets a display name, not the URI: e.g. a content URI ending in "42" with
	 * type image/jpeg shows "42.jpg"; with no reported type the bare last segment is shown.
	 */
	private void setUriValue(Uri uri)
		throws IOException
	{
		// only the file name is shown in the edit box
		ContentResolver cr = mContext.getContentResolver();
			InputStream is  = cr.openInputStream(uri);
			is.close();
			mUri = uri;
			String mime = cr.getType(mUri);
			List<String> paths = mUri.getPathSegments();
			MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
			String extension = mimeMap.getExtensionFromMimeType(mime);
			String display = paths.get(paths.size()-1);
			if (mime != null) {
				display = display + "." + extension;
			}

			mElement.setAttribute("value", display);
			if (mUpdateUIHandler != null)
			{
				mUpdateUIHandler.updateUI(this);
			}
	}

	/**
	 * Get the name of the file selected by the user.
	 */
	public String getFilename()
	{
		// Returns the display name shown in the box, not the URI; onUpdateUI must have run first
		// to create the box.
		return mFileBox.getText().toString();
	}

	/**
	 * Get a stream over the file selected by the user.
	 */
	public InputStream getValueStream()
	{
		// Each call opens a new stream that the caller must close; null when nothing is selected
		// or opening fails.
		InputStream is = null;
		if (mUri != null)
		{
			ContentResolver cr = mContext.getContentResolver();
			try
			{
				is = cr.openInputStream(mUri);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return is;
	}

	/**
	 * Counts bytes by reading the whole content through its own stream, so the cost grows with
	 * file size; any read error yields 0.
	 */
	public long getContentLength()
	{
		long ret = 0;

		if (mUri != null)
		{
			ContentResolver cr = mContext.getContentResolver();
			try
			{
				InputStream is = cr.openInputStream(mUri);
				final int BUF_LEN = 1024 * 8;
				byte buf[] = new byte[BUF_LEN];
				int len = 0;
				while ( (len = is.read(buf, 0, BUF_LEN)) > 0)
				{
					ret += len;
				}
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Open a file selection form for user to select the file.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (mFileType)
		{
			case FILE_CAMERA:
			{
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
		            FileOutputStream fos = mContext.openFileOutput("abcde.jpg", Context.MODE_WORLD_WRITEABLE);
		            fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Kept because onIntentResult uses this URI for camera captures rather than the
				// result's data. It names the file just opened in app storage, by its full path.
				mCameraUri = Uri.fromFile(mContext.getFileStreamPath("abcde.jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
				break;
			}
			case FILE_BARCODE:{
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(mContext, BarcodeCaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				break;
			}
			case FILE_VIDEO:
			{
				intent = new Intent(  
	                    MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("a.3gp")));
				break;
			}
			case FILE_FILE:
			case FILE_SYSTEM_ALBUM:
			case FILE_USER:
			case FILE_ALBUM:
			{
				intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				
				break;
			}
		}
		try
		{
			// The request code is offset by this input's id so the result can be routed back to
			// this element.
			mIntentor.onIntent(intent, Screen.INTENT_FILEINPUT + mID);
		} catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * Take the result of the selection intent and submit the form when in popup mode.
	 */
	
	public void onIntentResult(Intent result)
	{
		// Barcode results are not stored; they only trigger submission. Camera uses the URI saved
		// in onClick, other types the returned data, and null data leaves the value unchanged and
		// does not submit.
		boolean shouldSubmit = false;
		Uri tempUri = null;
		if (mFileType == FILE_BARCODE) {
			String barCode = result.getExtras().getString("barcode");
			shouldSubmit = true;
			Logging.d("barcode", "barcode = " + barCode);
		} else if(mFileType == FILE_CAMERA) {
			tempUri = mCameraUri;
			shouldSubmit = true;
		} else {
			tempUri = result.getData();
		}
		
		if (tempUri != null) {
			shouldSubmit = true;
			Logging.d("Video", tempUri.toString());
			try{
				setUriValue(tempUri);
			}catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if (shouldSubmit) {
			// Popup inputs advance the form's popup index here, because UIFormElement.submit does
			// not advance it for file inputs.
			if (mIsPopup) {
				addPopupIndex();
				mForm.mUIForm.submit();
			}
		}
	}

	
	@Override
	public void popup() {
		onClick(null);
	}
}
