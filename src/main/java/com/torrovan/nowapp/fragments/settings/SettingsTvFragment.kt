/*
 * The movie library's settings on a television: provider URL, export of the user's data and cache
 * refresh.
 */
package com.torrovan.nowapp.fragments.settings

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.torrovan.nowapp.R
import com.torrovan.nowapp.utils.BackupRestoreManager
import com.torrovan.nowapp.utils.ProviderChangeNotifier
import com.torrovan.nowapp.utils.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsTvFragment : PreferenceFragmentCompat() {
    /**
     * This is lazy because requireContext throws until attachment; first use also runs
     * UserPreferences.init.
     */
    val backupRestoreManager by lazy { BackupRestoreManager(requireContext()) }

    /**
     * Only the data export has a launcher here. A null uri from a cancelled picker writes nothing.
     */
    private val exportBackup = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { exportBackupFromLauncher(uri) }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = UserPreferences
        setPreferencesFromResource(R.xml.settings, rootKey)
        // The shared settings XML also declares these two entries. They are hidden because this
        // fragment registers no launchers for them.
        listOf("export_database", "import_backup").forEach { findPreference<Preference>(it)?.isVisible = false }
        onClick("export_backup") { exportBackup.launch("nowapp-backup.json") }
        // The cache refresh here goes through refreshCachesAndToast rather than the mobile
        // screen's handler.
        onClick("refresh_cache") { lifecycleScope.launch { refreshCachesAndToast() } }
        findPreference<Preference>("provider_url")?.setOnPreferenceChangeListener { _, _ ->
            // Dispatched, so that it runs once the new value is stored.
            lifecycleScope.launch(Dispatchers.Main) { notifyProviderUrlChanged(UserPreferences.currentProvider) }
            true
        }
        lifecycleScope.launch { updateProviderUrlSummary(UserPreferences.currentProvider) }
        // This is the same notice flow the mobile screen collects; here each notice calls
        // restartActivityAfterProviderRebuild for as long as the fragment lives.
        lifecycleScope.launch { ProviderChangeNotifier.providerChanged.collect { restartActivityAfterProviderRebuild() } }
    }

    /**
     * The JSON comes from exportUserDataJson, not from backupRestoreManager.exportUserData; report
     * still writes it off the main thread.
     */
    suspend fun performBackupExport(uri: Uri) = backupRestoreManager.exportTo(uri, exportUserDataJson())
}
