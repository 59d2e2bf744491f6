/*
 * Reloads caches from the database through backupRestoreManager, then shows a short toast once
 * that finishes.
 */
package com.torrovan.nowapp.fragments.settings

import android.widget.Toast
import com.torrovan.nowapp.R

internal suspend fun SettingsTvFragment.refreshCachesAndToast() {
    val metadataUpdated = backupRestoreManager.refreshCachesFromDatabase()
    val message = when {
        metadataUpdated -> R.string.settings_refresh_cache_success
        else -> R.string.settings_refresh_cache_success
    }
    // requireContext() throws if the fragment is detached by the time the refresh returns.
    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
}
