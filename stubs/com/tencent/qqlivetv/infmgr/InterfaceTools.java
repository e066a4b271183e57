/*
 * Stand-in for the host app's interface manager: its network service sends a request as an HTTP
 * GET on a background thread, parses the answer with the request and hands the result, or the
 * failure, to the response on the main thread.
 */
package com.tencent.qqlivetv.infmgr;

import android.os.Handler;
import android.os.Looper;

import com.tencent.qqlivetv.modules.ott.network.ITVResponse;
import com.tencent.qqlivetv.modules.ott.network.TVCommRequest;
import com.tencent.qqlivetv.modules.ott.network.TVRespErrorData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class InterfaceTools {
    private static final NetWorkService sNetWorkService = new NetWorkService();

    public static NetWorkService netWorkService() {
        return sNetWorkService;
    }

    public static class NetWorkService {
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        public <T> void get(final TVCommRequest<T> request, final ITVResponse<T> response) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int code = -1;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(request.makeRequestUrl()).openConnection();
                        if (request.getCookie() != null) {
                            connection.setRequestProperty("Cookie", request.getCookie());
                        }
                        code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            fail(response, code, connection.getResponseMessage());
                            return;
                        }
                        String body;
                        try (InputStream in = connection.getInputStream()) {
                            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        }
                        final T result = request.parse(body);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                response.onSuccess(result, false);
                            }
                        });
                    } catch (Exception e) {
                        fail(response, code, e.toString());
                    }
                }
            }, "NetWorkService").start();
        }

        private void fail(final ITVResponse<?> response, int code, String message) {
            final TVRespErrorData error = new TVRespErrorData(code, message);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    response.onFailure(error);
                }
            });
        }
    }
}
