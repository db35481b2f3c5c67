/*
 * Downloads the files of one product per handled intent, one after another, checks each file's
 * size and MD5, and reports progress and the result as messages to the DownloadProgressHandler
 * singleton. onQueueMessage records each queued product id with its start id, so the static
 * isActiveFor and cancelDownload can see it before it is handled. onHandleIntent builds
 * FileDownloader tasks into a sequential queue set and then blocks on the finished monitor until
 * the ListenerClass callbacks have counted every task down. The instance fields hold the current
 * product's state, and cleanup resets them on entry and on each later exit.
 */
package ir.sybevio.dolphinenglishdic.download;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import ir.sybevio.dolphinenglishdic.Settings;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.Loge;
import ir.sybevio.inside.sharedlibs.connect.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadProductService extends IntentServiceEx {


    /**
     * Downloads are written to name + .dl and renamed to the real name only after their hash
     * matches, so an existing file is replaced only by a verified copy.
     */
    private static final String DOWNLOAD_POSTFIX = ".dl";
    private static final int RETRY_TIMES = 3;

    public static final String ARG_URL_BASE = "url";
    /**
     * ARG_FILES, ARG_HASHES and ARG_SIZES are parallel lists, so entry i of each describes the
     * same file.
     */
    public final static String
            ARG_TOTAL_SIZE = "size",
            ARG_PID = "pid",
            ARG_FILES = "files",
            ARG_VERSIONS = "versions",
            ARG_UPDATE = "update",
            ARG_SIZES = "sizes",
            ARG_HASHES = "hashes";

    private static final String TAG = "DownloadService";

    /**
     * SharedPreferences file in which each verified file name is stored as true.
     */
    private static final String SHARED_FILES_PREF = "files";

    /**
     * Set in onCreate and cleared in onDestroy under instanceLock, so the static isActiveFor and
     * cancelDownload can reach the running service.
     */
    protected static volatile DownloadProductService instance;

    public DownloadProductService() {
        super(DownloadProductService.class.getSimpleName());
    }
    /**
     * Guards instance and activeDownloads between static callers and the service.
     */
    final static Object instanceLock = new Object();
    FileDownloadListener listener;

    /**
     * onHandleIntent waits on this monitor after starting the queue, and ListenerClass.over
     * notifies it when the last task ends.
     */
    final Object
            finished = new Object();

    private String pid;

    private List<BaseDownloadTask> tasks = null;
    /**
     * Guards mSoFarFinished, mError and mCanceled between listener callbacks, cancelThis and
     * onHandleIntent.
     */
    final Object updateLock = new Object();
    private boolean mError;
    private boolean mCanceled;
    /**
     * Bytes of the tasks already completed. For example, with files of 100 and 50 bytes it is 100
     * after the first completes, so 20 bytes into the second, progress reports 120.
     */
    private long mSoFarFinished;
    /**
     * Starts from ARG_TOTAL_SIZE and drops by the length of each local file that already matches
     * its hash, so it is the number of bytes left to fetch.
     */
    private long mTotalSize;
    /**
     * Number of tasks not yet ended. Each completed, paused, error or warn callback lowers it by
     * one.
     */
    private AtomicInteger mCount;

    // product id -> start id of the queued intent
    private HashMap<String, Integer> activeDownloads = new HashMap<>();

    @Override
    protected void onHandleIntent(Intent intent) {
        // Clears any state left by the previous intent before this one is read.
        cleanup();

        if (intent == null) {
            return;
        }

        Handler handler = DownloadProgressHandler.getInstance();

        pid = intent.getStringExtra(ARG_PID);
        String base_url = intent.getStringExtra(ARG_URL_BASE);
        ArrayList<String> files = intent.getStringArrayListExtra(ARG_FILES);
        ArrayList<String> hashes = intent.getStringArrayListExtra(ARG_HASHES);
        ArrayList sizes = (ArrayList) intent.getSerializableExtra(ARG_SIZES);
        ArrayList<Integer> versions = intent.getIntegerArrayListExtra(ARG_VERSIONS);
        boolean isUpdate = intent.getBooleanExtra(ARG_UPDATE, false);
        mTotalSize = intent.getLongExtra(ARG_TOTAL_SIZE, 0);

        // A missing pid, base URL or file list, or a zero total size, ends the request with
        // ERROR_HASH_ERROR before anything is downloaded.
        if ($.empty(pid) || $.empty(base_url)
                || (mTotalSize == 0)
                || $.empty(files)) {
            removeFromActive(pid);
            DownloadProgressHandler.getInstance().obtainMessage(
                    DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_HASH_ERROR, 0, pid).sendToTarget();
            cleanup();
            return;
        }

        // First pass: a local file whose uppercased MD5 equals its expected hash is marked in
        // skip, and its length is taken off mTotalSize (for example, 300 becomes 200 for a
        // matching 100-byte file). On an update, a file that does not match is deleted so it is
        // fetched again. The check uses equals, so only an uppercase expected hash can match here.
        int i = 0;
        int len = files.size();
        boolean[] skip = new boolean[len];
        for (String file : files) {
            skip[i] = false;
            File f = AppBase.getExistingFile(file);
            if (f != null && f.length() > 0) {
                String md5 = MD5.calculateMD5(f);
                if ($.notEmpty(md5)) {
                    md5 = md5.toUpperCase();
                }
                if ($.notEmpty(md5)) {
                    if (md5.equals(hashes.get(i))) {
                        Loge.v(TAG, "file " + file + " with hash " + md5 + " dismissed from download");
                        skip[i] = true;
                        mTotalSize = mTotalSize - f.length();
                    } else {
                        if (isUpdate) {
                            Loge.v(TAG, "file " + file + " with hash " + md5 + " removed for redownload");
                            f.delete();
                        }
                    }
                }
            }
            i++;
        }

        // Each file URL is base_url followed by its hash, so a slash is added when missing; for
        // example, "x/files" becomes "x/files/" before the hash is appended.
        if (!base_url.endsWith("/"))
            base_url += "/";

        base_url = Settings.replaceLocalhost(base_url);

        final File webFolder = AppBase.getWritableFile();
        if (!webFolder.isDirectory()) {
            webFolder.mkdirs();
        }

        // When no existing storage folder is returned, it falls back to getWritableFileInInternal
        // and creates that folder.
        String folder = "";
        File storageWebFolder = AppBase.getExistingFileOnStorage(folder, 1);
        if (storageWebFolder == null) {
            storageWebFolder = AppBase.getWritableFileInInternal(folder);
            storageWebFolder.mkdirs();
        }

        // Fails only when neither destination is a directory.
        if (!webFolder.isDirectory() && !storageWebFolder.isDirectory()) {
            Loge.w(TAG, "can't create folder " + folder);
            removeFromActive(pid);
            handler.obtainMessage(
                    DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_CANT_CREATE_FOLDER, 0, pid).sendToTarget();
            cleanup();
            return;
        }

        String webPath = webFolder.getAbsolutePath();
        String storagePath = storageWebFolder.getAbsolutePath();


        // One listener is shared by all tasks, so its counter and byte totals cover the whole
        // product.
        listener = new ListenerClass();

        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(listener);

        i = 0;
        tasks = new ArrayList<>(len);
        // gather tasks to queue
        for (String file : files) {
            // A skipped file gets no task, but i still advances so it stays aligned with hashes.
            if (skip[i]) {
                i++;
                continue;
            }
            String url = base_url;
            String hash = hashes.get(i);
            Loge.v(TAG, "download: " + url + hash);

            String path;

            // .pdb and .db files go under the storage folder and all other files under the web
            // folder. The verification pass applies the same rule again to find them.
            if (file.endsWith(".pdb") || file.endsWith(".db")) {
                path = $.join(storagePath, file) + DOWNLOAD_POSTFIX;
            } else {
                path = $.join(webPath, file) + DOWNLOAD_POSTFIX;
            }

            Loge.i(TAG, "Try to download : " + path);

            // The tag holds the file's index in the lists.
            BaseDownloadTask task = FileDownloader.getImpl()
                    .create(url + hash)
                    .setPath(path)
                    .setTag(i)
                    .setAutoRetryTimes(RETRY_TIMES)
                    .setListener(listener);

            tasks.add(task);
            i++;
        }

        // If every file was skipped, no download runs and control goes straight to verification.
        if (tasks != null && !tasks.isEmpty()) {

            // over() wakes the waiting thread when this count reaches zero.
            mCount = new AtomicInteger(tasks.size());

            synchronized (updateLock) {
                mSoFarFinished = 0L;
                mError = false;
            }

            DownloadProgressHandler.getInstance().obtainMessage(
                    DownloadProgressHandler.ACTION_DOWNLOAD_STARTED, pid).sendToTarget();

            // start() runs while finished is held, and over() must take the same monitor, which
            // wait() releases. This means the notify cannot arrive before this thread is waiting.
            synchronized (finished) {
                queueSet.downloadSequentially(tasks).start();
                try {
                    finished.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // After waking, a cancel flagged by cancelThis reports ERROR_CANCELED and skips
                // verification.
                if (mCanceled) {
                    DownloadProgressHandler.getInstance().obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR,
                            DownloadProgressHandler.ERROR_CANCELED, 0, pid).sendToTarget();
                    removeFromActive(pid);
                    cleanup();
                    return;
                }
            }

            // Reports the full remaining total once all tasks have ended.
            sendProgress((int) mTotalSize);
        }

        DownloadProgressHandler.getInstance().obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_START_CHECK, pid).sendToTarget();

        // Second pass, run only when no task reported an error. It checks every file, both
        // downloaded and skipped, first by size and then by MD5.
        if (!mError) {
            SharedPreferences prefs = getSharedPreferences(SHARED_FILES_PREF, MODE_PRIVATE);
            i = 0;
            SharedPreferences.Editor editor = prefs.edit();
            String md5;

            String file_path;

            for (String file : files) {

                String hash = hashes.get(i);
                long size = (long) sizes.get(i);
                if (file.endsWith(".pdb") || file.endsWith(".db")) {
                    file_path = $.join(storagePath, file);
                } else {
                    file_path = $.join(webPath, file);
                }

                File tempFile = new File(file_path + DOWNLOAD_POSTFIX);
                File realFile = new File(file_path);

                // A file with neither a temp nor a real copy counts as an error.
                if (!tempFile.exists() && !realFile.exists()) {
                    Loge.v(TAG, "file not found " + file_path);
                    mError = true;
                    i++;
                    continue;
                }

                // A size match on either copy lets the hash check run. For example, with an
                // expected 2048 bytes, a skipped file whose real copy is 2048 bytes passes even
                // though no temp file exists.
                if (tempFile.length() == size || realFile.length() == size) {

                    // Any exception from hashing leaves the value null, and equalsIgnoreCase(null)
                    // is false, so that copy matches no hash.
                    md5 = null;
                    try {
                        md5 = MD5.calculateMD5(tempFile);
                    } catch (Exception e) {
                    }

                    String realMd5 = null;
                    try {
                        realMd5 = MD5.calculateMD5(realFile);
                    } catch (Exception e) {
                    }
                    if ($.notEmpty(md5)) {
                        md5 = md5.toUpperCase();
                    }
                    if ($.notEmpty(realMd5)) {
                        realMd5 = realMd5.toUpperCase();
                    }

                    // The real file is checked first: if it already matches, the temp copy is
                    // discarded. Only otherwise does a matching temp copy replace the real file,
                    // and the file name is recorded as true in the files preferences.
                    if ($.empty(hash)) {
                        Loge.w(TAG, "hash is empty?! why?!");
                        mError = true;
                    } else if (hash.equalsIgnoreCase(realMd5)) {
                        Loge.i(TAG, "Current file is okay! delete downloaded file");
                        tempFile.delete();
                    } else if (hash.equalsIgnoreCase(md5)) {
                        editor.putBoolean(file, true);
                        Loge.i(TAG, "hash ok : " + hash + " == " + md5 + " for file " + file);
                        if (realFile.exists() && !realFile.delete()) {
                            Loge.w(TAG, "we can't delete file " + file_path);
                        }
                        if (!tempFile.renameTo(realFile)) {
                            Loge.w(TAG, "we can't rename file to " + file_path);
                        }
                    } else {
                        // A hash mismatch deletes the temp copy and marks the whole product as
                        // failed.
                        Loge.i(TAG, "hash failed : " + hash + " != " + md5 + " for file " + file);
                        mError = true;
                        tempFile.delete();
                    }
                } else {
                    Loge.v(TAG, "file size not equal, expected = " + size + " , current = " + tempFile.length());
                    mError = true;
                    tempFile.delete();
                }
                i++;
            }
            // commit writes the file flags synchronously, before the result message is sent.
            editor.commit();
        }

        // send result to receivers
        android.os.Message msg;

        // Any error from the download or from either pass is reported as ERROR_HASH_ERROR.
        if (mError) {
            msg = android.os.Message.obtain(handler,
                    DownloadProgressHandler.ACTION_DOWNLOAD_ERROR, DownloadProgressHandler.ERROR_HASH_ERROR, 0,
                    pid);
        } else {
            // On success, the settings flag checked is set before COMPLETED is sent. An exception
            // here turns the result into ERROR_HASH_ERROR.
            try {
                SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                if (sp != null) {
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean("checked", true);
                    spe.commit();
                }
                msg = handler.obtainMessage(
                        DownloadProgressHandler.ACTION_DOWNLOAD_COMPLETED,
                        pid);
            } catch (Exception e) {
                e.printStackTrace();
                msg = handler.obtainMessage(
                        DownloadProgressHandler.ACTION_DOWNLOAD_ERROR,
                        DownloadProgressHandler.ERROR_HASH_ERROR, 0, pid
                );
            }
        }

        msg.sendToTarget();

        removeFromActive(pid);
        cleanup();
    }


    /**
     * Resets per-product state. mCount and activeDownloads are not touched here.
     */
    private void cleanup() {
        tasks = null;
        pid = null;
        mTotalSize = 0;
        mError = false;
        mCanceled = false;
        mSoFarFinished = 0;
        listener = null;
    }

    /**
     * Called from cancelDownload with instanceLock held. It pauses the tasks through
     * FileDownloader by listener and then each task one by one, printing any per-task exception so
     * the rest are still paused. mCanceled is what onHandleIntent checks after it wakes.
     */
    private void cancelThis() {
        synchronized (updateLock) {
            FileDownloader.getImpl().pause(listener);
            mCanceled = true;
            if ($.notEmpty(tasks)) {
                for (BaseDownloadTask task : tasks) {
                    try {
                        task.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * arg1 carries the bytes done so far and arg2 the remaining total, both narrowed to int.
     */
    public void sendProgress(int progress) {
        DownloadProgressHandler.getInstance().obtainMessage(DownloadProgressHandler.ACTION_PROGRESS_UPDATE,
                progress, (int) mTotalSize, pid).sendToTarget();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (instanceLock) {
            instance = this;
        }
    }

    /**
     * Maps pid to startId when an intent is queued, so cancelDownload can drop it before it is
     * handled. A later intent for the same pid replaces the stored start id.
     */
    @Override
    public void onQueueMessage(Intent intent, int startId) {
        if (intent != null && intent.hasExtra(ARG_PID)) {
            String pid = intent.getStringExtra(ARG_PID);
            if ($.notEmpty(pid)) {
                synchronized (instanceLock) {
                    activeDownloads.put(pid, startId);
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        synchronized (instanceLock) {
            instance = null;
            activeDownloads.clear();
        }
        super.onDestroy();
    }

    /**
     * True for the product being handled now or any product still queued.
     */
    private boolean isQueued(@NonNull String pid) {
        return pid.equals(this.pid) || activeDownloads.containsKey(pid);
    }


    public static boolean isActiveFor(String pid) {
        synchronized (instanceLock) {
            return instance != null && instance.isQueued(pid);
        }
    }

    private void removeFromActive(final String pid) {
        synchronized (instanceLock) {
            activeDownloads.remove(pid);
        }
    }

    /**
     * Called with instanceLock held. It removes pending messages on the service handler whose what
     * equals the stored start id, then reports ERROR_CANCELED. An unknown pid does nothing.
     */
    private void cancelFromQueue(String pid) {
        if (activeDownloads.containsKey(pid)) {
            int startId = activeDownloads.get(pid);
            getServiceHandler().removeMessages(startId);
            activeDownloads.remove(pid);
            DownloadProgressHandler.getInstance().obtainMessage(DownloadProgressHandler.ACTION_DOWNLOAD_ERROR,
                    DownloadProgressHandler.ERROR_CANCELED, 0, pid).sendToTarget();
        }
    }

    /**
     * A pid equal to the current one cancels the running download; any other pid is looked up
     * among the queued ones.
     */
    public static void cancelDownload(String pid) {
        if ($.empty(pid))
            return;

        synchronized (instanceLock) {
            if (instance == null) {
                return;
            }
            if (pid.equals(instance.pid)) {
                Loge.v(TAG, "cancel current " + pid);
                instance.cancelThis();
            } else {
                Loge.v(TAG, "cancel from queue " + pid);
                instance.cancelFromQueue(pid);
            }

        }
    }

    /**
     * Receives callbacks for every task of the current product. completed, paused, error and warn
     * each mark a task as ended and call over() once.
     */
    private class ListenerClass extends FileDownloadListener {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        /**
         * Progress is the finished bytes plus the current task's bytes.
         */
        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            long sofar;
            synchronized (updateLock) {
                sofar = mSoFarFinished + soFarBytes;
            }
            sendProgress((int) sofar);
        }


        @Override
        protected void completed(BaseDownloadTask task) {
            synchronized (updateLock) {
                mSoFarFinished = mSoFarFinished + task.getLargeFileSoFarBytes();
                over();
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            synchronized (updateLock) {
                over();
            }
        }

        /**
         * Setting mError makes onHandleIntent skip verification and report a failure.
         */
        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            synchronized (updateLock) {
                mError = true;
                over();
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            synchronized (updateLock) {
                over();
            }
        }


        /**
         * Runs while updateLock is held. The call that brings the count to zero takes finished and
         * wakes onHandleIntent.
         */
        private void over() {
            if (mCount.decrementAndGet() == 0) {
                synchronized (finished) {
                    finished.notifyAll();
                }
            }
        }
    }
}
