/*
 * Rebuilds the service of the current provider and then restarts the hosting activity so it starts
 * over after the rebuild.
 */
package com.torrovan.nowapp.fragments.settings

import android.content.Intent
import com.torrovan.nowapp.providers.StreamingCommunityProvider
import com.torrovan.nowapp.utils.UserPreferences

private suspend fun SettingsTvFragment.restartActivityAfterServiceRebuild() {
    (UserPreferences.currentProvider as StreamingCommunityProvider).rebuildService()
    val activity = requireActivity()
    val intent = Intent(activity, activity::class.java)
    // finish() only schedules teardown, so this activity can still launch its replacement next.
    activity.finish()
    activity.startActivity(intent)
}
