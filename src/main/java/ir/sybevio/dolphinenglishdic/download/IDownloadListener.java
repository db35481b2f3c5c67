package ir.sybevio.dolphinenglishdic.download;

/**
 * Hears DownloadProductService's reports, delivered on the main thread by DownloadProgressHandler.
 */
public interface IDownloadListener {
    void onDownloadProgress(String pid, long downloaded, long length);

    void onDownloadComplete(String pid);

    void onDownloadError(String pid, int err);

    void onDownloadMessage(String pid, int msg);

    void onDownloadStarted(String pid);
}
