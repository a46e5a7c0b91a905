/*
 * Prepares the EPUB book off the main thread and reports a Boolean outcome to an EpubActivity.
 * doInBackground works on the EpubParserManager singleton and its ViewerEpubState. onPostExecute
 * then stores the outcome and marks completion on the main thread. setActivity can attach a new
 * activity at any time; if the task has already finished, the stored outcome is delivered at once.
 */
package com.bravano.vvportal.viewer.epub;

import android.os.AsyncTask;

import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;

public class InitEpubParserTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * May be null; notifications are skipped then and delivered later through setActivity.
     */
    EpubActivity activity;
    private Boolean result;
    private boolean isCompleted;

    public InitEpubParserTask(EpubActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        EpubParserManager epubParserManager = EpubParserManager.getInstance();

        ViewerEpubState epubState = epubParserManager.getEpubState();

        Boolean success;

        if (epubState == null) {
            success = false;
        } else {
            boolean initSuccess = epubParserManager.initEpubBook();

            if (initSuccess) {
                epubParserManager.getMenuList();

                // The section is corrected first because the page lookup and the mapping check
                // below both use it.
                epubState.readSection = epubParserManager.getValidSection(epubState.readSection);

                EpubPageData epubPageData = epubParserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);

                epubState.totalSection = epubParserManager.getEpubSectionTotalCount();

                epubParserManager.checkSectionMappingByPageData(epubPageData, 3);

                success = true;
            } else {
                // On a failed init the manager's resources are freed before reporting false.
                epubParserManager.release();
                success = false;
            }

        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.result = result;
        isCompleted = true;

        notifyActivityTaskCompleted();
    }

    public void setActivity(EpubActivity activity) {
        this.activity = activity;

        if (isCompleted)
            notifyActivityTaskCompleted();
    }

    private void notifyActivityTaskCompleted() {
        if (null != activity) {
            activity.initParserFinish(result);
        }
    }
}
