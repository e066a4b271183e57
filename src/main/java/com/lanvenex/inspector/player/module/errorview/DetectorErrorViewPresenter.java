/*
 * Decides, for each player error event, whether to mark the current detection step as failed and
 * move on, or to show the error panel. onEnter subscribes to four events, and onEvent acts only on
 * "openPlay" and "error". "openPlay" stores the player manager from slot 0, hides any panel and
 * clears the last error. "error" lazily creates the view, reads the error info from slot 1 and
 * routes it to 4K or normal handling. Codes are classed as player errors by the 111, 112 and 113
 * prefix families minus their listed exceptions, or by an eight-digit range.
 */
package com.lanvenex.inspector.player.module.errorview;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewStub;

import com.lanvenex.inspector.DetectTaskManager;
import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerMgr;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.model.DetectorErrorInfo;
import com.lanvenex.inspector.player.module.DetectorBaseIntermediary;
import com.lanvenex.inspector.utils.DeviceUtils;
import com.lanvenex.inspector.utils.InspectLog;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DetectorErrorViewPresenter extends DetectorBaseIntermediary {

    private final static String TAG = "DetectorErrorViewPresenter";

    /**
     * Created on the first error event and reused afterwards, so the view stub is inflated once.
     */
    private DetectorErrorView mErrorView = null;
    private DetectorPlayerMgr mDetectorPlayerMgr;
    /**
     * Last error seen. It is reused by error events that carry no slot 1 and is cleared on
     * "openPlay".
     */
    private DetectorErrorInfo mErrorInfo;

    // 错误码白名单：系统组件错误、自研组件错误、特殊错误
    private final int[] systemPlayerErrWhiteList = {113002, 113012, 113013};
    /**
     * Codes in these three lists are excluded from their prefix family in the checks below. They
     * count as player errors only if another check matches them.
     */
    private final int[] selfPlayerErrWhiteList = {112007, 112009, 112010, 112021, 112052, 112058,
            112059, 112122, 112141, 112142};
    private final int[] specialPlayerErrList = {111002, 111007, 111009, 111010, 111011};

    public DetectorErrorViewPresenter(ViewStub viewStub, Context context) {
        super(viewStub, context);
    }

    @Override
    public void onEnter(DetectorPlayerEventBus eventBus) {
        super.onEnter(eventBus);
        ArrayList<String> listener = new ArrayList<>();
        listener.add(DetectorPlayerConstants.EventName.OPEN_PLAY);
        listener.add(DetectorPlayerConstants.EventName.COMPLETION);
        listener.add(DetectorPlayerConstants.EventName.STOP);
        listener.add(DetectorPlayerConstants.EventName.ERROR);
        getEventBus().addBatchEventListener(listener, this);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Dropping the manager makes the next error event read it from slot 0 again.
        mDetectorPlayerMgr = null;
    }

    @Override
    public IDetectorPlayerEventListener.EventResult onEvent(DetectorPlayerEvent event) {
        InspectLog.i(TAG, "event=" + event.getEvent() + " mErrorView:" + mErrorView);
        if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.OPEN_PLAY)) {
            // Slot 0 must hold the player manager. A null here stops handling before the panel is
            // touched or the error is cleared.
            mDetectorPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
            if (mDetectorPlayerMgr == null) {
                InspectLog.e(TAG, "error, mTVPlayerMgr is empty");
                return null;
            }
            if (null != mErrorView) {
                mErrorView.hide();
            }
            mErrorInfo = null;
        } else if (TextUtils.equals(event.getEvent(), DetectorPlayerConstants.EventName.ERROR)) {
            if (mDetectorPlayerMgr == null) {
                mDetectorPlayerMgr = (DetectorPlayerMgr) event.getSourceVector().get(0);
                if (mDetectorPlayerMgr == null) {
                    InspectLog.e(TAG, "error, mTVPlayerMgr is empty");
                    return null;
                }
            }

            if (mErrorView == null) {
                mErrorView = new DetectorErrorView(getContext(), getViewStub(), mDetectorPlayerMgr, this);
            }

            // Without a slot 1 the previous mErrorInfo stays. After "openPlay" it is null, so
            // nothing is shown.
            if (event.getSourceVector().size() > 1) {
                mErrorInfo = (DetectorErrorInfo) event.getSourceVector().get(1);
            }
            if (mErrorInfo == null) {
                return null;
            }

            InspectLog.i(TAG, "event=" + event.getEvent() + ", mErrorInfo.modle = " + mErrorInfo.model
                    + ", mErrorInfo.what = " + mErrorInfo.what);

            if (DetectTaskManager.getInstance().isDetect4K()) {
                this.handlePlayerError4K(mErrorInfo);
            } else {
                this.handlePlayerError(mErrorInfo);
            }
        }
        return null;
    }

    /**
     * Reports the code to statistics, then always shows the panel. isNetError is passed as the
     * inverse of isPlayerError, so a player error gets the 4K failure title and any other code
     * keeps its matched title.
     */
    private void handlePlayerError4K(DetectorErrorInfo errorInfo) {
        Properties properties = new Properties();
        properties.put("code", mErrorInfo.what);
        StatisticUtil.reportUAStream("playtestpage", null, null, null, null, null,
                "abnormal_btn_click", properties, null,
                "click", null);

        boolean isNetConnected = DeviceUtils.NETWORK.isNetworkConnected(getContext());
        mErrorView.onError(mDetectorPlayerMgr.getTvVideoInfo(), mErrorInfo, isNetConnected, !isPlayerError(errorInfo));
    }

    /**
     * A player error with the network up marks the step failed with the single code and a zero
     * delay, and shows no panel. For example, 112005 while connected is scheduled on, while
     * 112007, a listed code, or any code while disconnected, shows the panel.
     */
    private void handlePlayerError(DetectorErrorInfo errorInfo) {
        boolean isNetConnected = DeviceUtils.NETWORK.isNetworkConnected(getContext());
        if (isPlayerError(errorInfo) && isNetConnected) {
            InspectLog.e(TAG, "handlePlayerError: player error, set fail and schedule next");
            List<Integer> errCodes = new ArrayList<>();
            errCodes.add(errorInfo.what);
            DetectTaskManager.getInstance().setFailedAndScheduleNext(getContext(), 0L, errCodes, false);
        } else {
            mErrorView.onError(mDetectorPlayerMgr.getTvVideoInfo(), mErrorInfo, isNetConnected, false);
        }
    }

    private boolean isPlayerError(DetectorErrorInfo errorInfo) {
        return isSystemPlayerError(errorInfo.what) ||
                isSelfPlayerError(errorInfo.what) ||
                isSpecialError(errorInfo.what) ||
                isPlayErrorNew(errorInfo.what);
    }

    private boolean isSystemPlayerError(int error) {
        boolean isInWhiteList = false;
        for (int i : systemPlayerErrWhiteList) {
            if (error == i) {
                isInWhiteList = true;
                break;
            }
        }
        // && binds tighter than ||, so this reads as (starts with 113 and not listed) or equals
        // 112122. 112122 therefore counts as a player error here even though it is in the self
        // list. 113005 gives true and 113002 gives false.
        return String.valueOf(error).matches("113[0-9]*") && !isInWhiteList || error == 112122;
    }

    private boolean isSelfPlayerError(int error) {
        boolean isInWhiteList = false;
        for (int i : selfPlayerErrWhiteList) {
            if (error == i) {
                isInWhiteList = true;
                break;
            }
        }
        // matches requires the whole decimal string, so 112 itself and longer values such as
        // 1120001 also match, while negative values never do.
        return String.valueOf(error).matches("112[0-9]*") && !isInWhiteList;
    }

    private boolean isSpecialError(int error) {
        boolean isInWhiteList = false;
        for (int i : specialPlayerErrList) {
            if (error == i) {
                isInWhiteList = true;
                break;
            }
        }
        return String.valueOf(error).matches("111[0-9]*") && !isInWhiteList;
    }

    private boolean isPlayErrorNew(int error) {
        // Accepts codes of 10000000 and up outside [14000000, 15000000). For example, 13000001 and
        // 15000000 give true, while 14000001 and 9999999 give false.
        return error >= 10000000 && (error < 14000000 || error >= 15000000);
    }
}
