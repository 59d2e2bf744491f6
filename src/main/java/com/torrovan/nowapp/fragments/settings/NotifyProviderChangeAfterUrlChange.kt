/*
 * Applies the provider's URL change, then signals ProviderChangeNotifier; both suspend calls run
 * in that order.
 */
package com.torrovan.nowapp.fragments.settings

import com.torrovan.nowapp.providers.ProviderConfigUrl
import com.torrovan.nowapp.utils.ProviderChangeNotifier

private suspend fun notifyProviderChangeAfterUrlChange(provider: ProviderConfigUrl) {
    provider.onChangeUrl()
    ProviderChangeNotifier.notifyProviderChanged()
}
