/*
 * Stand-in for React Native's native bridge library: the host has no reactnativejni, so loading
 * it is skipped. Nothing native is called; the host's catalyst instance is plain Java.
 */
package host;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {
    }
}
