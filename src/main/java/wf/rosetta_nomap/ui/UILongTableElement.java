/*
 * Shows a table's rows inside a ListView instead of laying them all out directly.
 * constructUIBeforeChildren collects the tr rows, builds views up front for rows without wf_class
 * using the screen's shared registries, and gives the rows to an adapter whose getView calls
 * getViewAt. Rows that share a wf_class value use one pool of views per class. A pooled view with
 * no parent is reused after its wf_class nodes are refreshed through RosettaDataUpdate with the
 * registries saved with it. Otherwise a new view is built with its own registries. getChildNodes
 * returns null, so the rows are not offered as ordinary children.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.app.RosettaDataUpdate;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.utils.Utils;

public class UILongTableElement extends UITableElement {

	/**
	 * Pairs a pooled row view with the registries filled while it was built, so that later
	 * refreshes update that view's own widgets.
	 */
	private class ViewGroupBundle {
		private ChildBundle mBundle   = new ChildBundle();
		private ViewGroup   mViewGroup = null;
	}
	
	private class ChildBundle {
		/**
		 * Held in an array so that Screen.constructUIByElement can advance the count.
		 */
		public int[] mUIElementCounter = {0};
		public Hashtable<String, UIElement> mUIElements = new Hashtable<String, UIElement>();
		public ArrayList<UIElement> mDisposeElements = new ArrayList<UIElement>();
		public Hashtable<String, TextViewTextColor> mIDTextViews = new Hashtable<String, TextViewTextColor>();
		public Hashtable<String, UIElement> mIDUIElements = new Hashtable<String, UIElement>();
	}

	
	
	/**
	 * The row list that getViewAt and the adapter index into. It is set in
	 * constructUIBeforeChildren, which must run before either is used.
	 */
	private ArrayList<Node> mNodes;

    public OnNavigateListener mNavigator;
	public OnIntentListener   mIntentor;
	/**
	 * Holds one slot per row. A slot is null for wf_class rows and caches the built view for the
	 * others.
	 */
	public ArrayList<ViewGroup> mViewGroupsNoClass;
	
	private Hashtable<String, ArrayList<ViewGroupBundle>> mWfClassRows;

	public UILongTableElement(Element element, UIElement parent, OnNavigateListener navigator, UpdateUIHandler updateUIHandler, OnIntentListener intentor) {
		super(element, parent, navigator, updateUIHandler);
		
		mIntentor       = intentor;
	}
	
	public ArrayList<Node> getInternalChildNodes() {

		// The row list is cached in mRowNodes. When the table has a tbody, it holds the direct tr
		// children of the first tbody, otherwise the table's direct tr children. Each call also
		// removes mIgnoredTitle from the cached list.
		ArrayList<Node> result = mRowNodes;
		
		if( result == null ) {
			result = mElement.getElementsByTagNameInChildren("tbody");
			
			if(result.size() > 0){
				result = result.get(0).getElementsByTagNameInChildren("tr");
			}else{
				result = mElement.getElementsByTagNameInChildren("tr");
			}
			mRowNodes = result;
		}

		if(mIgnoredTitle != null) result.remove(mIgnoredTitle);

		return result;
		
	}
	
	@Override
	public ArrayList<Node> getChildNodes(){
		return null;
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentRowContainer, ArrayList<View> children, Context context,
		int containerWidth, int widthLeft) {
			
		int remainingWidth = super.constructUIBeforeChildren(currentRowContainer, children, context, containerWidth, widthLeft);
		
		mNodes = getInternalChildNodes();
			
		int len = mNodes.size();

		// Both caches are reset on each construction. They must exist before getViewAt runs,
		// because it writes into them.
		mViewGroupsNoClass = new ArrayList<ViewGroup>();
		mWfClassRows = new Hashtable<String, ArrayList<ViewGroupBundle>>();
		
		//construct UI for non-class elements
		for (int i = 0; i < len; i++) {
			
			Node n = mNodes.get(i);
			// A placeholder for every row, so getViewAt can call set(position) for any index.
			mViewGroupsNoClass.add(null);
			if( !n.hasAttribute("wf_class" ))
				getViewAt(i, context);
			
		}
		
		int height = 0;
		
		// An unparsable height keeps 0. The list is always 10 taller than the attribute, so
		// height="300" gives 310.
		if(mElement.hasAttribute("height")){
			height = Utils.tryParse(mElement.getAttribute("height"), height);
		}
		
		height +=10;
		
		CustomListView lv = new CustomListView(context, containerWidth, height);
		
		// Resource id 0 is passed because getView is overridden and builds the row views itself.
		CustomAdapter adapter = new CustomAdapter(context, 0, mNodes);
		
		lv.setAdapter(adapter);
		
		remainingWidth = Screen.addViewToContainer(currentRowContainer, children, lv, 
				-1, containerWidth, remainingWidth);
		
		return remainingWidth;
	}
	
	private class CustomListView extends ListView{
		public CustomListView(Context context, int width, int height){
			super(context);
			setLayoutParams(new ListView.LayoutParams(
					width , 
					height));
		}
		
	}
	
	/**
	 * Walks depth-first from n, including n itself. Each node with wf_class is added to the list,
	 * keyed in the hash by that value, and has its mId overwritten with it. A repeated value keeps
	 * the last node in the hash but every node in the list.
	 */
	public void addIdNodeInHashAndArray(Node n, Hashtable<String, Node> nodeHash, ArrayList<Node> idNodes){
		if( n.hasAttribute("wf_class" )){
			nodeHash.put( n.getAttribute("wf_class"), n);
			n.mId = n.getAttribute("wf_class");
			idNodes.add( n );
		}
		ArrayList<Node> children = n.mChildNodes;
		if( children != null ){
			int numChildren = children.size();
			for( int j = 0; j < numChildren; j++ ){
				addIdNodeInHashAndArray( children.get(j), nodeHash, idNodes );
			}
		}
	}
	
	public ViewGroup getViewAt(int position, Context c) {
		
		Node n = mNodes.get(position);
		boolean hasWfClass = n.hasAttribute("wf_class" );
		String wfc = n.getAttribute("wf_class");
		ViewGroup viewGroup = null;
		
		if( hasWfClass ){
			
			// The pool is created before it is read, so groups is non-null from here on.
			if( !mWfClassRows.containsKey(wfc) ){
				mWfClassRows.put(wfc, new ArrayList<ViewGroupBundle>());
			}
			
			ArrayList<ViewGroupBundle> groups = mWfClassRows.get(wfc);
			
			Log.d("asdf", wfc+ " "+(groups == null));
			if( groups != null ){
				Log.d("asdf", "searching" + groups.size());
				int len = groups.size();
				for( int j = 0; j < len; j++ ){
					
					ViewGroupBundle gr = groups.get(j);
					
					ChildBundle bundle = gr.mBundle;
					ViewGroup vg = gr.mViewGroup;
					
					Hashtable<String, Node> idNodesHash = new Hashtable<String, Node>();
					ArrayList<Node> idNodes = new ArrayList<Node>();
					
					addIdNodeInHashAndArray(n, idNodesHash, idNodes);
					
					// reuse a row view of the same class that is not currently attached
					if( vg.getParent() == null ){
						
						// This requires the update handler to be a RosettaController, otherwise
						// the cast throws ClassCastException.
						RosettaDataUpdate dataUpdate = new RosettaDataUpdate((RosettaController)mUpdateUIHandler);
	    	
				    	int numChilds = idNodes.size();
				    	for (int numChildsIter = 0; numChildsIter < numChilds; numChildsIter++)
				    	{
				    		dataUpdate.updateData(idNodes.get(numChildsIter), bundle.mIDTextViews, bundle.mIDUIElements, idNodesHash);
				    	}
				    	
				    	dataUpdate.dispose();
				    	
						return vg;
					}
					
					Log.d("asdf", " " + (vg.getParent() == null));
				}
			} else {
				groups = new ArrayList<ViewGroupBundle>();
				mWfClassRows.put(wfc, groups);
			}
			
			Log.d("asdf", "creating "+position);
			
			ChildBundle bundle = new ChildBundle();
			
			// A new class view gets its own fresh registries instead of the screen's, so a later
			// reuse refreshes only this view's widgets.
			viewGroup = UIElement.constructVerticalContainer(c, mWidth, mElement, this);
			
			Screen.constructUIByElement(viewGroup, (Element)n, this, null, c, mWidth, new int[] { mWidth }, Screen.TEXT_NORMAL, mFontSize, mTextColor, mNav, mUpdateUIHandler, bundle.mUIElements, mIntentor, bundle.mUIElementCounter, bundle.mDisposeElements, bundle.mIDTextViews, bundle.mIDUIElements);
			
			ViewGroupBundle gr = new ViewGroupBundle();
			
			gr.mBundle    = bundle;
			gr.mViewGroup = viewGroup;
			
			groups.add(gr);
			
			mWfClassRows.put(wfc, groups);
			
			viewGroup.setLayoutParams(
					new ListView.LayoutParams(mWidth, ListView.LayoutParams.WRAP_CONTENT));

		} else {	
			// A row without wf_class is built once, with the screen-wide registries, and then
			// served from the cache.
			viewGroup = mViewGroupsNoClass.get(position);
			if( viewGroup == null ) {
				viewGroup = UIElement.constructVerticalContainer(c, mWidth, mElement, this);
				Screen.constructUIByElement(viewGroup, (Element)n, this, null, c, mWidth, new int[] { mWidth }, Screen.TEXT_NORMAL, mFontSize, mTextColor, mNav, mUpdateUIHandler, mElement.mDocument.mScreen.mUIElements, mIntentor, mElement.mDocument.mScreen.mUIElementCounter, mElement.mDocument.mScreen.mDisposeElements, mElement.mDocument.mScreen.mIDTextViews, mElement.mDocument.mScreen.mIDUIElements);
				
				viewGroup.setLayoutParams(
						new ListView.LayoutParams(mWidth, ListView.LayoutParams.WRAP_CONTENT));
			}
			mViewGroupsNoClass.set( position, viewGroup);
		}

		return viewGroup;
		
	}
	
	private class CustomAdapter extends ArrayAdapter<Node> {

		public CustomAdapter(Context c, int textViewResId, ArrayList<Node> list){
			super( c, textViewResId, list );
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewGroup viewGroup = null;
			
			if( position >= UILongTableElement.this.mNodes.size() ){
				viewGroup = new LinearLayout(getContext());
				
				viewGroup.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			}else{
				viewGroup = UILongTableElement.this.getViewAt(position, getContext() );
			}
			
			return viewGroup;
		}
		
	}
}
