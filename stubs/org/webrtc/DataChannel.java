// Stand-in for WebRTC (org.webrtc), which can't load on a JVM: one end of a data channel, in memory.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {}

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        default void onBufferedAmountChange(long previousAmount) {}
        default void onStateChange() {}
        default void onMessage(Buffer buffer) {}
    }

    private final String label;
    private State state = State.CONNECTING;
    private Observer observer;
    DataChannel otherEnd;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        Observer receiver = otherEnd.observer;
        // Delivery is immediate, on the sender's thread, while WebRTC hands messages to the other
        // end's observer later, on its own thread.
        if (receiver != null) receiver.onMessage(new Buffer(buffer.data.duplicate(), buffer.binary));
        return true;
    }

    // Nothing native to release in memory.
    public void dispose() {}

    // Closing either end closes both.
    public void close() {
        changeState(State.CLOSED);
        if (otherEnd != null) otherEnd.changeState(State.CLOSED);
    }

    void changeState(State newState) {
        if (state == newState || state == State.CLOSED) return;
        state = newState;
        if (observer != null) observer.onStateChange();
    }
}
