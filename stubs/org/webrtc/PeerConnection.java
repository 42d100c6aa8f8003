// Stand-in for WebRTC (org.webrtc), which can't load on a JVM: a connection in
// memory. Two connections of one process pair up by the ice-ufrag in each one's description and
// candidates; nothing goes over a network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PeerConnection {

    /**
     * WebRTC's enum also has CONNECTING, DISCONNECTED and FAILED; here a connection goes from NEW
     * straight to CONNECTED.
     */
    public enum PeerConnectionState { NEW, CONNECTED, CLOSED }
    public enum SignalingState {}
    public enum IceConnectionState {}
    public enum IceGatheringState {}
    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        final List<String> urls;
        String username = "", password = "";

        IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(new IceServer(urls));
        }

        public static class Builder {
            private final IceServer server;

            Builder(IceServer server) {
                this.server = server;
            }

            public Builder setUsername(String username) { server.username = username; return this; }
            public Builder setPassword(String password) { server.password = password; return this; }
            public IceServer createIceServer() { return server; }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        default void onSignalingChange(SignalingState state) {}
        default void onIceConnectionChange(IceConnectionState state) {}
        default void onIceConnectionReceivingChange(boolean receiving) {}
        default void onIceGatheringChange(IceGatheringState state) {}
        default void onIceCandidate(IceCandidate candidate) {}
        default void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        default void onAddStream(MediaStream stream) {}
        default void onRemoveStream(MediaStream stream) {}
        default void onDataChannel(DataChannel channel) {}
        default void onRenegotiationNeeded() {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        default void onConnectionChange(PeerConnectionState state) {}
    }

    private static final Map<String, PeerConnection> byUfrag = new ConcurrentHashMap<>();
    private final RTCConfiguration config;
    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final List<VideoTrack> tracks = new ArrayList<>();
    private final List<List<String>> trackStreams = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private SessionDescription local, remote;
    private boolean heardRemote;
    private PeerConnection peer;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        byUfrag.put(ufrag, this);
    }

    public void addTrack(VideoTrack track, List<String> streamIds) {
        tracks.add(track);
        trackStreams.add(streamIds);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    // The offer has a video section for each track, with its streams, and one for data channels.
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (int i = 0; i < tracks.size(); i++) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i).append("\r\na=sendonly\r\n");
            for (String stream : trackStreams.get(i)) {
                sdp.append("a=msid:").append(stream).append(' ').append(tracks.get(i).id()).append("\r\n");
            }
        }
        if (!channels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(tracks.size()).append("\r\n");
        }
        // The observer is answered before this returns, on the caller's thread, while WebRTC
        // answers later on its signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    // The answer takes each section of the remote offer, receiving what the offer sends.
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        StringBuilder sdp = header();
        for (String line : remote.description.split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("a=mid:")) sdp.append(line).append("\r\n");
            if (line.equals("a=sendonly")) sdp.append("a=recvonly\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\ns=-\r\na=ice-ufrag:").append(ufrag).append("\r\n");
    }

    // Once set, the connection gathers a host candidate, and a relay one for each TURN url of a
    // server with a username and a password.
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        local = description;
        sdpObserver.onSetSuccess();
        List<String> found = new ArrayList<>();
        found.add("2122260223 " + ufrag + ".local 9 typ host");
        for (IceServer server : config.iceServers) {
            if (server.username.isEmpty() || server.password.isEmpty()) continue;
            for (String url : server.urls) {
                if (!url.matches("turns?:.*")) continue;
                // A TURN url without a port gets 3478 here even for turns:, whose default port
                // under the TURN standard is 5349.
                String[] hostPort = (url.split(":", 2)[1].split("\\?")[0] + ":3478").split(":");
                found.add("41885439 " + hostPort[0] + " " + hostPort[1] + " typ relay");
            }
        }
        // Candidates reach the observer inside setLocalDescription, while WebRTC gathers them
        // afterwards and reports them asynchronously; no server-reflexive candidate comes from
        // STUN urls here.
        for (int i = 0; i < found.size(); i++) {
            observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:" + (i + 1) + " 1 udp " + found.get(i) + " ufrag " + ufrag));
        }
        connectIfReady();
    }

    // A remote description fits when it is an offer to a connection that made none, or the answer
    // to this connection's offer.
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        boolean fits = ufragOf(description) != null && state != PeerConnectionState.CLOSED
            && (description.type == SessionDescription.Type.OFFER ? local == null
                : description.type == SessionDescription.Type.ANSWER && local != null
                    && local.type == SessionDescription.Type.OFFER);
        if (!fits) {
            sdpObserver.onSetFailure("The " + description.type.canonicalForm() + " doesn't fit this connection");
            return;
        }
        remote = description;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || !candidate.sdp.endsWith(" ufrag " + ufragOf(remote))) return false;
        heardRemote = true;
        connectIfReady();
        return true;
    }

    private static String ufragOf(SessionDescription description) {
        String[] parts = description.description.split("a=ice-ufrag:", 2);
        return parts.length < 2 ? null : parts[1].split("\r\n")[0];
    }

    private boolean ready() {
        return state == PeerConnectionState.NEW && local != null && remote != null && heardRemote;
    }

    // Both ends connect once each has the other's description and one of its candidates. The
    // answerer then gets the offerer's data channels and tracks, and the channels open.
    private void connectIfReady() {
        PeerConnection other = remote == null ? null : byUfrag.get(ufragOf(remote));
        if (other == null || !ready() || !other.ready() || !ufrag.equals(ufragOf(other.remote))) return;
        peer = other;
        other.peer = this;
        PeerConnection offerer = local.type == SessionDescription.Type.OFFER ? this : other;
        PeerConnection answerer = offerer.peer;
        changeState(PeerConnectionState.CONNECTED);
        other.changeState(PeerConnectionState.CONNECTED);
        for (DataChannel channel : offerer.channels) {
            channel.otherEnd = new DataChannel(channel.label());
            channel.otherEnd.otherEnd = channel;
            answerer.channels.add(channel.otherEnd);
            answerer.observer.onDataChannel(channel.otherEnd);
        }
        // Tracks reach the answerer only once both sides connect, while WebRTC reports onAddTrack
        // when the remote description is set.
        for (int i = 0; i < offerer.tracks.size(); i++) {
            List<MediaStream> streams = new ArrayList<>();
            for (String id : offerer.trackStreams.get(i)) streams.add(new MediaStream(id));
            answerer.observer.onAddTrack(new RtpReceiver(offerer.tracks.get(i)), streams.toArray(new MediaStream[0]));
        }
        for (DataChannel channel : offerer.channels) {
            channel.changeState(DataChannel.State.OPEN);
            channel.otherEnd.changeState(DataChannel.State.OPEN);
        }
    }

    private void changeState(PeerConnectionState newState) {
        state = newState;
        observer.onConnectionChange(newState);
    }

    // Closing either end closes both, with their data channels.
    public void close() {
        if (state == PeerConnectionState.CLOSED) return;
        byUfrag.remove(ufrag);
        for (DataChannel channel : channels) channel.close();
        changeState(PeerConnectionState.CLOSED);
        // In WebRTC, closing one connection never puts the other in CLOSED; that state follows
        // only from its own close().
        if (peer != null) peer.close();
    }

    public void dispose() {
        close();
        tracks.clear();
        channels.clear();
    }
}
