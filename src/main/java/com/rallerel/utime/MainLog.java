/*
 * Central logger. The d, i, w and e methods print to logcat and hand the type and text to the
 * server path. save(LogMap) also prints the LogMap's params and, for enabled types, posts a debug
 * event to JS. SAVE_TYPES, held by a lazily created singleton, gates both JS and server forwarding
 * and starts with CLIENT_USER_BEHAVIOR only. LogMap is the builder callers fill with key-sorted
 * params before saving.
 */
package com.rallerel.utime;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.kp.core.util.LogHelper;
import com.rallerel.utime.util.CommonUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes to logcat under KP_LOG and forwards enabled log types to JS through MainMessage and to
 * the app's server.
 */
public class MainLog {

    private static final String TAG = "KP_LOG";

    private static MainLog instance;

    /**
     * Log types forwarded beyond logcat; edited through addTypes, removeTypes and removeAll.
     */
    private final Set<String> SAVE_TYPES;

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private MainLog() {
        SAVE_TYPES = new HashSet<>();
        SAVE_TYPES.add("CLIENT_USER_BEHAVIOR");
    }

    /**
     * Creates the singleton once; repeat calls keep the existing instance and its types.
     */
    public static void init() {
        if (instance == null) {
            instance = new MainLog();
        }
    }

    public static MainLog getInstance() {
        init();
        return instance;
    }

    /**
     * A null array is ignored, and duplicate types collapse in the set.
     */
    public void addTypes(final String... logTypeList) {
        if (logTypeList != null) {
            SAVE_TYPES.addAll(Arrays.asList(logTypeList));
        }
    }

    public void removeTypes(final String... logTypeList) {
        if (logTypeList != null) {
            Arrays.asList(logTypeList).forEach(SAVE_TYPES::remove);
        }
    }

    public void removeAll() {
        SAVE_TYPES.clear();
    }

    /**
     * debug级别日志
     *
     * @param logType 日志类型
     * @param logInfo 日志简述
     */
    public void d(final String logType, final String logInfo) {
        Log.d(TAG, String.format("[%s]%s", logType, logInfo));
        save(logType, logInfo);
    }

    /**
     * info级别日志
     *
     * @param logType 日志类型
     * @param logInfo 日志简述
     */
    public void i(final String logType, final String logInfo) {
        Log.i(TAG, String.format("[%s]%s", logType, logInfo));
        save(logType, logInfo);
    }

    /**
     * warn级别日志
     *
     * @param logType 日志类型
     * @param logInfo 日志简述
     */
    public void w(final String logType, final String logInfo) {
        Log.w(TAG, String.format("[%s]%s", logType, logInfo));
        save(logType, logInfo);
    }

    /**
     * error级别日志
     *
     * @param logType 日志类型
     * @param logInfo 日志简述
     * @param e       报错
     */
    public void e(final String logType, final String logInfo, final Throwable e) {
        // The throwable reaches only logcat; JS and the server receive the type and text without
        // it. LogMap.error is what carries a stack trace into params.
        Log.e(TAG, String.format("[%s]%s", logType, logInfo), e);
        save(logType, logInfo);
    }

    /**
     * Unlike save(LogMap), this skips the JS event, so messages from d, i, w and e reach only the
     * server path.
     */
    private void save(final String logType, final String logInfo) {
        LogMap logMap = new LogMap(logType, logInfo);
        sendToServer(logMap);
    }

    /**
     * 日志上报
     *
     * @param logMap 日志对象
     */
    public void save(LogMap logMap) {
        JSONObject json = new JSONObject();
        // This JSONObject serves only the logcat line. A value that org.json rejects, such as a
        // non-finite number, is left out of it.
        logMap.params.forEach((k, v) -> {
            try {
                json.put(k, v);
            }
            catch (JSONException ignore) {

            }
        });
        Log.i(TAG, String.format("[%s]%s ---> %s", logMap.logType, logMap.logInfo, json));
        // Posting needs MainMessage.initialize to have run first, since MainMessage.getInstance
        // returns null until then.
        if (SAVE_TYPES.contains(logMap.logType)) {
            WritableMap eventMsg = Arguments.createMap();
            eventMsg.putString("time", LocalDateTime.now().format(TIME_FORMATTER));
            eventMsg.putString("type", logMap.logType);
            eventMsg.putString("info", logMap.logInfo);
            eventMsg.putBoolean("important", logMap.important);
            WritableMap params = Arguments.createMap();
            // JS receives every param as a string, with null values turned into an empty string.
            logMap.params.forEach((k, v) -> params.putString(k, v != null ? v.toString() : ""));
            eventMsg.putMap("msg", params);
            MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.SYS,
                    MainMessage.MessageType.SYS_ON_DEBUG_LOG_NOTIFY, eventMsg);
        }

        this.sendToServer(logMap);
    }

    public void sendToServer(LogMap logMap) {
        if (SAVE_TYPES.contains(logMap.logType)) {
            // albumId is read from params and passed as a string, or as null when absent. The body
            // is LogMap.toString's JSON.
            LogHelper.netLog(Objects.toString(logMap.params.get("albumId"), null), logMap.logType, logMap.toString());
        }
    }

    /**
     * 日志Map,复写toString方法,用于获取log信息
     */
    public static class LogMap {
        /**
         * TreeMap keeps keys in natural order, so the error stored under zzzError lists after
         * lower-case keys such as albumId.
         */
        private final TreeMap<String, Object> params = new TreeMap<>();

        private final String logType;

        private final String logInfo;

        /**
         * Only the JS event carries this flag; toString leaves it out.
         */
        private boolean important = false;

        /**
         * 日志对象
         */
        public LogMap(final String logType, final String logInfo) {
            this.logType = logType;
            this.logInfo = logInfo;
        }

        public LogMap important() {
            this.important = true;
            return this;
        }

        /**
         * 添加内容
         *
         * @param key   key
         * @param value value
         * @return LogMap
         */
        public LogMap put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        /**
         * 设置错误信息
         *
         * @param e 错误信息
         * @return LogMap
         */
        public LogMap error(final Throwable e) {
            return put("zzzError", CommonUtils.getStackTrace(e));
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("logInfo", logInfo);
                json.put("params", this.params);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
}
