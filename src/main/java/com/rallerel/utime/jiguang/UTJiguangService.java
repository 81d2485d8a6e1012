/*
 * Subclasses the JPush common service unchanged, inheriting all its behaviour.
 */
package com.rallerel.utime.jiguang;

import cn.jpush.android.service.JCommonService;

public class UTJiguangService extends JCommonService {
}
