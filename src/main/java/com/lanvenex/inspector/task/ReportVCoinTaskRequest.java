/*
 * Describes a network request for the play-test coin task. makeRequestUrl appends the Q-UA and
 * guid query parameters to a fixed task URL and logs it, and parse hands back the response text
 * unchanged.
 */
package com.lanvenex.inspector.task;

import com.lanvenex.video.logic.GlobalCompileConfig;
import com.tencent.qqlivetv.modules.ott.network.TVCommRequest;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.tvnetwork.export.model.CgiAccessQualityData;

public class ReportVCoinTaskRequest extends TVCommRequest<String> {
    private static final String TAG = "ReportVCoinTaskRequest";
    private static final String VCOIN_REQUEST_NAME = "request_play_test_vcoin";
    /**
     * Being static final, this value is built once when the class loads. The video domain is read
     * only at that moment, so a later domain change is not picked up.
     */
    private static final String VCOIN_REQUEST_URL =
            GlobalCompileConfig.getAPPRequestType() + AppSettingProxy.getInstance().getVideoDomain() + "/i-tvbin/qtv_video/growth_system/exec_vcoin_task?task_id=play_test";

    public String getRequstName() {
        return VCOIN_REQUEST_NAME;
    }

    public String getCommonCookie() {
        return null;
    }

    public String makeRequestUrl() {
        StringBuffer buf = new StringBuffer();
        buf.append(VCOIN_REQUEST_URL);
        buf.append("&Q-UA=");
        buf.append(AppSettingProxy.getInstance().getQUA());
        buf.append("&guid=");
        buf.append(AppSettingProxy.getInstance().getGUID());
        // The full URL, including the guid, is written to the log on every call.
        TvLog.i(TAG, buf.toString());
        return buf.toString();
    }

    public String escapeQZOutputJson(String json) {
        return null;
    }


    public void reportCgiAccessQuality(String code, String url, String result, CgiAccessQualityData cgiAccessQualityData) {

    }

    /**
     * No decoding is done, so callers receive the raw response body as the result string.
     */
    @Override
    public String parse(String results) {
        return results;
    }
}
