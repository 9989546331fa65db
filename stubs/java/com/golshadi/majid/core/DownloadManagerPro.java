// Stand-in for the download manager library (no registry here serves it): a small downloader written
// from what EasyDownload calls. Each task downloads over HTTP in one connection on a worker thread
// (maxChunks is not used), resumes with a Range request where the server allows it, and is kept in
// memory only.
package com.golshadi.majid.core;

import android.content.Context;
import android.os.Environment;

import com.golshadi.majid.Utils.helper.FileUtils;
import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerPro {
    public static String SAVE_FILE_FOLDER;
    private final List<ReportStructure> tasks = new ArrayList<>();
    private DownloadManagerListener listener;

    public DownloadManagerPro(Context context) {
    }

    public void init(String saveFolder, int maxChunks, DownloadManagerListener listener) {
        File folder = new File(Environment.getExternalStorageDirectory(), saveFolder);
        folder.mkdirs();
        SAVE_FILE_FOLDER = folder.getPath();
        this.listener = listener;
    }

    public synchronized int addTask(String saveName, String url) {
        ReportStructure task = new ReportStructure();
        task.id = tasks.size() + 1;
        task.name = saveName;
        task.url = url;
        task.saveAddress = FileUtils.address(SAVE_FILE_FOLDER, saveName);
        tasks.add(task);
        return task.id;
    }

    public void startDownload(int id) {
        final ReportStructure task = singleDownloadStatus(id);
        if (task == null || task.state == 2 || task.state == 5) return;
        task.state = 2;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }).start();
    }

    private void download(ReportStructure task) {
        listener.OnDownloadStarted(task.id);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
            if (task.downloadLength > 0) conn.setRequestProperty("Range", "bytes=" + task.downloadLength + "-");
            if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode());
            boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                task.downloadLength = 0;
                task.fileSize = conn.getContentLengthLong();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(task.saveAddress, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while (task.state == 2 && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    task.downloadLength += n;
                    double percent = task.fileSize > 0 ? Math.floor(task.downloadLength * 100.0 / task.fileSize) : 0;
                    if (percent != task.percent) {
                        task.percent = percent;
                        listener.onDownloadProcess(task.id, percent, task.downloadLength);
                    }
                }
            }
            if (task.state != 2) {
                listener.OnDownloadPaused(task.id);
                return;
            }
            if (task.downloadLength < task.fileSize) throw new IOException("connection lost");
            listener.OnDownloadFinished(task.id);
            task.state = 4;
            // Both rebuild callbacks fire back to back with nothing done between them, because the
            // file was written whole in one stream; the library joins its separate chunk files at
            // this step.
            listener.OnDownloadRebuildStart(task.id);
            listener.OnDownloadRebuildFinished(task.id);
            task.state = 5;
            listener.OnDownloadCompleted(task.id);
        } catch (IOException e) {
            task.state = 6;
            listener.connectionLost(task.id);
        }
    }

    public void pauseDownload(int id) {
        ReportStructure task = singleDownloadStatus(id);
        if (task != null && task.state == 2) task.state = 3;
    }

    public synchronized ReportStructure singleDownloadStatus(int id) {
        for (ReportStructure task : tasks) if (task.id == id) return task;
        return null;
    }

    public synchronized List<ReportStructure> downloadTasksInSameState(int state) {
        List<ReportStructure> list = new ArrayList<>();
        for (ReportStructure task : tasks) if (task.state == state) list.add(task);
        return list;
    }

    public List<ReportStructure> lastCompletedDownloads() {
        return downloadTasksInSameState(5);
    }

    public synchronized List<ReportStructure> taskList() {
        return new ArrayList<>(tasks);
    }

    public void dispose() {
        for (ReportStructure task : downloadTasksInSameState(2)) task.state = 3;
    }
}
