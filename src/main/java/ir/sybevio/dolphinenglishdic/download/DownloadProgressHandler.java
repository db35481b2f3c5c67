/*
 * A singleton Handler on the main looper that turns the service's messages into calls on one
 * weakly held IDownloadListener. The message what picks the callback, arg1 and arg2 carry progress
 * bytes or an error code, and obj carries the product id. On ACTION_DOWNLOAD_COMPLETED, products
 * are saved through Products3 whether or not a listener is set.
 */
package ir.sybevio.dolphinenglishdic.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ir.sybevio.products.Products3;

import java.lang.ref.WeakReference;

public class DownloadProgressHandler extends Handler {
    public static final int ACTION_PROGRESS_UPDATE = 1044992;
    public static final int ACTION_DOWNLOAD_COMPLETED = 1044993;
    public static final int ACTION_DOWNLOAD_ERROR = 1044994;
    public static final int ACTION_DOWNLOAD_START_CHECK = 1044995;
    public static final int ACTION_DOWNLOAD_STARTED = 1044997;
    public static final int ERROR_CANT_CREATE_FOLDER = 1;
    public static final int ERROR_HASH_ERROR = 2;
    public static final int ERROR_CANCELED = 3;

    private static DownloadProgressHandler ourInstance = new DownloadProgressHandler();

    @NonNull
    public static DownloadProgressHandler getInstance() {
        return ourInstance;
    }

    /**
     * Held weakly, so a listener that is never unset can still be garbage collected. setListener
     * replaces any earlier listener.
     */
    private volatile WeakReference<IDownloadListener> mListener;
    private DownloadProgressHandler() {
        super(Looper.getMainLooper());
    }

    public synchronized void setListener(IDownloadListener listener) {
        mListener = listener == null ? null : new WeakReference<>(listener);
    }

    /**
     * Clears the reference only when the given listener is the current one, so unsetting an old
     * listener leaves a newer one in place.
     */
    public synchronized void unset(IDownloadListener listener) {
        if (mListener!=null && mListener.get() == listener)
            mListener = null;
    }

    @Nullable
    private IDownloadListener getListener() {
        return mListener != null ? mListener.get() : null;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        IDownloadListener listener = getListener();

        // With no listener, the message is dropped, but products are still saved on completion.
        if (listener == null) {
            if (msg.what == ACTION_DOWNLOAD_COMPLETED)
                saveProductsOnDownloadCompletion();
            return;
        }

        // The error code in arg1 reaches onDownloadError, while START_CHECK passes its own what
        // code to onDownloadMessage.
        if (msg.what == ACTION_PROGRESS_UPDATE) {
            listener.onDownloadProgress((String) msg.obj, msg.arg1, msg.arg2);
        } else if (msg.what == ACTION_DOWNLOAD_COMPLETED) {
            String pid = (String) msg.obj;
            saveProductsOnDownloadCompletion();
            listener.onDownloadComplete(pid);
        } else if (msg.what == ACTION_DOWNLOAD_STARTED) {
            listener.onDownloadStarted((String) msg.obj);
        } else if (msg.what == ACTION_DOWNLOAD_ERROR) {
            listener.onDownloadError((String) msg.obj, msg.arg1);
        } else if (msg.what == ACTION_DOWNLOAD_START_CHECK) {
            listener.onDownloadMessage((String) msg.obj, msg.what);
        }
    }


    /**
     * A RealmError from the Products3 constructor is printed and the save is skipped. Otherwise
     * release is called after onDownloadCompletion.
     */
    private void saveProductsOnDownloadCompletion() {
        Products3 products;
        try {
            products = new Products3();
        } catch (Products3.RealmError e) {
            e.printStackTrace();
            return;
        }
        products.onDownloadCompletion();
        products.release();
    }
}
