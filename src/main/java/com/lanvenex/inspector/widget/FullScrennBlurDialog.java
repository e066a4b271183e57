/*
 * A full-screen dialog with an optional title, an optional message and up to two buttons, built
 * from a Builder whose settings initWithBuilder copies onto views inflated once by initView. The
 * Builder is kept, so a shown-and-dismissed dialog can be refilled from it by reInit, optionally
 * restoring a focus saved by saveFocus. Its background is a blurred capture of a caller-supplied
 * view, or a fixed colour when blurring is turned off or yields no bitmap. D-pad keys that would
 * leave the dialog are consumed at the edge and handed to BoundItemAnimator. Showing, focusing and
 * clicking the buttons each report an event through StatisticUtil under the page id PAGE_ID.
 */
package com.lanvenex.inspector.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.utils.BitmapUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;

import java.util.HashMap;
import java.util.Map;

public class FullScrennBlurDialog extends Dialog {
    private static final String TAG = "FullScrennBlurDialog";
    private static final String PAGE_ID = "page_play_check";

    public static final int STATE_UNSELECT = 0;
    public static final int STATE_POSITIVE = 1;
    public static final int STATE_NEGATIVE = 2;

    private Context mContext;
    private View mRootlayout;

    /**
     * Which button was last clicked; it starts as STATE_UNSELECT, and only the button click
     * handlers change it, so after a dismiss it tells the caller how the dialog was closed.
     */
    private int mSelectState = STATE_UNSELECT;

    private TextView mTitleView;
    private TextView mMsgView;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private View mContentView;
    /**
     * Read at click time, so a call to setAutoDismiss after creation takes effect, but each
     * initWithBuilder resets it to the Builder's value.
     */
    private boolean mAutoDismiss;

    /**
     * Whatever view inside the root held focus at the last saveFocus call; null if nothing did.
     */
    private View mSavedFocus;

    private View mBlurSourceView;

    /**
     * The Builder this dialog was created from, reused by reInit to apply the same settings again.
     */
    private Builder mBuilder;

    /**
     * 1 asks for the negative button to get first focus; any other value falls back to the
     * positive button.
     */
    private int mDefaultFocusIndex;

    /**
     * Inflates no views and stores no Builder, so getters return null here and reInit and show
     * depend on the Builder constructor having been used instead.
     */
    public FullScrennBlurDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * initView must run before initWithBuilder, because the latter writes into the title, message
     * and button views that initView looks up.
     */
    protected FullScrennBlurDialog(Builder builder) {
        super(builder.mContext, builder.mStyle);
        this.mBuilder = builder;
        this.mContext = builder.mContext;
        initView();
        initWithBuilder(builder);
    }

