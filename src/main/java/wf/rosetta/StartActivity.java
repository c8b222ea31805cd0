package wf.rosetta;

import wf.rosetta.ui.RosettaActivity;
import wf.rosetta_nomap.constants.UI;

/**
 * The app's start: the map-enabled shell on the start URL that the system property
 * "rosetta.start_url" names, by default the page server on this machine.
 */
public class StartActivity extends RosettaActivity {
	public static final String START_URL_PROPERTY = "rosetta.start_url";

	public StartActivity() {
		super(System.getProperty(START_URL_PROPERTY, "http://127.0.0.1:8080/index.html"), null);
	}

	@Override
	public void assignResourceIdToLibrary() {
		UI.AlertDialogResId = R.layout.alert_dialog;
		UI.AlertDialogTitleId = R.id.alert_title;
		UI.AlertDialogCloseIconId = R.id.alert_close;
		UI.AlertDialogMessageId = R.id.alert_message;
		UI.AppIcon = R.drawable.app_icon;
		UI.BlinkResId = R.anim.blink;
		UI.BrokenImageResId = R.drawable.broken_image;
		UI.ButtonNormalResId = R.drawable.button_normal;
		UI.ButtonHighlightResId = R.drawable.button_highlight;
		UI.ButtonDisabledResId = R.drawable.button_disabled;
		UI.HighlightResId = R.drawable.highlight;
		UI.GoUpResId = R.drawable.go_up;
		UI.GoDownResId = R.drawable.go_down;
		UI.GoLeftResId = R.drawable.go_left;
		UI.GoRightResId = R.drawable.go_right;
		UI.TriangleArrowLeftResId = R.drawable.triangle_arrow_left;
		UI.TriangleArrowRightResId = R.drawable.triangle_arrow_right;
		UI.TitleBarId = R.drawable.title_bar;
		UI.SplashScreenResId = R.drawable.splash;
		UI.PinResId = R.drawable.pin;
		UI.TransparentResId = R.drawable.transparent;
		UI.ShutterResId = R.raw.shutter;
		// Screens are built with the input they saved, so form values survive a recreation or a
		// refresh (the SmarTone app sets the same).
		UI.AsyncRender = false;
	}
}
