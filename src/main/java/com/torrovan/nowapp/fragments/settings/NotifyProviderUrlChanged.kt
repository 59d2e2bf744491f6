/*
 * Lets the provider handle its URL change, then announces a provider change, in that order.
 */
package com.torrovan.nowapp.fragments.settings

import com.torrovan.nowapp.providers.ProviderConfigUrl
import com.torrovan.nowapp.utils.ProviderChangeNotifier

internal suspend fun notifyProviderUrlChanged(configProvider: ProviderConfigUrl) {
    configProvider.onChangeUrl()
    ProviderChangeNotifier.notifyProviderChanged()
}
