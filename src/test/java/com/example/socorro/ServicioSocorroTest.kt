/*
 * Tests ServicioSocorro, which on creation posts an ongoing foreground notification and listens
 * continuously through SpeechRecognizer. Hearing "socorro" plays an alert tone and starts a
 * countdown. After 15 seconds the countdown texts a message with the location to each saved
 * contact and plays an acknowledgement tone. Hearing "cancelar", in a final or a partial result,
 * or destroying the service stops the countdown. Time is moved on by idling the main looper, and
 * the speech results are injected through the recognizer shadow.
 */
package com.example.socorro

import android.Manifest
import android.app.Notification
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicioSocorroTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun contactos() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        guardar("+56911111111", "+56922222222")
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
    }

    /**
     * commit() writes synchronously, so the service reads these numbers as soon as it is built.
     */
    private fun guardar(n1: String, n2: String) = app.getSharedPreferences("MisContactos", Context.MODE_PRIVATE)
        .edit().putString("n1", n1).putString("n2", n2).commit()

    /**
     * The service replaces its recognizer after results and errors, so this always takes the
     * newest one.
     */
    private fun reconocedor() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * The text is wrapped as the only recognition result. parcial chooses the partial-results
     * callback instead of the final one.
     */
    private fun oir(texto: String, parcial: Boolean = false) {
        val resultados = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(texto))
        }
        if (parcial) reconocedor().triggerOnPartialResults(resultados) else reconocedor().triggerOnResults(resultados)
    }

    /**
     * idleFor advances the looper clock and runs any delayed posts that fall due within that span,
     * which is how the countdown is made to fire.
     */
    private fun esperar(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    /**
     * Only the latest send is kept, so with two contacts it shows whichever number was texted
     * last.
     */
    private fun ultimoSms() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    private fun tonos() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    @Test
    fun alCrearseNotificaYEscuchaSinParar() {
        val servicio = Robolectric.buildService(ServicioSocorro::class.java).create().get()
        val notificacion = shadowOf(servicio).lastForegroundNotification
        assertEquals("CanalSocorro", notificacion.channelId)
        assertEquals("Modo Socorro Activado", notificacion.extras.getString(Notification.EXTRA_TITLE))
        // The ongoing flag means the user cannot swipe the notification away.
        assertTrue(notificacion.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("es-CL", reconocedor().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        val primero = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The end of speech alone must not restart listening: the same recognizer stays alive.
        reconocedor().triggerOnEndOfSpeech()
        assertSame(primero, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertFalse(shadowOf(primero).isDestroyed)

        // A final result and a no-match error must each destroy the old recognizer and start a new
        // one with the same language.
        for (evento in listOf({ oir("hola") }, { reconocedor().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) })) {
            val anterior = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            evento()
            assertNotSame(anterior, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertTrue(shadowOf(anterior).isDestroyed)
            assertEquals("es-CL", reconocedor().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        }
    }

    @Test
    fun socorroEnviaLaUbicacionTrasQuinceSegundos() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.45
            longitude = -70.66
            time = System.currentTimeMillis()
        }
        // The simulated fix becomes LocationManager's last known location, which
        // FusedLocationProviderClient.lastLocation returns as the newest fix.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        Robolectric.buildService(ServicioSocorro::class.java).create()

        oir("ayuda, socorro")
        assertEquals(listOf(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD), tonos())
        // Fourteen seconds pass without an SMS and one more second produces one, pinning the delay
        // at 15 seconds. The number checked is the second contact because only the last send is
        // recorded.
        esperar(14)
        assertNull(ultimoSms())
        esperar(1)
        assertEquals("+56922222222", ultimoSms().destinationAddress)
        // The coordinates go into the map query as latitude,longitude.
        assertEquals("SOCORRO! Estoy en peligro. Mi ubicacion: http://maps.google.com/?q=-33.45,-70.66",
            ultimoSms().text)
        assertEquals(listOf(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ToneGenerator.TONE_PROP_ACK), tonos())
    }

    @Test
    fun sinUbicacionAvisaYSaltaElNumeroEnBlanco() {
        // The blank second number is skipped, so the last message goes to the first contact.
        guardar("+56911111111", "  ")
        Robolectric.buildService(ServicioSocorro::class.java).create()
        oir("socorro")
        esperar(15)
        assertEquals("+56911111111", ultimoSms().destinationAddress)
        // No fix was simulated, so the lookup returns null and the fallback text is sent instead.
        assertEquals("SOCORRO! Estoy en peligro. Mi ubicacion: Ubicación no disponible", ultimoSms().text)
    }

    @Test
    fun sinPermisoDeUbicacionIgualAvisa() {
        // Without the permission, lastLocation throws SecurityException. The alert must still go
        // out with the fallback text and end with the acknowledgement tone.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildService(ServicioSocorro::class.java).create()
        oir("socorro")
        esperar(15)
        assertEquals("SOCORRO! Estoy en peligro. Mi ubicacion: Ubicación no disponible", ultimoSms().text)
        assertEquals(ToneGenerator.TONE_PROP_ACK, tonos().last())
    }

    @Test
    fun cancelarFinalOParcialNoEnviaNada() {
        Robolectric.buildService(ServicioSocorro::class.java).create()
        // The same service handles both rounds, which also shows that a new "socorro" can start
        // again after a cancelled countdown.
        for (parcial in listOf(false, true)) {
            oir("socorro")
            esperar(5)
            oir("cancelar", parcial)
            assertEquals(ToneGenerator.TONE_PROP_BEEP, tonos().last())
            // Fifteen more seconds runs well past the original deadline, so a countdown that had
            // not really stopped would have sent by now.
            esperar(15)
            assertNull(ultimoSms())
        }
    }

    @Test
    fun detenerElServicioAnulaLaCuentaRegresiva() {
        val controlador = Robolectric.buildService(ServicioSocorro::class.java).create()
        oir("socorro")
        // The service is destroyed before the 15 seconds pass, so its pending send must be
        // dropped.
        controlador.destroy()
        esperar(15)
        assertNull(ultimoSms())
    }
}
