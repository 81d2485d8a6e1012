/*
 * Hands app events to UTAppInfoModule through Android Handlers. initialize builds the singleton
 * with one handler for SYS and one for ALBUM events, both bound to the calling thread's Looper.
 * sendMessage wraps a MessageType and its payload in a MessageNode and posts it to the handler
 * that MessageWhat selects, so handling runs later on that looper's thread. Only SYS messages are
 * acted on, and only the debug-log and custom event types are forwarded, each when the module
 * exists.
 */
package com.rallerel.utime;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.rallerel.utime.rn.UTAppInfoModule;

import java.util.Arrays;

public class MainMessage {

    private final Handler sysMessageEventHandler;

    private final Handler albumMessageEventHandler;

    /**
     * Null until initialize runs; getInstance does not create it.
     */
    private static MainMessage message;

    /**
     * Looper.myLooper is null on a thread without a Looper, so initialize must run on such a
     * thread, like the main thread MainService.onCreate runs on.
     */
    private MainMessage() {
        this.sysMessageEventHandler = new MainMessageHandler(Looper.myLooper());
        this.albumMessageEventHandler = new MainMessageHandler(Looper.myLooper());
    }

    public static void initialize() {
        if (MainMessage.message == null) {
            MainMessage.message = new MainMessage();
        }
    }

    public static MainMessage getInstance() {
        return MainMessage.message;
    }

    /**
     * Message.what holds the enum's int, which handleMessage maps back through
     * MessageWhat.getInstance; ALBUM, for example, posts what 2.
     */
    public void sendMessage(MessageWhat what, MessageType messageType, Object data) {
        Message message = new Message();
        MessageNode messageNode = new MessageNode();
        messageNode.type = messageType;
        messageNode.data = data;
        message.what = what.value;
        message.obj = messageNode;
        switch (what) {
            case SYS:
                this.sysMessageEventHandler.sendMessage(message);
                break;
            case ALBUM:
                this.albumMessageEventHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    /**
     * 事件来源
     */
    public enum MessageWhat {
        /**
         * APP事件
         */
        SYS(1),

        /**
         * 相册事件
         */
        ALBUM(2);

        /**
         * Carried in Message.what. getInstance searches the values linearly and returns null for
         * an unknown number such as 3.
         */
        private final int value;

        MessageWhat(int value) {
            this.value = value;
        }

        public static MessageWhat getInstance(int what) {
            return Arrays.stream(MessageWhat.values()).filter(e -> e.value == what).findFirst().orElse(null);
        }
    }

    /**
     * 事件类型
     */
    public enum MessageType {
        /**
         * JS日志输出
         */
        SYS_ON_DEBUG_LOG_NOTIFY("onDebugLogNotify"),

        /**
         * 更新悬浮窗显示
         */
        SYS_UPDATE_FLOAT_WINDOW_IMAGE(null),

        /**
         * 隐藏悬浮窗显示
         */
        SYS_HIDE_FLOAT_WINDOW_IMAGE(null),

        SYS_APP_CUSTOM_EVENT("onAppCustomEvent"),

        /**
         * 【事件】USB设备插入
         */
        ALBUM_USB_DEVICE_ATTACHED("onUsbDeviceAttached"),

        /**
         * 【事件】发现相机设备
         */
        ALBUM_ON_CAMERA_WIFI_DISCOVERED("onCameraWifiDiscovered"),

        /**
         * 【事件】相机设备发现完成
         */
        ALBUM_ON_CAMERA_WIFI_DISCOVERY_COMPLETE("onCameraWifiDiscoveryComplete"),

        /**
         * 【事件】相机设备FTP服务IP更新
         */
        ALBUM_ON_CAMERA_FTP_SERVER_UPDATED("onCameraFtpServerUpdated"),

        /**
         * 【事件】相机设备连接成功
         */
        ALBUM_ON_CAMERA_CONNECTED("onCameraConnected"),

        /**
         * 【事件】相机设备连接失败
         */
        ALBUM_ON_CAMERA_CONNECT_FAILED( "onCameraConnectFailed"),

        /**
         * 【事件】相机照片数据变化
         */
        ALBUM_ON_CAMERA_OBJECT_HANDLER_SYNC("onCameraObjectHandlerSync"),

        /**
         * 【事件】手机照片数据变化
         */
        ALBUM_ON_PHONE_OBJECT_SYNC("onPhoneObjectSync"),

        /**
         * 【事件】相机设备连接断开
         */
        ALBUM_ON_CAMERA_DISCONNECTED( "onCameraDisconnected"),

        /**
         * 【事件】对象信息加载
         */
        ALBUM_ON_OBJECT_LOADED("onObjectLoaded"),

        /**
         * 【事件】对象原图获取
         */
        ALBUM_ON_OBJECT_ORIGIN_GOT("onObjectOriginGot"),

        /**
         * 【事件】设备CaptureDate更新
         */
        ALBUM_ON_CAPTURE_DATE_UPDATE("onCaptureDateListUpdate"),

        /**
         * 【事件】对象添加
         */
        ALBUM_ON_OBJECT_ADDED( "onObjectAdded"),

        /**
         * 【事件】对象移除
         */
        ALBUM_ON_OBJECT_REMOVED( "onObjectRemoved"),

        /**
         * 【事件】对象缓存
         */
        ALBUM_ON_OBJECT_CACHED("onObjectCached"),

        /**
         * 【事件】文件上传
         */
        ALBUM_ON_OBJECT_UPLOAD("onObjectUpload"),

        /**
         * 【事件】上传任务更新
         */
        ALBUM_ON_UPLOAD_TASK_UPDATE("onUploadTaskUpdate"),

        /**
         * 【事件】上传历史同步
         */
        ALBUM_ON_UPLOAD_TASK_HISTORY("onUploadTaskHistory")

        ;

        /**
         * JS event name for the type; null for the two floating-window types.
         */
        private final String rnEventType;

        MessageType(String rnEventType) {
            this.rnEventType = rnEventType;
        }

        public String getRnEventType() {
            return this.rnEventType;
        }
    }

    private class MainMessageHandler extends Handler {

        MainMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Locks this handler instance only; the other handler has its own lock.
            synchronized (this) {
                try {
                    MessageNode messageNode = (MessageNode) msg.obj;
                    // An unknown what gives null, so the switch throws and the catch below absorbs
                    // it. ALBUM messages reach default and are dropped.
                    switch (MessageWhat.getInstance(msg.what)) {
                        case SYS:
                            // Falling into default after this call does nothing more, since
                            // default only breaks.
                            this.handleSysMsg(messageNode);
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void handleSysMsg(MessageNode messageNode) {
            switch (messageNode.getType()) {
                // 【事件】日志推送输出
                case SYS_ON_DEBUG_LOG_NOTIFY:
                    // When getInstance returns null, the event is discarded.
                    UTAppInfoModule module = UTAppInfoModule.getInstance();
                    if (module != null) {
                        module.onDebugLogNotify(messageNode.getData());
                    }
                    break;
                case SYS_APP_CUSTOM_EVENT:
                    UTAppInfoModule custom = UTAppInfoModule.getInstance();
                    if (custom != null) {
                        custom.sendCustomEvent(messageNode.getData());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A non-static inner class, so each instance needs a MainMessage. sendMessage creates them and
     * sets the private fields directly, which the enclosing class is allowed to do.
     */
    public class MessageNode {

        private MessageType type;

        private Object data;

        public MessageType getType() {
            return this.type;
        }

        public Object getData() {
            return this.data;
        }
    }
}
