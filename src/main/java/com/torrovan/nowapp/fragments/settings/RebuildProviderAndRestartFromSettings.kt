/*
 * Rebuilds the provider's service before restarting the host activity, which finishes and starts
 * again as its own class.
 */
package com.torrovan.nowapp.fragments.settings

import android.content.Intent

import com.torrovan.nowapp.providers.StreamingCommunityProvider
import com.torrovan.nowapp.utils.UserPreferences

private suspend fun SettingsMobileFragment.rebuildProviderAndRestartFromSettings() {
    // Throws a ClassCastException when the current provider is a different type.
    val provider = UserPreferences.currentProvider as StreamingCommunityProvider
    provider.rebuildService()

    val activity = requireActivity()
    activity.finish()
    activity.startActivity(Intent(activity, activity.javaClass))
}
