/*
 * Supplies the coroutine contexts that code dispatches to, so one provider can be swapped for
 * another. MainCoroutineContextProvider maps each property to the matching kotlinx dispatcher,
 * with the legacy UI and CommonPool behind the deprecated names. TestCoroutineContextProvider
 * sends main, default and io to Dispatchers.Default and both legacy names to CommonPool. The JDBC
 * test provider routes every property to one context.
 */
package org.valnoria.mobile.coroutine

import kotlin.coroutines.experimental.CoroutineContext

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.newSingleThreadContext
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.android.UI

interface CoroutineContextProvider {
    val main: CoroutineContext
    val default: CoroutineContext
    val io: CoroutineContext

    /**
     * Deprecated aliases; ReplaceWith lets the IDE rewrite uses to main and default.
     */
    @Deprecated("Use main", ReplaceWith("main"))
    val ui: CoroutineContext

    @Deprecated("Use default", ReplaceWith("default"))
    val commonPool: CoroutineContext

    object MainCoroutineContextProvider : CoroutineContextProvider {
        override val main: CoroutineContext
            get() = Dispatchers.Main
        override val default: CoroutineContext
            get() = Dispatchers.Default
        override val io: CoroutineContext
            get() = Dispatchers.IO
        override val ui: CoroutineContext
            get() = UI
        override val commonPool: CoroutineContext
            get() = CommonPool
    }

    object TestCoroutineContextProvider : CoroutineContextProvider {
        /**
         * main resolves to Dispatchers.Default instead of Dispatchers.Main, so work sent to main
         * does not run on the Android main thread.
         */
        override val main: CoroutineContext
            get() = Dispatchers.Default
        override val default: CoroutineContext
            get() = Dispatchers.Default
        override val io: CoroutineContext
            get() = Dispatchers.Default
        /**
         * ui is mapped to CommonPool here, unlike the UI context in the main provider.
         */
        override val ui: CoroutineContext
            get() = CommonPool
        override val commonPool: CoroutineContext
            get() = CommonPool
    }

    // All contexts run on one shared single thread
    object TestJDBCCoroutineContextProvider : CoroutineContextProvider {

        /**
         * Created once when the object is first used; since all five getters return it, work
         * posted to any of them runs one task at a time.
         */
        private val singleThreadCoroutineContext = newSingleThreadContext("Test Context")

        override val main: CoroutineContext
            get() = singleThreadCoroutineContext
        override val default: CoroutineContext
            get() = singleThreadCoroutineContext
        override val io: CoroutineContext
            get() = singleThreadCoroutineContext
        override val ui: CoroutineContext
            get() = singleThreadCoroutineContext
        override val commonPool: CoroutineContext
            get() = singleThreadCoroutineContext
    }
}
