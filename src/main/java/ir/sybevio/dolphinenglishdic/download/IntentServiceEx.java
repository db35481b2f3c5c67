package ir.sybevio.dolphinenglishdic.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A service whose start intents are queued and handled one by one on a worker thread. Each queued
 * intent is a message of getServiceHandler() with what == its start id, so a subclass can drop one
 * still waiting with removeMessages(startId). The service stops itself once the queue is empty.
 */
public abstract class IntentServiceEx extends Service {
    private final String name;
    private HandlerThread thread;
    private volatile Handler serviceHandler;
    private volatile int lastStartId;

    public IntentServiceEx(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("IntentServiceEx[" + name + "]");
        thread.start();
        serviceHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                // The last id is stored only after its intent is queued and is read here before
                // the queue is looked at, so an intent queued meanwhile has a newer id and
                // stopSelf leaves the service running for it. The last id also covers queued
                // intents that were dropped.
                int last = Math.max(lastStartId, msg.what);
                if (getLooper().getQueue().isIdle())
                    stopSelf(last);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onQueueMessage(intent, startId);
        serviceHandler.sendMessage(serviceHandler.obtainMessage(startId, intent));
        lastStartId = startId;
        return START_NOT_STICKY;
    }

    /**
     * Called on the main thread with the start id as each intent is queued, before it is handled.
     */
    public void onQueueMessage(Intent intent, int startId) {
    }

    /**
     * Handles one intent on the worker thread.
     */
    protected abstract void onHandleIntent(Intent intent);

    protected Handler getServiceHandler() {
        return serviceHandler;
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
