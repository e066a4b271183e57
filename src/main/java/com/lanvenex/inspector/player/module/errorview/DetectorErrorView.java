/*
 * Shows an error panel, inflated from a ViewStub, when playback fails during detection, and picks
 * its title, tips, icon and retry button from the network state and the error code.
 * DetectorErrorViewPresenter builds it and calls onError. onError wires the retry button to reopen
 * the player and report "retryPlay" back to the presenter, then showErrorTip chooses the texts and
 * updateErrorView applies them and moves focus. A cancel click, or Back released on either button,
 * ends the detection through AppUtils.finishDetect with false.
 */
package com.lanvenex.inspector.player.module.errorview;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenex.inspector.DetectTaskManager;
import com.lanvenex.inspector.R;
import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.model.DetectorErrorInfo;
import com.lanvenex.inspector.player.model.DetectorErrorTips;
import com.lanvenex.inspector.player.model.DetectorVideoInfo;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.tencent.qqlivetv.uikit.widget.TVCompatRelativeLayout;

public class DetectorErrorView extends TVCompatRelativeLayout
{
	private final static String TAG = "ErrorView";
	private View mMainView;
	private TextView mErrorTitle;
	private TextView mErrorTip;
	private ImageView mErrorIcon;
	private Context mContext;
	private DetectorPlayerMgr mDetectorPlayerMgr;
	private DetectorErrorViewPresenter mErrorViewPresenter;

	private Button mRetryBtn;
	private Button mCancelBtn;

