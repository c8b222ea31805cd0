package wf.rosetta_nomap.notepad;

import android.app.Activity;

public class NotePadActivity extends Activity {
}
