/*
 * Makes blocking HTTP GET calls against a base URL read from the crosslogtv.api system property,
 * either to list devices or to validate a key together with a MAC address. Both methods share one
 * OkHttpClient and one Gson instance and run synchronously on the calling thread. Every failure
 * reaches the caller as an IOException. Each response is closed by use once its body has been
 * read.
 */
package com.example.crosslogtv.data

import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

object DeviceRepository {

    /**
     * This is a getter, not a stored value, so the property is read again on every call and a
     * change applies to the next request.
     */
    private val API_BASE_URL get() = System.getProperty("crosslogtv.api", "https://tv.example")
    private val VALIDATE_KEY_URL get() = "$API_BASE_URL/api/validate-key"
    private val DEVICES_URL get() = "$API_BASE_URL/api/lookup/devices"
    private val client = OkHttpClient()
    private val gson = Gson()

    @Throws(IOException::class)
    fun fetchDevices(): List<Device> {
        val request = Request.Builder()
            .url(DEVICES_URL)
            .get()
            .build()

        // A non-2xx status fails before any parsing. A missing body is treated as the JSON text
        // "[]", which yields an empty list.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            
            val jsonString = response.body?.string() ?: "[]"
            // Gson returns null for an empty body string, which counts as an empty list too.
            return gson.fromJson(jsonString, Array<Device>::class.java)?.toList() ?: emptyList()
        }
    }

    @Throws(IOException::class)
    fun validateKey(key: String, macAddress: String): PlaylistResponse {
        val httpUrl = VALIDATE_KEY_URL.toHttpUrl().newBuilder()
            .addQueryParameter("key", key)
            .addQueryParameter("mac", macAddress)
            .build()

        val request = Request.Builder()
            .url(httpUrl)
            .get()
            .build()

        // The body is parsed before the status check so that a non-2xx reply can still report its
        // own error or message text.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() 
                ?: throw IOException("Empty response body")
            
            // Any parse failure is rethrown as IOException so callers handle one exception type.
            // An empty body, which Gson parses as null, counts as an empty response.
            val playlistResponse = try {
                gson.fromJson(responseBody, PlaylistResponse::class.java) ?: PlaylistResponse()
            } catch (e: Exception) {
                throw IOException("Failed to parse response: ${e.message}")
            }

            if (!response.isSuccessful) {
                // For example, a 404 with {"error":"bad key"} throws "bad key"; without either
                // field it throws "API Error: 404".
                val errorMsg = playlistResponse.errorMessage ?: "API Error: ${response.code}"
                throw IOException(errorMsg)
            }

            // A 2xx reply that still has an error or message field is treated as a failure.
            if (playlistResponse.errorMessage != null) {
                throw IOException(playlistResponse.errorMessage)
            }

            // On return the caller can rely on token being non-blank.
            if (playlistResponse.token.isNullOrBlank()) {
                throw IOException("Invalid response: Missing token")
            }

            return playlistResponse
        }
    }
}
