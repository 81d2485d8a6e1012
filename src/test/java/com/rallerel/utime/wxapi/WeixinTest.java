package com.rallerel.utime.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

import host.AppHost;

/** WeChat through the real SDK, without the WeChat app on the phone. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(null);
    }

    /** The intent WeChat receives from the SDK for the last request. */
    private Bundle sentToWeChat() {
        Intent sent = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /** WeChat answers through the SDK's channel to the app's callback activity. */
    private void answer(BaseResp resp, Class<? extends WXEntryActivity> activity) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.app.getPackageName();
        args.targetClassName = activity.getName();
        args.content = "weixin://sendresp?appid=wx0123456789";
        args.bundle = bundle;
        MMessageActV2.send(host.app, args);
        Intent answer = Shadows.shadowOf(host.app).getNextStartedActivity();
        // The WeChat app marks what it sends with its token.
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(activity, answer).create();
        host.idle();
    }

    @Test
    public void loginAnswerReachesThePendingPromiseOnce() throws Exception {
        host.play("UTWeixin.sendAuthRequest []");
        assertEquals("before registerApp", false, host.last("resolve", "UTWeixin.sendAuthRequest").get("value"));
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        host.play("UTWeixin.isWXAppInstalled []");
        assertEquals(false, host.last("resolve", "UTWeixin.isWXAppInstalled").get("value"));
        int lines = host.output.size();
        host.play("UTWeixin.sendAuthRequest []");
        assertEquals("the promise waits for WeChat's answer", lines, host.output.size());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        resp.state = "kapai_auth";
        answer(resp, WXEntryActivity.class);

        JSONObject result = host.last("resolve", "UTWeixin.sendAuthRequest").getJSONObject("value");
        assertEquals("SendAuth", result.getString("type"));
        assertEquals("auth-code", result.getString("code"));
        assertEquals(lines + 1, host.output.size());
    }

    @Test
    public void sharesAndMiniProgramsGoToWeChat() throws Exception {
        String image = "file://" + new File("examples/camera/IMG_0002.JPG").getAbsolutePath();
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        Shadows.shadowOf(host.app).getNextStartedActivity();
        host.play("UTWeixin.shareLocalImage [{\"imageUrl\": \"" + image + "\"}]");
        assertEquals(true, host.last("resolve", "UTWeixin.shareLocalImage").get("value"));
        assertTrue(sentToWeChat().getByteArray("_wxobject_thumbdata").length > 0);
        host.play("UTWeixin.shareWebpage [{\"webpageUrl\": \"https://example.com\", \"thumbImageUrl\": \"" + image + "\"}]");
        host.waitFor(() -> host.last("resolve", "UTWeixin.shareWebpage") != null);
        assertEquals("thumbnail loaded through Fresco", true, host.last("resolve", "UTWeixin.shareWebpage").get("value"));
        assertTrue(sentToWeChat().getByteArray("_wxobject_thumbdata").length > 0);
        host.play("UTWeixin.shareMiniProgram [{\"webpageUrl\": \"https://example.com\", \"userName\": \"gh_1\", \"path\": \"pages/a\", \"hdImageUrl\": \"" + image + "\"}]");
        host.waitFor(() -> host.last("resolve", "UTWeixin.shareMiniProgram") != null);
        assertEquals(true, host.last("resolve", "UTWeixin.shareMiniProgram").get("value"));
        assertTrue(sentToWeChat().getByteArray("_wxobject_thumbdata").length > 0);
        host.play("UTWeixin.launchMiniProgram [{\"userName\": \"gh_1\", \"path\": \"pages/index\", \"miniProgramType\": 0}]");
        assertEquals(true, host.last("resolve", "UTWeixin.launchMiniProgram").get("value"));
        host.play("UTWeixin.openCustomerServiceChat [\"corp-1\", \"https://work.example/kf\"]");
        assertEquals(true, host.last("resolve", "UTWeixin.openCustomerServiceChat").get("value"));
    }

    @Test
    public void payAnswerComesThroughThePayActivity() throws Exception {
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        host.play("UTWeixin.pay [{\"appId\": \"wx0123456789\", \"merchantId\": \"m-1\", \"prepayId\": \"p-1\", \"nonceStr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}]");
        assertNull(host.last("resolve", "UTWeixin.pay"));
        PayResp resp = new PayResp();
        resp.errCode = -2;
        resp.returnKey = "r-1";
        answer(resp, WXPayEntryActivity.class);
        JSONObject result = host.last("resolve", "UTWeixin.pay").getJSONObject("value");
        assertEquals("PayReq", result.getString("type"));
        assertEquals(-2, result.getInt("errCode"));
    }
}
