package ir.sybevio.inside.sharedlibs.connect;

/**
 * A screen showing the progress of the product downloads.
 */
public interface IDownloading {
    /**
     * @param percentTimes10 progress in tenths of a percent (0..1000)
     */
    void onProgress(int percentTimes10, int speedKBPerSec);

    void showHashing();
}
