/*
 * A service base class that keeps a list of ConnectivityBase objects and ties them to the
 * service's lifecycle. Each start command marks the service started and resumes every registered
 * connectivity. Destruction clears the flag and cancels them all. The list and the flag are
 * guarded by one lock.
 */
package ir.sybevio.inside.sharedlibs;

import android.app.Service;
import android.content.Intent;

import ir.sybevio.inside.sharedlibs.connect.ConnectivityBase;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceExtended extends Service {

    private List<ConnectivityBase> connectivities = new ArrayList<>();
    /**
     * Static, so a single lock is shared by every instance of every subclass.
     */
    protected static final Object lock = new Object();

    private boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (lock) {
            started = true;
            for (ConnectivityBase connectivity : connectivities)
                connectivity.resume(this);
            // The service is sticky, and each start command resumes every registered connectivity
            // again, including ones already resumed earlier.
            return Service.START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            started = false;
            for (ConnectivityBase connectivity : connectivities)
                connectivity.cancel();
        }
        super.onDestroy();
    }

    /**
     * A connectivity registered after a start command is resumed right away; one registered before
     * it is resumed when the next start command arrives.
     */
    protected void registerConnectivity(ConnectivityBase connectivityBase)
    {
        synchronized (lock) {
            connectivities.add(connectivityBase);
            if (started)
                connectivityBase.resume(this);
        }
    }

}
