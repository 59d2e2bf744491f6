/*
 * Imports a backup from the given Uri by handing it to performBackupImport.
 */
package com.torrovan.nowapp.fragments.settings

import android.net.Uri

internal suspend fun SettingsMobileFragment.importBackupFromUri(uri: Uri) {
    performBackupImport(uri)
}
