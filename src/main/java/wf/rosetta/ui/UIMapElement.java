/*
 * Shows a map inside a generated page with a pin for each link that carries a geo location, and
 * follows a link when its pin is tapped. The constructor registers the element as its document's
 * map element. preConstructUI reads the center, zoom and links from the markup. constructUI
 * returns an empty container and asks the update handler to call onUpdateUI, which fills the
 * container with the shared MapView and zoom buttons. Center and zoom can be saved, restored and
 * exchanged as a "latE6,lngE6,zoom" string.
 */
package wf.rosetta.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.OnUpdateUIListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UILinkElement;
import wf.rosetta_nomap.ui.UpdateUIHandler;

public class UIMapElement extends UIElement implements OnUpdateUIListener {
	/**
	 * Holds links in the same order as the overlay's items, so a tap index on the overlay picks
	 * the matching link.
	 */
	private ArrayList<UILinkElement> mLinks;

	private Context mContext;
	private OnNavigateListener mNavigator;

	/**
	 * Center and zoom as read from the markup; they are applied when the map view is first
	 * attached.
	 */
	public GeoPoint mInitialCenter;
	public int mInitialZoom;

	/**
	 * The last saved or set center and zoom; getValue reports these values, not the live map.
	 */
	public GeoPoint mCenterState;
	public int mZoomState;

	public MapView mMapView;
	public ZoomControls mZoomControl;
	public SitesOverlay mFlagPointsOverlay;

	/**
	 * One MapView shared by every instance and handed out by getMapView.
	 */
	public static MapView sMapViewSingleton = null;

	private RelativeLayout mContainer;
	private UpdateUIHandler mUpdateUIHandler;

	/**
	 * A reused view is stripped first: its overlays are cleared and it is detached from any
	 * parent, because a view can have only one parent. On the first call the view is created with
	 * the configured API key.
	 */
	public static synchronized MapView getMapView(Context context) {
		MapView mapView;
		if (sMapViewSingleton != null) {
			sMapViewSingleton.getOverlays().clear();
			ViewGroup parent = (ViewGroup) sMapViewSingleton.getParent();
			if (parent != null)
				parent.removeView(sMapViewSingleton);
			mapView = sMapViewSingleton;
		} else {
			sMapViewSingleton = new MapView(context, UI.GMapApiKey);
			mapView = sMapViewSingleton;
		}
		return mapView;
	}

	public UIMapElement(Element element, UIElement parentUIElement, int counter,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mNavigator = nav;
		mUpdateUIHandler = updateUIHandler;
		element.mDocument.mMapElement = this;
	}

	/**
	 * Expects "lat,lng" in degrees and converts each part to integer microdegrees, truncating
	 * toward zero; for example, "12.5,-3.25" gives 12500000 and -3250000. Input without a comma,
	 * or with a part that is not a number, throws.
	 */
	public static GeoPoint parseLatLng(String latLng) {
		String[] coords = latLng.split(",");
		int lat = (int) (Double.parseDouble(coords[0]) * 1000000);
		int lng = (int) (Double.parseDouble(coords[1]) * 1000000);
		return new GeoPoint(lat, lng);
	}

	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		mContext = context;

		String centerAttr = mElement.getAttribute("wf_map_center");
		// Variables in the center attribute are expanded against the document's base URI before
		// parsing.
		mInitialCenter = parseLatLng(Variable.replace(centerAttr,
				mElement.mDocument.mBaseUri));
		mCenterState = mInitialCenter;

		// Zoom defaults to 17 when the attribute is absent.
		if (mElement.hasAttribute("wf_map_zoom"))
			mInitialZoom = Integer
					.parseInt(mElement.getAttribute("wf_map_zoom"));
		else
			mInitialZoom = 17;

		mZoomState = mInitialZoom;

		ArrayList<Node> atags = mElement.getElementsByTagName("a");
		int length = atags.size();
		// Without any a tags, no overlay is created and mLinks stays null.
		if (length > 0) {
			mLinks = new ArrayList<UILinkElement>(length);
			Drawable marker = context.getResources().getDrawable(
					UI.PinResId);
			// The default pin's bounds also set the size given to the hide_flag markers below.
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
					.getIntrinsicHeight());

			mFlagPointsOverlay = new SitesOverlay(this, marker, length);

