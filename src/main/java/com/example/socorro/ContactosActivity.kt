/*
 * Lets the user edit two emergency phone numbers: it loads them from the "MisContactos"
 * preferences under keys n1 and n2 into the fields, and on save writes both back and closes the
 * screen.
 */
package com.example.socorro

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity

class ContactosActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactos)

        val edit1 = findViewById<EditText>(R.id.editContacto1)
        val edit2 = findViewById<EditText>(R.id.editContacto2)
        val btnGuardar = findViewById<Button>(R.id.btnGuardar)
        // MainActivity's start check and ServicioSocorro's alert read this same file and these
        // keys, so renaming either breaks them.
        val prefs = getSharedPreferences("MisContactos", Context.MODE_PRIVATE)

        // Cargar datos
        edit1.setText(prefs.getString("n1", ""))
        edit2.setText(prefs.getString("n2", ""))

        btnGuardar.setOnClickListener {
            val p = prefs.edit()
            p.putString("n1", edit1.text.toString())
            p.putString("n2", edit2.text.toString())
            // apply() writes in the background; a cleared field is stored as an empty string,
            // which both readers treat as no contact.
            p.apply()

            Toast.makeText(this, "Contactos Guardados", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
