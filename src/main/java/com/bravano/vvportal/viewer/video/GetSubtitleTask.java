/*
 * Finds, off the main thread, the subtitle whose time range covers a playback position and hands
 * it to the listener on the main thread. doInBackground delegates to the static scan, which
 * callers can also use directly. The result may be null.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

public class GetSubtitleTask extends AsyncTask<Void, Void, VVPSubtitle> {
    private final ArrayList<VVPSubtitle> subtitleList;
    private final int pos;
    private OnGetSubtitleListener listener;

    public GetSubtitleTask(ArrayList<VVPSubtitle> subtitleArrayList, int pos, OnGetSubtitleListener listener) {
        this.subtitleList = subtitleArrayList;
        this.pos = pos;
        this.listener = listener;
    }

    @Override
    protected VVPSubtitle doInBackground(Void... params) {
        return getSubtitleByPosForce(subtitleList, pos);
    }

    @Override
    protected void onPostExecute(VVPSubtitle subtitles) {
        if (listener != null) {
            listener.onGetSubtitle(subtitles);
        }
    }

    /**
     * 根据pos获取字幕，强制访问
     *
     * @param list 字幕列表
     * @param pos  pos
     * @return 返回字幕
     */
    public static VVPSubtitle getSubtitleByPosForce(ArrayList<VVPSubtitle> list, int pos) {
        // The scan is linear and both bounds are inclusive, so with overlapping ranges the earlier
        // entry in the list wins. A null list or no match gives null.
        VVPSubtitle ret = null;
        if (list != null) {
            for (VVPSubtitle s : list) {
                if (pos >= s.start && pos <= s.end) {
                    ret = s;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 获取字幕的监听
     */
    public interface OnGetSubtitleListener {
        void onGetSubtitle(VVPSubtitle subtitle);
    }
}
