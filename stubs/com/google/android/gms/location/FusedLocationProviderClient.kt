// Stand-in for Google Play services' fused location client: lastLocation answers with the newest
// last known fix of Android's own LocationManager (null when it has none), as a real Task. Without a
// location permission it throws SecurityException, as LocationManager does on a phone.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        get() {
            val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (permissions.none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                throw SecurityException("No location permission")
            }
            val manager = context.getSystemService(LocationManager::class.java)
            val fix = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            return Tasks.forResult(fix)
        }
}
