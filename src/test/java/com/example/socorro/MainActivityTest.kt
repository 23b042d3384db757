/*
 * Robolectric tests that drive MainActivity through its first-launch terms dialog, the contact
 * setup screen and the start button that launches ServicioSocorro. Each test builds a fresh
 * activity with abrirMain and then checks the dialog, the preferences, toasts, the status text and
 * any started intents. The contacts saved by ContactosActivity are what later lets the start
 * button launch the service, so the steps inside one test depend on that order.
 */
package com.example.socorro

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity up to resumed, so the permission request and the terms dialog made
     * at startup can be asserted on right away.
     */
    private fun abrirMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The false default means a run with nothing stored counts as not accepted.
     */
    private fun terminosAceptados() =
        app.getSharedPreferences("ConfigSocorro", Context.MODE_PRIVATE).getBoolean("terminos_aceptados", false)

    @Test
    fun terminosSeMuestranHastaAceptarlos() {
        val main = abrirMain()
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Aviso Importante", shadowOf(dialogo).title)
        assertTrue((shadowOf(dialogo).view as TextView).text.contains("socorro"))

        // The click's work may be posted to the main looper, so the looper is idled before the
        // preference is read.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(terminosAceptados())
        // Clearing the recorded dialog makes the null below prove that the second launch showed
        // none, instead of finding the first one again.
        ShadowAlertDialog.reset()
        abrirMain()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun salirCierraLaPantallaSinAceptar() {
        val main = abrirMain()
        // The negative button must close the screen without storing acceptance.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
        assertFalse(terminosAceptados())
    }

    @Test
    fun contactosGuardadosVuelvenYActivanLaProteccion() {
        val main = abrirMain()
        main.findViewById<Button>(R.id.btnConfigurar).performClick()
        // The new screen is built from the intent the configure button fired, so it receives
        // whatever that intent carries.
        val contactos = Robolectric.buildActivity(ContactosActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        contactos.findViewById<EditText>(R.id.editContacto1).setText("+56911111111")
        contactos.findViewById<EditText>(R.id.editContacto2).setText("+56922222222")
        contactos.findViewById<Button>(R.id.btnGuardar).performClick()
        assertEquals("Contactos Guardados", ShadowToast.getTextOfLatestToast())
        assertTrue(contactos.isFinishing)

        // A separate, fresh ContactosActivity shows that the numbers were persisted and were not
        // only kept in the first screen's fields.
        val otra = Robolectric.buildActivity(ContactosActivity::class.java).setup().get()
        assertEquals("+56911111111", otra.findViewById<EditText>(R.id.editContacto1).text.toString())
        assertEquals("+56922222222", otra.findViewById<EditText>(R.id.editContacto2).text.toString())

        // Because the contacts are now saved, the start button goes ahead: it starts the service,
        // shows the listening status and sends the task to the back.
        main.findViewById<Button>(R.id.btnStart).performClick()
        assertEquals(ServicioSocorro::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        assertEquals("Estado: Escuchando...", main.findViewById<TextView>(R.id.statusText).text.toString())
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun sinContactosNoActivaLaProteccion() {
        val main = abrirMain()
        // No contacts were saved in this test, so the start button must refuse.
        main.findViewById<Button>(R.id.btnStart).performClick()
        val estado = main.findViewById<TextView>(R.id.statusText)
        assertEquals("Error: Sin contactos configurados", estado.text.toString())
        assertEquals(Color.RED, estado.currentTextColor)
        assertEquals("Primero configure un contacto de emergencia", ShadowToast.getTextOfLatestToast())
        // A null next service proves that no start was even attempted.
        assertNull(shadowOf(main).nextStartedService)
    }
}
