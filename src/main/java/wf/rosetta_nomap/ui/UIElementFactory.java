/*
 * Maps a parsed html Element to the UIElement subclass that renders it, choosing by the
 * lower-cased tag name and, for a, input and div, by the type or wf_type attribute. Tags with no
 * branch here are offered to the registered custom factories in registration order, and if nothing
 * is produced a plain UIElement is made. Form fields (input, select, textarea) are also stored in
 * aUIElements under a running number kept in the one-slot aUIElementCounter array, which is then
 * incremented, so numbering carries across calls that share the array. Every element returned is
 * appended to paramDisposeElements, and getInstance hands out one lazily created shared factory.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.utils.Logging;

/**
 * Creates the UIElement matching each html Element, falling back
 * to any registered custom UIElement factories
 */
public class UIElementFactory
{
	// All subclasses of UIElementFactory must use this 
	// singleton instance
	protected static UIElementFactory cSingleton = null;
	
	// Synchronized so that multiple threads don't try to
	// init the cSingleton variable at once
	public static synchronized UIElementFactory getInstance()
	{
		// Lazy creation: the first call builds the factory and stores it in cSingleton, and later
		// calls return that same object; because the method is synchronized, two threads cannot
		// both see null and each build one.
		UIElementFactory ret = null;
		
		// Check if current singleton has been initialized, if
		// so use it, otherwise create it and use it
		if (cSingleton != null)
		{
			ret = cSingleton;
		}
		else
		{
			cSingleton = new UIElementFactory();
			
			ret = cSingleton;
		}
		
		return ret;
	}
	
	
	// List of factories needed for creating any custom UIElements
	// added via the addCustomUIElementFactory method
	private static ArrayList<UIElementFactory> sCustomUIElementFactories = 
			new ArrayList<UIElementFactory>();
	
	/**
	 * Builds a fresh UITabWidget on every call, passing each argument through unchanged, including
	 * aStartIndex.
	 */
	public UITabWidget getUITabWidget(
			Context context,
			RosettaController paramController, 
			Element paramElement,
			ArrayList<ArrayList<String>> paramCSSUris,
			ArrayList<ArrayList<Integer>> paramDocsToRefreshs,
			ArrayList<ArrayList<Bundle>> paramSubmitBundles,
			int aStartIndex
			)
	{
		return new UITabWidget(context, paramController, 
				paramElement, paramCSSUris, paramDocsToRefreshs,
				paramSubmitBundles, aStartIndex);
	}
	