			for (int i = 0; i < length; i++) {
				Node atag = atags.get(i);
				UILinkElement link = new UILinkElement((Element) atag, this,
						mNavigator, mUpdateUIHandler);
				// Only links with wf_geo_location get a pin and a slot in mLinks, which keeps the
				// two lists aligned by index.
				if (atag.hasAttribute("wf_geo_location")) {
					GeoPoint g = parseLatLng(Variable.replace(atag
							.getAttribute("wf_geo_location"),
							mElement.mDocument.mBaseUri));
					OverlayItem item = new OverlayItem(g, link.getLinkText(), "");

					Bitmap icon = link.getIcon();
					Drawable itemMarker = null;
					// hide_flag replaces the pin with the link's icon, or with a transparent image
					// when there is no icon; either one is sized like the default pin.
					if (link.hasStyle("hide_flag")) {
						if (icon == null) {
							itemMarker = context.getResources().getDrawable(
									UI.TransparentResId);
							itemMarker.setBounds(0, 0, marker
									.getIntrinsicWidth(), marker
									.getIntrinsicHeight());
						} else {
							itemMarker = new BitmapDrawable(icon);
							itemMarker.setBounds(0, 0, marker
									.getIntrinsicWidth(), marker
									.getIntrinsicHeight());
						}
						item.setMarker(itemMarker);
					}
					// A null itemMarker keeps the overlay's default pin.
					mFlagPointsOverlay.addItem(item, itemMarker);

					mLinks.add(link);
				}
			}
		}
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {

		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mContainer = container;

		mView = container;

		// Filling the container is deferred to onUpdateUI through the handler.
		if (mUpdateUIHandler != null)
			mUpdateUIHandler.updateUI(this);

		return container;
	}

	/**
	 * The mMapView check makes the body run once per element. It centers and zooms the shared view
	 * from the markup, adds this element's pins, fills the container, and lays out the zoom
	 * buttons centered on the map's bottom edge.
	 */
	public synchronized void onUpdateUI() {
		if (mMapView == null) {
			mMapView = getMapView(mContext);
			mZoomControl = new ZoomControls(mContext);
			mZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mMapView.getController().zoomIn();
				}
			});
			mZoomControl
					.setOnZoomOutClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mMapView.getController().zoomOut();
						}
					});
			mMapView.getController().setCenter(mInitialCenter);
			mMapView.getController().setZoom(mInitialZoom);

			mMapView.setEnabled(true);
			mMapView.setClickable(true);
			// The id lets the zoom row's ALIGN_BOTTOM rule refer to the map view.
			mMapView.setId(982758);
			if (mFlagPointsOverlay != null)
				mMapView.getOverlays().add(mFlagPointsOverlay);

			mContainer.addView(mMapView, RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			LinearLayout ll = new LinearLayout(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, 982758);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ll.setLayoutParams(params);
			ll.addView(mZoomControl);
			mContainer.addView(ll);
		}
	}

	/**
	 * Requires the map view to have been attached by onUpdateUI first.
	 */
	public void saveMapStates() {
		mCenterState = mMapView.getMapCenter();
		mZoomState = mMapView.getZoomLevel();
	}

	/**
	 * Takes the shared view back, which clears overlays added by any other element, then applies
	 * the saved center and zoom and re-adds this element's pins. Adding at index 0 places the map
	 * beneath the container's other children.
	 */
	public void restoreMapStates() {
		MapView mapView = getMapView(mContext);
		mapView.getController().setCenter(mCenterState);
		mapView.getController().setZoom(mZoomState);
		if (mFlagPointsOverlay != null)
			mapView.getOverlays().add(mFlagPointsOverlay);
		mContainer.addView(mapView, 0);
	}

	/**
	 * For example, a center of 12500000,-3250000 at zoom 17 gives "12500000,-3250000,17".
	 */
	public String getValue() {
		return Integer.toString(mCenterState.getLatitudeE6()) + ","
				+ Integer.toString(mCenterState.getLongitudeE6()) + ","
				+ Integer.toString(mZoomState);
	}

	/**
	 * Parses the format that getValue produces and immediately reattaches the map in that state.
	 */
	public void setValue(Object value) {
		String[] values = ((String) value).split(",");
		mCenterState = new GeoPoint(Integer.parseInt(values[0]), Integer
				.parseInt(values[1]));
		mZoomState = Integer.parseInt(values[2]);
		restoreMapStates();
	}

	public ArrayList<Node> getChildNodes() {
		return null;
	}

	/**
	 * The index comes from a pin tap; a link without an href is ignored.
	 */
	public void navigate(int index) {
		UILinkElement link = mLinks.get(index);

		if (link.mElement.hasAttribute("href"))
			link.onClick(null);
	}

	/**
	 * Draws the pins and, above each pin with a non-blank title, a rounded label box. Every added
	 * item triggers a repopulate.
	 */
	public class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		public ArrayList<OverlayItem> mItems;
		private Drawable mMarker;
		private UIMapElement mMapElement;
		private Paint mInnerPaint, mBorderPaint;
		private TextPaint mTextPaint;
		private final static int INFO_WINDOW_HEIGHT = 25;
		private final static int TEXT_OFFSET_X = 10;
		private final static int TEXT_OFFSET_Y = 19;

		public SitesOverlay(UIMapElement mapEl, Drawable marker, int numItems) {
			super(marker);
			mItems = new ArrayList<OverlayItem>(numItems);
			mMarker = marker;
			mMapElement = mapEl;

			// Aligns the default marker so that its bottom center sits on the geo point.
			boundCenterBottom(mMarker);

			mInnerPaint = new Paint();
			// Labels use a translucent dark fill with a white border and white text.
			mInnerPaint.setARGB(225, 75, 75, 75);
			mInnerPaint.setAntiAlias(true);

			mBorderPaint = new Paint();
			mBorderPaint.setARGB(255, 255, 255, 255);
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(2);

			mTextPaint = new TextPaint();
			mTextPaint.setARGB(255, 255, 255, 255);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(UI.TextSizeNormal);

		}

		public void addItem(OverlayItem i, Drawable marker) {
			if (marker != null)
				boundCenterBottom(marker);
			mItems.add(i);
			// populate makes ItemizedOverlay re-read the items through size and createItem, so it
			// must follow each add.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mItems.get(i);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);

			Projection projection = mapView.getProjection();
			// Labels are drawn from the last item back to the first.
			for (int index = size() - 1; index >= 0; index--) {
				OverlayItem item = mItems.get(index);

				String title = item.getTitle().trim();
				if (!title.equals("")) {
					Point point = projection.toPixels(item.getPoint(), null);

					Drawable marker = item.getMarker(4);
					// When the item has no marker of its own, the height falls back to 38 scaled
					// by the screen ratio.
					int markerHeight = (int) (38.0 * Screen.cRatio);
					if (marker != null) {
						markerHeight = (int) (marker.getIntrinsicHeight() * Screen.cRatio);
					}

					// Example: with text 60 px wide, cRatio 1.5, the point at (200, 300) and no
					// marker of its own, the box is 80 wide with its left edge at 160. Its height
					// is (int)(25*1.5)=37 and the marker height is (int)(38*1.5)=57, so its top is
					// at 300-37-57=206.
					int infoWindowWidth = (getTextWidth(title) + 20);

					RectF infoWindowRect = new RectF(0, 0, infoWindowWidth,
							(int) (INFO_WINDOW_HEIGHT * Screen.cRatio));

					int infoWindowOffsetX = point.x - infoWindowWidth / 2;
					int infoWindowOffsetY = point.y
							- (int) (INFO_WINDOW_HEIGHT * Screen.cRatio) - markerHeight;
					infoWindowRect.offset(infoWindowOffsetX,
							infoWindowOffsetY);

					canvas.drawRoundRect(infoWindowRect, 5, 5, mInnerPaint);
					canvas.drawRoundRect(infoWindowRect, 5, 5, mBorderPaint);

					// Text starts 10 px in from the box's left edge, and its baseline sits 19
					// scaled pixels below the box's top.
					canvas
							.drawText(
									title,
									infoWindowOffsetX
											+ TEXT_OFFSET_X,
									infoWindowOffsetY
											+ (int) (TEXT_OFFSET_Y * Screen.cRatio),
									mTextPaint);
				}
			}
		}

		/**
		 * Sums the width of each character. Each += truncates to int, so widths of 5.5 and 5.5
		 * give 5 and then 10.
		 */
		private int getTextWidth(String text) {
			int count = text.length();
			float []widths = new float[count];
			mTextPaint.getTextWidths(text, widths);
			int textWidth = 0;
			for (int i = 0; i < count; i++)
				textWidth += widths[i];
			return textWidth;
		}

		@Override
		protected boolean onTap(int i) {
			mMapElement.navigate(i);
			return true;
		}

		@Override
		public int size() {
			return mItems.size();
		}
	}
}
