/*
 * Keeps the screen share running as a foreground service with an ongoing notification that has a
 * Parar action. Each normal start creates the channel on Android O and later, enters the
 * foreground, then takes, clears and runs the one-time aoIniciar Runnable left by
 * TelaPlugin.iniciar. A start carrying the PARAR action instead asks the plugin to stop, and the
 * plugin's teardown stops this service.
 */
package br.com.talteren.gpcremoto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class TelaServico extends Service {

    private static final String CANAL = "tela";
    private static final String PARAR = "br.com.talteren.gpcremoto.PARAR_TELA";
    /**
     * It is cleared when taken, so a repeated start does not run session setup twice.
     */
    static Runnable aoIniciar;

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Handled before the notification is built, so a stop request does not post it again.
        if (intent != null && PARAR.equals(intent.getAction())) {
            TelaPlugin.pararPeloServico();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(
                CANAL, "Tela sendo mostrada", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(c);
        }

        int flagsPI = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The Parar action starts this same service with PARAR, which arrives back in
        // onStartCommand.
        PendingIntent parar = PendingIntent.getService(this, 1,
            new Intent(this, TelaServico.class).setAction(PARAR), flagsPI);
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("GPCremoto: tela sendo mostrada")
            .setContentText("O suporte está vendo a tela deste celular. Toque em Parar para encerrar.")
            .setOngoing(true)
            .setContentIntent(abrir)
            .addAction(0, "Parar", parar)
            .build();

        // On Android Q and later the service declares the media-projection foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, n);
        }
        Runnable acao = aoIniciar;
        aoIniciar = null;
        if (acao != null) acao.run();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
