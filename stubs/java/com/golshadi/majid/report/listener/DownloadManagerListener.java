// Stand-in for the download manager library's listener (no registry here serves the library):
// the callbacks that Service1 implements.
package com.golshadi.majid.report.listener;

public interface DownloadManagerListener {
    void OnDownloadStarted(long taskId);
    void OnDownloadPaused(long taskId);
    void onDownloadProcess(long taskId, double percent, long downloadedLength);
    void OnDownloadFinished(long taskId);
    void OnDownloadRebuildStart(long taskId);
    void OnDownloadRebuildFinished(long taskId);
    void OnDownloadCompleted(long taskId);
    void connectionLost(long taskId);
}
