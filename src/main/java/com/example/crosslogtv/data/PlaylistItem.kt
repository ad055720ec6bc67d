/*
 * Holds one playlist entry: an id, a media url, and an optional title and duration.
 */
package com.example.crosslogtv.data

data class PlaylistItem(
    val id: Int,
    val url: String,
    val title: String?,
    val duration: Int?
)
