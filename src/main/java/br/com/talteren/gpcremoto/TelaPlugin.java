/*
 * Runs a view-only screen share for the web layer: it reads the device's ANDROID_ID, asks the
 * system for screen-capture consent, and streams the default display over a WebRTC peer
 * connection. The usual order is pedirPermissao, whose callback stores the consent Intent, then
 * iniciar, which starts TelaServico and leaves it a callback that runs comecar on the main thread
 * once the notification is up. comecar builds the connection, capture and data channel and emits
 * the SDP offer on the "sinal" event, and the web layer sends the answer and ICE candidates back
 * through sinal. Stop paths end in encerrar, which releases the session and stops the service, and
 * the static atual lets that service reach the loaded plugin.
 */
package br.com.talteren.gpcremoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/*
 * Este plugin é a voz do GPCremoto no aparelho Android.
 * Ele descobre o ID do celular, pede a permissão de captura, liga o foreground service e transmite a tela por WebRTC, somente para ver.
 */
@CapacitorPlugin(name = "Tela")
public class TelaPlugin extends Plugin {

    // Instância atual, usada pelo serviço quando a notificação pede para parar.
    private static TelaPlugin atual;

    /**
     * Main-thread handler. Teardown from capture, channel and service callbacks, the candidate
     * queue and all event emission are posted here, so session fields are changed from one thread.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());

    // Base nativa do WebRTC e estado da chamada de tela.
    private PeerConnectionFactory fabrica;
    /**
     * EGL context shared by the encoder and decoder factories and by the capture texture helper.
     * Like fabrica it is created once and is not released by encerrar, so later sessions reuse it.
     */
    private EglBase egl;
    private PeerConnection pc;
    private DataChannel canal;
    private SurfaceTextureHelper texturas;
    private ScreenCapturerAndroid capturador;
    private VideoSource fonte;
    private DisplayManager.DisplayListener ouvinteTela;
    /**
     * Consent Intent from the capture prompt. It can be used once: comecar clears it after handing
     * it to the capturer and encerrar clears it as well, so each session needs a new prompt.
     */
    private Intent permissao;
    // Guarda os candidatos ICE que chegam antes da resposta remota.
    private final List<IceCandidate> pendentes = new ArrayList<>();
    /**
     * Decides whether an incoming candidate goes straight into pc or waits in pendentes.
     */
    private boolean temRemota = false;
    /**
     * Current capture size from calcularTamanho, kept so a display change can tell whether the
     * size actually changed.
     */
    private int largura = 0;
    private int altura = 0;

    @Override
    public void load() {
        // Records this instance so pararPeloServico can reach it. A later load replaces it.
        atual = this;
    }

    /**
     * Called by TelaServico when the notification's Parar action arrives. It posts teardown to the
     * main thread with a reason, so "parou" is emitted, and does nothing if no plugin has loaded.
     */
    static void pararPeloServico() {
        TelaPlugin plugin = atual;
        if (plugin != null) plugin.principal.post(() -> plugin.encerrar("Parado pelo celular"));
    }

    // Devolve o ANDROID_ID do aparelho.
    @PluginMethod
    public void idDoAparelho(PluginCall call) {
        // A null ANDROID_ID is returned to JavaScript as an empty string.
        String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        JSObject out = new JSObject();
        out.put("id", id == null ? "" : id);
        call.resolve(out);
    }

    // Solicita ao sistema a permissão de transmitir a tela.
    @PluginMethod
    public void pedirPermissao(PluginCall call) {
        MediaProjectionManager gerenciador = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Capacitor routes the prompt's result by name to aoResponderPermissao with the same call.
        startActivityForResult(call, gerenciador.createScreenCaptureIntent(), "aoResponderPermissao");
    }

    // Guarda o resultado da permissão para ser usado somente quando a sessão inicia.
    @ActivityCallback
    private void aoResponderPermissao(PluginCall call, ActivityResult resultado) {
        JSObject out = new JSObject();
        // Consent counts only when the result is OK and carries data. A cancelled prompt also
        // clears any Intent stored earlier.
        boolean permitido = resultado.getResultCode() == Activity.RESULT_OK && resultado.getData() != null;
        permissao = permitido ? resultado.getData() : null;
        out.put("permitido", permitido);
        call.resolve(out);
    }

