/*
 * Robolectric tests of the "Tela" plugin, driven through PaginaDeTeste: the device ID, the
 * screen-capture permission, the foreground service and its notification, capture size and
 * rotation, ICE servers turned into candidates, signalling with the computer, and every way a
 * session ends. Each test builds a fresh page. The usual order is permission, then iniciar, then
 * starting the service, after which the offer and candidates appear in sinais.
 */
package br.com.talteren.gpcremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.DataChannel;
import org.webrtc.ScreenCapturerAndroid;

@RunWith(RobolectricTestRunner.class)
public class TelaPluginTest {

    @Test
    public void oAppCarregaOPluginQueDevolveOIdDoAparelho() {
        PaginaDeTeste pagina = new PaginaDeTeste();
        // With no ANDROID_ID stored, the plugin resolves id as an empty string, not as an absent
        // key, because an absent key would give the null default here.
        assertEquals("", pagina.chamar("idDoAparelho", new JSObject()).getResult().optString("id", null));
        Settings.Secure.putString(pagina.atividade.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("{\"id\":\"9774d56d682e549c\"}", pagina.chamar("idDoAparelho", new JSObject()).getResult().toString());
    }

    @Test
    public void aPermissaoAbreATelaDoSistemaEDevolveARespostaDoUsuario() {
        PaginaDeTeste pagina = new PaginaDeTeste();
        pagina.chamar("pedirPermissao", new JSObject());
        // The system's capture intent is built only to compare its component with the one the
        // plugin started.
        Intent sistema = pagina.atividade.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        assertEquals(sistema.getComponent(), shadowOf(pagina.atividade).peekNextStartedActivityForResult().intent.getComponent());
        // The three answers go to three calls on one page: only RESULT_OK with non-null data gives
        // true, so RESULT_OK with null data gives false.
        assertEquals(true, pagina.pedirPermissao(Activity.RESULT_OK, new Intent()).getResult().opt("permitido"));
        assertEquals(false, pagina.pedirPermissao(Activity.RESULT_CANCELED, new Intent()).getResult().opt("permitido"));
        assertEquals(false, pagina.pedirPermissao(Activity.RESULT_OK, null).getResult().opt("permitido"));
    }

    @Test
    public void oServicoFicaEmPrimeiroPlanoComANotificacaoEIniciaUmaVez() {
        PaginaDeTeste pagina = new PaginaDeTeste();
        pagina.iniciar(new JSObject());
        // A second start command, startId 2, must not start a second capture; only one signal
        // carries a "descricao" offer.
        pagina.servico.startCommand(0, 2);
        PaginaDeTeste.esperar();
        assertEquals(1, pagina.sinais.stream().filter(s -> s.has("descricao")).count());

        TelaServico servico = pagina.servico.get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, servico.getForegroundServiceType());
        Notification n = shadowOf(servico).getLastForegroundNotification();
        assertEquals("GPCremoto: tela sendo mostrada", n.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed while the screen is
        // shown.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Parar", n.actions[0].title);
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("tela", servico.getSystemService(NotificationManager.class).getNotificationChannel("tela").getId());
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    public void iniciarPedePermissaoCapturaComOServicoEEmiteAOferta() throws Exception {
        PaginaDeTeste pagina = new PaginaDeTeste();
        // Without a permission granted first, iniciar is rejected with this message.
        assertEquals("Sem permissão para mostrar a tela", pagina.chamar("iniciar", new JSObject()).getError());
        pagina.pedirPermissao(Activity.RESULT_OK, new Intent());
        PluginCall iniciar = pagina.chamar("iniciar", new JSObject());
        // Nothing is signalled until the service gets its start command; the call is still
        // unresolved at this point.
        assertTrue(pagina.sinais.isEmpty());
        pagina.iniciarServico();
        assertEquals("{}", iniciar.getResult().toString());
        // The 1080x2400 screen is scaled so its long side is 1280: 1080 × 1280 / 2400 = 576,
        // giving 576x1280 at 15.
        assertEquals("576x1280@15", ScreenCapturerAndroid.capturing().format());
        assertEquals("offer", pagina.sinais.get(0).getJSONObject("descricao").getString("type"));
        // "a=msid:tela tela" is stream id tela and track id tela, in the form
        // PeerConnection.createOffer writes.
        assertTrue(pagina.sinais.get(0).getJSONObject("descricao").getString("sdp").contains("a=msid:tela tela"));

        pagina.pedirPermissao(Activity.RESULT_OK, new Intent());
        // A second iniciar during a session is refused even after a fresh permission.
        assertEquals("A tela já está sendo mostrada", pagina.chamar("iniciar", new JSObject()).getError());
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    public void aCapturaAcompanhaARotacao() {
        new PaginaDeTeste().iniciar(new JSObject());
        // "+land" swaps width and height, and the running capture follows the new orientation as
        // 1280x576.
        RuntimeEnvironment.setQualifiers("+land");
        PaginaDeTeste.esperar();
        assertEquals("1280x576@15", ScreenCapturerAndroid.capturing().format());
    }

    @Test
    public void osServidoresIceAparecemNosCandidatos() throws Exception {
        JSArray servidores = new JSArray();
        servidores.put(new JSObject().put("username", "sem-urls").put("credential", "x"));
        servidores.put(new JSObject().put("urls", "turn:sem-senha.exemplo.test"));
        servidores.put(new JSObject().put("urls", new JSArray().put("turn:turn.exemplo.test?transport=udp")
            .put("turns:turn.exemplo.test:5349")).put("username", "suporte").put("credential", "segredo"));
        PaginaDeTeste pagina = new PaginaDeTeste();
        pagina.iniciar(new JSObject().put("iceServers", servidores));

        List<String> candidatos = new ArrayList<>();
        for (JSObject sinal : pagina.sinais) {
            if (sinal.has("candidato")) candidatos.add(sinal.getJSONObject("candidato").getString("candidate"));
        }
        // Only the third server gives relay candidates, one for each of its two urls, plus the
        // host candidate: three in all.
        assertEquals(3, candidatos.size());
        assertTrue(candidatos.get(0).contains(" typ host "));
        // "turn:turn.exemplo.test?transport=udp" loses its query and, having no port, gets 3478.
        assertTrue(candidatos.get(1).contains(" turn.exemplo.test 3478 typ relay "));
        // "turns:turn.exemplo.test:5349" becomes "turn.exemplo.test:5349:3478", and splitting on
        // ":" keeps 5349 as the port.
        assertTrue(candidatos.get(2).contains(" turn.exemplo.test 5349 typ relay "));
        // A screen smaller than 1280 keeps its size.
        assertEquals("320x470@15", ScreenCapturerAndroid.capturing().format());
    }

    @Test
    public void oSinalConectaOComputadorSomenteParaVer() throws Exception {
        PaginaDeTeste pagina = new PaginaDeTeste();
        pagina.iniciar(new JSObject());
        PaginaDeTeste.Computador computador = pagina.atender();
        // The page hears the connected state through an "estado" event.
        assertTrue(pagina.eventos.contains("estado {\"estado\":\"connected\"}"));
        assertEquals("tela/tela", computador.trilha);
        // The phone sends exactly one message on the control channel, the view-only notice.
        assertEquals(List.of("{\"tipo\":\"somente-ver\"}"), computador.recebido);

        int eventos = pagina.eventos.size();
        computador.canal.send(new DataChannel.Buffer(ByteBuffer.wrap("{\"tipo\":\"clique\"}".getBytes()), false));
        PaginaDeTeste.esperar();
        // A click from the computer raises no event on the page, and the channel stays open.
        assertEquals(eventos, pagina.eventos.size());
        assertEquals(DataChannel.State.OPEN, computador.canal.state());
    }

    @Test
    public void cadaFimSoltaTudoEParaOServico() throws Exception {
        // Each row gives an ending and the reason expected in its "parou" event, or null where no
        // "parou" may appear.
        String[][] fins = {{"parar", null}, {"notificacao", "Parado pelo celular"},
            {"computador", "O computador encerrou o acesso"},
            {"sistema", "A tela deixou de ser mostrada no celular"}, {"destruir", null}};
        for (String[] fim : fins) {
            PaginaDeTeste pagina = new PaginaDeTeste();
            pagina.iniciar(new JSObject());
            PaginaDeTeste.Computador computador = pagina.atender();
            if (fim[0].equals("parar")) pagina.chamar("parar", new JSObject());
            if (fim[0].equals("notificacao")) pagina.pararPelaNotificacao();
            // Closing the computer's end also closes the phone's end of the channel.
            if (fim[0].equals("computador")) computador.canal.close();
            if (fim[0].equals("sistema")) ScreenCapturerAndroid.capturing().endProjection();
            // Destroying the activity reaches the plugin through handleOnDestroy.
            if (fim[0].equals("destruir")) pagina.controle.destroy();
            PaginaDeTeste.esperar();

            // fim[0] labels each assertion so that a failure names its ending.
            assertEquals(fim[0], null, ScreenCapturerAndroid.capturing());
            assertEquals(fim[0], DataChannel.State.CLOSED, computador.canal.state());
            Intent parado = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(fim[0], TelaServico.class.getName(), parado.getComponent().getClassName());
            List<String> parou = new ArrayList<>();
            for (String evento : pagina.eventos) if (evento.startsWith("parou")) parou.add(evento);
            // For "notificacao" the only expected entry is parou {"motivo":"Parado pelo celular"};
            // "parar" and "destruir" must produce none.
            assertEquals(fim[0], fim[1] == null ? List.of() : List.of("parou {\"motivo\":\"" + fim[1] + "\"}"), parou);
            // After "destruir" the activity is gone, so the follow-up calls are skipped.
            if (fim[0].equals("destruir")) continue;
            JSObject candidato = new JSObject().put("candidato", computador.candidatos.get(0));
            // A late candidate after the end still resolves with {}.
            assertEquals("{}", pagina.chamar("sinal", candidato).getResult().toString());
            // Ending also drops the permission, so iniciar must ask for it again.
            assertEquals("Sem permissão para mostrar a tela", pagina.chamar("iniciar", new JSObject()).getError());
        }
    }
}
