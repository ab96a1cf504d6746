/*
 * Immutable value holder for two on/off flags, maintenance text, a contact string and a minimum
 * allowed version code.
 */
package com.privavel.tiyo2mp3

data class SecurityConfig(
    val isMaintenance: Boolean,
    val isLocked: Boolean,
    val maintenanceTitle: String,
    val maintenanceMessage: String,
    val emergencyContact: String,
    val minAllowedVersionCode: Int
)
