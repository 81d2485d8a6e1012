/*
 * Bridges React Native JavaScript to the WeChat SDK for registering an app id, checking
 * installation, login authorization, payment, launching and sharing mini programs, sharing web
 * pages and local images, and opening customer-service chat. registerApp must run first, because
 * every other bridge method checks the shared wxApi and resolves false while it is null. Share,
 * launch and chat calls resolve their promise at once with the boolean from sendReq.
 * sendAuthRequest and pay instead park their promise in a field that onReq or onResp resolves when
 * the SDK reports back through handleIntent. Remote thumbnails are fetched through Fresco and
 * compressed under a cap in KB before sending.
 */
package com.rallerel.utime.rn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class UTWeixinModule extends ReactContextBaseJavaModule implements IWXAPIEventHandler {
    private String appId;
    private IWXAPI wxApi;
    /**
     * Pending promise from sendAuthRequest or pay; onReq and onResp resolve it once and then clear
     * it, and only one is held at a time, so a later request replaces it.
     */
    private Promise promise;

    /**
     * Static handle set by initialize and cleared on teardown, so code without the React context
     * can reach the live module through getInstance.
     */
    private static UTWeixinModule utWeixinModule;

    private UTWeixinModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The constructor is private, so this is the only way to build the module; each call creates a
     * new one and replaces the static instance.
     */
    public static UTWeixinModule initialize(ReactApplicationContext reactContext) {
        utWeixinModule = new UTWeixinModule(reactContext);
        return utWeixinModule;
    }

    public static UTWeixinModule getInstance() {
        return utWeixinModule;
    }

    @Override
    public String getName() {
        return "UTWeixin";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Clearing both the SDK handle and the static instance makes handleIntent do nothing and
        // getInstance return null once the bridge is torn down.
        wxApi = null;
        utWeixinModule = null;
    }

    /**
     * Passes an incoming intent to the SDK, which calls back onReq or onResp on the static
     * instance; ignored until registerApp has created wxApi.
     */
    public void handleIntent(Intent intent) {
        if (wxApi != null) {
            wxApi.handleIntent(intent, utWeixinModule);
        }
    }

    /**
     * Creates the SDK handle for appId with signature checking turned off and resolves with
     * whether registration succeeded.
     */
    @ReactMethod
    public void registerApp(String appId, String universalLink, Promise promise) {
        this.appId = appId;
        this.wxApi = WXAPIFactory.createWXAPI(super.getReactApplicationContext(), appId, false);
        promise.resolve(this.wxApi.registerApp(appId));
    }


    @ReactMethod
    public void isWXAppInstalled(Promise promise) {
        // Resolves false instead of failing when registerApp has not run yet.
        promise.resolve(this.wxApi != null && this.wxApi.isWXAppInstalled());
    }

    @ReactMethod
    public void sendAuthRequest(Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        // Asks for the user-info scope; the promise is stored only after sendReq, and it settles
        // later in onResp with the code and the echoed state.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "kapai_auth";
        this.wxApi.sendReq(req);
        this.promise = promise;
    }

    @ReactMethod
    public void launchMiniProgram(ReadableMap req, Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        // getInt throws on an absent key instead of defaulting, so miniProgramType must be present
        // in the map.
        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        launchMiniProgramReq.userName = req.getString("userName");  // 填小程序原始id
        launchMiniProgramReq.path = req.getString("path");  //拉起小程序页面的可带参路径
        launchMiniProgramReq.miniprogramType = req.getInt("miniProgramType");// 可选打开 开发版，体验版和正式版
        boolean success = this.wxApi.sendReq(launchMiniProgramReq);
        promise.resolve(success);
    }

    @ReactMethod
    public void shareLocalImage(ReadableMap message, Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        try {
            String imageUrl = message.getString("imageUrl");
            if (imageUrl == null) {
                promise.resolve(false);
                return;
            }
            if (imageUrl.contains("file://")) {
                imageUrl = imageUrl.substring(7);
            }
            Bitmap bmp;
            // try-with-resources closes the stream even if decoding throws; a file that cannot be
            // decoded gives null, which resolves false below.
            try (FileInputStream in = new FileInputStream(imageUrl)) {
                bmp = BitmapFactory.decodeStream(in);
            }
            if (bmp == null) {
                promise.resolve(false);
                return;
            }
            WXImageObject imgObj = new WXImageObject(bmp);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail is capped at 32 KB, and the full bitmap is recycled only after both
            // the image object and the thumbnail have been built from it.
            msg.thumbData = UTWeixinModule.bitmapResizeGetBytes(bmp, 32);
            bmp.recycle();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "img";
            req.message = msg;
            // Falls back to the chat-session scene when JS passes no scene.
            req.scene = message.hasKey("scene") ? message.getInt("scene") : SendMessageToWX.Req.WXSceneSession;
            boolean success = this.wxApi.sendReq(req);
            promise.resolve(success);
        } catch (IOException e) {
            promise.resolve(false);
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void shareMiniProgram(ReadableMap message, Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        miniProgramObject.webpageUrl = message.hasKey("webpageUrl") ? message.getString("webpageUrl") : null;
        miniProgramObject.miniprogramType = message.hasKey("miniProgramType") ? message.getInt("miniProgramType") : WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObject.userName = message.hasKey("userName") ? message.getString("userName") : null;     // 小程序原始id
        miniProgramObject.path = message.hasKey("path") ? message.getString("path") : null;            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObject);

        msg.title = message.hasKey("title") ? message.getString("title") : null;                    // 小程序消息title
        msg.description = message.hasKey("description") ? message.getString("description") : null;     // 小程序消息desc
        // hdImageUrl wins when both keys are present; either one becomes a cover thumbnail
        // compressed to at most 128 KB.
        String imageUrl = null;
        if (message.hasKey("hdImageUrl")) {
            imageUrl = message.getString("hdImageUrl");     // 小程序消息封面图片，小于128k
        } else if (message.hasKey("thumbImageUrl")) {
            imageUrl = message.getString("thumbImageUrl");     // 小程序消息封面图片，小于128k
        }
        // With no usable image URL the message is sent at once without a thumbnail.
        if (imageUrl == null || imageUrl.equals("")) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "miniProgram";
            req.message = msg;
            req.scene = message.hasKey("scene") ? message.getInt("scene") : SendMessageToWX.Req.WXSceneSession;
            boolean success = this.wxApi.sendReq(req);
            promise.resolve(success);
        } else {
            // The send happens inside the callback, so the promise settles only after Fresco
            // delivers or fails; on failure the message goes out without thumbData.
            this.getImage(Uri.parse(imageUrl), null, bitmap -> {
                if (bitmap != null) {
                    msg.thumbData = UTWeixinModule.bitmapResizeGetBytes(bitmap, 128);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "miniProgram";
                req.message = msg;
                req.scene = message.hasKey("scene") ? message.getInt("scene") : SendMessageToWX.Req.WXSceneSession;
                boolean success = this.wxApi.sendReq(req);
                promise.resolve(success);
            });
        }
    }

    /**
     * Follows the same flow as shareMiniProgram, but with a webpage object, only the thumbImageUrl
     * key and a 32 KB thumbnail cap.
     */
    @ReactMethod
    public void shareWebpage(final ReadableMap message, final Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = message.hasKey("webpageUrl") ? message.getString("webpageUrl") : null;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = message.hasKey("title") ? message.getString("title") : null;
        msg.description = message.hasKey("description") ? message.getString("description") : null;
        if (message.hasKey("thumbImageUrl")) {
            this.getImage(Uri.parse(message.getString("thumbImageUrl")), null, bitmap -> {
                if (bitmap != null) {
                    msg.thumbData = UTWeixinModule.bitmapResizeGetBytes(bitmap, 32);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage";
                req.message = msg;
                req.scene = message.hasKey("scene") ? message.getInt("scene") : SendMessageToWX.Req.WXSceneSession;
                boolean success = this.wxApi.sendReq(req);
                promise.resolve(success);
            });
        } else {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage";
            req.message = msg;
            req.scene = message.hasKey("scene") ? message.getInt("scene") : SendMessageToWX.Req.WXSceneSession;
            boolean success = this.wxApi.sendReq(req);
            promise.resolve(success);
        }

    }

    /**
     * Resolves with whether the SDK accepted the request; no reply is awaited for this call.
     */
    @ReactMethod
    public void openCustomerServiceChat(String corpId, String url, Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = corpId;
        req.url = url;
        boolean success = this.wxApi.sendReq(req);
        promise.resolve(success);
    }


    @ReactMethod
    public void pay(ReadableMap options, Promise promise) {
        if (this.wxApi == null) {
            promise.resolve(false);
            return;
        }
        // Stored before sendReq so that the PayResp arriving through onResp can resolve it; the
        // boolean from sendReq is not reported.
        this.promise = promise;
        PayReq req = new PayReq();
        req.appId = options.getString("appId");
        req.partnerId = options.getString("merchantId");
        req.prepayId = options.getString("prepayId");
        // Fixed package value for app payment requests; all other fields come straight from the JS
        // options.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = options.getString("nonceStr");
        req.timeStamp = options.getString("timestamp");
        req.sign = options.getString("sign");

        this.wxApi.sendReq(req);
    }

    /**
     * Handles requests the WeChat app sends in; for show-message requests it adds lang and puts
     * the message's messageExt under the country key, then resolves any pending promise with the
     * map.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        WritableMap response = Arguments.createMap();
        response.putString("openId", baseReq.openId);
        response.putString("transaction", baseReq.transaction);
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
            response.putString("type", "SendMessageToWX");
            response.putString("lang", showReq.lang);
            response.putString("country", showReq.message.messageExt);
        }
        if (this.promise != null) {
            this.promise.resolve(response);
            this.promise = null;
        }
    }

    /**
     * Builds one map per response: common errCode, errStr, openId and transaction, plus fields
     * chosen by getType. For example, a login reply arrives as COMMAND_SENDAUTH and adds type
     * SendAuth, code and state, and a payment reply adds type PayReq and returnKey. Other types
     * add no type field. Only the first reply reaches a pending promise, since it is cleared after
     * resolving.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        WritableMap response = Arguments.createMap();
        response.putInt("errCode", baseResp.errCode);
        response.putString("errStr", baseResp.errStr);
        response.putString("openId", baseResp.openId);
        response.putString("transaction", baseResp.transaction);
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayResp payResp = (PayResp) baseResp;
                response.putString("type", "PayReq");
                response.putString("returnKey", payResp.returnKey);
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                response.putString("type", "SendAuth");
                response.putString("code", resp.code);
                response.putString("state", resp.state);
                response.putString("url", resp.url);
                response.putString("lang", resp.lang);
                response.putString("country", resp.country);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
                // The same extMsg value is exposed under both extraData and extMsg.
                String extraData = launchMiniProgramResp.extMsg;
                response.putString("type", "WXLaunchMiniProgramReq");
                response.putString("extraData", extraData);
                response.putString("extMsg", extraData);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                response.putString("type", "SendMessageToWX");
                break;
        }
        if (this.promise != null) {
            this.promise.resolve(response);
            this.promise = null;
        }
    }


    /**
     * Decodes uri through Fresco's image pipeline and calls back with a private bitmap copy, or
     * with null when the result is empty or the fetch fails.
     */
    private void getImage(Uri uri, ResizeOptions size, ImageCallback callback) {
        BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null) {
                    // A copy is needed because the pipeline's bitmap is valid only during this
                    // callback; when getConfig is null, ARGB_8888 is used because copy needs a
                    // config.
                    if (bitmap.getConfig() != null) {
                        callback.invoke(bitmap.copy(bitmap.getConfig(), true));
                    } else {
                        callback.invoke(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    }
                } else {
                    callback.invoke(null);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                callback.invoke(null);
            }
        };
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (size != null) {
            builder.setResizeOptions(size);
        }
        ImageRequest request = builder.build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, null);
        // The immediate UI-thread executor runs the subscriber inline when already on the UI
        // thread and otherwise posts to it.
        dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Returns JPEG bytes whose size in whole KB is no more than size; integer division means 32
     * allows up to 33,791 bytes. Quality steps down by 8 from 100, as 100, 92, and so on to 12 and
     * then 4. If quality 4 is still too large, the bitmap is scaled to 280 px wide with its aspect
     * ratio kept and the search restarts at 100, so a 1080x1920 bitmap becomes 280x497.
     */
    private static byte[] bitmapResizeGetBytes(Bitmap bitmap, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while (baos.toByteArray().length / 1024 > size) {
            baos.reset();
            if (options <= 10) {
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 280, 280 * bitmap.getHeight() / bitmap.getWidth(), true);
                return UTWeixinModule.bitmapResizeGetBytes(resized, size);
            } else {
                options -= 8;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Receives the decoded copy, or null when loading fails.
     */
    private interface ImageCallback {
        void invoke(Bitmap bitmap);
    }

    private interface MediaObjectCallback {
        void invoke(WXMediaMessage.IMediaObject object);
    }
}
