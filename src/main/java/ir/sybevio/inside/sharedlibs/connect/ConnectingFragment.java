/*
 * Downloads every file of the given titles as one sequential queue into writable app storage,
 * reports combined progress to the downloading view that the host activity supplies, then checks
 * each downloaded file's size and MD5 against its expected item and deletes files that do not
 * match. startDownload builds the task lists and a path-to-item map, and the listener removes each
 * task from currentTasks as it completes, fails or warns. When currentTasks empties, onTasksDone
 * verifies the files on a background thread and posts a toast and onRestartAfterDownload back to
 * the main looper. The static started flag stops a second start until cancelDownloads or the
 * low-storage branch clears it. The static parent and mListener are set in onAttach and cleared in
 * onDetach.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ConnectingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectingFragment extends Fragment implements LiveParentGetterFragment {


    public static final String TAG = "ConnectingFragment";
    /**
     * Progress is reported in thousandths of the combined size, from 0 to 1000.
     */
    public static final int PROGRESS_MAX = 1000;

    /**
     * Static, so it is shared by every instance; volatile because the hashing thread clears it
     * through cancelDownloads.
     */
    private static volatile boolean started = false;

    /**
     * Attached context, also read from download and hashing threads; null between onDetach and the
     * next onAttach.
     */
    private static volatile Context parent = null;

    private static volatile OnActivityFragmentInteraction mListener = null;
    private FileDownloadQueueSet queueSet;

    /**
     * tasks is the full list handed to the queue, while currentTasks shrinks as tasks finish; the
     * download is over when currentTasks is empty.
     */
    private List<BaseDownloadTask> tasks;
    private List<BaseDownloadTask> currentTasks;
    /**
     * files keeps target paths in creation order, and filesToItems maps each of those paths to the
     * item whose size and hash it must match.
     */
    private ArrayList<String> files;
    private HashMap<String, Product.FileItem> filesToItems;
    /**
     * totalSize is the sum of title sizes, and totalSoFar the summed bytes of tasks already
     * completed.
     */
    private long totalSize;
    private long totalSoFar;
    /**
     * Only the long-based large-file callbacks do work here; the int-based overloads are left
     * empty.
     */
    private FileDownloadListener listener = new FileDownloadLargeFileListener() {
        @Override
        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

        }

        @Override
        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            IDownloading downloading = getDownloadingFragment();
            if ( downloading == null )
                return;
            // Overall progress is completed bytes plus the current task's bytes, as a share of
            // totalSize; e.g. totalSize 2,000,000, totalSoFar 500,000 and soFarBytes 250,000 give
            // 0.375 × 1000 = 375.
            int progress = (int)Math.floor(((double)(totalSoFar + soFarBytes )/ (double)totalSize) * PROGRESS_MAX );
            int speed = task.getSpeed();
            downloading.onProgress(progress, speed);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void completed(BaseDownloadTask task) {

            IDownloading downloading = getDownloadingFragment();
            // Adds the finished task's size so the next task's progress starts from this base;
            // 1000 is forced only when the sum equals totalSize exactly.
            totalSoFar += task.getLargeFileTotalBytes();
            if ( downloading != null && totalSoFar == totalSize )
                downloading.onProgress(PROGRESS_MAX, 0);

            Log.w(TAG, "download complete");
            // Error and warn callbacks also remove the task, so onTasksDone runs once every task
            // has ended in any way, and the hash check then decides what is kept.
            currentTasks.remove(task);

            if ( currentTasks.size() == 0 )
                onTasksDone();
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.w(TAG, "download error"+e.toString());
            currentTasks.remove(task);
            if ( currentTasks.size() == 0 )
                onTasksDone();
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Log.w(TAG, "download warned");
            currentTasks.remove(task);
            if ( currentTasks.size() == 0 )
                onTasksDone();
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {

        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ConnectingFragment.
     */
    public static ConnectingFragment newInstance() {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the queue, lists and counters across configuration changes
        // while downloads run.
        setRetainInstance(true);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parent = context;
        if (context instanceof OnActivityFragmentInteraction) {
            mListener = (OnActivityFragmentInteraction) context;
        } else {
            // The host must implement OnActivityFragmentInteraction; any other host fails on
            // attach.
            throw new RuntimeException(context.toString()
                    + " must implement OnActivityFragmentInteraction");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        parent = null;

    }

    @Override
    public AppCompatActivity getCurrentActivity() {
        // Returns null after onDetach, because parent is cleared there.
        return (AppCompatActivity) parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No layout is inflated; the fragment has no view of its own.
        return null;
    }

    public void startDownload(DownloadProductsFragment.Titles titles) {
        if ( started )
            return;


        String baseDownloadURL = Connectivity.getDownloadURL();
        queueSet = new FileDownloadQueueSet(listener);
        tasks = new ArrayList<>();
        currentTasks = new ArrayList<>();
        files = new ArrayList<>();
        filesToItems = new HashMap<>();
        File outputDir = AppBase.getWritableFile();
        // Returns before setting started, so a later call can retry when no writable directory is
        // available.
        if ( outputDir == null )
            return;

        started = true;
        totalSize = totalSoFar = 0;

        for ( DownloadProductsFragment.Title title : titles ) {
            totalSize += title.getSize();
            for ( Product.FileItem fileItem : title.getFileItems() ) {
                // Each file is fetched from the download base URL plus the title's pid and the
                // file's hash, e.g. pid 7 and hash AB12 give products/7/AB12 under the base.
                String fileName = title.getPid()+ File.separator+fileItem.hash;
                String url = baseDownloadURL+fileName;

                Log.v(TAG, url);

                File outputFileObject = new File(outputDir,fileItem.getFileWithBase());

                final String path = outputFileObject.getAbsolutePath();
                // An existing empty file that deletes cleanly is downloaded in place at its final
                // path.
                String tempPath = path;
                if ( outputFileObject.exists() && ( outputFileObject.length() != 0 || !outputFileObject.delete() )) {
                    //an existing non-empty (or undeletable) file is kept; download into a separate "update." file
                    tempPath = $.join(outputFileObject.getParent(),Activation.updatePrefix+outputFileObject.getName());
                }

                // A forced re-download fetches the file even if the library regards the target as
                // already present.
                BaseDownloadTask task = FileDownloader.getImpl()
                        .create(url)
                        .setPath(tempPath)
                        .setForceReDownload(true);

                tasks.add(task);
                currentTasks.add(task);
                files.add(tempPath);
                // Keyed by the path actually written, so verification checks the temporary update
                // file when one was used.
                filesToItems.put(tempPath, fileItem);
            }
        }

        Connectivity connectivity = new Connectivity(parent, this);
        StatFs stat = new StatFs(connectivity.getStoragePath());
        // Both factors are widened to long before multiplying, so large volumes do not overflow
        // int.
        long free = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        if(  free > totalSize )
            queueSet.downloadSequentially(tasks).start();
        else {
            // Not enough free space: started is cleared, the tasks are paused and the host is told
            // through onLowStorage.
            started = false;
            cancelDownloads();
            if (mListener != null) {
                mListener.onLowStorage();
            }
        }
    }

    private IDownloading getDownloadingFragment() {
        if ( mListener == null )
            return null;
        return mListener.getDownloadingFragment();
    }

    public void cancelDownloads() {
        // pauseAll pauses every FileDownloader task in the process, not only this fragment's;
        // currentTasks, files and filesToItems are left as they are.
        FileDownloader.getImpl().pauseAll();
        started = false;
        queueSet = null;
        tasks = null;
    }

    private void onTasksDone() {
        final IDownloading downloading = getDownloadingFragment();
        if ( downloading != null )
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloading.showHashing();
                }
            });
        // Hashing runs off the callback thread because MD5 reads each whole file.
        Thread md5thread = new Thread(new Runnable(){

            @Override
            public void run() {
                int numberOfDiscarded = 0;
                for ( String filePath : files ) {
                    Product.FileItem fileItem = filesToItems.get(filePath);
                    File currentFile = new File(filePath);

                    // Size is checked first, and MD5 is computed only when the length matches; a
                    // 10-byte file expected at 12 bytes is discarded unhashed.
                    final boolean byteEq = currentFile.length() == fileItem.size;
                    String currentMd5 = null;
                    if ( byteEq )
                        try {
                            currentMd5 = MD5.calculateMD5(currentFile);
                            // Upper-cased because the comparison with the stored hash below is
                            // case-sensitive.
                            if ( $.notEmpty(currentMd5) )
                                currentMd5 = currentMd5.toUpperCase();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    // An empty expected hash, or an MD5 that failed or was skipped, never counts
                    // as valid.
                    final boolean md5eq = $.notEmpty(fileItem.hash)&&fileItem.hash.equals(currentMd5);
                    final boolean valid = md5eq&&byteEq;

                    if ( !valid ) {
                        Log.i(TAG, "hash failed : " + fileItem.hash + " != " + currentMd5);
                        // Invalid files are deleted, including update-prefixed temporary files.
                        currentFile.delete();
                        numberOfDiscarded ++;
                    }
                }

                // Clears started so another download can begin after verification.
                cancelDownloads();

                final int finalNumberOfDiscarded = numberOfDiscarded;
                // The toast and the listener callback are posted to the main looper because they
                // touch UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if ( finalNumberOfDiscarded > 0 && parent != null ) {
                            Toast.makeText(parent, parent.getString(R.string.downloading_hashing_failed), Toast.LENGTH_LONG).show();
                        }
                        if (mListener != null) {
                            mListener.onRestartAfterDownload();
                        }
                    }
                });
            }
        });
        md5thread.start();
    }
}
