package com.rallerel.utime.wxapi;

/**
 * WeChat answers a payment by starting this activity; it is handled as WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
