/*
 * The movie library's provider. Its service is the HTTP client and base address built from the
 * provider URL in the user's data.
 */
package com.torrovan.nowapp.providers

import com.torrovan.nowapp.utils.UserPreferences
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamingCommunityProvider : ProviderConfigUrl {
    /**
     * baseUrl is null when provider_url is empty or not a parsable http or https URL.
     */
    class Service(val client: OkHttpClient, val baseUrl: HttpUrl?)

    /**
     * The service is built once, from provider_url as it stands at that moment; a later change
     * takes effect only through rebuildService.
     */
    var service = build()
        private set

    /**
     * This is read from the in-memory cache on every access, so it reflects the latest putString.
     */
    private val url get() = UserPreferences.getString("provider_url", "").orEmpty()

    private fun build() = Service(
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build(),
        url.toHttpUrlOrNull(),
    )

    fun rebuildService() {
        service = build()
    }

    override suspend fun onChangeUrl(forSummary: Boolean): String {
        if (forSummary) return url
        val stored = url.toHttpUrlOrNull() ?: return url
        val moved = withContext(Dispatchers.IO) {
            try {
                service.client.newCall(Request.Builder().url(stored).build()).execute().use { it.request.url }
            } catch (_: IOException) {
                stored
            }
        }
        if (moved != stored) UserPreferences.putString("provider_url", moved.toString())
        return url
    }
}
