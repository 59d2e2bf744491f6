/*
 * Returns backupRestoreManager's export of the user data as a String.
 */
package com.torrovan.nowapp.fragments.settings

internal fun SettingsTvFragment.exportUserDataJson(): String = backupRestoreManager.exportUserData()
