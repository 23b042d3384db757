/*
 * Tests PermisosActivity, which the manifest names as the launcher screen and which gates the app
 * on the microphone, fine location and SMS permissions. When any of these is missing, its button
 * requests all three. It opens MainActivity and finishes only once they are granted. When they are
 * already held, it forwards at once without showing its layout.
 */
package com.example.socorro

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button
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

@RunWith(RobolectricTestRunner::class)
class PermisosActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // Starts what the manifest names as the launcher, as Android does.
    private fun abrirLauncher(): PermisosActivity {
        // The !! and the class assertion fail the test if the manifest declares no launcher or
        // declares a different one.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PermisosActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PermisosActivity::class.java, intent).setup().get()
    }

    /**
     * Robolectric shows no system permission dialog, so this records the request the button makes
     * and feeds back an answer directly, giving every requested permission the same result.
     */
    private fun responder(activity: PermisosActivity, resultado: Int) {
        activity.findViewById<Button>(R.id.btnConcederPermisos).performClick()
        val pedido = shadowOf(activity).lastRequestedPermission
        assertTrue(pedido.requestedPermissions.toList().containsAll(listOf(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)))
        // The recorded request code is passed back so that it matches whatever code the activity
        // checks for.
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { resultado })
    }

    @Test
    fun sinPermisosLosPideYAbreMainCuandoSeConceden() {
        val activity = abrirLauncher()
        responder(activity, PackageManager.PERMISSION_DENIED)
        // After a denial the screen stays open so the user can try again.
        assertFalse(activity.isFinishing)

        responder(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun conPermisosAbreMainSinMostrarNada() {
        // The permissions are granted before launch, so the activity sees them on creation.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.SEND_SMS)
        val activity = abrirLauncher()
        // A null button shows that the permission layout was never set.
        assertNull(activity.findViewById(R.id.btnConcederPermisos))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
