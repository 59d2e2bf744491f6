/*
 * Tells its listeners, the settings screens, that the provider has changed.
 */
package com.torrovan.nowapp.utils

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ProviderChangeNotifier {
    private val changes = MutableSharedFlow<Unit>()
    val providerChanged: SharedFlow<Unit> = changes

    /** Returns once every listener has taken the notice. */
    suspend fun notifyProviderChanged() = changes.emit(Unit)
}
