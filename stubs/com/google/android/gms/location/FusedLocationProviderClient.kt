// Stand-in for Google Play services' fused location client: lastLocation answers with the newest
// last known fix of Android's own LocationManager (null when it has none), as a real Task.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        get() {
            val manager = context.getSystemService(LocationManager::class.java)
            val fix = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            return Tasks.forResult(fix)
        }
}
