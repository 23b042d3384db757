// Stand-in for Google Play services' LocationServices, which lives on the phone and is not served
// here: it hands out the stand-in FusedLocationProviderClient, the only member the app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