    // Liga o foreground service e só começa a capturar depois que a notificação estiver ativa.
    @PluginMethod
    public void iniciar(PluginCall call) {
        if (permissao == null) {
            call.reject("Sem permissão para mostrar a tela");
            return;
        }
        // A non-null pc marks a running session, so only one session can run at a time.
        if (pc != null) {
            call.reject("A tela já está sendo mostrada");
            return;
        }
        // ICE é o mecanismo que ajuda duas pontas a encontrarem um caminho entre redes.
        JSArray servidores = call.getArray("iceServers", new JSArray());
        // Capture starts only after TelaServico is in the foreground, so the setup is left in a
        // static Runnable that the service runs after startForeground, posted to the main thread.
        // If comecar throws, encerrar(null) releases whatever was built without emitting "parou",
        // and the call is rejected with the exception message, or its text when the message is
        // null.
        TelaServico.aoIniciar = () -> principal.post(() -> {
            try {
                comecar(servidores);
                call.resolve();
            } catch (Exception e) {
                encerrar(null);
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), TelaServico.class));
    }

    // Cria a conexão WebRTC, captura a tela e emite a oferta SDP pelo evento "sinal".
    private void comecar(JSArray servidores) throws Exception {
        Context ctx = getContext().getApplicationContext();

        // Initialised lazily for the first session, then kept.
        if (fabrica == null) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
            egl = EglBase.create();
            fabrica = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();
        }

        PeerConnection.RTCConfiguration config =
            new PeerConnection.RTCConfiguration(servidoresIce(servidores));
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // The candidate state is reset before the new connection can produce or receive
        // candidates.
        temRemota = false;
        pendentes.clear();
        pc = fabrica.createPeerConnection(config, new Observador());
        if (pc == null) throw new Exception("Não foi possível preparar a conexão");

        // Computed before capture starts so that startCapture gets the current display size.
        calcularTamanho();

        // When the system stops the projection, the session is torn down with a reason so the web
        // layer gets "parou".
        capturador = new ScreenCapturerAndroid(permissao, new MediaProjection.Callback() {
            @Override public void onStop() {
                principal.post(() -> encerrar("A tela deixou de ser mostrada no celular"));
            }
        });
        // The Intent now belongs to the capturer and is cleared so it cannot start a second
        // session.
        permissao = null;
        texturas = SurfaceTextureHelper.create("GPCremotoTela", egl.getEglBaseContext());
        fonte = fabrica.createVideoSource(true);
        capturador.initialize(texturas, ctx, fonte.getCapturerObserver());
        // Captures at 15 frames per second; the display listener uses the same rate when it
        // resizes.
        capturador.startCapture(largura, altura, 15);

        VideoTrack trilha = fabrica.createVideoTrack("tela", fonte);
        pc.addTrack(trilha, Collections.singletonList("tela"));

        // Canal de controle: ao abrir, avisa o computador que o acesso é somente para ver.
        canal = pc.createDataChannel("controle", new DataChannel.Init());
        // When the channel opens it sends one text message marking the session view-only; when it
        // closes, teardown is posted. Incoming messages are ignored.
        canal.registerObserver(new DataChannel.Observer() {
            @Override public void onStateChange() {
                if (canal != null && canal.state() == DataChannel.State.OPEN) {
                    // The false flag on the buffer marks the message as text rather than binary.
                    byte[] dados = "{\"tipo\":\"somente-ver\"}".getBytes(StandardCharsets.UTF_8);
                    canal.send(new DataChannel.Buffer(ByteBuffer.wrap(dados), false));
                } else if (canal != null && canal.state() == DataChannel.State.CLOSED) {
                    principal.post(() -> encerrar("O computador encerrou o acesso"));
                }
            }
            @Override public void onBufferedAmountChange(long anterior) {}
            @Override public void onMessage(DataChannel.Buffer buffer) {}
        });

