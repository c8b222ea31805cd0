/*
 * Presents a select element either as an inline Spinner or, with the "popup" style, as a
 * single-choice AlertDialog that is built on first use and then reused. preConstructUI must run
 * first: it stores the Context, fills the parallel value and label vectors from the enabled
 * options, and creates the adapter and, in spinner mode, the Spinner that
 * constructUIBeforeChildren, popup and dispose rely on. mSelectedIndex is the shared state,
 * written by the spinner listener, the dialog click listener, setValue and replaceContent, and
 * read by getValue. Widget refreshes are not made directly but requested through the
 * UpdateUIHandler, which leads to onUpdateUI.
 */
package wf.rosetta_nomap.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Vector;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.utils.Logging;

/**
 * Provides a select input UI element, shown as a spinner or as a popup list.
 * 
 */
public class UISelectInputElement extends UIInputElement implements OnUpdateUIListener
{

    public static final String TAG = "SELECT";
    public Spinner mSpinner;
    private ArrayAdapter<String> mAdapter;
    private Vector<String> mItemValue;
    private Vector<String> mItemLabel;
    private String mTitle;
    private boolean mIsPopup;
    private int mSelectedIndex;
    private UpdateUIHandler mUpdateUIHandler;
    private DialogInterface.OnClickListener mOnClickListener;
    private Context mContext;
    AlertDialog mDialog;

