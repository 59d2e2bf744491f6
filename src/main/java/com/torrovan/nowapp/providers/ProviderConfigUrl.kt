/*
 * A provider whose site address the user sets in provider_url.
 */
package com.torrovan.nowapp.providers

interface ProviderConfigUrl {
    /**
     * Returns the URL in use. With [forSummary] false, after the user has changed it, the stored
     * URL is first checked and replaced by the address the site has moved to.
     */
    suspend fun onChangeUrl(forSummary: Boolean = false): String
}
