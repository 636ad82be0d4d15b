package com.syvetor.store.woodrjaberjavidi

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.widget.TextView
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

    /** The text of the snackbar that the activity shows, or null. */
    fun snackbar(a: Activity) = a.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /** Waits for the activity's snackbar and gives its text. */
    fun waitForSnackbar(a: Activity): String {
        waitUntil { snackbar(a) != null }
        return snackbar(a)!!
    }

    /** The app as it starts again over the same storage. */
    fun restart(app: AppContainer): AppContainer {
        val app2 = AppContainer()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(app2, app.baseContext)
        return app2.apply { onCreate() }
    }

    /** Changes the loaded shop options, as another shop_options.json would. */
    fun setShopOptions(app: AppContainer, json: String) {
        app.objectMapper.readerForUpdating(app.shopOptions).readValue<ShopOptionsV2>(json)
    }
}
