package cc.slo.quest.wheel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import com.appsflyer.AppsFlyerLib
import com.pixplicity.easyprefs.library.Prefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val game = MainActivity::class.java.name

    private fun splash(online: Boolean = true): SplashActivity {
        if (!online) {
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(manager).setActiveNetworkInfo(null)
        }
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    // Runs the main looper as real time passes, as the splash's timer thread posts to it.
    private fun awaitStarted(activity: Activity, seconds: Long): Intent? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
        }
        return null
    }

    private fun allStarted(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun returningPlayerGoesStraightToTheGame() {
        Prefs.putBoolean("load", true)
        val activity = splash()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(game, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineGoesToTheGameAfterTwoSeconds() {
        val activity = splash(online = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(game, shadowOf(activity).nextStartedActivity.component?.className)
    }

    // Also the README's start: the launcher the manifest names, started as a phone does.
    @Test
    fun onlineWithNothingStoredGoesToTheGameAfterTenSeconds() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component?.className)
        val started = System.currentTimeMillis()
        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        val next = awaitStarted(activity, 15)!!
        assertEquals(game, next.component?.className)
        assertTrue(System.currentTimeMillis() - started >= 9500)

        val wheel = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val credits = wheel.findViewById<AmountGoldTextView>(R.id.amountText).text
        val button = wheel.findViewById<android.widget.Button>(R.id.btnStart).text
        println(
            "Started ${launch.component?.shortClassName}, landed on ${next.component?.shortClassName}: " +
                "a wheel of ${wheel.data.size} segments, $credits credits, button $button"
        )
    }

    @Test
    fun campaignAsksTheServerWhereToGo() {
        Prefs.putString("v1", "P".repeat(30))
        Prefs.putString("v4", "utm_source=fb")
        Prefs.putString("v5", "id=7")
        var status = 200
        var body = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/sub1?promo=x"
        fun answer(link: String) =
            "{\"data\": \"${Base64.encodeToString(link.toByteArray(), Base64.NO_WRAP)}\"}"
        try {
            // An outside URL opens in a browser with the campaign and the AppsFlyer id added.
            body = answer("https://partner.test/land")
            var activity = splash(online = false)
            activity.initData(url)
            val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(app)
            val view = awaitStarted(activity, 5)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(
                "https://partner.test/land?promo=${"P".repeat(30)}&utm_source=fb&id=7&clickid=$uid",
                view.dataString
            )
            assertFalse(Prefs.getBoolean("load", true))

            // The game's own host marks the player as returning and starts the game.
            body = answer("https://play.spinhost.example/wheel")
            activity = splash(online = false)
            activity.initData(url)
            val started = listOfNotNull(awaitStarted(activity, 5)) + allStarted(activity)
            assertTrue(Prefs.getBoolean("load", false))
            assertEquals(listOf(game), started.map { it.component?.className })

            // An empty or unreadable answer, or a failed request, starts the game.
            Prefs.putBoolean("load", false)
            for ((code, reply) in listOf(200 to "", 200 to "<html>", 500 to "")) {
                status = code
                body = reply
                activity = splash(online = false)
                activity.initData(url)
                assertEquals(game, awaitStarted(activity, 5)?.component?.className)
            }
            assertFalse(Prefs.getBoolean("load", true))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun deferredDeepLinkIsHandedToTheLibrary() {
        Prefs.putString("deeps", "promo/spring")
        val activity = splash()
        val view = awaitStarted(activity, 5)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://soil.spinhost.example/Q6WqTJ?promo/spring", view.dataString)
        assertTrue(activity.isFinishing)
    }
}
