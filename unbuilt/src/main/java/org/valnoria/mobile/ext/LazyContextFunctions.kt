/*
 * Factories for LazyContext plus a getValue operator, so a LazyContext can serve as a by-delegate.
 */
@file:JvmName("LazyContextKt")

package org.valnoria.mobile.ext

import android.content.Context
import kotlin.reflect.KProperty

fun <T : Any> lazyContextOf(value: T): LazyContext<T> = InitializedLazyContextImpl(value)

/**
 * Passes the lock through; the overload below omits it.
 */
fun <T> lazyContext(lock: Any?, contextSource: () -> Context, initializer: (Context) -> T): LazyContext<T> = SynchronizedLazyContextImpl(contextSource, initializer, lock)

/**
 * Delegated reads return value as-is, typed nullable.
 */
operator fun <T> LazyContext<T>.getValue(thisRef: Any?, property: KProperty<*>): T? = value

fun <T> lazyContext(contextSource: () -> Context, initializer: (Context) -> T): LazyContext<T> = SynchronizedLazyContextImpl(contextSource, initializer)
