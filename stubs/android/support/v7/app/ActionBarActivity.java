/*
 * Stand-in for appcompat-v7's ActionBarActivity. The real class is served only inside an AAR that
 * Maven puts on no class path and that needs its own resources, so this plain Activity subclass
 * takes its place: the app's screens use nothing of it beyond android.app.Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
