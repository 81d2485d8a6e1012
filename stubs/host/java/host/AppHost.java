/*
 * Stand-in for the Android system and the React Native host (see README): under Robolectric it
 * starts the app as Android would (MainApplication, the service it starts, MainActivity as far as
 * React Native goes without its native libraries), initialises Fresco as React Native does,
 * builds the ReactApplicationContext and the modules from the app's own package list, and plays
 * the JS side: it calls module methods, supplies Promise and Callback arguments, and records each
 * resolve, reject, callback and emitted event as one JSON line.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rallerel.utime.MainActivity;
import com.rallerel.utime.wxapi.WXEntryActivity;
import com.rallerel.utime.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class AppHost {

    public final Application app;
    public final ReactApplicationContext reactContext;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /** The app's server stand-in, once a calls line "appServer token" started it. */
    public AppServer appServer;
    /** The stand-in USB camera that a calls line "usbCamera folder" plugged in. */
    public UsbPtpCamera usbCamera;
    /** Every line recorded so far, oldest first. */
    public final List<JSONObject> output = new CopyOnWriteArrayList<>();
    private final PrintStream echo;

    /**
     * Boots the app; each recorded line is also printed to echo, if given.
     */
    public AppHost(PrintStream echo) throws Exception {
        this.echo = echo;
        // Android sets this for every process; the app's HTTP headers carry it.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        app = RuntimeEnvironment.getApplication();
        // The phone's data storage is the disk that holds the app's files on this machine.
        File disk = app.getFilesDir();
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
                (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        // Android creates the services that the app started.
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, started).create().startCommand(0, 1);
        }
        // Without Fresco's native libraries: Java memory and Java code only; Robolectric's
        // BitmapFactory does not decode into a pooled bitmap, so the decoder takes none.
        ImagePipelineConfig.Builder fresco = ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setPoolFactory(new PoolFactory(PoolConfig.newBuilder()
                        .setBitmapPoolType(BitmapPoolType.DUMMY).build()));
        fresco.experiment().setNativeCodeDisabled(true)
                .setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
        Fresco.initialize(app, fresco.build());
        // The WeChat app's provider, through which its SDK hands over mini program and customer
        // service requests: each is recorded as a "host" line (shares and payments are intents,
        // see idle).
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                try {
                    // genTokenForOpenSdk is the SDK's own question before each request.
                    if (!uri.getLastPathSegment().equals("genTokenForOpenSdk")) {
                        record(new JSONObject().put("type", "host").put("weixin", new JSONObject()
                                .put("command", uri.getLastPathSegment()).put("args", new JSONArray(selectionArgs))));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        try {
            Robolectric.buildActivity(MainActivity.class).create();
        } catch (Throwable e) {
            // React Native stops here without its native libraries (the JS engine).
            record(new JSONObject().put("type", "host").put("activity",
                    "MainActivity stopped in React Native's library loader (no native libraries here): " + e));
        }
        reactContext = new ReactApplicationContext(app);
        Field field = ReactContext.class.getDeclaredField("mCatalystInstance");
        field.setAccessible(true);
        field.set(reactContext, catalystInstance());
        ReactNativeHost nativeHost = ((ReactApplication) app).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(nativeHost)) {
            for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
        idle();
    }

    /** A catalyst instance whose JS side is this host: emitted events are recorded. */
    private CatalystInstance catalystInstance() {
        Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceEventManagerModule.RCTDeviceEventEmitter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        record(new JSONObject().put("type", "event").put("name", args[0]).put("data", json(args[1])));
                    }
                    return null;
                });
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getJSModule")) {
                        return emitter;
                    }
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /** The last line recorded of a type ("resolve", "event", ...), with the given call or event name. */
    public JSONObject last(String type, String name) {
        for (int i = output.size() - 1; i >= 0; i--) {
            JSONObject line = output.get(i);
            if (line.optString("type").equals(type) && name.equals(line.optString(type.equals("event") ? "name" : "call"))) {
                return line;
            }
        }
        return null;
    }

    public synchronized void record(JSONObject line) {
        output.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }

    /** How many of the app server's log lines have been recorded as "host" lines. */
    private int serverLogsPrinted;

    /**
     * Runs what other threads posted to the main thread, then records what reached WeChat and the
     * lines that the app's server received at its log endpoint.
     */
    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        try {
            List<Intent> started = startedActivities();
            for (Intent intent : new ArrayList<>(started)) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.tencent.mm")) {
                    started.remove(intent);
                    record(new JSONObject().put("type", "host").put("weixin", weixinRequest(intent.getExtras())));
                }
            }
            while (appServer != null && serverLogsPrinted < appServer.logs.size()) {
                record(new JSONObject().put("type", "host").put("serverLog", appServer.logs.get(serverLogsPrinted++)));
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activities started so far and not yet taken (Robolectric's list, in order). */
    @SuppressWarnings("unchecked")
    private static List<Intent> startedActivities() throws ReflectiveOperationException {
        Field field = ShadowInstrumentation.class.getDeclaredField("startedActivities");
        field.setAccessible(true);
        return (List<Intent>) field.get(Shadow.extract(
                ShadowInstrumentation.getInstrumentation()));
    }

    /**
     * A request as the SDK hands it to WeChat: its command type and, where it has them, title,
     * description, URL, path and the thumbnail's byte count, read from the extras.
     */
    private static JSONObject weixinRequest(Bundle extras) throws JSONException {
        JSONObject request = new JSONObject().put("command", extras.getInt("_wxapi_command_type"));
        for (String key : extras.keySet()) {
            String name = key.toLowerCase(Locale.ROOT);
            if (name.equals("_wxobject_thumbdata") && extras.getByteArray(key) != null) {
                request.put("thumbBytes", extras.getByteArray(key).length);
            } else if (name.endsWith("title") || name.endsWith("description") || name.endsWith("url") || name.endsWith("path")) {
                request.putOpt(name.substring(name.lastIndexOf('_') + 1).replace("webpageurl", "url"), extras.getString(key));
            }
        }
        return request;
    }

    /**
     * WeChat answers the app as its SDK does: through the SDK's channel to the app's callback
     * activity (WXPayEntryActivity for a payment, else WXEntryActivity). The answer's "type" is
     * auth, pay, launchMiniProgram or share; its other keys are the response's fields (errCode,
     * errStr, openId, transaction, and code, state, url, lang, country, returnKey or extMsg).
     */
    public void answerWeixin(JSONObject answer) throws Exception {
        String type = answer.getString("type");
        BaseResp resp = type.equals("auth") ? new SendAuth.Resp()
                : type.equals("pay") ? new PayResp()
                : type.equals("launchMiniProgram") ? new WXLaunchMiniProgram.Resp()
                : new SendMessageToWX.Resp();
        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("type")) {
                Field field = resp.getClass().getField(key);
                field.set(resp, field.getType() == int.class ? answer.getInt(key) : answer.getString(key));
            }
        }
        Class<?> activity = type.equals("pay") ? WXPayEntryActivity.class
                : WXEntryActivity.class;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = activity.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        List<Intent> started = startedActivities();
        Intent intent = started.remove(started.size() - 1);
        // The WeChat app marks what it sends with its token.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).create();
        idle();
    }

    /** Lets asynchronous work go on for ms milliseconds, running the main thread's messages. */
    public void sleep(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(10);
            // The main thread's clock keeps step with this machine's, so delayed messages run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Lets asynchronous work go on until the condition holds, 20 s at most. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(100);
        }
    }

    /** Plugs a stand-in USB camera of the vendor, serving the folder's JPEG files, into the phone. */
    public UsbPtpCamera plugUsbCamera(UsbPtpCamera.Vendor vendor, File folder) {
        UsbPtpCamera camera = new UsbPtpCamera(vendor, folder, ShadowUsbCameraManager.cameras.size() + 2);
        ShadowUsbCameraManager.cameras.put(camera.device.getDeviceName(), camera);
        ((ShadowUsbCameraManager) Shadow.extract(app.getSystemService(UsbManager.class)))
                .addOrUpdateUsbDevice(camera.device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, camera.device));
        idle();
        return camera;
    }

    /** Pulls the camera's cable: transfers fail from now on, and Android reports the detach. */
    public void unplugUsbCamera(UsbPtpCamera camera) {
        camera.unplug();
        ShadowUsbCameraManager.cameras.remove(camera.device.getDeviceName());
        ((ShadowUsbCameraManager) Shadow.extract(app.getSystemService(UsbManager.class)))
                .removeUsbDevice(camera.device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, camera.device));
        idle();
    }

    /**
     * One line of a calls file: "Module.method [JSON arguments]", "sleep ms", "push {message}",
     * "pushClick {message}" (see PushAgent), "appServer token", "fileServer folder",
     * "usbCamera [vendor] folder", "usbUnplug" or "weixinAnswer {answer}" (see answerWeixin).
     */
    public void play(String line) throws Exception {
        line = line.trim();
        if (appServer != null) {
            line = line.replace("$appUrl", appServer.appUrl);
        }
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        if (head.equals("sleep")) {
            sleep(Long.parseLong(rest));
            return;
        }
        if (head.equals("push") || head.equals("pushClick")) {
            // The push server sends a message, or the user clicks its notification.
            UMessage message = new UMessage(new JSONObject(rest));
            if (head.equals("push")) {
                PushAgent.getInstance(app).deliver(message);
            } else {
                PushAgent.getInstance(app).click(message);
            }
            try {
                idle();
            } catch (RuntimeException e) {
                record(new JSONObject().put("type", "error").put("call", head).put("error", String.valueOf(e)));
            }
            return;
        }
        if (head.equals("appServer")) {
            // The app's server and OSS on loopback, accepting the login token given; later lines
            // may name the server's address as $appUrl.
            appServer = new AppServer(rest);
            record(new JSONObject().put("type", "host").put("appUrl", appServer.appUrl).put("oss", appServer.oss.endpoint));
            return;
        }
        if (head.equals("usbCamera")) {
            // "usbCamera [canon|nikon|sony] folder", a Canon when no vendor is given.
            String[] words = rest.split(" ", 2);
            boolean named = words.length == 2 && Arrays.stream(UsbPtpCamera.Vendor.values())
                    .anyMatch(v -> v.name().equalsIgnoreCase(words[0]));
            usbCamera = plugUsbCamera(named ? UsbPtpCamera.Vendor.valueOf(words[0].toUpperCase(Locale.ROOT)) : UsbPtpCamera.Vendor.CANON,
                    new File(named ? words[1] : rest));
            record(new JSONObject().put("type", "host").put("usbCamera", usbCamera.device.getDeviceName()));
            return;
        }
        if (head.equals("weixinAnswer")) {
            answerWeixin(new JSONObject(rest));
            return;
        }
        if (head.equals("usbUnplug")) {
            unplugUsbCamera(usbCamera);
            return;
        }
        if (head.equals("fileServer")) {
            // A plain file server on loopback for the folder; app updates download from it.
            System.setProperty("apk.host", FileServer.start(new File(rest)));
            record(new JSONObject().put("type", "host").put("apk.host", System.getProperty("apk.host")));
            return;
        }
        call(head, rest.isEmpty() ? new JSONArray() : new JSONArray(rest));
    }

    /**
     * Calls Module.method with the JSON arguments; the Promise and Callback parameters are
     * supplied. A returned value (getConstants) is recorded as "return".
     */
    public void call(String target, JSONArray args) throws Exception {
        String[] parts = target.split("\\.");
        NativeModule module = modules.get(parts[0]);
        if (module == null) {
            throw new IllegalArgumentException("no module " + parts[0]);
        }
        Method method = null;
        for (Method m : module.getClass().getDeclaredMethods()) {
            int given = 0;
            for (Class<?> type : m.getParameterTypes()) {
                given += type == Promise.class || type == Callback.class ? 0 : 1;
            }
            if (m.getName().equals(parts[1]) && given == args.length()) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + target + " with " + args.length() + " arguments");
        }
        method.setAccessible(true);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0, a = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = promise(target);
            } else if (types[i] == Callback.class) {
                values[i] = (Callback) callbackArgs -> record(line("callback", target, callbackArgs));
            } else {
                values[i] = convert(args.isNull(a) ? null : args.get(a), types[i]);
                a++;
            }
        }
        Object result = method.invoke(module, values);
        if (method.getReturnType() != void.class) {
            record(new JSONObject().put("type", "return").put("call", target).put("value", json(result)));
        }
        idle();
    }

    /** A promise that settles once, as React Native's does: later resolves and rejects are ignored. */
    private Promise promise(String target) {
        AtomicBoolean settled = new AtomicBoolean();
        return (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    if ((method.getName().equals("resolve") || method.getName().startsWith("reject")) && settled.getAndSet(true)) {
                        return null;
                    }
                    if (method.getName().equals("resolve")) {
                        record(new JSONObject().put("type", "resolve").put("call", target).put("value", json(args[0])));
                    } else if (method.getName().startsWith("reject")) {
                        record(line("reject", target, args));
                    }
                    return null;
                });
    }

    private JSONObject line(String type, String target, Object[] args) {
        JSONArray values = new JSONArray();
        for (Object arg : args == null ? new Object[0] : args) {
            values.put(arg instanceof Throwable ? String.valueOf(arg) : json(arg));
        }
        try {
            return new JSONObject().put("type", type).put("call", target).put("args", values);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object value, Class<?> type) throws JSONException {
        if (value == null) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == ReadableArray.class || type == ReadableMap.class) {
            return plain(value);
        }
        throw new IllegalArgumentException("argument type " + type);
    }

    /** JSON as the bridge hands it to Java: numbers are doubles, objects and arrays readable. */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JavaOnlyArray array = new JavaOnlyArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                Object item = plain(((JSONArray) value).get(i));
                if (item instanceof ReadableMap) {
                    array.pushMap((ReadableMap) item);
                } else if (item instanceof ReadableArray) {
                    array.pushArray((ReadableArray) item);
                } else if (item instanceof Double) {
                    array.pushDouble((Double) item);
                } else if (item instanceof Boolean) {
                    array.pushBoolean((Boolean) item);
                } else if (item == null) {
                    array.pushNull();
                } else {
                    array.pushString(item.toString());
                }
            }
            return array;
        }
        if (value instanceof JSONObject) {
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = plain(((JSONObject) value).get(key));
                if (item instanceof ReadableMap) {
                    map.putMap(key, (ReadableMap) item);
                } else if (item instanceof ReadableArray) {
                    map.putArray(key, (ReadableArray) item);
                } else if (item instanceof Double) {
                    map.putDouble(key, (Double) item);
                } else if (item instanceof Boolean) {
                    map.putBoolean(key, (Boolean) item);
                } else if (item == null) {
                    map.putNull(key);
                } else {
                    map.putString(key, item.toString());
                }
            }
            return map;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** A value as JS would receive it. */
    public static Object json(Object value) {
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        }
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(json(item));
                }
                return array;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? String.valueOf(value) : wrapped;
    }
}
