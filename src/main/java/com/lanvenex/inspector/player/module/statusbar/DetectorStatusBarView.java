/*
 * Shows and hides the top layout of the inflated status bar, and holds a buffering spinner layout
 * and a network speed label. Showing and hiding go through two runnables on one cached handler, so
 * a pending hide can be cancelled or rescheduled. The presenter's buffering flag blocks hiding, so
 * the bar stays up while buffering. The constructor inflates the given ViewStub, so each stub
 * backs at most one view.
 */
package com.lanvenex.inspector.player.module.statusbar;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.module.errorview.DetectorLayoutAnimimation;
import com.lanvenex.inspector.utils.InspectLog;
import com.tencent.qqlivetv.uikit.widget.TVCompatFrameLayout;

public class DetectorStatusBarView extends TVCompatFrameLayout {
    private static final String TAG = "StatusBar";
    private Context mContext;
    private DetectorPlayerMgr mDetectorPlayerMgr;
    private DetectorStatusBarPresenter mPresenter;
    private TextView mSpeedText;
    private View mProgressBarLayout;
    private View mVideoTopLayout;
    private static final long UPDATE_PLAYING_DURATION = 900;
    private static final long DISAPPEAR_DURATION = 4000;
    public static final long DISAPPEAR_DURATION_SHORT = 2000;
    public static final long DISAPPEAR_DURATION_LONG = 4000;
    /**
     * A negative delay means no auto-hide, because appear only schedules a hide for delays above
     * zero.
     */
    public static final long DISAPPEAR_DURATION_NEVER = -1;
    private Handler mHandler;
    private View mRootView;

    private Runnable mAppearRunnable = new Runnable() {
        @Override
        public void run() {
            appearImpl();
        }
    };
    private Runnable mDisappearRunnable = new Runnable() {
        @Override
        public void run() {
            disappearImpl();
        }
    };

    public DetectorStatusBarView(Context context, ViewStub viewStub, DetectorPlayerMgr tvPlayerMgr, DetectorStatusBarPresenter presenter) {
        super(context);
        this.mContext = context;
        this.mDetectorPlayerMgr = tvPlayerMgr;
        this.mPresenter = presenter;
        onCreateView(context, viewStub);
    }

    private void onCreateView(Context context, ViewStub viewStub) {
        mRootView = viewStub.inflate();
        mVideoTopLayout = mRootView.findViewById(R.id.video_top_layout);
        mProgressBarLayout = mRootView.findViewById(R.id.video_preparing_progress_bar_layout);
        mSpeedText =
                mRootView.findViewById(R.id.video_preparing_progress_loading_speed_text);
    }

    /**
     * Uses the attached view's handler when there is one, and otherwise falls back to one on the
     * main looper, so callbacks can be posted before the view is attached; the result is cached.
     */
    @Override
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = super.getHandler();
            if (mHandler == null) {
                mHandler = new Handler(getContext().getMainLooper());
            }
        }
        return mHandler;
    }


    /**
     * 立即显示，delayMillis后隐藏
     */
    public void appear(long delayMillis) {
        // A begin time of 0 shows the bar at once.
        appear(0L, delayMillis);
    }

    /**
     * 显示
     */
    public void appear(long beginTime, long delayMillis) {
        // Example: appear(1000, 4000) shows the bar at 1000 ms and hides it at 5000 ms, because
        // the hide delay is counted from the call, not from the show.
        getHandler().removeCallbacks(mAppearRunnable);
        // A new call replaces the hide that an earlier one scheduled.
        getHandler().removeCallbacks(mDisappearRunnable);
        // Without a player manager the call does nothing.
        if (mDetectorPlayerMgr != null) {
            if (beginTime > 0) {
                getHandler().postDelayed(mAppearRunnable, beginTime);
            } else {
                appearImpl();
            }
            if (delayMillis > 0) {
                getHandler().postDelayed(mDisappearRunnable, delayMillis + beginTime);
            }
        }
    }

    /**
     * false hides now; true cancels any pending hide and hides after 4000 ms.
     */
    public void disappear(boolean clearCurrent) {
        getHandler().removeCallbacks(mDisappearRunnable);
        if (!clearCurrent) {
            disappearImpl();
        } else {
            getHandler().postDelayed(mDisappearRunnable, DISAPPEAR_DURATION);
        }
    }

    private void disappearImpl() {
        InspectLog.i(TAG, "disappearImpl");
        // While buffering, the bar stays visible and any pending callbacks are left in place.
        if (mPresenter.isBuffering() && mDetectorPlayerMgr != null) {
            InspectLog.i(TAG, "disappearImpl mIsBuffering" + "=" + true);
            return;
        }
        getHandler().removeCallbacks(mDisappearRunnable);
        getHandler().removeCallbacks(mAppearRunnable);
        // INVISIBLE keeps the layout's space, so the parent does not reflow.
        mVideoTopLayout.setVisibility(View.INVISIBLE);
    }

    private void appearImpl() {
        InspectLog.i(TAG, "appearImpl");
        getHandler().removeCallbacks(mAppearRunnable);
        // Clearing both animations first stops a running animation from fighting with the new one.
        clearAnimation();
        mVideoTopLayout.setVisibility(View.VISIBLE);
        mVideoTopLayout.clearAnimation();
        DetectorLayoutAnimimation.startAnimation(mVideoTopLayout, 0, 0, true,
                                                 0);
    }

    public void reset() {
    }

    /**
     * Takes View visibility constants; the presenter passes VISIBLE or INVISIBLE.
     */
    public void setProgressBarLayoutVisible(int visible) {
        mProgressBarLayout.setVisibility(visible);
    }

    public void setSpeedText(String text) {
        mSpeedText.setText(text);
    }

    public void showFastSeekView() {
        // Cancels any pending show or hide, so the bar keeps its current state while a seek is in
        // progress.
        getHandler().removeCallbacks(mDisappearRunnable);
        getHandler().removeCallbacks(mAppearRunnable);

    }

    public void hideFastSeekView() {
        // Cancels pending show and hide callbacks only; the bar's visibility is not changed here.
        getHandler().removeCallbacks(mDisappearRunnable);
        getHandler().removeCallbacks(mAppearRunnable);

    }

}
