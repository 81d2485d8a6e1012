/*
 * Drives the app's WeChat module through AppHost as the JS side would, then checks the recorded
 * output lines for promise results and for what the WeChat SDK handed over. A request made before
 * registerApp resolves false. After registration, requests show up as "weixin" host lines. A
 * weixinAnswer line carries WeChat's response through the SDK channel to the callback activity and
 * then to the pending promise.
 */
package com.rallerel.utime.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;

/** WeChat through the real SDK, without the WeChat app on the phone. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    /**
     * A new host is booted before each test, so output holds only that test's lines plus the boot
     * lines.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        // A null echo keeps the lines in output only, without printing them.
        host = new AppHost(null);
    }

    /** What WeChat received for the last request. */
    private JSONObject sentToWeChat() {
        // Scans newest first, so the most recent request is returned; null if WeChat received
        // none.
        for (int i = host.output.size() - 1; i >= 0; i--) {
            if (host.output.get(i).has("weixin")) {
                return host.output.get(i).optJSONObject("weixin");
            }
        }
        return null;
    }

    @Test
    public void loginAnswerReachesThePendingPromiseOnce() throws Exception {
        host.play("UTWeixin.sendAuthRequest []");
        // Unregistered, the module resolves false instead of leaving the promise pending.
        assertEquals("before registerApp", false, host.last("resolve", "UTWeixin.sendAuthRequest").get("value"));
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        host.play("UTWeixin.isWXAppInstalled []");
        // The host registers no WeChat app package, so the installed check resolves false.
        assertEquals(false, host.last("resolve", "UTWeixin.isWXAppInstalled").get("value"));
        host.play("UTWeixin.sendAuthRequest []");
        assertEquals(1, sentToWeChat().getInt("command"));
        // Remembers the line count so the answer's effect can be measured as an exact number of
        // new lines.
        int lines = host.output.size();

        host.play("weixinAnswer {\"type\": \"auth\", \"errCode\": 0, \"code\": \"auth-code\", \"state\": \"kapai_auth\"}");
        JSONObject result = host.last("resolve", "UTWeixin.sendAuthRequest").getJSONObject("value");
        assertEquals("SendAuth", result.getString("type"));
        assertEquals("auth-code", result.getString("code"));
        // The answer adds exactly one line, the resolve; nothing else is recorded.
        assertEquals(lines + 1, host.output.size());

        host.play("weixinAnswer {\"type\": \"share\", \"errCode\": 0}");
        // This answer finds no pending promise, so the count stays at lines + 1.
        assertEquals("no request pending: nothing for JS", lines + 1, host.output.size());
    }

    @Test
    public void sharesAndMiniProgramsGoToWeChat() throws Exception {
        // A real JPEG on disk gives the SDK thumbnail bytes to count.
        String image = "file://" + new File("examples/camera/IMG_0002.JPG").getAbsolutePath();
        host.play("UTWeixin.shareLocalImage [{\"imageUrl\": \"" + image + "\"}]");
        assertEquals("before registerApp", false, host.last("resolve", "UTWeixin.shareLocalImage").get("value"));
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        host.play("UTWeixin.shareLocalImage [{\"imageUrl\": \"" + image + "\"}]");
        assertEquals(true, host.last("resolve", "UTWeixin.shareLocalImage").get("value"));
        assertTrue(sentToWeChat().getInt("thumbBytes") > 0);
        host.play("UTWeixin.shareWebpage [{\"webpageUrl\": \"https://example.com\", \"title\": \"Album\", \"thumbImageUrl\": \"" + image + "\"}]");
        // The webpage thumbnail loads asynchronously, so waitFor polls, up to 20 s, until the
        // promise settles.
        host.waitFor(() -> host.last("resolve", "UTWeixin.shareWebpage") != null);
        assertEquals("thumbnail loaded through Fresco", true, host.last("resolve", "UTWeixin.shareWebpage").get("value"));
        assertEquals("https://example.com", sentToWeChat().getString("url"));
        assertEquals("Album", sentToWeChat().getString("title"));
        assertTrue(sentToWeChat().getInt("thumbBytes") > 0);
        host.play("UTWeixin.shareMiniProgram [{\"webpageUrl\": \"https://example.com\", \"userName\": \"gh_1\", \"path\": \"pages/a\", \"hdImageUrl\": \"" + image + "\"}]");
        host.waitFor(() -> host.last("resolve", "UTWeixin.shareMiniProgram") != null);
        assertEquals(true, host.last("resolve", "UTWeixin.shareMiniProgram").get("value"));
        assertEquals("as the SDK sends it", "pages/a.html", sentToWeChat().getString("path"));
        assertTrue(sentToWeChat().getInt("thumbBytes") > 0);
        host.play("UTWeixin.launchMiniProgram [{\"userName\": \"gh_1\", \"path\": \"pages/index\", \"miniProgramType\": 0}]");
        assertEquals(true, host.last("resolve", "UTWeixin.launchMiniProgram").get("value"));
        // Mini program launches reach WeChat through its content provider, which records the
        // query's selection args; the third arg is the path.
        assertEquals("pages/index", sentToWeChat().getJSONArray("args").get(2));
        host.play("UTWeixin.openCustomerServiceChat [\"corp-1\", \"https://work.example/kf\"]");
        assertEquals(true, host.last("resolve", "UTWeixin.openCustomerServiceChat").get("value"));
        assertEquals("https://work.example/kf", sentToWeChat().getJSONArray("args").get(2));
    }

    @Test
    public void payAnswerComesThroughThePayActivity() throws Exception {
        String pay = "UTWeixin.pay [{\"appId\": \"wx0123456789\", \"merchantId\": \"m-1\", \"prepayId\": \"p-1\", \"nonceStr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}]";
        host.play(pay);
        assertEquals("before registerApp", false, host.last("resolve", "UTWeixin.pay").get("value"));
        // Clearing output drops the earlier false resolve, so the assertNull below sees only the
        // registered call.
        host.output.clear();
        host.play("UTWeixin.registerApp [\"wx0123456789\", \"\"]");
        host.play(pay);
        // A registered payment stays pending until WeChat answers.
        assertNull(host.last("resolve", "UTWeixin.pay"));
        // A "pay" answer goes to WXPayEntryActivity, and its errCode of -2 must arrive unchanged.
        host.play("weixinAnswer {\"type\": \"pay\", \"errCode\": -2, \"returnKey\": \"r-1\"}");
        JSONObject result = host.last("resolve", "UTWeixin.pay").getJSONObject("value");
        assertEquals("PayReq", result.getString("type"));
        assertEquals(-2, result.getInt("errCode"));
    }
}
