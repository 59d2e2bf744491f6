/*
 * Shows the result of onChangeUrl(true) as the summary of the provider_url preference.
 */
package com.torrovan.nowapp.fragments.settings

import androidx.preference.EditTextPreference

import com.torrovan.nowapp.providers.ProviderConfigUrl

private suspend fun SettingsMobileFragment.updateProviderUrlSummary(configProvider: ProviderConfigUrl?) {
    // Without that preference the right side is skipped, so the !! fails only when the preference
    // exists.
    findPreference<EditTextPreference>("provider_url")?.summary = configProvider!!.onChangeUrl(true)
}
