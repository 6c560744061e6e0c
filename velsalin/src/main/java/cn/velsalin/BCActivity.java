/*
 * Tracks foreground and background across every activity that extends this class. onPause starts a
 * 2000 ms timer that flags the shared cache as backgrounded and logs an app-end event. onResume
 * cancels that timer, and logs an app-start event only if the flag was already set.
 */
package cn.velsalin;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

public class BCActivity extends Activity {

    /**
     * Static, so that one activity's resume cancels the timer started by another activity's pause.
     */
    private static Timer mTimer;
    private static TimerTask mTimerTask;

    @Override
    public void onResume() {
        super.onResume();

        // BCCache creates this flag as true, so the first resume after launch also logs a start.
        if (BCCache.getInstance().inBackground) {
            BCAnalysis.logEventTowardsEntityWithNoteAsync(BCUtilPrivate.mEventAppStart, null, null);
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }

        BCCache.getInstance().inBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                BCCache.getInstance().inBackground = true;
                BCAnalysis.logEventTowardsEntityWithNoteAsync(BCUtilPrivate.mEventAppEnd, null, null);
            }
        };
        mTimer.schedule(mTimerTask, 2000);
    }
}
