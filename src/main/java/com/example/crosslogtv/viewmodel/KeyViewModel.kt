package com.example.crosslogtv.viewmodel

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crosslogtv.data.DeviceRepository
import com.example.crosslogtv.data.PlaylistResponse
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KeyViewModel : ViewModel() {
    
    // State variables
    val playlistData: MutableState<PlaylistResponse?> = mutableStateOf<PlaylistResponse?>(null)
    val isLoading: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf<String?>(null)
    
    /**
     * Reset the ViewModel state to initial values.
     */
    fun reset() {
        playlistData.value = null
        isLoading.value = false
        error.value = null
    }
    
    /**
     * Validates the entered key with the API.
     * 
     * @param key The key entered by the user
     * @param context Application context for device information
     * @see DeviceRepository.validateKey
     */
    fun validateKey(key: String, context: Context) {
        viewModelScope.launch {
            // Reset state
            isLoading.value = true
            // Clearing the old result first stops a previous playlist or error from showing while
            // a new request is in flight.
            error.value = null
            playlistData.value = null
            
            try {
                // Get the device MAC address
                val macAddress = getMacAddress(context)
                
                // Make the actual API call to validate the key
                val response = withContext(Dispatchers.IO) {
                    // The network call runs on the IO dispatcher, and the state updates after it
                    // happen back on the viewModelScope dispatcher that launched the coroutine.
                    DeviceRepository.validateKey(key, macAddress)
                }
                
                // Check if there was an error
                val errorMessage = response.errorMessage
                // A server error message takes priority, and in that case no token check is made.
                if (errorMessage != null) {
                    error.value = errorMessage
                } else {
                    // For successful validation, update playlist data
                    // Ensure token is not null
                    val token = response.token
                    // A blank token counts as a failure, so playlistData is only set when a usable
                    // token exists.
                    if (token != null && token.isNotBlank()) {
                        playlistData.value = response
                    } else {
                        // Handle null or empty token
                        error.value = "Invalid response: No token received"
                    }
                }
            } catch (e: Exception) {
                // Handle any exceptions
                error.value = e.message ?: "Failed to validate key. Please check your internet connection."
            } finally {
                // This runs on success, error and exception alike, so the loading flag never stays
                // set.
                isLoading.value = false
            }
        }
    }
    
    /**
     * Gets the device MAC address.
     * 
     * @param context Application context
     * @return MAC address as string
     */
    private fun getMacAddress(context: Context): String {
        try {
            // For Android 6.0+ (API 23+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Try to get MAC address from network interfaces
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    while (interfaces.hasMoreElements()) {
                        val networkInterface = interfaces.nextElement()
                        // Skip loopback interfaces and non-up interfaces
                        if (networkInterface.isLoopback || !networkInterface.isUp) continue
                        
                        val mac = networkInterface.hardwareAddress
                        if (mac == null || mac.isEmpty()) continue
                        
                        // Convert MAC bytes to string format (XX:XX:XX:XX:XX:XX)
                        val sb = StringBuilder()
                        for (i in mac.indices) {
                            // Each byte becomes two uppercase hex digits plus a colon, so a 6-byte
                            // address gives 17 characters after the trailing colon is dropped,
                            // e.g. "0A:1B:2C:3D:4E:5F". A signed negative byte is formatted as its
                            // unsigned two-digit value.
                            sb.append(String.format("%02X:", mac[i]))
                        }
                        
                        // Remove the trailing ':'
                        if (sb.isNotEmpty()) {
                            sb.deleteCharAt(sb.length - 1)
                        }
                        
                        // The first interface that is up, not loopback and has a non-empty
                        // hardware address wins, so the result depends on the order the system
                        // lists interfaces.
                        return sb.toString()
                    }
                } catch (e: Exception) {
                    // A failure while walking interfaces is only logged and drops through to the
                    // fallback value instead of failing validation.
                    e.printStackTrace()
                }
            } else {
                // For pre-Android 6.0
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                // A null address from the Wi-Fi service falls back to the same value as every
                // other failure path below, so callers always get a non-null string.
                return wifiInfo.macAddress ?: "02:00:00:00:00:00"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Fallback to a default value
        return "02:00:00:00:00:00"
    }
}
