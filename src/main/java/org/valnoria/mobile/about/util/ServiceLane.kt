/*
 * Holds a server base URL: fixed staging or production addresses, or a custom one taken from a
 * Uri, serializable so a lane can travel as data.
 */
package org.valnoria.mobile.about.util

import android.net.Uri
import java.io.Serializable

abstract class ServiceLane(val baseUrl: String): Serializable {
    class Staging(): ServiceLane(BASE_URL_STAGING)
    class Production(): ServiceLane(BASE_URL_PRODUCTION)
    class Custom(baseUrl: Uri): ServiceLane(baseUrl.toString())

    companion object {
        private const val BASE_URL_PRODUCTION = "https://esf-api.example/"
        private const val BASE_URL_STAGING = "https://esf-api-stage.example/"
    }
}
