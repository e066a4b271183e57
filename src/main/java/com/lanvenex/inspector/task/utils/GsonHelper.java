/*
 * Maps `BaseTask` subclasses to type names and builds one shared Gson that uses each object's
 * `taskType` field to pick the subclass. Every `registerSubType` call must come before the first
 * successful `getPolyMorphGson`. The Gson is built once from the names registered at that moment,
 * so later registrations never reach the cached instance. If nothing is registered yet, building
 * throws and nothing is cached, so a later call tries again.
 */
package com.lanvenex.inspector.task.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.google.gson.GsonBuilder;
import com.lanvenex.inspector.task.base.BaseTask;
import com.lanvenex.inspector.utils.InspectLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GsonHelper {
    private static volatile Gson polymorphGson;
    private static transient ConcurrentHashMap<Class, String> subTypeMap;
    private static final String TAG = "GsonHelper";

    public static synchronized void registerSubType(Class clazz, String name) {
        // The map is created lazily, even when the arguments that follow are rejected.
        if (subTypeMap == null) {
            subTypeMap = new ConcurrentHashMap<>();
        }
        if (clazz == null || TextUtils.isEmpty(name)) {
            InspectLog.e(TAG, "registerSubType failed with null class");
            throw new IllegalArgumentException("registerSubType failed with null parameter");
        }
        // Registering the same class again replaces its earlier name.
        subTypeMap.put(clazz, name);
    }

    public static Gson getPolyMorphGson() {
        // Double-checked locking: the `volatile` field lets callers skip the lock once the
        // instance exists, and the second check stops two threads from each building one.
        if (polymorphGson == null) {
            synchronized (GsonHelper.class) {
                if (polymorphGson == null) {
                    polymorphGson = createGsonInner();
                }
            }
        }
        return polymorphGson;
    }

    private static Gson createGsonInner() {
        if (subTypeMap == null || subTypeMap.isEmpty()) {
            InspectLog.e(TAG, "getGson failed with no subtype");
            throw new IllegalArgumentException("cannot create Gson without subtype registered");
        }
        RuntimeTypeAdapterFactory typeFactory = RuntimeTypeAdapterFactory.of(BaseTask.class, "taskType");
        for (Map.Entry<Class, String> entry : subTypeMap.entrySet()) {
            InspectLog.i(TAG, "register class@" + entry.getKey() + ",name@" + entry.getValue());
            typeFactory.registerSubtype(entry.getKey(), entry.getValue());
        }
        return new GsonBuilder().registerTypeAdapterFactory(typeFactory).create();
    }
}
