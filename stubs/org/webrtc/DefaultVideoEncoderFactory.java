// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
