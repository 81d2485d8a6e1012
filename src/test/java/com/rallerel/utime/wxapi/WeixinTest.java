package com.rallerel.utime.wxapi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import host.AppHost;

/** WeChat through the real SDK, without the WeChat app on the phone. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    @Test
    public void loginAnswerReachesThePendingPromiseOnce() throws Exception {
        AppHost host = new AppHost(null);
        host.play("UTWeixin.sendAuthRequest []");
        assertEquals("before registerApp", false, host.last("resolve", "UTWeixin.sendAuthRequest").get("value"));
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        host.play("UTWeixin.isWXAppInstalled []");
        assertEquals(false, host.last("resolve", "UTWeixin.isWXAppInstalled").get("value"));
        int lines = host.output.size();
        host.play("UTWeixin.sendAuthRequest []");
        assertEquals("the promise waits for WeChat's answer", lines, host.output.size());

        // WeChat answers as it does, through the SDK's channel, to the app's callback activity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        resp.state = "kapai_auth";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx0123456789";
        args.bundle = bundle;
        MMessageActV2.send(host.app, args);
        Intent answer = Shadows.shadowOf(host.app).getNextStartedActivity();
        // The WeChat app marks what it sends with its token.
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        host.idle();

        JSONObject result = host.last("resolve", "UTWeixin.sendAuthRequest").getJSONObject("value");
        assertEquals("SendAuth", result.getString("type"));
        assertEquals("auth-code", result.getString("code"));
        assertEquals(lines + 1, host.output.size());
    }
}
