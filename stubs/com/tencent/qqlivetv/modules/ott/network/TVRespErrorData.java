/*
 * Stand-in for the host app's network module: why a request failed (the HTTP status, or -1 when
 * no answer came, and the message).
 */
package com.tencent.qqlivetv.modules.ott.network;

public class TVRespErrorData {
    public final int errCode;
    public final String errMsg;

    public TVRespErrorData(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    @Override
    public String toString() {
        return "errCode:" + errCode + ", errMsg:" + errMsg;
    }
}
