/*
 * Stand-in for the host app's network module: where the network service hands the result of a
 * request, on the main thread.
 */
package com.tencent.qqlivetv.modules.ott.network;

public interface ITVResponse<T> {
    void onSuccess(T response, boolean byCache);

    void onFailure(TVRespErrorData error);
}
