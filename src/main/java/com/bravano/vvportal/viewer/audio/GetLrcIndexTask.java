/*
 * Finds, off the main thread, the lyric line that covers a playback position, then hands its index
 * to the listener on the main thread. The list must be sorted by time, as ParseLrcTask leaves it.
 */
package com.bravano.vvportal.viewer.audio;

import android.os.AsyncTask;

import java.util.ArrayList;

public class GetLrcIndexTask extends AsyncTask<Void, Void, Integer> {

    private final ArrayList<VVPLrcModel> lrcList;
    private final int position;
    private final OnGetLrcListener listener;

    public GetLrcIndexTask(ArrayList<VVPLrcModel> lrcList, int position, OnGetLrcListener listener) {
        this.listener = listener;
        this.position = position;
        this.lrcList = lrcList;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return getLrcByPos();
    }

    /**
     * Picks the line whose time is at or before position and whose successor starts later. Example
     * with times 0, 5000 and 9000: position 6000 gives 1, position 12000 gives 2 (the last line),
     * a position before the first line gives 0, and an empty list also gives 0.
     */
    private Integer getLrcByPos() {
        int index = 0;
        int size = lrcList.size();

        for (int i = 0; i < size; i++) {
            VVPLrcModel vvpLrcModel = lrcList.get(i);
            if (position >= vvpLrcModel.time && i == size - 1) {
                index = i;
                break;
            } else if (i < size - 1) {
                if (position < vvpLrcModel.time && i == 0) {
                    index = i;
                    break;
                } else if (position >= vvpLrcModel.time && position < lrcList.get(i+1).time) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        listener.onGetLrcIndex(integer);
    }

    public interface OnGetLrcListener {
        void onGetLrcIndex(int index);
    }
}
