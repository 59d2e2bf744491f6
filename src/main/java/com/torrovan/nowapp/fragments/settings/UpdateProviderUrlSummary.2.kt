/*
 * Sets the provider_url preference's summary to what onChangeUrl(true) returns, and does nothing
 * when that preference is absent.
 */
package com.torrovan.nowapp.fragments.settings

import androidx.preference.EditTextPreference
import com.torrovan.nowapp.providers.ProviderConfigUrl

private suspend fun SettingsTvFragment.updateProviderUrlSummary(provider: ProviderConfigUrl?) {
    findPreference<EditTextPreference>("provider_url")?.apply {
        // provider must be non-null whenever the preference exists, because !! throws otherwise.
        this.summary = provider!!.onChangeUrl(true)
    }
}
