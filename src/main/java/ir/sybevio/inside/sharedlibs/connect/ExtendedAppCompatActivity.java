/*
 * Ties each registered ConnectivityBase to the activity's visible lifetime. Each one is resumed in
 * onStart and paused in onStop, or cancelled when the activity is finishing. One registered while
 * the activity is started is resumed at once.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAppCompatActivity extends AppCompatActivity {
	private boolean started;
	/**
	 * Static, so one lock is shared by every instance of this class and its subclasses.
	 */
	protected static final Object lock = new Object();
	private List<ConnectivityBase> connectivities;

	public ExtendedAppCompatActivity() {
		this.connectivities = new ArrayList<>();
		this.started = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		synchronized (lock) {
			started = true;
			for (ConnectivityBase con : connectivities)
				con.resume(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		synchronized (lock) {
			started = false;
			// Cancels rather than pauses when the activity is going away for good.
			for (ConnectivityBase con : connectivities)
				if(isFinishing())
					con.cancel();
				else
					con.pause();
		}
	}

	public void registerConnectivity(ConnectivityBase connectivity) {
		synchronized (lock) {
			connectivities.add(connectivity);
			if(started)
				connectivity.resume(this);
		}
	}
}
