package ir.sybevio.dolphinenglishdic.download;

/**
 * Hears DownloadProductService's reports, delivered on the main thread by DownloadProgressHandler.
 */
public interface IDownloadListener {
    void onDownloadProgress(String file, long downloaded, long length);

    void onDownloadComplete(String file);

    void onDownloadError(String file, int err);

    void onDownloadMessage(String file, int msg);

    void onDownloadStarted(String file);
}
