package cc.slo.quest.wheel

import android.content.Context
import android.net.ConnectivityManager

object InternetConnection {

    /**
     * True when the phone has a connected network.
     */
    fun checkConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
