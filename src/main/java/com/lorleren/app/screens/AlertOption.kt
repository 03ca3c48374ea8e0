package com.lorleren.app.screens

/**
 * Private, so only usable in this file; silent defaults to false.
 */
private data class AlertOption(
    val title: String,
    val eventType: String,
    val description: String,
    val whatSentinelDoes: List<String>,
    val primaryButtonText: String,
    val silent: Boolean = false
)
