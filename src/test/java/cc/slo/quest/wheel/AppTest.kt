package cc.slo.quest.wheel

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun installReferrerIsStoredAsCampaignUtmAndAffiliate() {
        install(referrer = "c=${"P".repeat(30)}sub1path01&utm_source=fb&aff_id=7")

        assertEquals("P".repeat(30), Prefs.getString("v1", null))
        assertEquals("sub1", Prefs.getString("v2", null))
        assertEquals("path01", Prefs.getString("v3", null))
        assertEquals("utm_source=fb", Prefs.getString("v4", null))
        assertEquals("id=7", Prefs.getString("v5", null))
    }

    @Test
    fun shortCampaignAndPairWithoutValueAreStoredAsFarAsTheyGo() {
        install(referrer = "c=short&gclid&utm_source=fb")

        assertEquals("short", Prefs.getString("v1", null))
        assertEquals("", Prefs.getString("v2", null))
        assertEquals("", Prefs.getString("v3", null))
        assertEquals("utm_source=fb", Prefs.getString("v4", null))
    }

    private fun install(referrer: String) {
        val app = RuntimeEnvironment.getApplication() as App
        // Stand-in for the Play Store: its package and the referrer service it binds.
        val store = ComponentName(
            "com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
        )
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = store.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store.packageName }
        })
        packages.addServiceIfNotPresent(store)
        packages.addIntentFilterForService(
            store,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        )
        shadowOf(app).setComponentNameAndServiceForBindService(
            store,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle) = Bundle().apply {
                    putString("install_referrer", referrer)
                    putLong("referrer_click_timestamp_seconds", 1L)
                    putLong("install_begin_timestamp_seconds", 2L)
                }
            }
        )

        app.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
