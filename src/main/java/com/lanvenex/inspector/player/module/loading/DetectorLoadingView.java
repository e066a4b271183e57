/*
 * Shows a loading overlay over the player. The constructor inflates the given ViewStub, empties
 * it, inflates the loading layout into this view and adds this view into the stub's result, so the
 * stub only fixes where the overlay sits. Construction ends in startLoading. startLoading shows
 * the overlay, starts the plist animation and starts a network-speed polling loop, and endLoading
 * hides the overlay and stops both. The loop runs on a main-looper handler and reads speed from
 * the player manager handed in by updateTVMediaPlayerMgr.
 */
package com.lanvenex.inspector.player.module.loading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.widget.PercentRelativeLayout;
import com.lanvenex.inspector.widget.plist.PlistAnimationView;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;

public class DetectorLoadingView extends PercentRelativeLayout {
    private static final String TAG = "LoadingView";
    /**
     * Bound to the main looper, so the polling loop runs on the UI thread whether or not the view
     * is attached.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    //存放 这个view的viewstub
    private ViewStub mViewStub;
    //viewstub的product对象
    private ViewGroup mStubRoot;
    //loading view 根view
    private View mLoadingViewRoot;
    /**
     * Created after initView in the constructor, so it is still null during the first
     * startLoading; startNetWorkRunnable and stopNetWorkRunnable both check for null.
     */
    private NetWorkRunnable mNetWorkRunnable;

    private TextView mTitleText;
    private UpdateSpeedRunnable mUpdateSpeedRunnable;
    private DetectorPlayerMgr mDetectorPlayerMgr;
    private TextView mSpeedText;
    private TextView mSpeedTextTip;
    private PlistAnimationView mLoadingProgressBar;
    private ViewGroup mLoadingLayout;

    private TextView menuTips;
    /**
     * Set by setMenuReady; sizeChangedUpdateView reads it to decide whether menuTips may be
     * revealed.
     */
    private boolean isMenuReady = false;

    /**
     * Tracks which of startLoading or endLoading ran last; reported by isLoading().
     */
    private boolean isLoading = false;

    public interface LoadingCallback {
        void onLoading(boolean isLoading);
    }

    /**
     * Passed to adjustTextForMenuTips, which sets the same text whatever value it gets.
     */
    enum VideoMode {
        VOD, LIVE, CHILD
    }

    /**
     * initView must run before the runnables are built, because it also triggers the first
     * startLoading.
     */
    public DetectorLoadingView(Context context, AttributeSet attrs, ViewStub viewStub) {
        super(context, attrs);
        InspectLog.i(TAG, "LoadingView");
        mContext = context;
        mViewStub = viewStub;
        initView();
        mNetWorkRunnable = new NetWorkRunnable();
        mUpdateSpeedRunnable = new UpdateSpeedRunnable("");
    }

    /**
     * Hiding both the stub root and this view means the next startLoading takes its full show
     * path, which also restarts polling.
     */
    @Override protected void onDetachedFromWindow() {
        InspectLog.i(TAG, "onDetachedFromWindow");
        mStubRoot.setVisibility(View.INVISIBLE);
        this.setVisibility(INVISIBLE);
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        InspectLog.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

    }

    /**
     * Stopping before starting keeps a single copy of the polling runnable in the queue; posting
     * it twice would run two loops, each posting an update every 2000 ms.
     */
    public void updateTVMediaPlayerMgr(DetectorPlayerMgr mgr) {
        mDetectorPlayerMgr = mgr;
        stopNetWorkRunnable();
        startNetWorkRunnable(0);
    }

    public void onExit() {
        stopNetWorkRunnable();
        clearLoadingDrawable();

        if (menuTips != null) {
            menuTips.setVisibility(GONE);
        }
    }

