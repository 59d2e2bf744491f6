/*
 * Rebuilds the provider's service, then finishes the host activity and starts a fresh one of the
 * same class.
 */
package com.torrovan.nowapp.fragments.settings

import android.content.Intent

import com.torrovan.nowapp.providers.StreamingCommunityProvider
import com.torrovan.nowapp.utils.UserPreferences

private suspend fun SettingsMobileFragment.rebuildProviderAndRestartFromPreference() {
    // Works only while the current provider is a StreamingCommunityProvider; otherwise the cast
    // throws.
    val provider = UserPreferences.currentProvider as StreamingCommunityProvider
    provider.rebuildService()

    val activity = requireActivity()
    activity.finish()
    activity.startActivity(Intent(activity, activity.javaClass))
}
