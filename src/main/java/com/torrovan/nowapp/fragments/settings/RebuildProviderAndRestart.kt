/*
 * Rebuilds the current provider's service, then relaunches the host activity as a new instance of
 * its own class.
 */
package com.torrovan.nowapp.fragments.settings

import android.content.Intent

import com.torrovan.nowapp.providers.StreamingCommunityProvider
import com.torrovan.nowapp.utils.UserPreferences

internal suspend fun SettingsMobileFragment.rebuildProviderAndRestart() {
    // The cast throws if the current provider is any other type.
    val provider = UserPreferences.currentProvider as StreamingCommunityProvider
    provider.rebuildService()

    val activity = requireActivity()
    activity.finish()
    activity.startActivity(Intent(activity, activity.javaClass))
}