	/**
	 * Set on both buttons so that Back on a focused button ends detection. Only the ACTION_UP of
	 * Back is consumed; the Back ACTION_DOWN and every other key return false and get default
	 * handling.
	 */
	private OnKeyListener mOnBackKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode != KeyEvent.KEYCODE_BACK)
				return false;
			
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				AppUtils.finishDetect(getContext(), false);
				return true;
			}

			return false;
		}
	};
	
	/**
	 * If viewStub is null the constructor returns early, so the context, player manager, presenter
	 * and all child views stay unset.
	 */
	public DetectorErrorView(Context context, ViewStub viewStub, DetectorPlayerMgr detectorPlayerMgr,
							 DetectorErrorViewPresenter errorViewPresenter) {
		super(context);
		if(viewStub == null)
		{
			InspectLog.e(TAG, "ErrorView init failed: no context or viewstub");
			return;
		}
		
		mContext = context;
		mDetectorPlayerMgr = detectorPlayerMgr;
		mErrorViewPresenter = errorViewPresenter;
		
		initViews(viewStub);
	}

	/**
	 * A ViewStub can be inflated only once, so this runs once per view instance. The returned root
	 * is the view in which every child lookup below is done.
	 */
	private void initViews(ViewStub viewStub) {
		mMainView = viewStub.inflate();
		
		mErrorIcon = mMainView.findViewById(R.id.error_view_icon);
		mErrorTitle = mMainView.findViewById(R.id.error_view_title);
		mErrorTip = mMainView.findViewById(R.id.error_view_tips);
		
		mRetryBtn = mMainView.findViewById(R.id.error_view_retry_button);
		mCancelBtn = mMainView.findViewById(R.id.error_view_cancel_button);
		mCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.finishDetect(getContext(), false);
			}
		});
		
		mCancelBtn.setOnKeyListener(mOnBackKeyListener);
		mRetryBtn.setOnKeyListener(mOnBackKeyListener);
	}
	
	public void onError(DetectorVideoInfo detectorVideoInfo, DetectorErrorInfo detectorErrorInfo, boolean isNetConnected, boolean isNetError){
		if(detectorErrorInfo == null)
		{
			InspectLog.e(TAG, "onError: nothing to show");
			return;
		}
		
		InspectLog.e(TAG, "model == " + detectorErrorInfo.model + " what == " + detectorErrorInfo.what + " extra == "
				+ detectorErrorInfo.extra +" detailInfo == " + detectorErrorInfo.detailInfo);
		// The listener is replaced on each onError, so a retry always uses the video and error
		// info of the most recent error.
		mRetryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides this layout before playback is reopened, so the panel does not stay over
				// the new attempt.
				setVisibility(View.INVISIBLE);
				// A stored play URL is preferred. The video info is used only when the URL is
				// empty and both the info and the manager are non-null.
				if(!TextUtils.isEmpty(mDetectorPlayerMgr.getPlayUrl()))
				{
					mDetectorPlayerMgr.openMediaPlayer(mDetectorPlayerMgr.getPlayUrl());
				}else{
					if(detectorVideoInfo != null && mDetectorPlayerMgr != null){
						mDetectorPlayerMgr.openMediaPlayer(detectorVideoInfo);
					}
				}
				// After reopening, reports "retryPlay" through the presenter with the same video
				// and error info the panel was shown for.
				mErrorViewPresenter.notifyStateChange(DetectorPlayerConstants.EventName.RETRY_PLAY, detectorVideoInfo, detectorErrorInfo);
			}
		});
		
		showErrorTip(mContext, detectorErrorInfo, isNetConnected, isNetError);
	}

	private void showErrorTip(Context context, DetectorErrorInfo errorInfo, boolean isNetConnected, boolean isNetError) {
		InspectLog.i(TAG, "showErrorTip model=" + errorInfo.model + ","
				+ "what=" + errorInfo.what + ","
				+ "isNetError=" + isNetError);
		// errorInfo has already been read for the log line above, so callers must pass it
		// non-null; onError guarantees this.
		if(context == null) {
			InspectLog.e(TAG, "doErrorTip.param is null.");
			return;
		}
		
		String title;
		String tips;
		int icon;
		// Only the disconnected branch keeps retry visible. Any error while the network is
		// connected hides retry, and focus then goes to cancel.
		boolean showRetry = true;
		if(!isNetConnected)
		{
			// 网络未连接
			title = context.getResources().getString(R.string.video_player_error_network_disconnected);
			tips = context.getResources().getString(R.string.video_player_error_network_disconnected_extra);
			icon = R.drawable.error_image_wifi;
		}
		else
		{
			// 匹配错误码
			DetectorErrorTips.ErrorTipData errorTip = DetectorErrorTips.getInstance().getErrorTips(
					errorInfo.model, errorInfo.what, errorInfo.extra);

			// When no tip matches, both texts stay empty and updateErrorView hides both text
			// views. With a match, title "X", model 2 and what 113005 give "X(2,113005)".
			title = "";
			tips = "";
			if (errorTip != null) {
				title = errorTip.title+"("+errorInfo.model+","+errorInfo.what+")";
				tips = errorTip.subTitle;
			}
			// In 4K detection the tips are always replaced with the 4K failure text. The title is
			// replaced only when isNetError is false, which the presenter passes for codes it
			// classes as player errors.
			if (DetectTaskManager.getInstance().isDetect4K()) {
				if (!isNetError) {
					title = context.getResources().getString(R.string.player_error_4k_failed_title);
				}
				tips = context.getResources().getString(R.string.player_error_4k_failed_tips);
			}

			icon = R.drawable.error_image;
			showRetry = false;
		}

		updateErrorView(title, tips, icon, showRetry);
	}

	/**
	 * Makes both this layout and the inflated root visible and focused, then shows each text view
	 * only when its text is non-empty.
	 */
	public void updateErrorView(String title, String tips, int iconId, boolean showRetry) {
		InspectLog.d(TAG, "updateErrorView: " + "[title]" + title + "," + "[tips]" + tips);
		setVisibility(View.VISIBLE);
		requestFocus();
		
		mMainView.setVisibility(View.VISIBLE);
		mMainView.requestFocus();
		
		if(!TextUtils.isEmpty(title))
		{
			mErrorTitle.setVisibility(View.VISIBLE);
			mErrorTitle.setText(title);
		}
		else
			mErrorTitle.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(tips))
		{
			mErrorTip.setVisibility(View.VISIBLE);
			mErrorTip.setText(tips);
		}
		else
			mErrorTip.setVisibility(View.GONE);
		
		if(mContext.getResources().getDrawable(iconId) != null)
		{
			mErrorIcon.setVisibility(View.VISIBLE);
			mErrorIcon.setImageResource(iconId);
		}
		else
			mErrorIcon.setVisibility(View.GONE);
		
		// Focus goes to retry when it is shown and to cancel otherwise, so D-pad input always
		// lands on a visible button.
		mRetryBtn.setVisibility(showRetry?View.VISIBLE:View.GONE);
		if (showRetry) {
			mRetryBtn.requestFocus();
		} else {
			mCancelBtn.requestFocus();
		}
	}

	/**
	 * Hides only the inflated root; updateErrorView makes it visible again on the next error.
	 */
	public void hide() {
		mMainView.setVisibility(View.GONE);
	}
}
