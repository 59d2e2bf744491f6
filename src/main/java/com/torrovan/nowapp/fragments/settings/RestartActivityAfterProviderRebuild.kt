/*
 * Rebuilds the current provider's service, then relaunches the hosting activity. The cast throws
 * unless the current provider is a StreamingCommunityProvider.
 */
package com.torrovan.nowapp.fragments.settings

import android.content.Intent
import com.torrovan.nowapp.providers.StreamingCommunityProvider
import com.torrovan.nowapp.utils.UserPreferences

internal suspend fun SettingsTvFragment.restartActivityAfterProviderRebuild() {
    (UserPreferences.currentProvider as StreamingCommunityProvider).rebuildService()
    val activity = requireActivity()
    // The runtime class is used, so the relaunch reopens the same activity type.
    val intent = Intent(activity, activity::class.java)
    activity.finish()
    activity.startActivity(intent)
}
