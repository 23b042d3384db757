package com.example.socorro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class PermisosActivity : ComponentActivity() {

    // Configuración del lanzador de ventanas de permiso
    private val requestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        if (permisos.values.all { it }) {
            irAMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Verificamos el estado actual ANTES de inflar la interfaz
        if (yaTienePermisos()) {
            irAMain()
            return // Salimos del onCreate para no cargar el XML
        }

        // Si llegamos aquí, significa que faltan permisos, así que mostramos el botón
        setContentView(R.layout.activity_permisos)

        val btnConceder = findViewById<Button>(R.id.btnConcederPermisos)
        btnConceder.setOnClickListener {
            pedirPermisos()
        }
    }

    private fun yaTienePermisos(): Boolean {
        // FOREGROUND_SERVICE and POST_NOTIFICATIONS, which pedirPermisos also requests, are not
        // checked here, so they do not affect skipping this screen.
        val permisos = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.SEND_SMS
        )
        // Retorna true solo si el sistema operativo confirma que todo está PERMITIDO
        return permisos.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun pedirPermisos() {
        val listaPermisos = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.FOREGROUND_SERVICE
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listaPermisos.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        requestLauncher.launch(listaPermisos.toTypedArray())
    }

    private fun irAMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish() // Cerramos PermisosActivity para que no se pueda volver con el botón atrás
    }
}
