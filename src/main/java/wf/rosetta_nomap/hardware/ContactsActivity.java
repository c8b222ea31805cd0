package wf.rosetta_nomap.hardware;

import android.app.Activity;

public class ContactsActivity extends Activity {
}
