/*
 * Ties registered ConnectivityBase objects to the fragment's resumed state: they resume in
 * onResume and pause in onPause, and are never cancelled here. One registered while the fragment
 * is resumed is resumed at once. unregisterConnectivity removes an object from the list.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExtendedFragment extends Fragment {
	private boolean resumed;
	/**
	 * A static lock of its own, separate from the activity class's, shared by every instance of
	 * this fragment class and its subclasses.
	 */
	protected static final Object lock = new Object();
	private List<ConnectivityBase> connectivities;

	public ExtendedFragment() {
		this.connectivities = new ArrayList<>();
		this.resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("ExtendedFrag", "onResume");
		synchronized (lock) {
			resumed = true;
			for (ConnectivityBase con : connectivities)
				con.resume(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("ExtendedFrag", "onPause");
		synchronized (lock) {
			resumed = false;
			for (ConnectivityBase con : connectivities)
				con.pause();
		}
	}

	public void registerConnectivity(ConnectivityBase connectivity) {
		synchronized (lock) {
			connectivities.add(connectivity);
			if(resumed)
				connectivity.resume(this);
		}
	}
	public void unregisterConnectivity(ConnectivityBase connectivity) {
		synchronized (lock) {
			// Removal neither pauses nor cancels the object.
			connectivities.remove(connectivity);
		}
	}
}
