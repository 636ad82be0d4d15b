package com.syvetor.store.woodrjaberjavidi

import android.os.Looper
import com.syvetor.store.woodrjaberjavidi.model.ShopOptionsV2
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

object TestSupport {

    /** The server stand-in on the app's configured address (base_url), started once a run. */
    val server: StoreServer by lazy { StoreServer.start(8765) }

    /** Runs the main looper until [done] holds, while the network threads answer. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        server
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Changes the loaded shop options, as another shop_options.json would. */
    fun setShopOptions(app: AppContainer, json: String) {
        app.objectMapper.readerForUpdating(app.shopOptions).readValue<ShopOptionsV2>(json)
    }
}
