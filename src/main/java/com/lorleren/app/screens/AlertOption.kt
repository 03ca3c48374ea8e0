package com.lorleren.app.screens

/**
 * Silent defaults to false.
 */
internal data class AlertOption(
    val title: String,
    val eventType: String,
    val description: String,
    val whatSentinelDoes: List<String>,
    val primaryButtonText: String,
    val silent: Boolean = false
)
