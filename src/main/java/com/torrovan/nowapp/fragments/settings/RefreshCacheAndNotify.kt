/*
 * Has the backup-restore manager rebuild caches from the database, waits for it to return, then
 * shows a short toast.
 */
package com.torrovan.nowapp.fragments.settings

import android.widget.Toast

import com.torrovan.nowapp.R

internal suspend fun SettingsMobileFragment.refreshCacheAndNotify() {
    val ok = backupRestoreManager.refreshCachesFromDatabase()
    Toast.makeText(
        requireContext(),
        if (ok) R.string.settings_refresh_cache_success else R.string.settings_refresh_cache_success,
        Toast.LENGTH_SHORT,
    ).show()
}
