/*
 * Sets up preferences, then collects attribution data from AppsFlyer callbacks and from the Play
 * install referrer, and stores it under keys v1 to v5. Campaign values are split into v1, v2 and
 * v3. Keys containing utm_ or aff_ are gathered into two maps that both callbacks and the referrer
 * path share. After each batch, the maps are joined into query-style strings in v4 and v5. Prefs
 * must be built before any callback runs, because every path writes to it.
 */
package cc.slo.quest.wheel

import android.app.Application
import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pixplicity.easyprefs.library.Prefs

class App : Application() {

    /**
     * Passed to AppsFlyerLib.init below.
     */
    private val devKey = "YOUR_APPSFLYER_DEV_KEY"

    override fun onCreate() {
        super.onCreate()
        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        // These maps live for the whole onCreate closure and are never cleared. Entries therefore
        // accumulate across callbacks, and a repeated key keeps only its latest value.
        val utm = HashMap<String, String>()
        val aff = HashMap<String, String>()
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                for ((key, value) in conversionData) {
                    if (key == "c" || key == "campaign") {
                        // The campaign value is cut at fixed positions: chars 0-29 go to v1, 30-33
                        // to v2, the rest to v3. A 40-char value gives parts of 30, 4 and 6 chars;
                        // a shorter value gives shorter or empty parts.
                        Prefs.putString("v1", value.toString().take(30))
                        Prefs.putString("v2", value.toString().drop(30).take(4))
                        Prefs.putString("v3", value.toString().drop(34))
                    }
                    // This key gets the same split as the campaign. If both keys appear, whichever
                    // the map iterates last decides v1 to v3.
                    if (key == "ksdhfkk") {
                        Prefs.putString("v1", value.toString().take(30))
                        Prefs.putString("v2", value.toString().drop(30).take(4))
                        Prefs.putString("v3", value.toString().drop(34))
                    }

                    // The test is contains, not startsWith, so a key with utm_ anywhere matches.
                    // Each entry is stored as key=value, e.g. utm_source=fb.
                    if (key.contains("utm_")) {
                        utm.put(key, "${key}=${value}")
                    }
                    if (key.contains("aff_")) {
                        // Every aff_ in the key is removed, so aff_sub with value 7 is stored as
                        // sub=7.
                        aff.put(key, key.replace("aff_", "") + "=${value}")
                    }
                }
                // The entries are joined with &, in HashMap iteration order rather than arrival
                // order. An empty map writes an empty string.
                Prefs.putString("v4", utm.map { it.value }.joinToString("&"))
                Prefs.putString("v5", aff.map { it.value }.joinToString("&"))

            }

            override fun onConversionDataFail(errorMessage: String) {
            }

            // This handles app-open attribution the same way as conversion data, writing to the
            // same preference keys and shared maps.
            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>) {
                for ((key, value) in attributionData) {
                    if (key == "c" || key== "campaign") {
                        Prefs.putString("v1", value.take(30))
                        Prefs.putString("v2", value.drop(30).take(4))
                        Prefs.putString("v3", value.drop(34))
                    }
                    if (key == "ksdhfkk") {
                        Prefs.putString("v1", value.take(30))
                        Prefs.putString("v2", value.drop(30).take(4))
                        Prefs.putString("v3", value.drop(34))
                    }
                    if (key.contains("utm_")) {
                        utm.put(key, "${key}=${value}")
                    }
                    if (key.contains("aff_")) {
                        aff.put(key, key.replace("aff_", "") + "=${value}")
                    }

                }

                Prefs.putString("v4", utm.map { it.value }.joinToString("&"))
                Prefs.putString("v5", aff.map { it.value }.joinToString("&"))
            }

            override fun onAttributionFailure(errorMessage: String) {
            }

        }
        AppsFlyerLib.getInstance().init(devKey, conversionListener, this)
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(this).build()
        // The result arrives later through this listener, after startConnection returns.
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established.
                        try {
                            val response: ReferrerDetails = referrerClient.installReferrer
                            if (response.installReferrer!=null) {
                                var referrerUrl: String = response.installReferrer
                                // A referrer like a=1&b gives a to 1 and b to an empty string. A
                                // pair such as k=x=y keeps only x, and a repeated key keeps its
                                // last value.
                                var pairs = referrerUrl.split("&")

                                val referrerParams: HashMap<String, String> = HashMap()
                                for (pair in pairs) {
                                    val str = pair.split("=")
                                    referrerParams.put(str[0], str.getOrElse(1) { "" })
                                }

                                // Referrer parameters go through the conversion handler, so they
                                // land in the same preferences and utm/aff maps as AppsFlyer data.
                                conversionListener.onConversionDataSuccess(referrerParams)
                            } else {
                                Log.d("ERROR", "ERROR")
                            }

                            referrerClient.endConnection()
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    }
                }
            }


            override fun onInstallReferrerServiceDisconnected() {
            }
        })
        // Tracking starts only after init has registered the listener.
        AppsFlyerLib.getInstance().startTracking(this)
        AppsFlyerLib.getInstance().setDebugLog(true)
    }

}
