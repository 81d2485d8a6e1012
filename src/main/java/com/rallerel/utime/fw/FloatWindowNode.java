/*
 * Mutable pair of a window tag and a drawable resource id that FloatWindowManager.show reads;
 * toString renders both fields.
 */
package com.rallerel.utime.fw;

import androidx.annotation.Keep;

@Keep
public class FloatWindowNode {
    public String tag;
    public int imageSourceId;

    @Override
    public String toString() {
        return "FloatWindowNode{" +
                "tag='" + tag + '\'' +
                ", imageSourceId=" + imageSourceId +
                '}';
    }
}
