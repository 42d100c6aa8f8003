// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class EglBase {

    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
