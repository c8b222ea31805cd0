/*
 * Creates custom views by reflection and tracks the live ones. Simple class names registered
 * through addCustomViewInFactory are resolved in this package and tried in registration order.
 * getCustomView builds the first class whose static checkModuleId accepts the element, or falls
 * back to a placeholder view. performAction calls each class's static performGetAction until one
 * returns something other than METHOD_NOT_EXECUTED. The static performGetAction and
 * performPostAction find a live view by module id in a static list. CustomView constructors add to
 * that list and UICustomViewElement.dispose removes from it.
 */
package wf.rosetta_nomap.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.UpdateUIHandler;

public class CustomViewFactory {
    public static final String TAG = "HYBRID_MODEL";
    public static final String CUSTOM_ACTION_HOST = "custom_action";
    public static final String CUSTOM_ACTION_METHOD_NAME = "performGetAction";
    public static final String CUSTOM_METHOD_NOT_FOUND_MESSAGE = "No custom method declared";
    /**
     * Result codes returned by performAction and by the classes' static performGetAction methods.
     */
    public static final int ABORT_NAVIGATION = 240;
    public static final int CONTINUE_NAVIGATION = 241;
    public static final int CUSTOM_METHOD_NOT_FOUND = 242;
    public static final int METHOD_NOT_EXECUTED = 243;
    
    private static CustomViewFactory sInstance = new CustomViewFactory();
    private final static String PACKAGE = "wf.rosetta_nomap.ui.custom";

    /**
     * Static, so it is shared across all factory use; it may hold several views with the same
     * module id.
     */
    private static ArrayList<CustomView> sViewList = new ArrayList<CustomView>();
    /**
     * Registration order is the order of trial; duplicate names are ignored.
     */
    private ArrayList<String> mClassNames = new ArrayList<String>();

    public static CustomViewFactory getInstance() {
        return sInstance;
    }

    /**
     * Returns null for an unknown name after printing the stack trace, and callers skip that
     * class.
     */
    public static Class getClass(String className) {
        Class tempClass = null;
        try {
            tempClass = Class.forName(PACKAGE + "." + className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return tempClass;
    }

    public int performAction(Uri u, Element el, Activity act, OnNavigateListener nav) {
        int len = mClassNames.size();
        for (int i = 0; i < len; i++) {
            String currentClassName = mClassNames.get(i);
            Class tempClass = getClass(currentClassName);
            if (tempClass != null) {
                try {
                    Method actionMethod = tempClass.getMethod(CUSTOM_ACTION_METHOD_NAME,Uri.class, Element.class, Activity.class, OnNavigateListener.class);
                    // The method is invoked with a null target, so it must be static and return an
                    // Integer. A class without that signature throws NoSuchMethodException and is
                    // skipped.
                    Integer result = (Integer) actionMethod.invoke(null, u, el, act, nav);
                    if (result != METHOD_NOT_EXECUTED) {
                        return result;
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no class is registered, or when every class failed or returned
        // METHOD_NOT_EXECUTED.
        Log.e(TAG, CUSTOM_METHOD_NOT_FOUND_MESSAGE + ":" + u);
        return CustomViewFactory.CUSTOM_METHOD_NOT_FOUND;
    }

    public CustomView getCustomView(Context context, Element el, UpdateUIHandler updateUIHandler, OnNavigateListener nav, int width) {
        int len = mClassNames.size();
        for (int i = 0; i < len; i++) {
            String currentClassName = mClassNames.get(i);
            try {
                boolean isValid = false;
                Class tempClass = getClass(currentClassName);
                if (tempClass != null) {
                    // getMethod also finds inherited public static methods, so a subclass without
                    // its own checkModuleId gets CustomView's, which returns false.
                    Method validMethod = tempClass.getMethod("checkModuleId", Element.class);
                    isValid = (Boolean) (validMethod.invoke(null, el));

                    if (isValid == true) { // only construct if it's valid
                        // A class must declare a public constructor with exactly this parameter
                        // list; otherwise the exception is caught and the next class is tried.
                        Class [] partypes = new Class[] { Context.class, Element.class, UpdateUIHandler.class, OnNavigateListener.class, int.class};
                        Constructor ct = tempClass.getConstructor(partypes);
                        Object[] arglist = new Object[] {context, el, updateUIHandler, nav, width};
                        CustomView view = (CustomView)ct.newInstance(arglist);
                        // The new view gets its update request before it is returned.
                        updateUIHandler.updateUI(view);
                        return view;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return createUnknownCustomView(context, el, updateUIHandler, nav, width);
    }

    public CustomView createUnknownCustomView(Context context, Element el, UpdateUIHandler updateUIHandler, OnNavigateListener nav, int width) {
        // The placeholder also registers itself in sViewList, with the module id read from the
        // element.
        CustomView unknownView = new CustomView(context, el, updateUIHandler, nav, width);
        TextView tv = new TextView(context);
        tv.setText("unknown custom view: " + el.getAttribute(CustomView.ID_ATTRIBUTE_KEY, ""));
        unknownView.addView(tv);
        return unknownView;
    }

    public void addCustomViewInFactory(String className) {
        if (mClassNames.indexOf(className) == -1) {
            mClassNames.add(className);
        }
    }

    // The following calls are delegations to CustomView without actually parsing the Element
    public static boolean performGetAction(Uri u, Element el, Hashtable<String, String> hash) {
        // Without a live view for the element's module id, navigation continues (true).
        CustomView v = getCustomView(el.getAttribute(CustomView.ID_ATTRIBUTE_KEY, ""));
        return (v != null ? v.performGetAction(u, el, hash) : true); 
    }

    public static HttpEntity performPostAction(Uri u, HttpEntity entity, Element el) {
        CustomView v = getCustomView(el.getAttribute(CustomView.ID_ATTRIBUTE_KEY, ""));
        return (v != null ? v.performPostAction(u, entity, el) : entity);
    }

    public static void addView(CustomView customView) {
        sViewList.add(customView);
    }

    public static void removeView(CustomView customView) {
        sViewList.remove(customView);
    }

    /**
     * Linear scan that returns the first view whose id matches. An element without the attribute
     * looks up "", which matches views built from such elements.
     */
    public static CustomView getCustomView(String id) {
        int len = sViewList.size();
        for (int i = 0; i < len; i++) {
            CustomView view = sViewList.get(i);
            if (view.getModuleId().equals(id)) {
                return view;
            }
        }
        return null;
    }
}
