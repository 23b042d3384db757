/*
 * Runs as a foreground service that listens to speech in a loop, for Chilean Spanish. Hearing
 * "socorro" plays a tone and starts a 15-second countdown, and hearing "cancelar" stops it. If the
 * countdown runs out, the service reads the last known location and texts an alert to the saved
 * numbers. The flag esperandoEnvio and the posted runnable are the shared state, and every
 * callback runs on the main looper. The notification is posted before listening begins, so
 * startForeground is called early in onCreate.
 */
package com.example.socorro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

class ServicioSocorro : Service() {

    /**
     * It is replaced on every listening cycle and stays null only until the first one.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * Uses the alarm stream, whose volume is separate from media volume, at ToneGenerator's top
     * volume.
     */
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)

    // Variables para el sistema de cuenta regresiva

    private val handlerReloj = Handler(Looper.getMainLooper())
    /**
     * This is true only while a countdown is pending. It stops a second "socorro" from re-posting
     * the timer, and it lets "cancelar" act only while an alert is waiting.
     */
    private var esperandoEnvio = false

    /**
     * The flag is checked again so that a run arriving after cancellation sends nothing, then it
     * is cleared so a new "socorro" can start another countdown.
     */
    private val accionEnviarSms = Runnable {
        if (esperandoEnvio) {
            enviarAlertaAContactos()
            esperandoEnvio = false
        }
    }

    /**
     * The notification must come first because a service started with startForegroundService has
     * to call startForeground soon after.
     */
    override fun onCreate() {
        super.onCreate()
        crearNotificacion()
        iniciarEscucha()
    }

    private fun iniciarEscucha() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CL")

            // Permitimos resultados parciales para detectar "cancelar" más rápido
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }

        // The previous recognizer is freed before its replacement starts.
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)

        // onResults and onError call iniciarEscucha() again, so listening restarts continually; end
        // of speech is always followed by one of them.
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {

            override fun onResults(results: Bundle?) {
                // Each candidate transcription is checked in order. For example, with ["socorro",
                // "socorro cancelar"] the first one starts the countdown, then the second has the
                // flag set, so it falls to the cancel branch and stops the countdown at once.
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                matches?.forEach { texto ->
                    Log.d("Socorro", "Escuchado: $texto")

                    if (texto.contains("socorro", ignoreCase = true) && !esperandoEnvio) {
                        esperandoEnvio = true
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600)

                        // The runnable fires after 15000 ms on the main looper unless
                        // removeCallbacks runs first.
                        handlerReloj.postDelayed(accionEnviarSms, 15000)

                        Log.d("Socorro", "Iniciando cuenta regresiva de 15 seg...")
                    }
                    else if (texto.contains("cancelar", ignoreCase = true) && esperandoEnvio) {
                        esperandoEnvio = false
                        handlerReloj.removeCallbacks(accionEnviarSms)
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
                        Log.d("Socorro", "ALERTA CANCELADA")
                    }
                }
                // Restarts listening after every final result, whether or not anything matched.
                iniciarEscucha()
            }

            // These come while the user is still speaking, so "cancelar" can stop the countdown
            // before the final result. "socorro" is acted on only in onResults.
            override fun onPartialResults(results: Bundle?) {
                // Detección instantánea de la palabra cancelar
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                matches?.forEach { texto ->
                    if (texto.contains("cancelar", ignoreCase = true) && esperandoEnvio) {
                        esperandoEnvio = false
                        handlerReloj.removeCallbacks(accionEnviarSms)
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
                    }
                }
            }

            // Any error code, including no match or a timeout, restarts listening.
            override fun onError(error: Int) { iniciarEscucha() }
            override fun onEndOfSpeech() {}
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        speechRecognizer?.startListening(intent)
    }

    private fun enviarAlertaAContactos() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Without a location (no permission, or the read fails) the messages still go out, with
        // "Ubicación no disponible".
        val enviarMensajes = OnSuccessListener<Location?> { location ->
            val linkGps = if (location != null) {
                "http://maps.google.com/?q=${location.latitude},${location.longitude}"
            } else {
                "Ubicación no disponible"
            }

            val mensaje = "SOCORRO! Estoy en peligro. Mi ubicacion: $linkGps"

            // LEER CONTACTOS REALES DESDE LA MEMORIA
            val prefs = getSharedPreferences("MisContactos", Context.MODE_PRIVATE)
            // Five keys are read although ContactosActivity writes only n1 and n2; a missing key
            // returns "" and is skipped below.
            val contactos = listOf(
                prefs.getString("n1", ""),
                prefs.getString("n2", ""),
                prefs.getString("n3", ""),
                prefs.getString("n4", ""),
                prefs.getString("n5", "")
            )

            val smsManager = SmsManager.getDefault()
            for (numero in contactos) {
                if (!numero.isNullOrBlank()) {
                    // No sent or delivery intents are passed, so the code gets no report of
                    // success or failure.
                    smsManager.sendTextMessage(numero, null, mensaje, null, null)
                }
            }
            // A short tone confirms the send loop has finished.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 400)
        }
        try {
            // lastLocation gives a cached fix and does not request a new one, so it can succeed
            // with null when no fix exists.
            fusedLocationClient.lastLocation.addOnSuccessListener(enviarMensajes)
                .addOnFailureListener { enviarMensajes.onSuccess(null) }
        } catch (e: SecurityException) {
            Log.e("Socorro", "Falta permiso de GPS")
            enviarMensajes.onSuccess(null)
        }
    }

    private fun crearNotificacion() {
        val canalId = "CanalSocorro"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent.
            val canal = NotificationChannel(canalId, "Seguridad", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(canal)
        }
        val notificacion = NotificationCompat.Builder(this, canalId)
            .setContentTitle("Modo Socorro Activado")
            .setContentText("Escuchando palabra de auxilio...")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
        // Id 1 ties this notification to the service for as long as it runs in the foreground.
        startForeground(1, notificacion)
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Removing the pending runnable means a stop during the countdown sends no messages.
        handlerReloj.removeCallbacks(accionEnviarSms)
        speechRecognizer?.destroy()
        toneGenerator.release()
        super.onDestroy()
    }
}