    /**
     * The order matters: the stub is inflated and emptied, the layout is inflated into this view,
     * and this view is then added to the stub root. The child lookups need the layout attached
     * first, and the size update needs those children.
     */
    private void initView() {
        InspectLog.i(TAG, "call initView");
        // ViewStub.inflate replaces the stub in its parent and can only succeed once, so a single
        // stub supports a single instance of this view.
        mStubRoot = (ViewGroup) mViewStub.inflate();

        mStubRoot.removeAllViews();
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //viewstub只是一个占位，限制区域位置的，真正实现位置需要重新吧根view加入。
        this.removeAllViews();
        // With attachToRoot true, inflate returns the root passed in, so mLoadingViewRoot is this
        // view itself and is what gets added to mStubRoot.
        mLoadingViewRoot = inflater.inflate(R.layout.tvmediaplayer_module_loading_view_normal,
                this,
                true);
        mLoadingLayout = mLoadingViewRoot.findViewById(R.id.video_prepare_layout);
        Bitmap bitmap = null;
        // Decoding can throw OutOfMemoryError; it is caught and logged, and the layout then keeps
        // its own background.
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_background);
        } catch (OutOfMemoryError e) {
            InspectLog.e(TAG, "initView OutOfMemoryError " + e.toString());
        }
        if (bitmap != null) {
            // setBackground only exists from API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mLoadingLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            } else {
                mLoadingLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
            }
        }
        mStubRoot.addView(mLoadingViewRoot);

        mTitleText = findViewById(R.id.video_prepare_title_text);
        mSpeedText = findViewById(R.id.video_player_loading_network);
        mSpeedTextTip = findViewById(R.id.video_player_loading_network_tip);
        mLoadingProgressBar =
                findViewById(R.id.video_prepare_loading_progress_bar);
        menuTips = findViewById(R.id.video_prepare_menu_tips);
        updateViewSize();
        requestLayout();
        initData();
    }

    private void initData() {
        startLoading();
    }

    /**
     * View.getHandler() is null while detached; the fallback builds a new main-looper Handler on
     * each such call, so posts still run.
     */
    @Override
    public Handler getHandler() {
        if (super.getHandler() != null) {
            return super.getHandler();
        } else {
            return new Handler(getContext().getMainLooper());
        }
    }

    /**
     * A time of 0 posts at once, and any other value is a delay in milliseconds. isRun is set
     * first so the run reschedules itself.
     */
    public void startNetWorkRunnable(long time) {
        if (mNetWorkRunnable != null) {
            mNetWorkRunnable.isRun = true;
            if (0 == time) {
                mHandler.post(mNetWorkRunnable);
            } else {
                mHandler.postDelayed(mNetWorkRunnable, time);
            }
        }
    }

    /**
     * Carries one speed string snapshot. Writes it only while a player manager is set, so nothing
     * is written before updateTVMediaPlayerMgr.
     */
    class UpdateSpeedRunnable implements Runnable {
        public String speed = "";

        UpdateSpeedRunnable(String speed) {
            this.speed = speed;
        }

        @Override public void run() {
            if (mDetectorPlayerMgr != null) {
                if (mSpeedText != null) {
                    mSpeedText.setText(speed);
                }
            }
        }
    }

    /**
     * Stops the progress animation.
     */
    void clearLoadingDrawable() {
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.stopAnimation();
        }
    }

    /**
     * Each run posts an update with the current speed and then, while isRun holds, queues itself
     * again 2000 ms later. Started at 0 ms, updates go out at about 0, 2000, 4000 ms.
     */
    class NetWorkRunnable implements Runnable {
        /**
         * Volatile because stopNetWorkRunnable can clear it from another thread while a run is in
         * progress.
         */
        volatile boolean isRun = true;

        @Override public void run() {
            if (mDetectorPlayerMgr != null) {
                mUpdateSpeedRunnable = new UpdateSpeedRunnable(mDetectorPlayerMgr.getNetWorkSpeed());
                mHandler.post(mUpdateSpeedRunnable);

            }
            // The flag is checked after posting, so a run that finds isRun false still sends its
            // last speed update before the loop ends.
            if (isRun) {
                mHandler.postDelayed(mNetWorkRunnable, 2000);
            } else {
                InspectLog.i(TAG, "NetWorkRunnable stopped");
            }
        }
    }

    /**
     * Clearing the flag stops a run that is already executing from rescheduling itself, and
     * removeCallbacks drops a copy that is already queued.
     */
    private void stopNetWorkRunnable() {
        if (mNetWorkRunnable != null) {
            mNetWorkRunnable.isRun = false;
            mHandler.removeCallbacks(mNetWorkRunnable);
        }
        if (mUpdateSpeedRunnable != null) {
            mHandler.removeCallbacks(mUpdateSpeedRunnable);
        }
    }

    /**
     * Only acts once initView has found the title view. Updates the title and then shows the
     * overlay.
     */
    public void showAndUpdateTitle(String title) {
        if (mTitleText != null) {
            InspectLog.i(TAG, "showAndUpdateTitle mTitleText:" + title);
            setTitle(title);
            startLoading();
        } else {
            InspectLog.e(TAG, "showAndUpdateTitle mTitleText is null");
        }
    }

    /**
     * A null or empty title clears the text. An identical title skips setText, so the same title
     * set twice causes no text change or relayout.
     */
    public void setTitle(String title) {
        if (mTitleText != null) {
            InspectLog.i(TAG,
                    "setTitle:" + title + " old title:" + mTitleText.getText());
            if (TextUtils.isEmpty(title)) {
                mTitleText.setText("");
            } else if (!TextUtils.equals(mTitleText.getText(), title)) {
                mTitleText.setText(title);
            } else {
                InspectLog.i(TAG, "this title is set,do't any thing");
            }
        } else {
            InspectLog.e(TAG, "setTitle mTitleText is null");
        }
    }

    /**
     * When hidden, does a full show: refreshes sizes, shows the stub root and this view, takes
     * focus, restarts polling and starts the animation. When already visible, only sizes and
     * animation are refreshed and polling is left as it is. The progress bar height is reset in
     * both cases.
     */
    public void startLoading() {
        InspectLog.i(TAG, "startLoading");
        isLoading = true;
        if (getVisibility() != VISIBLE) {
            sizeChangedUpdateView();
            InspectLog.i(TAG, "show loading view");
            mStubRoot.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            requestFocus();
            setVisibility(VISIBLE);
            stopNetWorkRunnable();
            startNetWorkRunnable(0);
            mLoadingProgressBar.startAnimation();
        } else {
            sizeChangedUpdateView();
            mLoadingProgressBar.startAnimation();
            InspectLog.i(TAG, "loading view is show");
        }

        setPListHeight();
    }

    /**
     * Returns early before the views are found. It reapplies sizes only when the title size equals
     * the 40 design-px value. For example, a title at designpx2px(40) is set back to
     * designpx2px(56) by updateViewSize.
     */
    public void sizeChangedUpdateView() {
        if (mTitleText == null) {
            return;
        }
        InspectLog.i(TAG, "sizeChangedUpdateView  menuTips.getVisibility():" + menuTips.getVisibility());
        //sizeCheck
        mLoadingProgressBar.invalidate();
        float designpx2px = AppToolsProxy.getInstance().designpx2px(40.0f);
        if (AppUtils.isFloatEquals(mTitleText.getTextSize(), designpx2px)) {
            //调整文字尺寸。
            updateViewSize();
            requestLayout();
        } else {
            InspectLog.i(TAG, "titleSize state no need change");
        }
        // Reveals menuTips only once the menu is ready and it is not already shown; it never hides
        // it here.
        if (menuTips.getVisibility() != VISIBLE && isMenuReady) {
            menuTips.setVisibility(VISIBLE);
            updateViewSize();
            requestLayout();
        } else {
            InspectLog.i(TAG, "menuTips state no need change");
        }
    }

    /**
     * Sizes are design pixels converted by AppToolsProxy, giving 56 for the title and 32 for both
     * network labels. The title is single-line, ellipsized at the end and limited to 18 ems.
     */
    private void updateViewSize() {
        float titlePx = AppToolsProxy.getInstance().designpx2px(56.0f);
        float networkPx = AppToolsProxy.getInstance().designpx2px(32.0f);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlePx);
        mTitleText.setEllipsize(TextUtils.TruncateAt.END);
        mTitleText.setMaxEms(18);
        mTitleText.setSingleLine();
        mSpeedTextTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, networkPx);
        mSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, networkPx);
    }

    /**
     * Makes sure the progress bar is visible whenever a visibility change reports VISIBLE.
     */
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        InspectLog.i(TAG, "visibility:" + visibility + " " + this);
        if (visibility == VISIBLE) {
            if (mLoadingProgressBar != null) {
                mLoadingProgressBar.setVisibility(VISIBLE);
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Hides the stub root and this view rather than the progress bar, which is left VISIBLE so the
     * next show needs only the container made visible again.
     */
    public void endLoading() {
        InspectLog.i(TAG, "endLoading");
        isLoading = false;
        clearFocus();
        mStubRoot.setVisibility(INVISIBLE);
        this.setVisibility(INVISIBLE);
        stopNetWorkRunnable();
        mLoadingProgressBar.stopAnimation();
        mLoadingProgressBar.setVisibility(VISIBLE);
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * The mode is not read; the tip text is always the same buffering message.
     */
    public void adjustTextForMenuTips(VideoMode mode) {
        if (menuTips != null) {
            menuTips.setText("正在缓冲");
        }
    }

    /**
     * Passing true reveals menuTips if hidden. Passing false only clears the flag and leaves any
     * tip already shown.
     */
    void setMenuReady(boolean ready) {
        this.isMenuReady = ready;
        if (isMenuReady && menuTips.getVisibility() != VISIBLE) {
            menuTips.setVisibility(VISIBLE);
        }
    }

    /**
     * The height is reset from the dimension resource on every startLoading, and is skipped while
     * the bar has no layout params yet.
     */
    private void setPListHeight() {
        ViewGroup.LayoutParams lp = mLoadingProgressBar.getLayoutParams();
        if (lp != null) {
            lp.height = getResources().getDimensionPixelOffset(R.dimen.video_prepare_progress_bar_height);
            mLoadingProgressBar.setLayoutParams(lp);
        }
    }

}
