/*
 * Rebuilds the current provider's service, then replaces the hosting activity with a fresh
 * instance of the same class.
 */
package com.torrovan.nowapp.fragments.settings

import android.content.Intent
import com.torrovan.nowapp.providers.StreamingCommunityProvider
import com.torrovan.nowapp.utils.UserPreferences

private suspend fun SettingsTvFragment.restartActivityAfterRebuild() {
    (UserPreferences.currentProvider as StreamingCommunityProvider).rebuildService()
    val activity = requireActivity()
    // The intent uses the runtime class, so whichever activity hosts this fragment is the one
    // relaunched.
    val intent = Intent(activity, activity::class.java)
    activity.finish()
    activity.startActivity(intent)
}
