/*
 * Drives the MainActivity that Robolectric builds as the web page, the user and the system would:
 * it calls the "Tela" plugin through the activity and runs the main looper after each step so that
 * posted work finishes. The "sinal", "estado" and "parou" events are logged in eventos, and the
 * data of each "sinal" is also kept in sinais, which atender reads to answer the phone's offer.
 * iniciar follows the order the plugin requires: permission granted, then the "iniciar" call, then
 * the service started from the intent the plugin queued. Computador is a second PeerConnection
 * that acts as the support computer and records what it receives.
 */
package br.com.talteren.gpcremoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.*;

// Faz o papel da página, do usuário e do sistema sobre o MainActivity que o Robolectric abre.
class PaginaDeTeste {

    /**
     * setup() takes the activity through create, start and resume, so its plugins are already
     * loaded before the constructor adds listeners.
     */
    final ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity atividade = controle.get();
    // Cada evento do plugin, como "estado {...}", e os dados dos eventos "sinal".
    final List<String> eventos = new ArrayList<>();
    final List<JSObject> sinais = new ArrayList<>();
    ServiceController<TelaServico> servico;

    PaginaDeTeste() {
        // Listeners are added before any call because an event emitted with no listener is lost;
        // each log entry is the event name, a space and its JSON.
        for (String nome : new String[] {"sinal", "estado", "parou"}) {
            atividade.addListener("Tela", nome, dados -> {
                eventos.add(nome + " " + dados);
                if (nome.equals("sinal")) sinais.add(dados);
            });
        }
    }

    static void esperar() {
        // Runs the tasks queued on the main looper, so work the plugin posted there is done before
        // the next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    PluginCall chamar(String metodo, JSObject opcoes) {
        PluginCall call = atividade.call("Tela", metodo, opcoes);
        esperar();
        return call;
    }

    // O usuário responde à tela de permissão que o sistema abriu.
    PluginCall pedirPermissao(int resultado, Intent dados) {
        PluginCall call = chamar("pedirPermissao", new JSObject());
        // Takes the intent the plugin started for a result and answers it as the user; the result
        // reaches onActivityResult, which finds the waiting call by its request code.
        ShadowActivity.IntentForResult pedido = shadowOf(atividade).getNextStartedActivityForResult();
        shadowOf(atividade).receiveResult(pedido.intent, resultado, dados);
        esperar();
        return call;
    }

    // O sistema cria o serviço pedido e lhe entrega o comando.
    void iniciarServico() {
        // The plugin only asks for the service and Robolectric does not create it, so the queued
        // intent is used to build the service and deliver onStartCommand with startId 1.
        Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        servico = Robolectric.buildService(TelaServico.class, pedido).create().startCommand(0, 1);
        esperar();
    }

    // O usuário toca em "Parar" na notificação e o sistema entrega o comando ao serviço que roda.
    void pararPelaNotificacao() throws Exception {
        // Sending the first action's PendingIntent is recorded as a started service; the next line
        // delivers that intent to the running instance as startId 2 instead of building a new one.
        shadowOf(servico.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        servico.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        esperar();
    }

    PluginCall iniciar(JSObject opcoes) {
        pedirPermissao(Activity.RESULT_OK, new Intent());
        PluginCall call = chamar("iniciar", opcoes);
        iniciarServico();
        return call;
    }

    // O computador responde à oferta; a página lhe passa os candidatos do celular e devolve os
    // dele antes da resposta.
    Computador atender() throws Exception {
        Computador computador = new Computador();
        // The first signal is taken as the offer, as the tests check; get(0) throws if nothing was
        // signalled.
        JSONObject oferta = sinais.get(0).getJSONObject("descricao");
        computador.pc.setRemoteDescription(new SdpObserver() {}, new SessionDescription(
            SessionDescription.Type.fromCanonicalForm(oferta.getString("type")), oferta.getString("sdp")));
        SessionDescription[] resposta = new SessionDescription[1];
        // createAnswer reports back before it returns, so resposta[0] is set before
        // setLocalDescription uses it.
        computador.pc.createAnswer(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription descricao) { resposta[0] = descricao; }
        }, new MediaConstraints());
        // Setting the answer makes the computer emit its candidates into candidatos through
        // onIceCandidate.
        computador.pc.setLocalDescription(new SdpObserver() {}, resposta[0]);
        for (JSObject sinal : sinais) {
            JSONObject c = sinal.optJSONObject("candidato");
            if (c != null) computador.pc.addIceCandidate(new IceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate")));
        }
        // The computer's candidates go out before its answer, so the phone gets them while it has
        // no remote description, a state in which PeerConnection.addIceCandidate returns false.
        for (JSObject c : computador.candidatos) chamar("sinal", new JSObject().put("candidato", c));
        chamar("sinal", new JSObject().put("descricao", new JSObject().put("type", "answer").put("sdp", resposta[0].description)));
        return computador;
    }

    // O computador do suporte: uma segunda conexão do stand-in do WebRTC.
    static class Computador implements PeerConnection.Observer, DataChannel.Observer {
        /**
         * With no ICE servers, this connection emits only a host candidate.
         */
        final PeerConnection pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
        final List<JSObject> candidatos = new ArrayList<>();
        final List<String> recebido = new ArrayList<>();
        DataChannel canal;
        String trilha;

        @Override public void onIceCandidate(IceCandidate c) {
            candidatos.add(new JSObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex));
        }
        @Override public void onDataChannel(DataChannel novoCanal) {
            canal = novoCanal;
            canal.registerObserver(this);
        }
        @Override public void onAddTrack(RtpReceiver receptor, MediaStream[] streams) {
            // Stores stream id and track id, such as "tela/tela"; it reads streams[0], so the
            // track must come with at least one stream.
            trilha = streams[0].getId() + "/" + receptor.track().id();
        }
        @Override public void onMessage(DataChannel.Buffer buffer) {
            recebido.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
        }
    }
}
