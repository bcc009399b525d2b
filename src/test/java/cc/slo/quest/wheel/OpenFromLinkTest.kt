package cc.slo.quest.wheel

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.pixplicity.easyprefs.library.Prefs
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// AppsFlyer reports the opening link only to the first Application of its JVM: this class runs
// in a JVM of its own (surefire's reuseForks=false).
@RunWith(RobolectricTestRunner::class)
class OpenFromLinkTest {

    @Test
    fun linkThatOpensTheAppIsStoredByTheSameRules() {
        val link = Uri.parse("wheel://open?c=${"L".repeat(30)}sub2path02&utm_source=fb&aff_id=7")
        val splash = Robolectric
            .buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link))
            .setup().get()
        // AppsFlyer reports this link from a thread of its own: wait for v5, the last value written.
        val until = System.currentTimeMillis() + 10_000
        while (Prefs.getString("v5", null) == null && System.currentTimeMillis() < until) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("L".repeat(30), Prefs.getString("v1", null))
        assertEquals("sub2", Prefs.getString("v2", null))
        assertEquals("path02", Prefs.getString("v3", null))
        assertEquals("utm_source=fb", Prefs.getString("v4", null))
        assertEquals("id=7", Prefs.getString("v5", null))

        // A campaign shorter than the split is stored as far as it goes.
        AppsFlyerLib.getInstance().performOnAppAttribution(splash, URI("wheel://open?c=short"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("short", Prefs.getString("v1", null))
        assertEquals("", Prefs.getString("v3", null))
    }
}
