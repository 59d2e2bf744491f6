/*
 * Exports a backup to the chosen Uri by delegating to performBackupExport.
 */
package com.torrovan.nowapp.fragments.settings

import android.net.Uri

internal suspend fun SettingsMobileFragment.exportBackupToUri(uri: Uri) {
    performBackupExport(uri)
}
