// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
