package com.evletor.rlmobile.start

import com.evletor.rlmobile.showMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/**
 * The manager's start: MainActivity under Robolectric, reaching GitHub at the
 * `rlmobile.github.api` setting. `-Dpatches.version=1.2.0` asks for that patches version;
 * `-Doffline=true` starts it once more with GitHub unreachable.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStart {
    @Test
    fun start() {
        println("MainActivity shows:\n" + showMainActivity(System.getProperty("patches.version")))
        // Unset, the property is null and reads as false.
        if (System.getProperty("offline").toBoolean()) {
            // Port 0 takes a free port, and the socket closes at once, so connections to it are
            // refused.
            System.setProperty("rlmobile.github.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
            println("Offline, MainActivity shows:\n" + showMainActivity())
        }
    }
}
