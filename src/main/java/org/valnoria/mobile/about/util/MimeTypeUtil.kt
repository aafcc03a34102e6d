/*
 * Resolves a MIME type for a media URI. Content URIs ask the ContentResolver, and other URIs are
 * matched by file extension against the MediaType table. Anything unresolved yields an empty
 * string.
 */
package org.valnoria.mobile.about.util

import android.content.ContentResolver
import android.net.Uri

class MimeTypeUtil(private val contentResolver: ContentResolver) {

    enum class MediaType(val extension: String, val mimeType: String) {
        SMOOTH_STREAM(".ism", "application/vnd.ms-sstr+xml"),
        DASH(".mpd", "application/dash+xml"),
        HLS(".m3u8", "application/x-mpegurl"),
        MP4(".mp4", "video/mp4"),
        FMP4(".fmp4", "video/fmp4"),
        M4A(".m4a", "video/m4a"),
        MP3(".mp3", "audio/mp3"),
        TS(".ts", "video/mp2t"),
        AAC(".aac", "audio/aac"),
        WEBM(".webm", "video/webm"),
        MKV(".mkv", "video/mkv"),
        PNG(".png", "image/png"),
        JPEG(".jpeg", "image/jpeg"),
        UNKNOWN("", "");
    }

    /**
     * For example, a non-content URI whose last path segment is "clip.MP4" gives the extension
     * ".mp4" and returns "video/mp4".
     */
    fun getMimeType(uri: String): String {
        return if (Uri.parse(uri).scheme == ContentResolver.SCHEME_CONTENT) {
            contentResolver.getType(Uri.parse(uri)) ?: ""
        } else {
            getExtension(uri)?.let {
                val mediaType = MediaType.values().find { mediaType ->
                    mediaType.extension == it
                }

                return if (mediaType != null) {
                    mediaType.mimeType
                } else {
                    ""
                }
            } ?: ""
        }
    }

    fun getMimeType(uri: Uri) = getMimeType(uri.toString())

    /**
     * Returns the lowercased text from the last dot of the last path segment, dot included. Since
     * it always starts with a dot, UNKNOWN's empty extension is never matched, and a segment
     * ending in a dot gives ".", which matches nothing.
     */
    private fun getExtension(mediaUri: String): String? {
        if (mediaUri.trim().isEmpty()) {
            return null
        }

        val uri = Uri.parse(mediaUri)
        val path = uri.lastPathSegment ?: return null
        val lastDotIndex = path.lastIndexOf('.')

        return if (lastDotIndex != -1 && lastDotIndex < path.length) {
            path.substring(lastDotIndex).toLowerCase()
        } else null
    }
}
