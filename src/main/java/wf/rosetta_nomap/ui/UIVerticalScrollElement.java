package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.utils.Utils;

/**
 * Builds on the horizontal scroll element and reuses its fields for the nested content.
 */
public class UIVerticalScrollElement extends UIHorizontalScrollElement
{
	private ScrollView mSv = null;
	public UIVerticalScrollElement(Element element, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler,
			Hashtable<String, UIElement> uiElements, OnIntentListener in, 
			int[] counter,ArrayList<UIElement> disposeElements,
			Hashtable<String, TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements
			) 
	{
		super(element, parentUIElement, nav, updateUIHandler, uiElements, in, counter, disposeElements, idTextViews, idUIElements);
	}

	/**
	 * Constructs a new ScrollView with the given size.
	 * @param context
	 * @param width
	 * @param height
	 * @return
	 */
	private ScrollView constructSv(Context context, int width, int height) 
	{
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		return sv;
	}
	
	public ViewGroup constructUI(Context context, int width) 
	{
		//Only care at first div tag, #ignore all others
		Element divTag = getFirstDivTagFromChild();
		// Only the first div child is shown; without one nothing is built.
		if (divTag == null) return null;
		
		// A missing height gives -1, which LayoutParams treats as FILL_PARENT, so the view fills
		// its parent.
		int height = Utils.tryParse(mElement.getAttribute("height"), -1);
		//Construct scrolling view.
		mSv = constructSv(context, width, height);
		// The hide_scrollbar style turns the vertical scroll bar off.
		mSv.setVerticalScrollBarEnabled(!hasStyle("hide_scrollbar"));
		
		//Add vertically aligned elements to it
		ViewGroup page = 
			UIElement.constructVerticalContainer(context, width, mElement, null);
		
		page.addView(Screen.constructUIByElement(page, divTag, null, null, context, width, new int[] {width}, 
				Screen.TEXT_NORMAL, mFontSize, mTextColor, mNavigator, mUpdateUIHandler, mUIElements, mIntentor, 
				mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements ));
		
		//Add the vertically scrolling box to scroll view
		mSv.addView(page);
		
		// Runs after the content is attached to the scroll view.
		super.postConstructUI(context, width);

		return mSv;
	}
	
	public void dispose()
	{
		// Parent resources are released before the scroll view reference is dropped.
		super.dispose();
		mSv = null;
	}
}
