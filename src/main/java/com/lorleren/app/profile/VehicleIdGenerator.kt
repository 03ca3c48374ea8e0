/*
 * Builds identifiers such as SS-7KQ2MX9A: the SS prefix, a hyphen and eight characters drawn at
 * random from CHARS.
 */
package com.lorleren.app.profile

import kotlin.random.Random

object VehicleIdGenerator {

    private const val PREFIX = "SS"
    private const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun generate(): String {
        val suffix = (1..8)
            .map { CHARS[Random.nextInt(CHARS.length)] }
            .joinToString("")

        return "$PREFIX-$suffix"
    }
}
