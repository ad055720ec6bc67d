/*
 * Holds one device record that Gson fills from the devices lookup JSON, with field names matching
 * the JSON keys.
 */
package com.example.crosslogtv.data

data class Device(
    val id: Int,
    val name: String?,
    val token: String,
    val location: String?,
    val screen_resolution: String?,
    val is_online: Boolean?,
    val last_seen: String?,
    val is_active: Boolean?,
    val created_at: String?,
    val updated_at: String?
)
