/*
 * Exposes device location through an AndroidViewModel as LiveData whose listener follows its
 * observers. The first active observer registers both providers, the last one leaving unregisters
 * them, and each fix is published as latitude and longitude strings.
 */
package kr.co.pelribex.compose.ui.main

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kr.co.pelribex.compose.model.dto.LocationDetails

class ApplicationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once per ViewModel, so it outlives a configuration change of the screen.
     */
    val locationLiveData: LiveData<LocationDetails> = LocationLiveData(application)
}

/**
 * The fixes of the GPS and network providers, asked for only while observed; MainFragment checks
 * the permission and that both providers are on before it observes.
 */
class LocationLiveData(context: Context) : LiveData<LocationDetails>(), LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    override fun onActive() {
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // minTime 0 and minDistance 0 ask for every fix; delivery on the main looper lets
            // onLocationChanged set value directly.
            locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
        }
    }

    override fun onInactive() {
        // One call drops the registrations of both providers.
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        // Whichever provider reported last wins; a fix of 37.5, 127.25 becomes "37.5" and
        // "127.25".
        value = LocationDetails(location.latitude.toString(), location.longitude.toString())
    }
}
