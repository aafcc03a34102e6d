/*
 * Serializable holder for a username, a password and a service lane.
 */
package org.valnoria.mobile.about.util

import java.io.Serializable

class Endpoint constructor(val username: String, val password: String, val serviceLane: ServiceLane) : Serializable