	/**
	 * Create the UIElement for the given params; tags not handled
	 * here are passed to the custom UIElement factories
	 * 
	 * @param paramElement
	 * Element that needs to have a UIElement object created for it
	 * 
	 * @param paramParentUIElement
	 * Parent UIElement at the next level above the current UIElement
	 * 
	 * @return UIElement
	 * Newly created UIElement
	 * 
	 */
	public UIElement createUIElement(
		Element paramElement,
		UIElement paramParentUIElement,
		OnNavigateListener paramNavigator,
		UpdateUIHandler aUpdateUIHandler,
		Hashtable<String, UIElement> aUIElements,
		OnIntentListener aIntentListener,
		int[] aUIElementCounter,
		ArrayList<UIElement> paramDisposeElements,
		Hashtable<String, TextViewTextColor> aIDToTextViews,
		Hashtable<String, UIElement> aIDToUIElements
	){
		
		// Stays null when no branch below makes an element, for example a div whose wf_type is not
		// listed; the check after the branches then supplies a plain UIElement.
		UIElement uiElement = null;
		
		// Tag names are compared lower-cased, so TABLE and table pick the same class; attribute
		// values are compared with equalsIgnoreCase in some branches and with case-sensitive
		// equals in others.
		String nn = paramElement.mName.toLowerCase();
				
		if (nn.equals("table"))
		{
			uiElement = new UITableElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("tr"))
		{
			// Rows, iframes and the scroll containers are the branches given the shared tables,
			// counter and dispose list; cells, tables and images get only the navigator and update
			// handler.
			uiElement = new UITableRowElement(paramElement, paramParentUIElement, paramNavigator, 
					aUpdateUIHandler, aUIElements, aIntentListener, aUIElementCounter, paramDisposeElements, aIDToTextViews, aIDToUIElements);
		}
		else if (nn.equals("td") || nn.equals("th"))
		{
			uiElement = new UITableCellElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("img"))
		{
			uiElement = new UIImageElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("form"))
		{
			uiElement = new UIFormElement(paramElement, paramParentUIElement, paramNavigator);
		}
		else if (nn.equals("a"))
		{
			// Only a wf_type of stop_audio_button, in any case, gives the stop-audio button; every
			// other a tag, with or without wf_type, becomes a link.
			if (	paramElement.hasAttribute("wf_type") 
				&& 	paramElement.getAttribute("wf_type").equalsIgnoreCase("stop_audio_button"))
			{
				uiElement = new UIStopAudioButton(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
			}
			else uiElement = new UILinkElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("audio"))
		{
			uiElement = new UIAudioElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("iframe"))
		{
			uiElement = new UIIFrameElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler, 
					aUIElements, aIntentListener, aUIElementCounter, paramDisposeElements, aIDToTextViews, aIDToUIElements);
		}
		else if (nn.equals("input"))
		{
			// An input without a type is a text input, as in HTML.
			String t = paramElement.getAttribute("type", "text");
			
			// type is matched ignoring case, so type="Submit" reaches the submit branch.
			if (t.equalsIgnoreCase("text"))
			{
				// Defaulted so the comparison below has a non-null string to test when wf_type is
				// absent.
				String sourceType = "";
				if (paramElement.hasAttribute("wf_type")) 
					sourceType = paramElement.getAttribute("wf_type");
				
				// Compared case-sensitively: wf_type="Barcode" falls through to a plain text
				// input.
				if (sourceType.equals("barcode"))
				{
					// Each field is given the counter's current value, which is also the key it is
					// stored under after the type branches.
					uiElement = new UIBarcodeElement(paramElement, paramParentUIElement, "barcode", aUIElementCounter[0], aIntentListener, aUpdateUIHandler);
				}
				else uiElement = new UITextInputElement(paramElement, paramParentUIElement, "text", aUIElementCounter[0], aUpdateUIHandler);
			}
			else if (t.equalsIgnoreCase("range"))
			{
				uiElement = new UIRangeInputElement(paramElement, paramParentUIElement, "range", aUIElementCounter[0], aUpdateUIHandler);
			}
			else if (t.equalsIgnoreCase("submit"))
			{
				uiElement = new UISubmitInputElement(paramElement, paramParentUIElement, "submit", aUIElementCounter[0], aUpdateUIHandler);
			}
			else if (t.equalsIgnoreCase("hidden"))
			{
				uiElement = new UIHiddenInputElement(paramElement, paramParentUIElement, "hidden", aUIElementCounter[0]);
			}
			else if (t.equalsIgnoreCase("password"))
			{
				uiElement = new UIPasswordInputElement(paramElement, paramParentUIElement, "password", aUIElementCounter[0], aUpdateUIHandler);
			}
			else if (t.equalsIgnoreCase("checkbox"))
			{
				uiElement = new UICheckboxInputElement(paramElement, paramParentUIElement, "checkbox", aUIElementCounter[0]);
			}
			else if (t.equalsIgnoreCase("radio"))
			{
				uiElement = new UIRadioInputElement(paramElement, paramParentUIElement, "radio", aUIElementCounter[0]);
			}
			else if (t.equalsIgnoreCase("file"))
			{
				String sourceType = "";
				if (paramElement.hasAttribute("wf_type")) sourceType = paramElement.getAttribute("wf_type");
				// Unlike barcode, camera is matched ignoring case.
				if (sourceType.equalsIgnoreCase("camera"))
				{
					uiElement = new UICameraInputElement(paramElement, paramParentUIElement, "file", aUIElementCounter[0], aIntentListener, aUpdateUIHandler);
				}
				else uiElement = new UIFileInputElement(paramElement, paramParentUIElement, "file", aUIElementCounter[0], aIntentListener, aUpdateUIHandler);
			}
			else if (t.equalsIgnoreCase("date"))
			{
				uiElement = new UIDateInputElement(paramElement, paramParentUIElement, "date", aUIElementCounter[0], aUpdateUIHandler);
			}
			else if (t.equalsIgnoreCase("contact"))
			{
				uiElement = new UIContactInputElement(paramElement, paramParentUIElement, "contact", aUIElementCounter[0], aIntentListener, aUpdateUIHandler);
			}
			else
			{
				// Unknown types become plain text inputs
				uiElement = new UITextInputElement(paramElement, paramParentUIElement, "text", aUIElementCounter[0], aUpdateUIHandler);
			}
			// Reached by every input type, hidden ones included. Example: with
			// aUIElementCounter[0] at 3, the field was built with number 3, is stored under "3",
			// and the slot becomes 4 for the next field.
			aUIElements.put(Integer.toString(aUIElementCounter[0]), uiElement);
			aUIElementCounter[0]++;
		}
		else if (nn.equals("select"))
		{
			// select and textarea are numbered and stored the same way as input.
			uiElement = new UISelectInputElement(paramElement, paramParentUIElement, "select", aUIElementCounter[0], aUpdateUIHandler);
			aUIElements.put(Integer.toString(aUIElementCounter[0]), uiElement);
			aUIElementCounter[0]++;
		}
		else if (nn.equals("textarea"))
		{			
			uiElement = new UITextareaElement(paramElement, paramParentUIElement, "textarea", aUIElementCounter[0], aUpdateUIHandler);
			aUIElements.put(Integer.toString(aUIElementCounter[0]), uiElement);
			aUIElementCounter[0]++;
		}
		else if (nn.equals("div"))
		{
			// A div with no wf_type is a UIDivElement; a div whose wf_type matches none of the
			// names below gets a plain UIElement from the fallback, not a custom factory.
			if (paramElement.hasAttribute("wf_type"))
			{
				String type = paramElement.getAttribute("wf_type");
				
				if (type.equals("toolbar_embedded"))
				{
					uiElement = new UIEmbeddedToolbarElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler, aIDToTextViews, aIDToUIElements);
				}
				else if (type.equals("webview") || type.equals("web"))
				{
					uiElement = new UIWebViewElement(paramElement, paramParentUIElement, paramNavigator, aIntentListener, aUpdateUIHandler);
				}
				else if (type.equals("album"))
				{
					uiElement = new UIAlbumElement(paramElement, paramParentUIElement, aUpdateUIHandler);
				}
				else if( type.equals("overlay_lr_toolbar_widget"))
				{
					uiElement = new UIOverlayLRToolbarElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
				}
				else if (type.equals("horizontal_scroll"))
				{
					uiElement = new UIHorizontalScrollElement(paramElement, paramParentUIElement, paramNavigator,
							aUpdateUIHandler, aUIElements, aIntentListener, aUIElementCounter, paramDisposeElements, 
							aIDToTextViews, aIDToUIElements);
				}
				else if (type.equals("vertical_scroll"))
				{
					uiElement = new UIVerticalScrollElement(paramElement, paramParentUIElement, paramNavigator, 
							aUpdateUIHandler, aUIElements, aIntentListener, aUIElementCounter, paramDisposeElements, 
							aIDToTextViews, aIDToUIElements);
				}
				else if (type.equals("time"))
				{
					uiElement = new UITimeElement(paramElement, paramParentUIElement, aUpdateUIHandler);
				}
				else if (type.equals("marquee"))
				{
					uiElement = new UIMarqueeTextElement(paramElement, paramParentUIElement, aUpdateUIHandler);
				}
			}
			else uiElement = new UIDivElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("smartad"))
		{			
			uiElement = new UISmartAdElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("wf_titlebar") && UI.HasTitleBar)
		{
			// When UI.HasTitleBar is false, wf_titlebar matches no branch and is offered to the
			// custom factories.
			uiElement = new UITitleBarElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler);
		}
		else if (nn.equals("wf_menu"))
		{
			uiElement = new UIMenuElement(paramElement, paramParentUIElement);
		}
		else if (nn.equals("wf_album"))
		{
			uiElement = new UIAlbumElement(paramElement, paramParentUIElement, aUpdateUIHandler);
		}
		else if (nn.equals("wf_web"))
		{
			uiElement = new UIWebViewElement(paramElement, paramParentUIElement, paramNavigator, aIntentListener, aUpdateUIHandler);
		}
		else if (nn.equals("wf_toolbar"))
		{
			uiElement = new UIEmbeddedToolbarElement(paramElement, paramParentUIElement, paramNavigator, aUpdateUIHandler, aIDToTextViews, aIDToUIElements);
		}
		else if (nn.equals("mobider_ad"))
		{
			uiElement = new UIMobiderAd(paramElement, paramParentUIElement, aUpdateUIHandler);
		}
		else 
		{
			// Create a custom UI element
			uiElement = createCustomUIElement(
							paramElement,
							paramParentUIElement,
							paramNavigator,
							aUpdateUIHandler,
							aUIElements,
							aIntentListener,
							aUIElementCounter,
							paramDisposeElements,
							aIDToTextViews,
							aIDToUIElements
						);
		}
		
		// Covers both an unlisted div wf_type and custom factories that all return null, including
		// the case where none are registered.
		if (uiElement == null)
		{
			uiElement = new UIElement(paramElement, paramParentUIElement);
			// body has no branch above, so it reaches this point unless a custom factory returned
			// an element for it; its separator_color style is written onto the owning document.
			if ( nn.equals("body") && uiElement.hasStyle("separator_color") )
			{
				Logging.d("Separator","Has Color: " + uiElement.getStyle("separator_color"));
				// An unrecognised colour string leaves the separator colour unchanged.
				paramElement.mDocument.mSeparatorColor = uiElement.parseBgColor(uiElement.getStyle("separator_color"), paramElement.mDocument.mSeparatorColor);
				Logging.d("Separator","Has Color: " + Integer.toString(paramElement.mDocument.mSeparatorColor));
			}
		}
		
		// Every element returned from here is put on the dispose list.
		paramDisposeElements.add(uiElement);
		return uiElement;
	}
	
	
	
	/**
	 * Register a custom UIElement factory which is consulted by the
	 * createUIElement method above
	 * 
	 * @param aCustomUIElementFactory 
	 */
	public static void addCustomUIElementFactory(UIElementFactory aCustomUIElementFactory)
	{
		// Add the new custom UIElement factory
		sCustomUIElementFactories.add(aCustomUIElementFactory);
	}
	
	
	/**
	 * Private helper method to create any custom UIElements added
	 * via the addCustomUIElementFactory method
	 * @param paramElement
	 * @param paramParentUIElement
	 * @param aOnNavigateListener
	 * @param aUpdateUIHandler
	 * @param aUIElements
	 * @param aOnIntentListener
	 * @param aUIElementCounter
	 * @param paramDisposeElements
	 * @param aIDToTextViews
	 * @param aIDToUIElements
	 * @return the first non-null UIElement of the custom factories, or null
	 */
	private UIElement createCustomUIElement(
			 Element paramElement
			,UIElement paramParentUIElement
			,OnNavigateListener aOnNavigateListener
			,UpdateUIHandler aUpdateUIHandler
			,Hashtable<String, UIElement> aUIElements
			,OnIntentListener aOnIntentListener
			,int[] aUIElementCounter
			,ArrayList<UIElement> paramDisposeElements
			,Hashtable<String, TextViewTextColor> aIDToTextViews
			,Hashtable<String, UIElement> aIDToUIElements
			)
	{
		// The loop condition stops at the first factory that returns non-null, so factories
		// registered earlier win; with no factories registered the method returns null.
		UIElement retUIElement = null;
		
		// Try the custom UIElement Factories in order
		int numCustomFactories = sCustomUIElementFactories.size();
		for( int i=0; 
				 (i<numCustomFactories && retUIElement == null);
				 i++ )
		{
			// Each custom factory gets the same counter array and tables, so any fields it numbers
			// continue the shared sequence.
			retUIElement = 
				sCustomUIElementFactories.get(i).createUIElement(
					 paramElement
					,paramParentUIElement
					,aOnNavigateListener
					,aUpdateUIHandler
					,aUIElements
					,aOnIntentListener
					,aUIElementCounter
					,paramDisposeElements
					,aIDToTextViews
					,aIDToUIElements
					);
		}
		
		// Return the custom UIElement object
		return retUIElement;
	}

}
