package org.valnoria.mobile.analytics

/**
 * Hands every event and screen to each registered strategy (one per analytics provider).
 */
object LDSAnalytics {

    /** Ordered from no output up to the most detail; strategies compare the ordinals. */
    enum class LogLevel {
        NONE,
        UPLOAD,
        SESSION,
        EVENT,
        VERBOSE
    }

    abstract class Strategy {
        abstract fun setLogLevel(logLevel: LogLevel, enableProviderLogging: Boolean)

        abstract fun logEvent(eventId: String, parameterMap: Map<String, String>)

        abstract fun logScreen(screenTitle: String, parameterMap: Map<String, String>)

        abstract fun logError(errorMessage: String, errorClass: String)
    }

    private val strategies = mutableListOf<Strategy>()

    private var logLevel = LogLevel.NONE
    private var enableProviderLogging = false

    val registered: List<Strategy>
        get() = strategies.toList()

    /** A strategy registered later gets the log level set before. */
    fun register(strategy: Strategy) {
        strategy.setLogLevel(logLevel, enableProviderLogging)
        strategies.add(strategy)
    }

    fun setLogLevel(logLevel: LogLevel, enableProviderLogging: Boolean = false) {
        this.logLevel = logLevel
        this.enableProviderLogging = enableProviderLogging
        strategies.forEach { it.setLogLevel(logLevel, enableProviderLogging) }
    }

    fun logEvent(eventId: String, attributes: Map<String, String> = emptyMap()) {
        strategies.forEach { it.logEvent(eventId, attributes) }
    }

    fun logScreen(screen: String) {
        strategies.forEach { it.logScreen(screen, emptyMap()) }
    }
}
