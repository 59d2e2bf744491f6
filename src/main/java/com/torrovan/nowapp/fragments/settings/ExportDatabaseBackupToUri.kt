/*
 * Writes a database backup to the given Uri through performDatabaseBackupExport.
 */
package com.torrovan.nowapp.fragments.settings

import android.net.Uri

internal suspend fun SettingsMobileFragment.exportDatabaseBackupToUri(uri: Uri) {
    performDatabaseBackupExport(uri)
}
