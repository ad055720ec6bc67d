/*
 * Models the validate-key reply that Gson fills. device_type maps to deviceType, and playlist is
 * left untyped.
 */
package com.example.crosslogtv.data

import com.google.gson.annotations.SerializedName

data class PlaylistResponse(
    val token: String? = null,
    val name: String? = null,
    @SerializedName("device_type") val deviceType: String? = null,
    
    // "playlist" is kept as the raw, unparsed JSON value
    @SerializedName("playlist") val playlistRaw: Any? = null,
    
    val error: String? = null,
    val message: String? = null
) {
    /**
     * Prefers error over message, so either field on its own makes validateKey fail.
     */
    val errorMessage: String?
        get() = error ?: message
}
