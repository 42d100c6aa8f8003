package br.com.talteren.gpcremoto;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// O exemplo do README (mvn -B test -Dtest=Exemplo): a página pede o ID e a permissão, mostra a
// tela a um computador do suporte e o celular para pela notificação.
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    @Test
    public void sessao() throws Exception {
        PaginaDeTeste pagina = new PaginaDeTeste();
        Settings.Secure.putString(pagina.atividade.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        System.out.println("idDoAparelho: " + pagina.chamar("idDoAparelho", new JSObject()).getResult());
        System.out.println("pedirPermissao: " + pagina.pedirPermissao(Activity.RESULT_OK, new Intent()).getResult());

        JSArray servidores = new JSArray();
        servidores.put(new JSObject().put("urls", "turn:turn.exemplo.test:3478").put("username", "suporte").put("credential", "segredo"));
        pagina.chamar("iniciar", new JSObject().put("iceServers", servidores));
        pagina.iniciarServico();
        PaginaDeTeste.Computador computador = pagina.atender();
        System.out.println("O computador recebeu no canal de controle: " + computador.recebido);

        pagina.pararPelaNotificacao();
        for (String evento : pagina.eventos) System.out.println("Evento " + evento);
    }
}
