/*
 * Each log call first prints a DEBUG line that depends on the configured level, then builds the
 * payload map and prints it whatever the level. setLogLevel only changes the threshold for the
 * DEBUG lines and the per-parameter lines.
 */
package org.valnoria.mobile.analytics

import java.util.HashMap

/**
 * Prints all of the messages that would be sent to the analytics providers to standard output.
 */
class TestStrategy : LDSAnalytics.Strategy() {

    companion object {

        private val TAG = "TestStrategy"
    }

    private var providerLoggingEnabled = false
    /**
     * Starts at NONE until setLogLevel is called. The two console helpers compare it by enum
     * ordinal.
     */
    private var logLevel = LDSAnalytics.LogLevel.NONE

    override fun setLogLevel(logLevel: LDSAnalytics.LogLevel, enableProviderLogging: Boolean) {
        this.logLevel = logLevel
        providerLoggingEnabled = enableProviderLogging
    }

    override fun logError(errorMessage: String, errorClass: String) {
        consoleLogMessage(LDSAnalytics.LogLevel.EVENT, "logError(" + errorMessage + ")")

        val eventsMap = HashMap<String, String>()
        eventsMap["Error Message"] = errorMessage
        eventsMap["Error Class"] = errorClass

        System.out.println(TAG + ": Sending to analytics: " + eventsMap)
    }

    override fun logEvent(eventId: String, parameterMap: Map<String, String>) {
        consoleLogMessage(LDSAnalytics.LogLevel.EVENT, "logEvent(" + eventId + ")")
        consoleLogParameterMap(parameterMap)

        // Copies the parameters into a new map keyed by the event id, so event "open" with {a=1}
        // prints as {open={a=1}}.
        val eventsMap = HashMap<String, Map<String, String>>()
        val params = HashMap<String, String>()
        for ((key, value) in parameterMap) {
            params[key] = value
        }
        eventsMap[eventId] = params

        System.out.println(TAG + ": Sending to analytics: " + eventsMap)
    }

    override fun logScreen(screenTitle: String, parameterMap: Map<String, String>) {
        consoleLogMessage(LDSAnalytics.LogLevel.EVENT, "logScreen(" + screenTitle + ")")
        consoleLogParameterMap(parameterMap)

        val eventsMap = HashMap<String, Map<String, String>>()
        val params = HashMap<String, String>()
        for ((key, value) in parameterMap) {
            params[key] = value
        }
        eventsMap[screenTitle] = params

        System.out.println(TAG + ": Sending to analytics: " + eventsMap)
    }

    private fun consoleLogMessage(logLevel: LDSAnalytics.LogLevel, message: String) {
        // Prints only when the message's level ordinal is at or below the configured one, so a
        // later configured level lets more messages through.
        if (logLevel.ordinal <= this.logLevel.ordinal) {
            System.out.println(TAG + ": DEBUG: " + message)
        }
    }

    private fun consoleLogParameterMap(parameterMap: Map<String, String>) {
        // Skips the loop unless the configured level is VERBOSE or later in the enum. Each entry
        // then prints as its own VERBOSE line, indented by two spaces.
        if (logLevel.ordinal >= LDSAnalytics.LogLevel.VERBOSE.ordinal) {
            for (key in parameterMap.keys) {
                consoleLogMessage(LDSAnalytics.LogLevel.VERBOSE, "  $key:" + parameterMap[key])
            }
        }
    }
}