    public View getRootlayout() {
        return mRootlayout;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getMsgView() {
        return mMsgView;
    }

    public Button getPositiveButton() {
        return mPositiveButton;
    }

    public Button getNegativeButton() {
        return mNegativeButton;
    }

    /**
     * Call before the dialog loses its content or is hidden, so that reInit(true) can put focus
     * back on the same button.
     */
    public void saveFocus() {
        mSavedFocus = mRootlayout.findFocus();
        InspectLog.d(TAG, "saveFocus:" + mSavedFocus + ",isPositive?" + (mSavedFocus == mPositiveButton));
    }

    /**
     * Does nothing when saveFocus found no focused view.
     */
    public void recoverFocus() {
        if (mSavedFocus != null) {
            mSavedFocus.requestFocus();
        }
    }

    /**
     * Only changes whether a button click dismisses the dialog before running its listener.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached by addContentView with MATCH_PARENT both ways, so
        // the root fills the whole dialog window.
        mRootlayout = inflater.inflate(R.layout.layout_full_screen_dialog, null);
        this.addContentView(mRootlayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContentView = mRootlayout.findViewById(R.id.dialog_content_view);

        mTitleView = mRootlayout.findViewById(R.id.title);
        mMsgView = mRootlayout.findViewById(R.id.message);
        mPositiveButton = mRootlayout.findViewById(R.id.positiveButton);
        mNegativeButton = mRootlayout.findViewById(R.id.negativeButton);
    }

    public void reInit() {
        reInit(true);
    }

    /**
     * 主要是为了复用之前的Dialog，用保存的Builder重新初始化
     *
     * @param recoverFocus 是否恢复之前保存的焦点，如果为false，会设置默认焦点
     */
    public void reInit(boolean recoverFocus) {
        // initWithBuilder first requests the default focus; restoring the saved focus afterwards
        // overrides it, so with recoverFocus false the default button stays focused.
        mSelectState = STATE_UNSELECT;
        initWithBuilder(mBuilder);
        if (recoverFocus) {
            recoverFocus();
        }
    }

    /**
     * Hides the title and message when their text is null or empty, attaches listeners only when
     * the Builder has them, picks the first focused button and rebuilds the background from a
     * fresh blur on every call.
     */
    public void initWithBuilder(Builder builder) {
        this.mBlurSourceView = builder.mBlurSourceView;
        mAutoDismiss = builder.mAutoDismiss;

        if (!TextUtils.isEmpty(builder.mTitleText)) {
            mTitleView.setText(builder.mTitleText);
            // New LinearLayout params carry the Builder's gravity as layout gravity, which places
            // the title within its parent, while the message below uses setGravity to align its
            // text inside its own box.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = builder.mTitleGravity;
            mTitleView.setLayoutParams(params);
            mTitleView.setVisibility(View.VISIBLE);
        } else {
            mTitleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(builder.mMessageText)) {
            mMsgView.setText(builder.mMessageText);
            mMsgView.setGravity(builder.mMessageGravity);
            mMsgView.setVisibility(View.VISIBLE);
        } else {
            mMsgView.setVisibility(View.GONE);
        }
        setupButtons(builder);
        if (builder.mOnKeyListener != null) {
            setOnKeyListener(builder.mOnKeyListener);
        }
        if (builder.mOnDismissListener != null) {
            setOnDismissListener(builder.mOnDismissListener);
        }
        mDefaultFocusIndex = builder.mDefaultFocusIndex;
        // Negative gets focus only if asked and both buttons are visible; for example, with
        // negative asked for but no positive text, the positive button is GONE, both branches fail
        // and no button is focused here.
        if (mDefaultFocusIndex == 1 && mPositiveButton.getVisibility() == View.VISIBLE && mNegativeButton.getVisibility() == View.VISIBLE) {
            mNegativeButton.requestFocus();
        } else if (mPositiveButton.getVisibility() == View.VISIBLE) {
            mPositiveButton.requestFocus();
        }

        // A blur is tried only when setUseNormal was not called and a source view was given; a
        // null capture or blur also falls back to the colour background.
        Bitmap b = null;
        if (!builder.mUseNormal && mBlurSourceView != null) {
            b = getBlurredScreen(mBlurSourceView);
        }

        if (b != null) {
            mRootlayout.setBackgroundDrawable(new BitmapDrawable(b));
        } else {
            mRootlayout.setBackgroundColor(mRootlayout.getResources().getColor(R.color.blackcc));
        }
    }

    @Override
    public void show() {
        super.show();
        // The page view from StatisticUtil becomes the reporting parent of the dialog content, so
        // the button events below are tied to that page.
        View page = StatisticUtil.getPageView(null);
        StatisticUtil.setLogicParent(mContentView, page);//为弹窗内容设置dt逻辑父节点
        StatisticUtil.setPageId(this, PAGE_ID);

        // Both buttons get their report params even when hidden; doDTReport only sends an exposure
        // event for a visible one.
        doDTReport(mPositiveButton, mPositiveButton.getText());
        doDTReport(mNegativeButton, mNegativeButton.getText());

        // Repeats the default focus choice from initWithBuilder after the window is shown, and
        // reports a focus event for the button it picked.
        if (mDefaultFocusIndex == 1 && mPositiveButton.getVisibility() == View.VISIBLE && mNegativeButton.getVisibility() == View.VISIBLE) {
            mNegativeButton.requestFocus();
            doFocusDTReport(mNegativeButton);
        } else if (mPositiveButton.getVisibility() == View.VISIBLE) {
            mPositiveButton.requestFocus();
            doFocusDTReport(mPositiveButton);
        }

    }

    /**
     * Collects the dialog settings; defaults are the DialogFullScreen style, centred title and
     * message, auto-dismiss on, blur on and positive focus first. A button shows only when its
     * text is set.
     */
    public static class Builder {
        private Context mContext;
        private String mTitleText;
        private String mMessageText;
        private String mPositiveBtnText;
        private String mNegativeBtnText;

        private int mTitleGravity = Gravity.CENTER_HORIZONTAL;
        private int mMessageGravity = Gravity.CENTER_HORIZONTAL;

        private DialogInterface.OnClickListener mPositiveButtonClickListener;
        private DialogInterface.OnClickListener mNegativeButtonClickListener;
        private DialogInterface.OnKeyListener mOnKeyListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private int mStyle = R.style.DialogFullScreen;
        private boolean mUseNormal = false;

        private View mBlurSourceView;

        private boolean mAutoDismiss = true;

        private int mDefaultFocusIndex = 0;

        public Builder(Context context) {
            this.mContext = context;
        }

        /*
         * 标题
         */
        public Builder setTitle(int titleId) {
            this.mTitleText = mContext.getString(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitleText = title;
            return this;
        }

        public Builder setTitleGravity(int titleGravity) {
            this.mTitleGravity = titleGravity;
            return this;
        }

        /*
         * 消息提醒
         */
        public Builder setMessage(int messageId) {
            this.mMessageText = mContext.getString(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            this.mMessageText = message;
            return this;
        }

        public Builder setMessageGravity(int messageGravity) {
            this.mMessageGravity = messageGravity;
            return this;
        }

        public Builder setStyle(int style) {
            this.mStyle = style;
            return this;
        }

        /**
         * Switches off the blurred background, so the dialog uses the plain colour even when a
         * blur source is set.
         */
        public Builder setUseNormal() {
            this.mUseNormal = true;
            return this;
        }

        /*
         * 本dialog可以自动消失
         */
        public Builder setAutoDismiss(boolean autoDismiss) {
            this.mAutoDismiss = autoDismiss;
            return this;
        }


        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.mOnKeyListener = listener;
            return this;
        }

        public Builder setDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.mOnDismissListener = dismissListener;
            return this;
        }

        /*
         * 设置positive按钮
         */
        public Builder setPositiveText(int textId) {
            this.mPositiveBtnText = mContext.getString(textId);
            return this;
        }

        public Builder setPositiveText(String text) {
            this.mPositiveBtnText = text;
            return this;
        }

        public Builder setOnPositiveListener(DialogInterface.OnClickListener listener) {
            this.mPositiveButtonClickListener = listener;
            return this;
        }

        /*
         * 设置negative按钮
         */
        public Builder setNegativeText(int textId) {
            this.mNegativeBtnText = mContext.getString(textId);
            return this;
        }

        public Builder setNegativeText(String text) {
            this.mNegativeBtnText = text;
            return this;
        }

        public Builder setOnNegativeListener(DialogInterface.OnClickListener listener) {
            this.mNegativeButtonClickListener = listener;
            return this;
        }

        /**
         * Sets the focus index to 0, read by the dialog as positive first.
         */
        public Builder setPositiveButtonFocusDefault() {
            this.mDefaultFocusIndex = 0;
            return this;
        }

        /**
         * Index 1 only wins when both buttons end up visible.
         */
        public Builder setNegativeButtonFocusDefault() {
            this.mDefaultFocusIndex = 1;
            return this;
        }

        public Builder setBlurSource(View blurSource) {
            this.mBlurSourceView = blurSource;
            return this;
        }

        /**
         * Each call builds a new dialog that holds a reference to this same Builder, so later
         * setter calls show up on its next reInit.
         */
        public FullScrennBlurDialog create() {
            return new FullScrennBlurDialog(this);
        }
    }

    /**
     * A null text hides the button; any other text, even an empty one, shows it. The click handlers
     * capture the Builder passed in, so reInit installs fresh handlers bound to the saved one.
     */
    private void setupButtons(final Builder builder) {
        if (builder.mPositiveBtnText != null) {
            mPositiveButton.setText(builder.mPositiveBtnText);
            mPositiveButton.setVisibility(View.VISIBLE);
            mPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickDTReport(v);
                    // The state is set and the dialog dismissed before the caller's listener runs,
                    // so a dismiss listener sees the new state and the click listener runs on an
                    // already dismissed dialog.
                    mSelectState = STATE_POSITIVE;
                    if (mAutoDismiss) {
                        dismiss();
                    }
                    if (builder.mPositiveButtonClickListener != null) {
                        builder.mPositiveButtonClickListener.onClick(FullScrennBlurDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            mPositiveButton.setOnFocusChangeListener(mOnButtonFocusListener);
        } else {
            mPositiveButton.setVisibility(View.GONE);
        }
        if (builder.mNegativeBtnText != null) {
            mNegativeButton.setText(builder.mNegativeBtnText);
            mNegativeButton.setVisibility(View.VISIBLE);
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickDTReport(v);
                    mSelectState = STATE_NEGATIVE;
                    if (mAutoDismiss) {
                        dismiss();
                    }
                    if (builder.mNegativeButtonClickListener != null) {
                        builder.mNegativeButtonClickListener.onClick(FullScrennBlurDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            mNegativeButton.setOnFocusChangeListener(mOnButtonFocusListener);
        } else {
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns d-pad presses that find no further focus target inside the dialog into an edge
     * animation and consumes them, then passes all other events on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // -1 marks no d-pad direction; the View focus constants are all positive, so a press
            // with modifier keys or any other key leaves it at -1 and skips the edge check.
            int direction = -1;
            BoundItemAnimator.Boundary boundary = BoundItemAnimator.Boundary.LEFT;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.hasNoModifiers()) {
                        direction = View.FOCUS_UP;
                        boundary = BoundItemAnimator.Boundary.UP;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.hasNoModifiers()) {
                        direction = View.FOCUS_DOWN;
                        boundary = BoundItemAnimator.Boundary.DOWN;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.hasNoModifiers()) {
                        direction = View.FOCUS_LEFT;
                        boundary = BoundItemAnimator.Boundary.LEFT;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.hasNoModifiers()) {
                        direction = View.FOCUS_RIGHT;
                        boundary = BoundItemAnimator.Boundary.RIGHT;
                    }
                    break;
            }

            // A null current focus also counts as no next target, so the event is consumed and
            // BoundItemAnimator gets null.
            if (direction > 0) {
                View focused = getCurrentFocus();
                if ((focused == null ? null : focused.focusSearch(direction)) == null) {
                    BoundItemAnimator.animate(getCurrentFocus(), boundary, 1.3f, 0.5f);
                    return true;
                }
            }
        }

        // If the window and its views leave a key press unhandled, Dialog's own onKeyDown gets it
        // and its result is returned.
        boolean handled = super.dispatchKeyEvent(event);

        if (!handled && event.getAction() == KeyEvent.ACTION_DOWN) {
            return onKeyDown(event.getKeyCode(), event);
        } else {
            return handled;
        }
    }

    /**
     * Shared by both buttons: gaining focus reports a focus event and enlarges the button, losing
     * focus shrinks it back.
     */
    private View.OnFocusChangeListener mOnButtonFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                doFocusDTReport(v);
            }
            if (hasFocus) {
                scaleUp(v);
            } else {
                scaleDown(v);
            }
        }
    };

