// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class RtpReceiver {

    private final VideoTrack track;

    RtpReceiver(VideoTrack track) {
        this.track = track;
    }

    public VideoTrack track() {
        return track;
    }
}
