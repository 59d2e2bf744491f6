/*
 * The movie library: its settings screen, the television one on a TV and the mobile one elsewhere.
 */
package com.torrovan.nowapp.activities.main

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.torrovan.nowapp.fragments.settings.SettingsMobileFragment
import com.torrovan.nowapp.fragments.settings.SettingsTvFragment
import com.torrovan.nowapp.utils.UserPreferences

/**
 * The activity hosts nothing but the settings fragment, placed straight into android.R.id.content
 * with no layout of its own.
 */
class MainTvActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, restores included, so the store is open before the fragment
        // reads it. Later calls with the same application context return at once.
        UserPreferences.init(this)
        // On recreation the fragment manager restores the earlier fragment itself; replacing again
        // would swap it for a fresh one.
        if (savedInstanceState != null) return
        // A null UiModeManager counts as not a television, so the mobile screen is used.
        val television = getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, if (television) SettingsTvFragment() else SettingsMobileFragment())
            .commit()
    }
}