    /**
     * Returns STATE_POSITIVE or STATE_NEGATIVE after a click, otherwise STATE_UNSELECT; nothing
     * shown resets it on reInit.
     */
    public int getSelectState() {
        return mSelectState;
    }

    /**
     * Animates the button to 1.05 times its size over 200 ms; scaleDown returns it to 1.0 over the
     * same time.
     */
    private void scaleUp(View target) {
        ViewCompat.animate(target).setDuration(200)
                .scaleX(1.05f)
                .scaleY(1.05f)
                .start();
    }

    private void scaleDown(View target) {
        ViewCompat.animate(target).setDuration(200)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .start();
    }

    /**
     * Captures the source view, writes the capture to storage under a fixed name, blurs it with a
     * radius of 25 and returns the blurred copy, or null when the capture fails.
     */
    private Bitmap getBlurredScreen(View blurSource) {
        Bitmap bitmap = BitmapUtils.getScreeCapture(blurSource);
        Bitmap result = null;
        if (bitmap != null) {
            BitmapUtils.saveBitmapToExternalStorage(bitmap, "sceenshot");
            BitmapUtils.BlurConfig config = new BitmapUtils.BlurConfig.Builder()
                    .setDownScale(1)
                    .setRadius(25f)
                    .build();
            result = BitmapUtils.createBlurImage(mContext, bitmap, config);
            // The capture is recycled once blurred, since only the blurred result is used for the
            // background.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return result;
    }

    // dt report
    private static void doDTReport(View button, CharSequence text) {
        StatisticUtil.setElementId(button, "open_btn");

        Map<String, String> mapArgs = new HashMap<String, String>();
        mapArgs.put("mod_id_tv", "more_setting_detail");
        mapArgs.put("mod_type", "");
        mapArgs.put("mod_title", "更多设置详情");
        mapArgs.put("mod_idx", "0");
        mapArgs.put("group_idx", "0");
        mapArgs.put("component_idx", "0");
        mapArgs.put("line_idx", "0");
        mapArgs.put("grid_idx", "0");
        mapArgs.put("item_idx", "0");
        mapArgs.put("jump_to", "0");
        if (text != null) {
            mapArgs.put("btn_text", "" + text);
        }

        StatisticUtil.setElementParams(button, mapArgs);
        // Params are always stored on the view for later click and focus reports, but exposure is
        // reported only for a visible button.
        if (button.getVisibility() == View.VISIBLE) {
            StatisticUtil.reportExposureEvent(button, mapArgs, false);
        }
    }

    /**
     * Sends the params that StatisticUtil returns for this view under the "imp" key;
     * doFocusDTReport does the same for a focus event.
     */
    private void doClickDTReport(View button) {
        StatisticUtil.reportClickEvent(button, StatisticUtil.getViewParams("imp", button));
    }

    private void doFocusDTReport(View button) {
        StatisticUtil.reportFocusEvent(button, StatisticUtil.getViewParams("imp", button));
    }
}
