package ir.sybevio.inside.sharedlibs.connect;

import android.support.v7.app.AppCompatActivity;

/**
 * This interface is used as a tunnel for showing dialogs and getting current activity.
 * this method return the appcompatactivity, or returns null if the parent cannot be found or
 * parent is not active.
 */
public interface LiveParentGetterFragment {
	/**
	 * May return null when no live parent exists, so callers must check.
	 */
	AppCompatActivity getCurrentActivity();
}
