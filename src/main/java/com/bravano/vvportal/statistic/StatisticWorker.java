/*
 * Turns app lifecycle changes and reader actions into statistics events, each sent as an Intent to
 * StatisticIntentService through startService on MyApplication.instance. appStop and appStart
 * share state through MyApplication.instance (appNotSleep, inViewer, appInfo.openAppId) and
 * through the start and stop times, in seconds, that PrefsWorker stores. appStop records a stop
 * time unless the viewer is showing. The next appStart compares the stored times to decide whether
 * to begin a new session, report a wake/sleep pair, or report nothing. Each event method drops the
 * event if any numeric argument is negative, otherwise it tags the Intent with a literal KEY_FLAG
 * and its own extras.
 */
package com.bravano.vvportal.statistic;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.worker.PrefsWorker;

public final class StatisticWorker {

    public static void appStart(int state) {
        // Only states 1 and 2 do anything; any other value leaves all state unchanged.
        if (state == 2 || state == 1) {
            // appStop sets appNotSleep when it runs while the viewer is open. In that case no
            // times are read or written and no wake events are sent.
            if (!MyApplication.instance.appNotSleep) {
                long now = System.currentTimeMillis() / 1000;
                long lastStart = PrefsWorker.getAppLastStartTime();
                long lastStop = PrefsWorker.getAppLastStopTime();

                // The new start time is saved before the checks below, which still see the
                // previous values through the locals lastStart and lastStop.
                PrefsWorker.putAppLastStartTime(now);

                // an hour or more since the last start begins a new session
                if (now - lastStart >= 3600) {
                    // The session id is the token plus wall-clock milliseconds. For example, token
                    // "abc" at 1700000000000 ms gives "abc_1700000000000".
                    MyApplication.instance.appInfo.openAppId = MyApplication.instance.appInfo.appToken
                            + "_"
                            + System.currentTimeMillis();
                    // The first-wake pair reports the previous start and stop times, not the
                    // current time.
                    firstWakeSleepApp(true, lastStart);
                    firstWakeSleepApp(false, lastStop);
                } else if (now - lastStop > 2) {
                    wakeSleepApp(true, lastStart);
                    wakeSleepApp(false, lastStop);
                }

            }

            // Guarantees a session id even when the sleep check was skipped or neither branch
            // created one.
            if (TextUtils.isEmpty(MyApplication.instance.appInfo.openAppId)) {
                MyApplication.instance.appInfo.openAppId = MyApplication.instance.appInfo.appToken
                        + "_" + System.currentTimeMillis();
            }
        }
    }

    public static void appStop(int state) {
        if (state == 2 || state == 1) {
            // While the viewer is showing, no stop time is stored. appNotSleep makes the next
            // appStart skip its session and wake handling.
            if (!MyApplication.instance.inViewer) {
                long nowStop = System.currentTimeMillis() / 1000;
                PrefsWorker.putAppLastStopTime(nowStop);
                MyApplication.instance.appNotSleep = false;
            } else {
                MyApplication.instance.appNotSleep = true;
            }
        }
    }

    public static void firstWakeSleepApp(boolean isWake, long stateTime) {
        // A negative time, for example an unusable stored value, sends nothing.
        if (stateTime < 0) return;
        Intent si = getStatisticIntent();
        // KEY_FLAG is the only extra that tells the service which event this is. The wake extra
        // then says whether stateTime is a start or a stop.
        si.putExtra("KEY_FLAG", 10);
        si.putExtra("KEY_WAKE", isWake);
        si.putExtra("KEY_TIME", stateTime);
        startIntent(si);
    }

    public static void wakeSleepApp(boolean isWake, long stateTime) {
        if (stateTime < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 9);
        si.putExtra("KEY_WAKE", isWake);
        si.putExtra("KEY_TIME", stateTime);
        startIntent(si);
    }

    public static void addBookshelf(int targetId, int targetCompanyId, int targetType) {
        // addBookshelf and viewDetail send the same three extras and differ only in KEY_FLAG, 8
        // versus 7.
        if (targetId < 0 || targetCompanyId < 0 || targetType < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 8);
        si.putExtra("KEY_TARGET_ID", targetId);
        si.putExtra("KEY_COMPANY_ID", targetCompanyId);
        si.putExtra("KEY_TYPE", targetType);
        startIntent(si);
    }

    public static void viewDetail(int targetId, int targetCompanyId, int targetType) {
        if (targetId < 0 || targetCompanyId < 0 || targetType < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 7);
        si.putExtra("KEY_TARGET_ID", targetId);
        si.putExtra("KEY_COMPANY_ID", targetCompanyId);
        si.putExtra("KEY_TYPE", targetType);
        startIntent(si);
    }

    public static void openCloseBook(boolean isOpen, int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, boolean isBuy) {
        // The isOpen and isBuy flags are not checked. Only the four numbers can cause the event to
        // be dropped, and zero is accepted for each.
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 6);
        si.putExtra("KEY_IS_BUY", isBuy);
        si.putExtra("KEY_IS_OPEN", isOpen);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        startIntent(si);
    }

    public static void viewPage(int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, boolean isBuy) {
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 5);
        si.putExtra("KEY_IS_BUY", isBuy);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        startIntent(si);
    }

    public static void clickLink(int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, int actionLinkId) {
        // The link, audio, video, share and bookmark methods share this validation and these four
        // extras. Each adds one id extra under its own key and uses a distinct flag from 4 down to
        // 0.
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0 || actionLinkId < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 4);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        si.putExtra("KEY_LINK_ID", actionLinkId);
        startIntent(si);
    }

    public static void clickAudio(int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, int actionAudioId) {
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0 || actionAudioId < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 3);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        si.putExtra("KEY_AUDIO_ID", actionAudioId);
        startIntent(si);
    }

    public static void clickVideo(int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, int actionVideoId) {
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0 || actionVideoId < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 2);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        si.putExtra("KEY_VIDEO_ID", actionVideoId);
        startIntent(si);
    }

    public static void share(int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, int actionShareId) {
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0 || actionShareId < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 1);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        si.putExtra("KEY_SHARE_ID", actionShareId);
        startIntent(si);
    }

    public static void bookmarkAction(int actionBookId, int actionCompanyId, int actionPageNo, long bookViewSerialNo, int bookmarkAction) {
        // Any non-negative action code passes, including values other than ADD_BOOKMARK or
        // REMOVE_BOOKMARK.
        if (actionCompanyId < 0 || actionBookId < 0 || actionPageNo < 0 || bookViewSerialNo < 0 || bookmarkAction < 0) return;
        Intent si = getStatisticIntent();
        si.putExtra("KEY_FLAG", 0);
        si.putExtra("KEY_COMPANY_ID", actionCompanyId);
        si.putExtra("KEY_BOOK_ID", actionBookId);
        si.putExtra("KEY_BOOK_VIEW_SERIAL", bookViewSerialNo);
        si.putExtra("KEY_PAGE_NO", actionPageNo);
        si.putExtra("KEY_BOOKMARK_ACTION", bookmarkAction);
        startIntent(si);
    }

    private static void startIntent(Intent i) {
        // Every event is delivered as a separate service start; nothing is batched or written
        // here.
        MyApplication.instance.startService(i);
    }

    @NonNull
    private static Intent getStatisticIntent() {
        // An explicit Intent built on the application context, so events can be sent from any
        // screen without holding an Activity.
        return new Intent(MyApplication.instance, StatisticIntentService.class);
    }
}
