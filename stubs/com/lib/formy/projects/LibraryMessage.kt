/*
 * Stand-in for the outside library com.lib.formy.projects, which no package registry serves.
 * Written from SplashActivity's call alone: init(url) decodes the Base64 URL it is handed, adds
 * the deep link as its query and opens it with a VIEW intent, or starts the game when nothing can
 * open it.
 */
package com.lib.formy.projects

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64

class LibraryMessage(
    private val context: Context,
    private val activity: Activity,
    private val game: Activity,
    private val deep: String?
) {

    fun init(url: String) {
        val link = String(Base64.decode(url, Base64.DEFAULT), Charsets.UTF_8) + "?" + deep
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(context, game.javaClass))
        }
        activity.finish()
    }
}
