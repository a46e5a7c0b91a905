/*
 * Loads a book's lyric subtitle file in the background, parses header tags and time stamps into a
 * VVPLrc, and delivers it to ContentAudioActivity. It reads a decrypted cache copy of the stored
 * file and sorts the lines by time before returning. The result stays on the task, so setActivity
 * can hand a finished result to a newly attached activity. A missing file or any exception is
 * printed and nothing is delivered.
 */
package com.bravano.vvportal.viewer.audio;

import android.os.AsyncTask;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseLrcTask extends AsyncTask<Void, Void, VVPLrc> {

    private final String url;
    private final int bookId;

    private ContentAudioActivity activity;

    /**
     * Set on the main thread in onPostExecute; it lets setActivity tell a finished task from one
     * still running.
     */
    private boolean isComplete;
    private VVPLrc vvpLrc;

    public ParseLrcTask(int bookId, String url, ContentAudioActivity activity) {
        this.activity = activity;
        this.bookId = bookId;
        this.url = url;
    }

    @Override
    protected VVPLrc doInBackground(Void... params) {

        BufferedReader br =null;
        VVPLrc vvpLrc = null;

        try {
            // A missing file or a null cache path leaves vvpLrc null, which notifyTaskComplete
            // treats as nothing to deliver.
            File inputFile = FileTool.getSubtitleFile(bookId, url);
            if (inputFile != null && inputFile.exists()) {
                // decrypt the subtitle file into a readable cache file
                String cacheFile = FileUtil.getCacheFile(bookId, inputFile.getAbsolutePath(), "DECRYPT_KEY_PLACEHOLDER");

                if (cacheFile != null) {
                    br = new BufferedReader(new FileReader(cacheFile));

                    vvpLrc = parseLrc(br);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed on every path, including after a parse error.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A line with several time tags adds its entries in tag order, so this sort is what puts
        // the list into play order.
        if (vvpLrc != null) Collections.sort(vvpLrc.lrcList);
        return vvpLrc;
    }

    @Override
    protected void onPostExecute(VVPLrc VVPLrc) {
        this.vvpLrc = VVPLrc;
        isComplete = true;
        notifyTaskComplete();
    }

    /**
     * Passing null drops the reference. A non-null activity receives the result at once if parsing
     * has already finished.
     */
    public void setActivity(ContentAudioActivity activity) {
        this.activity = activity;
        if (isComplete) notifyTaskComplete();
    }

    private void notifyTaskComplete() {
        if (activity != null && vvpLrc != null) {
            activity.onLrcParseFinish(bookId, url, vvpLrc);
        }
    }

    private VVPLrc parseLrc(BufferedReader br) throws IOException {
        VVPLrc vvpLrc = new VVPLrc();
        vvpLrc.url = url;

        String line;
        while ((line = br.readLine()) != null) {
            parseLine(vvpLrc, line);
        }
        return vvpLrc;
    }

    private void parseLine(VVPLrc VVPLrc, String line) {

        if (line.startsWith("[ti:")) {
            // A line without a closing bracket takes the rest of the line as its value.
            VVPLrc.title = tagValue(line);
        } else if (line.startsWith("[ar:")) {
            VVPLrc.artist = tagValue(line);
        } else if (line.startsWith("[al:")) {
            VVPLrc.album = tagValue(line);
        } else if (line.startsWith("[by:")) {
            VVPLrc.bySomeBody = tagValue(line);
        } else {
            // time tags like [mm:ss.xx] or [mm:ss]; one line may carry several tags
            String reg = "\\[(\\d{1,2}:\\d{1,2}\\.\\d{1,2})\\]|\\[(\\d{1,2}:\\d{1,2})\\]";
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(line);
            // split drops trailing empty strings, so a line holding only tags gives an empty array
            // and is skipped. Otherwise the text after the last tag is shared by every tag:
            // "[00:12.50][01:03]Hello" yields "Hello" at 12500 ms and at 63000 ms.
            String[] content = pattern.split(line);

            if (content.length > 0) {
                String currentContent = content[content.length - 1].trim();
                while (matcher.find()) {
                    String timeStr = matcher.group();
                    // Strips the surrounding brackets before converting.
                    int currentTime = str2Int(timeStr.substring(1, timeStr.length() - 1));
                    VVPLrc.lrcList.add(new VVPLrcModel(currentContent, currentTime));
                }
            }
        }
    }

    private static String tagValue(String line) {
        int end = line.lastIndexOf("]");
        // Returns the text between the four-character prefix and the last "]"; for example,
        // "[ti:]" gives an empty string.
        return end >= 4 ? line.substring(4, end) : line.substring(4);
    }

    /**
     * Converts mm:ss or mm:ss.xx to milliseconds, treating the fraction as hundredths: "01:02.50"
     * gives 60000 + 2000 + 500 = 62500.
     */
    private int str2Int(String timeStr) {
        String[] s = timeStr.split(":");
        int min = Integer.parseInt(s[0]);
        int sec = 0;
        int mill = 0;
        if (s[1].contains(".")) {
            String[] ss = s[1].split("\\.");
            sec = Integer.parseInt(ss[0]);
            mill = Integer.parseInt(ss[1]);
        } else {
            sec = Integer.parseInt(s[1]);
        }

        return min * 60 * 1000 + sec * 1000 + mill * 10;
    }
}
