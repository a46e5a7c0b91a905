/*
 * Reads a locally stored SRT subtitle file for a book and URL, parses it into VVPSubtitle entries
 * in the background and passes the list to the owning video activity. The file is found by
 * FileTool.getSubtitleFile, turned into a readable cache path by FileUtil.getCacheFile, then read
 * line by line by parseSRT. The result is held after completion, so setActivity can deliver it
 * again to a recreated activity.
 */
package com.bravano.vvportal.viewer.video;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ParseSubtitleTask extends AsyncTask<Void, Void, ArrayList<VVPSubtitle>> {
    private final int bookId;
    private final String url;
    private Activity activity;
    private ArrayList<VVPSubtitle> subtitles;
    private boolean isComplete;

    public ParseSubtitleTask(int bookId, String url, Activity activity) {
        this.activity = activity;
        this.bookId = bookId;
        this.url = url;
    }

    @Override
    protected ArrayList<VVPSubtitle> doInBackground(Void... params) {
        // Returns null when the file is missing, when the cache path is null or when any exception
        // occurs. The finally block closes the reader on every path, including the early return.
        ArrayList<VVPSubtitle> subtitles = null;
        BufferedReader br = null;
        try {
            // 获取本地路径
            File localFile = FileTool.getSubtitleFile(bookId, url);
            if (localFile != null && localFile.exists()) {
                // 解密到缓存文件
                String localFilePath = FileUtil.getCacheFile(bookId, localFile.getAbsolutePath(), "startiasoftstartiasoft");
                if (localFilePath != null) {
                    br = new BufferedReader(new FileReader(localFilePath));
                    subtitles = parseSRT(br);
                    return subtitles;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return subtitles;
    }

    @Override
    protected void onPostExecute(ArrayList<VVPSubtitle> subtitles) {
        this.subtitles = subtitles;
        isComplete = true;
        notifyTaskComplete();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (isComplete) {
            notifyTaskComplete();
        }
    }

    private void notifyTaskComplete() {
        // Only ContentVideoActivity and PDFVideoActivity receive the list. Any other Activity, a
        // null activity or a null result gets no callback.
        if (activity != null && subtitles != null) {
            if (activity instanceof ContentVideoActivity) {
                ((ContentVideoActivity) activity).onSubtitleParseFinish(bookId, url, subtitles);

            } else if (activity instanceof PDFVideoActivity) {
                ((PDFVideoActivity) activity).onSubtitleParseFinish(bookId, url, subtitles);
            }
        }
    }

    /**
     * 解析字幕
     *
     * @param br BufferedReader
     * @return 返回字幕列表
     * @throws IOException IO异常
     */
    private ArrayList<VVPSubtitle> parseSRT(BufferedReader br) throws IOException {
        ArrayList<VVPSubtitle> subtitles = new ArrayList<>();
        // Timing lines must match exactly, e.g. "00:01:02,500 --> 00:01:05,000". The fixed
        // substring offsets below rely on this layout.
        String regTimepoint = "^\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d$";
        String regNumber = "^\\d+$";
        String line;
        int id = 0;
        int start = -1;
        int end = -1;
        StringBuilder sb = new StringBuilder();
        // Lines are sorted in order into timing, digits-only index, blank, and otherwise caption
        // text. A caption line made only of digits matches the index rule and is dropped.
        // Cancelling stops reading and returns the cues found so far.
        while ((line = br.readLine()) != null && !isCancelled()) {
            if (Pattern.matches(regTimepoint, line)) {
                int h, m, s, ms;

                ms = Integer.parseInt(line.substring(9, 12));
                s = Integer.parseInt(line.substring(6, 8));
                m = Integer.parseInt(line.substring(3, 5));
                h = Integer.parseInt(line.substring(0, 2));
                // For the example, start = 1*60000 + 2*1000 + 500 = 62500 ms, and end below gives
                // 65000 ms.
                start = h * 60 * 60 * 1000 + m * 60 * 1000 + s * 1000 + ms;

                ms = Integer.parseInt(line.substring(26, 29));
                s = Integer.parseInt(line.substring(23, 25));
                m = Integer.parseInt(line.substring(20, 22));
                h = Integer.parseInt(line.substring(17, 19));
                end = h * 60 * 60 * 1000 + m * 60 * 1000 + s * 1000 + ms;
            } else if (Pattern.matches(regNumber, line)) {
                /* DO NOTHING */
            } else if (TextUtils.isEmpty(line)) {
                // A blank line closes a cue only if a timing line was seen and text was gathered.
                // Ids are the list size at that moment, so they run 0, 1, 2 in order. Text without
                // timing is thrown away by the reset below.
                if (start != -1 && end != -1 && sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1); // delete '\n'
                    id = subtitles.size();
                    subtitles.add(new VVPSubtitle(id, start, end, sb.toString()));
                }
                start = -1;
                end = -1;
                if (sb.length() > 0)
                    sb.delete(0, sb.length());
            } else {
                sb.append(line);
                sb.append("\n");
            }
        }
        // Flushes the last cue when the file does not end with a blank line.
        if (start != -1 && end != -1 && sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // delete '\n'
            id = subtitles.size();
            subtitles.add(new VVPSubtitle(id, start, end, sb.toString()));
        }
        return subtitles;
    }
}