    /**
     * Contruct a select UI element.
     * 
     * @param e
     *            an Element.
     * @param p
     *            the parent UIElement.
     * @param type
     *            the input type.
     * @param id
     *            the element id.
     * @param updateUIHandler
     *            the handler used to schedule UI updates.
     */
    public UISelectInputElement(Element e, UIElement p, String type, int id,
            UpdateUIHandler updateUIHandler)
    {
        super(e, p, type, id);

        // Set so that this element takes replaceContent, which rebuilds the option list from the
        // new node.
        mSupportReplaceContent = true;

        
        mUpdateUIHandler = updateUIHandler;
        
        mTitle = mElement.getAttribute("title", "");
        mIsPopup = hasStyle("popup");
        mItemValue = new Vector<String>();
        mItemLabel = new Vector<String>();
        
        // Popup mode starts with nothing checked, so getValue returns "" until a choice is made;
        // spinner mode starts on the first option. buildItemList later keeps this default unless
        // an enabled option carries the selected attribute.
        if(mIsPopup) {
            mSelectedIndex = -1; 
        }else{
            mSelectedIndex = 0; 
        }
        
        // which is the position among the enabled options. Choosing the entry already checked
        // closes the dialog without submitting. Any other choice is stored and then submitted.
        mOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mSelectedIndex == which){
                    resetPopupIndex();
                    dialog.dismiss();
                }
                else{
                    mSelectedIndex = which;
                    dialog.dismiss();
                    submit();
                }                
            }
        };
    }

    /**
     * Must follow preConstructUI, since mAdapter is created there.
     */
    @Override
    public void dispose() {
        mAdapter.clear();        
        mItemValue.clear();
        mItemLabel.clear();        
        if(mDialog != null){
            mDialog.dismiss();
        }
        mOnClickListener = null;
        mUpdateUIHandler = null;
        mDialog = null;
        mAdapter = null;
        mSpinner = null;
        mItemValue = null;
        mContext = null;
        
        super.dispose();
    }
    
    @Override
    public Object getValue()
    {
        Logging.d(TAG, "" + mSelectedIndex); 
        // Maps the index to the option value; for example values a, b, c with index 1 give "b",
        // while -1 or any index past the end gives "".
        return (mSelectedIndex >= 0 && mSelectedIndex < mItemValue.size())? mItemValue.get(mSelectedIndex) : "";
    }

    @Override
    public void setValue(Object v)
    {
        Logging.d(TAG, "setValue " + v);
        if (v != null) {
            // Matches against the value strings (the value attribute, or the cleaned label when
            // there is none); a value that is not among the enabled options gives -1, so getValue
            // then returns "". A non-String v throws ClassCastException.
            mSelectedIndex = mItemValue.indexOf((String)v);
            mUpdateUIHandler.updateUI(this); 
        }
    }
    
    @Override
    public int constructUIBeforeChildren(ViewGroup g, ArrayList<View> viewVector, 
            Context c, int freeWidth, int leftWidth)
    {
        // In popup mode no view is added and leftWidth passes through unchanged; otherwise the
        // Spinner is placed with Screen.addViewToContainer and the int it returns is passed on as
        // leftWidth.
        return super.constructUIBeforeChildren(g, viewVector, c,
                freeWidth, mIsPopup ? leftWidth: 
                    Screen.addViewToContainer(g, viewVector, mSpinner, freeWidth, freeWidth, leftWidth));
    }

    /**
     * Returns the position of the last enabled option carrying the selected attribute, or the
     * current mSelectedIndex when none does. For example, options A, B (disabled) and C (selected)
     * give labels [A, C] and return 1.
     */
    private int buildItemList(Node n) {
        ArrayList<Node> options = n.getElementsByTagName("option");
        int size = options.size();
        mItemValue.clear();
        mItemLabel.clear();
        int defaultPosition = mSelectedIndex;
        for (int i = 0; i < size; i++) {
            Element e = (Element) options.get(i);
            // Only the exact string "true" disables an option; any other value, such as
            // "disabled", leaves it enabled.
            if (!e.getAttribute("disabled", "false").equals("true")) {
                // Strip newlines and other invalid data from the option item.
                String displayValue = Utility.getText(e).replace("\n", " ")
                        .replace("\r", " ");
                mItemLabel.add(displayValue);
                mItemValue.add(e.getAttribute("value", displayValue));
                if (e.hasAttribute("selected"))
                {
                    // Position within the list of enabled items.
                    defaultPosition = mItemValue.size() - 1;
                }
            }
        }
        return defaultPosition;
    }

    /**
     * The dialog is created once, so the checked row and the title given here apply only at
     * creation; later changes reach it through onUpdateUI. Cancelling the dialog resets the index
     * through resetPopupIndex.
     */
    public void popup() 
    {
        if(mDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setSingleChoiceItems(mAdapter, mSelectedIndex, mOnClickListener);
            builder.setTitle(mTitle);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    resetPopupIndex();
                }
            });
            mDialog = builder.create();
        }
        mDialog.show();
    }
    
    public void preConstructUI(Context c, int width)
    {
        super.preConstructUI(c, width);
        
        mContext = c;
        mSelectedIndex = buildItemList(mElement);
        // The adapter feeds the dialog list directly in popup mode, so the rows need the
        // single-choice layout; the Spinner uses the plain item for its closed view and the
        // single-choice layout for its drop-down.
        int layoutId = android.R.layout.simple_spinner_item;
        if(mIsPopup){
            layoutId = android.R.layout.select_dialog_singlechoice;
        }
        mAdapter = new ArrayAdapter<String>(
                c, layoutId, mItemLabel);
        
        mAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        mAdapter.setNotifyOnChange(true);
        if(mIsPopup) {            
            addPopupElement();
        } else {
            mSpinner = new Spinner(c);            
            mSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            
            mSpinner.setAdapter(mAdapter);
            
            // Shows the default position found by buildItemList.
            mSpinner.setSelection(mSelectedIndex);
    
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
                {                
                    // Spinner mode only records the choice; unlike the dialog, it does not submit.
                    mSelectedIndex = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
    
            });
        }

        // A wf_value attribute takes precedence over the selected attribute, and it goes through
        // setValue, so a value that matches nothing leaves the index at -1.
        if(mElement.hasAttribute("wf_value")){
            setValue(mElement.getAttribute("wf_value"));
        }
    }

    @Override
    public synchronized void replaceContent(Node newContent)
    {
        super.replaceContent(newContent);
        mSelectedIndex = buildItemList(newContent);
        // The adapter was built over mItemLabel, which buildItemList refills in place, so
        // notifying it is enough to show the new labels.
        mAdapter.notifyDataSetChanged();
        // Keeps the old title when the new content has none.
        mTitle = newContent.getAttribute("title", mTitle);
        mUpdateUIHandler.updateUI(this);
    }
    
    @Override
    public void onUpdateUI() {
        // In popup mode nothing happens until popup has created the dialog; the index is applied
        // when the dialog is first built.
        if(mIsPopup) {
            if (mDialog != null) {
                mDialog.setTitle(mTitle);
                mDialog.getListView().setItemChecked(mSelectedIndex, true);
            }
        }else{
            if (mSpinner != null) {
                mSpinner.setSelection(mSelectedIndex);
            }
        }
    }
}
