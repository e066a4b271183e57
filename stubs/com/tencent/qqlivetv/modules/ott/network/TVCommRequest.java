/*
 * Stand-in for the host app's network module: a request that the network service sends as a GET
 * to its URL, with its cookie, and whose response text it parses into the result.
 */
package com.tencent.qqlivetv.modules.ott.network;

public abstract class TVCommRequest<T> {
    private int mRequestMode;
    private String mCookie;

    public abstract String makeRequestUrl();

    public abstract T parse(String results) throws Exception;

    public void setRequestMode(int requestMode) {
        mRequestMode = requestMode;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    public String getCookie() {
        return mCookie;
    }
}
