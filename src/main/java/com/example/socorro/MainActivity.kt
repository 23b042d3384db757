package com.example.socorro

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The dialog does not block, so the permission request below is launched right away while
        // the dialog is still open.
        verificarTerminosYCondiciones()
        
     // Lista de permisos necesarios
        val permissions = mutableListOf(
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.FOREGROUND_SERVICE
        )

        // Aviso especial para Android 13 o superior (Notificaciones)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS exists only from API 33, so it is requested only there.
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // The callback ignores the grant results; nothing on this screen reacts to a denial.
        val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _ ->
        }

        requestPermissionLauncher.launch(permissions.toTypedArray())

        val btnStart = findViewById<Button>(R.id.btnStart)
        val btnConfigurar = findViewById<Button>(R.id.btnConfigurar)
        val statusText = findViewById<TextView>(R.id.statusText)

        btnStart.setOnClickListener {
            // Validar contactos antes de activar
            val prefs = getSharedPreferences("MisContactos", Context.MODE_PRIVATE)
            // getString is declared nullable, so the elvis turns null into an empty string for the
            // check below.
            val n1 = prefs.getString("n1", "") ?: ""
            val n2 = prefs.getString("n2", "") ?: ""

            // Si no hay ningún contacto configurado, mostramos error
            if (n1.isEmpty() && n2.isEmpty()) {
                statusText.text = "Error: Sin contactos configurados"
                statusText.setTextColor(Color.RED)
                Toast.makeText(this, "Primero configure un contacto de emergencia", Toast.LENGTH_LONG).show()
            } else {
                // Si hay contactos, activamos el servicio
                val intent = Intent(this, ServicioSocorro::class.java)
                // From API 26 a service started this way must call startForeground soon;
                // ServicioSocorro does it in onCreate through crearNotificacion().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }

                statusText.text = "Estado: Escuchando..."
                statusText.setTextColor(Color.parseColor("#B71C1C"))

                // Minimiza la app para que siga en segundo plano
                moveTaskToBack(true)
            }
        }

        btnConfigurar.setOnClickListener {
            val intent = Intent(this, ContactosActivity::class.java)
            startActivity(intent)
        }
    }

    private fun verificarTerminosYCondiciones() {
        // A separate file from "MisContactos"; the stored flag survives restarts, so the dialog
        // appears until it is accepted once.
        val prefs = getSharedPreferences("ConfigSocorro", Context.MODE_PRIVATE)
        val aceptado = prefs.getBoolean("terminos_aceptados", false)

        if (!aceptado) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Aviso Importante")

            // Inflar el layout del diálogo
            val view = layoutInflater.inflate(R.layout.dialog_terms, null)
            builder.setView(view)

            // Botón Aceptar
            builder.setPositiveButton("Acepto y Entiendo") { _, _ ->
                // Guardar que aceptó para no volver a preguntar
                prefs.edit().putBoolean("terminos_aceptados", true).apply()
            }

            // Botón Salir (si no está de acuerdo)
            builder.setNegativeButton("Salir") { _, _ ->
                finish() // Cierra la app si no acepta
            }

            // Without this, back or an outside tap would dismiss the dialog without saving
            // acceptance, and it would appear again on the next launch.
            builder.setCancelable(false) // Obliga a decidir (no se cierra tocando fuera)

            builder.show()
        }
    }
}
