/*
 * Exports a backup to the given URI by passing it to performBackupExport.
 */
package com.torrovan.nowapp.fragments.settings

import android.net.Uri

internal suspend fun SettingsTvFragment.exportBackupFromLauncher(uri: Uri) {
    performBackupExport(uri)
}
