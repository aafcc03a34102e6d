/*
 * Read-only holder of a deferred value plus its initialization flag.
 */
package org.valnoria.mobile.ext

interface LazyContext<out T> {
    val value: T?
    val isInitialized: Boolean
}
