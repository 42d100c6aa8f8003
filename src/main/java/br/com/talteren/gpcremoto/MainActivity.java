package br.com.talteren.gpcremoto;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra o plugin nativo da transmissão de tela antes do app iniciar.
        registerPlugin(TelaPlugin.class);
        // Plugins must be registered before super.onCreate builds the bridge.
        super.onCreate(savedInstanceState);
    }
}