        DisplayManager gerenciadorTela = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        ouvinteTela = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) {}
            @Override public void onDisplayRemoved(int id) {}
            // Only the default display matters. The size is recalculated and capture changes
            // format only if the size changed: for example, rotating a 1080x2400 screen turns
            // 576x1280 into 1280x576, which changes it.
            @Override public void onDisplayChanged(int id) {
                if (id != Display.DEFAULT_DISPLAY || capturador == null) return;
                int larguraAnterior = largura, alturaAnterior = altura;
                calcularTamanho();
                if (larguraAnterior != largura || alturaAnterior != altura) {
                    capturador.changeCaptureFormat(largura, altura, 15);
                }
            }
        };
        // The listener's callbacks are delivered on the main-thread handler.
        gerenciadorTela.registerDisplayListener(ouvinteTela, principal);

        // The offer is set as the local description, and only after that succeeds is it emitted as
        // {descricao:{type,sdp}} on "sinal". Failures reach the empty Sdp methods and emit
        // nothing.
        pc.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription oferta) {
                pc.setLocalDescription(new Sdp() {
                    @Override public void onSetSuccess() {
                        JSObject descricao = new JSObject();
                        descricao.put("type", oferta.type.canonicalForm());
                        descricao.put("sdp", oferta.description);
                        JSObject out = new JSObject();
                        out.put("descricao", descricao);
                        emitir("sinal", out);
                    }
                }, oferta);
            }
        }, new MediaConstraints());
    }

    // A tela é enviada pela resolução real do aparelho, com o maior lado limitado a 1280px e medidas pares.
    private void calcularTamanho() {
        DisplayManager gerenciadorTela = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        Display tela = gerenciadorTela.getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics medidas = new DisplayMetrics();
        tela.getRealMetrics(medidas);
        // The scale is capped at 1, so small screens are not enlarged. For 1080x2400 it is
        // 1280/2400 ≈ 0.533, giving 576x1280. Rounding and then integer /2*2 drops an odd pixel,
        // so 1081 becomes 1080, and Math.max keeps each side at least 2.
        double proporcao = Math.min(1, 1280d / Math.max(medidas.widthPixels, medidas.heightPixels));
        largura = Math.max(2, (int) Math.round(medidas.widthPixels * proporcao) / 2 * 2);
        altura = Math.max(2, (int) Math.round(medidas.heightPixels * proporcao) / 2 * 2);
    }

    /**
     * Converts the JavaScript list into IceServer entries. "urls" may be an array or a single
     * value, entries without urls are skipped, and username and credential are optional.
     */
    private List<PeerConnection.IceServer> servidoresIce(JSArray servidores) {
        List<PeerConnection.IceServer> saida = new ArrayList<>();
        // Any parsing exception ends the loop, and the servers collected before it are still
        // returned.
        try {
            for (int i = 0; i < servidores.length(); i++) {
                JSONObject servidor = servidores.getJSONObject(i);
                List<String> urls = new ArrayList<>();
                Object rawUrls = servidor.opt("urls");
                if (rawUrls instanceof JSONArray) {
                    for (int j = 0; j < ((JSONArray) rawUrls).length(); j++) {
                        urls.add(((JSONArray) rawUrls).getString(j));
                    }
                } else if (rawUrls != null) {
                    urls.add(rawUrls.toString());
                }
                if (urls.isEmpty()) continue;
                PeerConnection.IceServer.Builder construtor = PeerConnection.IceServer.builder(urls);
                if (servidor.has("username")) construtor.setUsername(servidor.optString("username"));
                if (servidor.has("credential")) construtor.setPassword(servidor.optString("credential"));
                saida.add(construtor.createIceServer());
            }
        } catch (Exception ignorado) {}
        return saida;
    }

    // Recebe a resposta remota ou um candidato ICE vindo da sinalização.
    @PluginMethod
    public void sinal(PluginCall call) {
        // With no session the signal is dropped, but the call still resolves.
        if (pc == null) {
            call.resolve();
            return;
        }
        JSObject descricao = call.getObject("descricao");
        JSObject candidato = call.getObject("candidato");
        // If both keys are present, the description wins. The type defaults to "answer" and the
        // sdp to an empty string.
        if (descricao != null) {
            SessionDescription resposta = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(descricao.getString("type", "answer")),
                descricao.getString("sdp", ""));
            // On success, a task posted to the main thread sets the flag and then adds the queued
            // candidates in arrival order. If setting fails, the flag stays false and later
            // candidates keep queueing.
            pc.setRemoteDescription(new Sdp() {
                @Override public void onSetSuccess() {
                    principal.post(() -> {
                        // Candidatos recebidos antes da resposta precisam esperar para entrar na ordem certa.
                        temRemota = true;
                        for (IceCandidate c : pendentes) if (pc != null) pc.addIceCandidate(c);
                        pendentes.clear();
                    });
                }
            }, resposta);
        } else if (candidato != null) {
            // Missing fields default to sdpMid "0", index 0 and an empty candidate string.
            IceCandidate recebido = new IceCandidate(
                candidato.getString("sdpMid", "0"),
                candidato.getInteger("sdpMLineIndex", 0),
                candidato.getString("candidate", ""));
            // Candidates that arrive before the answer is applied are queued. temRemota becomes
            // true only after setRemoteDescription succeeds. The queue is used on the main thread
            // alone, where the answer's task drains it.
            principal.post(() -> {
                if (pc == null) return;
                if (temRemota) pc.addIceCandidate(recebido);
                else pendentes.add(recebido);
            });
        }
        // Resolves at once, before the description or candidate has been applied.
        call.resolve();
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // Posted so teardown runs on the main thread, like every other stop path.
        principal.post(() -> {
            encerrar(null);
            call.resolve();
        });
    }

    // Solta captura, conexão, canal e listeners e para o serviço da notificação.
    private void encerrar(String motivo) {
        // "parou" is emitted only when something was running and a reason was given, so a repeated
        // call or parar itself emits nothing.
        boolean estavaAtivo = pc != null || capturador != null;
        if (ouvinteTela != null) {
            ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(ouvinteTela);
            ouvinteTela = null;
        }
        if (capturador != null) {
            // An exception from stopCapture is ignored so that dispose still runs.
            try { capturador.stopCapture(); } catch (Exception ignorado) {}
            capturador.dispose();
            capturador = null;
        }
        // The observer is removed first so the closing channel no longer calls back into
        // onStateChange.
        if (canal != null) { canal.unregisterObserver(); canal.dispose(); canal = null; }
        if (pc != null) { pc.dispose(); pc = null; }
        if (fonte != null) { fonte.dispose(); fonte = null; }
        if (texturas != null) { texturas.dispose(); texturas = null; }
        pendentes.clear();
        temRemota = false;
        permissao = null;
        // The service is stopped every time, even when no session was running.
        getContext().stopService(new Intent(getContext(), TelaServico.class));
        if (estavaAtivo && motivo != null) {
            JSObject out = new JSObject();
            out.put("motivo", motivo);
            emitir("parou", out);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Activity destruction tears the session down without a reason, so no "parou" is emitted.
        encerrar(null);
        super.handleOnDestroy();
    }

    /**
     * Listeners are notified from the main thread, because WebRTC observers call back on its own
     * threads.
     */
    private void emitir(String nome, JSObject dados) {
        principal.post(() -> notifyListeners(nome, dados));
    }

    /**
     * Forwards each local candidate on "sinal" as {candidato:{candidate,sdpMid,sdpMLineIndex}},
     * the keys sinal reads back. Connection state goes on "estado" in lower case, so CONNECTED
     * becomes "connected". The other callbacks are ignored.
     */
    private class Observador implements PeerConnection.Observer {
        @Override public void onIceCandidate(IceCandidate c) {
            JSObject candidato = new JSObject();
            candidato.put("candidate", c.sdp);
            candidato.put("sdpMid", c.sdpMid);
            candidato.put("sdpMLineIndex", c.sdpMLineIndex);
            JSObject out = new JSObject();
            out.put("candidato", candidato);
            emitir("sinal", out);
        }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState estado) {
            JSObject out = new JSObject();
            out.put("estado", estado.name().toLowerCase());
            emitir("estado", out);
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState estado) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState estado) {}
        @Override public void onIceConnectionReceivingChange(boolean recebendo) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState estado) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidatos) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel novoCanal) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receptor, MediaStream[] streams) {}
    }

    /**
     * A no-op base: subclasses override only the success step they need, and failures do nothing.
     */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription descricao) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String erro) {}
        @Override public void onSetFailure(String erro) {}
    }
}
