/*
 * Shows an element's text as a marquee, one message per line of text, in a MarqueeTextView that is
 * built once on the first layout pass. Replacing content rewrites the element's children to a
 * single text node and refreshes the messages, and hide and show toggle the view's visibility
 * before the base handling. Until the view exists, setMessages does nothing.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.utils.Logging;

public class UIMarqueeTextElement extends UIElement {
	private MarqueeTextView mTextView;
	private UpdateUIHandler mUpdateUIHandler;	
	
	public UIMarqueeTextElement(Element element, UIElement parentUIElement, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mSupportReplaceContent = true;
		mIsBlock = false;
		mIsBlockContainer = false;
		mUpdateUIHandler=updateUIHandler;
		Logging.d("Marquee","Created");
	}
	
	public void setMessages() {
		if (mTextView != null) {
			String text = Utility.getText(mElement, true,true);
			Logging.d("Marquee",text);
			// String.split drops trailing empty strings, so "a\nb\n" gives two messages, while an
			// empty text still gives one empty message.
			String[] text_splitted = text.split("\n");
			ArrayList<String> messages = new ArrayList<String>(text_splitted.length);
			for(int i=0;i<text_splitted.length;i++)
			{
				messages.add(text_splitted[i]);
			}
			mTextView.setMessageList(messages);
		}
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, 
			Context context, int width, int widthLeft) {
		// The null guard keeps repeated layout passes from creating and adding a second view.
		if (mTextView == null) {
			mTextView = new MarqueeTextView(context, mUpdateUIHandler);
			// Only when the screen width constant is exactly 320 is the size passed without the
			// pixel unit, so it is read in the view's default unit.
			if(Screen.cWidth!=320)
			{
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mFontSize);
			}
			else
			{
				mTextView.setTextSize(mFontSize);
			}
			mTextView.setTextColor(mTextColor);
			mTextView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			setMessages();

			widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mTextView, width, width, widthLeft);
		}
	
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}
	
	@Override
	public void dispose() {
		if (mTextView != null) {
			// The view is destroyed before the reference is dropped; disposing an element that was
			// never laid out only runs the base cleanup.
			mTextView.destroy();
			mTextView = null;
		}
		super.dispose();
	}

    @Override
    public ArrayList<Node> getChildNodes() {
            // No child list is returned; the text is read straight from the element in
            // setMessages.
            return null;
    }

    public void replaceContent(Node node) {
            
            String txt = Utility.getText(node, true, false);
            // Children are replaced before setMessages is called, so the new text is what gets
            // split.
            mElement.mChildNodes.clear();
            mElement.mChildNodes.add(new TextNode(mElement.mDocument, txt));
            setMessages();
            super.replaceContent(node);
    }
    
    public void hide(){
		Logging.d("VISIBLE","HIDE");
		if (mTextView != null) {
			mTextView.setVisibility(View.INVISIBLE);
        }
        super.hide();
    }
    
    public void show(){
		Logging.d("VISIBLE","SHOW");
		if (mTextView != null) {
			mTextView.setVisibility(View.VISIBLE);
		}
		super.show();
    }
}
