/*
 * Models an update check's outcome: new release info, up to date, or error text.
 */
package com.privavel.tiyo2mp3

sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: AppUpdateInfo) : UpdateCheckResult()
    object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
