/*
 * Result of OkHttp3Manager.parse: server code, payload cast to T, and message.
 */
package com.rallerel.utime.http;

import androidx.annotation.Keep;

@Keep
public class OkHttpResponse<T> {
    public int code;

    public T t;

    public String msg;
}
