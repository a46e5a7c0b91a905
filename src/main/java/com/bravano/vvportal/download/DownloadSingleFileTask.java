/*
 * Downloads one file for a book on a background AsyncTask, resuming into a ".temp" file next to
 * the target and renaming it into place on success. The save path comes from
 * FileTool.getSubtitleFile and the address from DownloadTool.getServerUrl. The boolean outcome is
 * delivered on the main thread to a listener, and it is kept so a listener attached later through
 * resetCompleteListener still receives it.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadSingleFileTask extends AsyncTask<Void, Void, Boolean> {

    private final int bookId;
    private final String url;

    private LoadSingleFileListener loadSingleFileListener;

    public interface LoadSingleFileListener {
        void singleFileLoadCompleted(int bookId, String fileDownloadUrl);

        void singleFileLoadError(int bookId, String fileDownloadUrl);
    }

    /**
     * Set only in onPostExecute; AsyncTask calls onCancelled instead of onPostExecute for a
     * cancelled task, so a cancelled task never reports or replays an outcome.
     */
    private boolean isComplete;

    private Boolean result;

    public DownloadSingleFileTask(int bookId, String url, LoadSingleFileListener loadSingleFileListener) {
        this.loadSingleFileListener = loadSingleFileListener;
        this.bookId = bookId;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (isCancelled()) {
            return false;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;

        try {
            File saveFile = FileTool.getSubtitleFile(bookId, url);

            if (saveFile == null) return false;

            String fileUrl = DownloadTool.getServerUrl(url);
            URL mUrl = new URL(fileUrl);

            // An existing temp file's length becomes the start offset, sent as the Range header
            // and used as the write position. Example: a 4096-byte leftover temp file gives
            // "bytes=4096-" and writing continues at byte 4096.
            File tempFile = new File(saveFile + ".temp");
            long startFilePosition = DownloadTool.getFileStartPosition(tempFile);

            conn = DownloadTool.getHttpURLConnection(mUrl, -1, -1, startFilePosition);

            raf = DownloadTool.getRandomAccessFile(tempFile, startFilePosition);

            is = conn.getInputStream();
            // Reads in 8 KB chunks and checks for cancellation after each one; a cancelled
            // download returns false and leaves the partial temp file in place for a later resume.
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                // 写入到文件
                raf.write(buffer, 0, len);

                if (isCancelled()) {
                    return false;
                }
            }

            if (isCancelled()) return false;
            // The target file is produced only by this rename, after the whole response body has
            // been written to the temp file.
            if (!tempFile.renameTo(saveFile)) {
                throw new IOException("fail rename file  saveFile=" + saveFile.getAbsolutePath());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                DownloadTool.releaseResource(is, raf, conn);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Stores the outcome so that resetCompleteListener can replay it to a listener attached
        // later. Both success and failure are reported here to the current listener.
        this.isComplete = true;
        this.result = result;
        if (this.result) {
            notifyTaskComplete();
        } else {
            notifyTaskError();
        }
    }

    private void notifyTaskComplete() {
        if (loadSingleFileListener != null) {
            loadSingleFileListener.singleFileLoadCompleted(bookId, url);
        }
    }

    private void notifyTaskError() {
        if (loadSingleFileListener != null) {
            loadSingleFileListener.singleFileLoadError(bookId, url);
        }
    }

    /**
     * Replaces the listener; if the task has already finished, the new listener is called at once
     * with the stored outcome, otherwise it is called later from onPostExecute.
     */
    public void resetCompleteListener(LoadSingleFileListener loadSingleFileListener) {
        this.loadSingleFileListener = loadSingleFileListener;
        if (isComplete) {
            if (result) {
                notifyTaskComplete();
            } else {
                notifyTaskError();
            }
        }
    }
}
