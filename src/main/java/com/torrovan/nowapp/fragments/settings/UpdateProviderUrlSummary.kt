/*
 * Shows the result of onChangeUrl(true) as the summary of the provider_url preference, and does
 * nothing when that preference is absent.
 */
package com.torrovan.nowapp.fragments.settings

import androidx.preference.EditTextPreference

import com.torrovan.nowapp.providers.ProviderConfigUrl

internal suspend fun SettingsMobileFragment.updateProviderUrlSummary(configProvider: ProviderConfigUrl?) {
    // Without that preference the right side is skipped, so the !! fails only when the preference
    // exists.
    findPreference<EditTextPreference>("provider_url")?.summary = configProvider!!.onChangeUrl(true)
}

internal suspend fun SettingsTvFragment.updateProviderUrlSummary(provider: ProviderConfigUrl?) {
    findPreference<EditTextPreference>("provider_url")?.apply {
        // provider must be non-null whenever the preference exists, because !! throws otherwise.
        this.summary = provider!!.onChangeUrl(true)
    }
}
