// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public interface SdpObserver {
    default void onCreateSuccess(SessionDescription description) {}
    default void onSetSuccess() {}
    default void onCreateFailure(String error) {}
    default void onSetFailure(String error) {}
}
