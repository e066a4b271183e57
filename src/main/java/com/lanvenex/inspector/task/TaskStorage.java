/*
 * Loads a TaskGroup description as JSON, trying a server URL first and falling back to a bundled
 * asset file. The server URL and retry count come from a common config entry looked up by key. The
 * fetched text then goes to TaskGroup.fromJson. There are two entry points, one for the default
 * group and one for the 4K group; they differ only in the config key and the asset name. The
 * instance is a lazily created singleton guarded by double-checked locking.
 */
package com.lanvenex.inspector.task;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvenex.inspector.InspectorApplication;
import com.lanvenex.inspector.task.base.TaskGroup;
import com.lanvenex.inspector.utils.AppUtils;
import com.lanvenex.inspector.utils.InspectLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TaskStorage {
    private static final String TAG = "TaskStorage";
    private static final String DETECTOR_CONFIG_REQUEST_KEY = "detector_task_config";
    private static final String DETECTOR_4K_REQUEST_KEY = "detector_4k_config";
    private static final int DEFAULT_RETRY_COUNTS = 3;
    private static final String DEFAULT_TASK_CONFIG = "task_config.json";
    private static final String TASK_4K_CONFIG = "task_4k_config.json";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TaskStorage sInstance;

    public static TaskStorage getInstance() {
        if (sInstance == null) {
            synchronized (TaskStorage.class) {
                if (sInstance == null) {
                    sInstance = new TaskStorage();
                }
            }
        }

        return sInstance;
    }

    private TaskStorage() {

    }

    /**
     * Blocks on network I/O with possible retries, so it must not run on a thread that cannot
     * wait. It returns null when neither source yields text or when fromJson rejects the text.
     */
    public TaskGroup getTaskGroup() {
        // Wall time, so the logged cost includes the wait on the network.
        final long begin = SystemClock.elapsedRealtime();
        String json = getTaskGroupFromServer(DETECTOR_CONFIG_REQUEST_KEY);
        if (TextUtils.isEmpty(json)) {
            InspectLog.w(TAG, "use default task group from local");
            json = getTaskGroupFromLocal(DEFAULT_TASK_CONFIG);
        }

        // Server text that is not JSON counts as none, so the local asset is tried; a well-formed
        // group that fromJson rejects gives null.
        if (!TextUtils.isEmpty(json)) {
            final long end = SystemClock.elapsedRealtime();
            InspectLog.d(TAG, "get config finished, time cost:" + (end - begin) + "ms");
            return TaskGroup.fromJson(json);
        }

        return null;
    }

    /**
     * Same flow as getTaskGroup, but with the 4K config key and the 4K asset file.
     */
    public TaskGroup get4KTaskGroup() {
        final long begin = SystemClock.elapsedRealtime();
        String json = getTaskGroupFromServer(DETECTOR_4K_REQUEST_KEY);
        if (TextUtils.isEmpty(json)) {
            InspectLog.w(TAG, "use default task group from local");
            json = getTaskGroupFromLocal(TASK_4K_CONFIG);
        }

        if (!TextUtils.isEmpty(json)) {
            final long end = SystemClock.elapsedRealtime();
            InspectLog.d(TAG, "get config finished, time cost:" + (end - begin) + "ms");
            return TaskGroup.fromJson(json);
        }

        return null;
    }

    /**
     * Expects the config entry to be a JSON object with "url" and "retryCounts". Any parse failure
     * leaves url null, and a null or empty url returns null without a network attempt.
     */
    private String getTaskGroupFromServer(String key) {
        String json = AppUtils.getCommonConfig(key);
        InspectLog.i(TAG, "get detector config " + key + " from server:" + json);
        String url = null;
        // The default of 3 survives only if parsing throws before optInt. A valid object that
        // lacks retryCounts gives optInt's 0, which still allows one attempt.
        int counts = DEFAULT_RETRY_COUNTS;
        try {
            JSONObject configObj = new JSONObject(json);
            counts = configObj.optInt("retryCounts");
            url = configObj.optString("url");
        } catch (Exception e) {
            InspectLog.e(TAG, "parser task config failed:" + e.getMessage());
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String result = null;
        // The do-while always makes the first attempt, and --counts is tested after each failure.
        // With counts 3, failures drop it to 2, 1, 0, giving three attempts. With counts 0 it
        // becomes -1 after the first failure, so only one attempt is made.
        do {
            InspectLog.i(TAG, "getTaskGroupFromServer at retry counts:" + counts);
            HttpURLConnection connection = null;
            InputStream in = null;
            ByteArrayOutputStream byteOut = null;
            try {
                URL taskConfigUrl = new URL(url);
                connection = (HttpURLConnection) taskConfigUrl.openConnection();
                if (connection != null) {
                    // Only a 200 response is read. Any other code logs and leaves result null,
                    // which lets the loop retry.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = connection.getInputStream();
                        byteOut = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            byteOut.write(buffer, 0, bytesRead);
                        }

                        // toString decodes the bytes with the platform default charset.
                        result = byteOut.toString();
                    } else {
                        InspectLog.e(TAG, "getTaskGroupFromServer failed, responseCode:" +
                                connection.getResponseCode());
                    }
                }
            } catch (Exception e) {
                InspectLog.e(TAG, "getTaskGroupFromServer failed with exception:", e);
            } finally {
                if (byteOut != null) {
                    try {
                        byteOut.close();
                    } catch (IOException e) {
                        InspectLog.e(TAG, "stream close with exception:", e);
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        InspectLog.e(TAG, "stream close with exception:", e);
                    }
                }
            }
        } while (result == null && (--counts) > 0);

        // Text that is not a JSON object is no config; the caller then reads the local asset.
        try {
            new JSONObject(result);
        } catch (Exception e) {
            InspectLog.e(TAG, "task config from server is not json:" + e.getMessage());
            return null;
        }
        return result;
    }

    /**
     * Reads an asset file as UTF-8 and joins its lines with the line breaks dropped, which leaves
     * JSON content intact. It returns null if the asset cannot be opened or read.
     */
    private String getTaskGroupFromLocal(String path) {
        String result = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    InspectorApplication.getAppContext().getAssets().open(path), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
        } catch (IOException e) {
            InspectLog.e(TAG, "getGroupItemsFromLocal failed:", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return result;
    }
}
