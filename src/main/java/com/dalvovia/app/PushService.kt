/*
 * Turns incoming Firebase push messages into Android notifications and keeps the current push
 * token. channels() sets up the two notification channels and is called again on every message, so
 * they exist before posting. onMessageReceived picks a channel from data["ch"], optionally
 * downloads an image, and builds a notification whose tap opens MainActivity with an optional link
 * extra.
 */
package com.dalvovia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL

class PushService : FirebaseMessagingService() {

  companion object {
    /**
     * Below API 26 channels don't exist, so this returns early and the builder's channel id has no
     * effect.
     */
    fun channels(c: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val n = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Bookings and messages alert at high importance; ideas get their own default-importance channel.
      n.createNotificationChannel(NotificationChannel("kl", "Bookings and messages", NotificationManager.IMPORTANCE_HIGH))
      n.createNotificationChannel(NotificationChannel("ideas", "Lamu ideas", NotificationManager.IMPORTANCE_DEFAULT).apply {
        description = "What is on, shared sails with seats, new from Lamu makers. Two a week at most."
      })
    }
  }

  /**
   * Saves the token under "push" in the "kl" preferences, replacing any earlier one.
   */
  override fun onNewToken(token: String) {
    getSharedPreferences("kl", MODE_PRIVATE).edit().putString("push", token).apply()
  }

  override fun onMessageReceived(m: RemoteMessage) {
    // Data-only messages carry no notification block, so they post nothing.
    val n = m.notification ?: return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    channels(this)
    // Any value other than exactly "ideas", including a missing key, goes to the high-importance
    // "kl" channel.
    val ch = if (m.data["ch"] == "ideas") "ideas" else "kl"
    // Image from the notification payload, else from data["image"]; only https URLs are fetched.
    val img = (n.imageUrl?.toString() ?: m.data["image"])
      ?.takeIf { it.startsWith("https://") }
      ?.let {
        // A failed download, or one BitmapFactory cannot decode, leaves img null, so the text-only
        // style is used.
        try {
          URL(it).openStream().use { s -> BitmapFactory.decodeStream(s) }
        } catch (e: Exception) {
          null
        }
      }
    val tap = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    // A blank or missing link adds no extra, so the tap just opens MainActivity.
    m.data["link"]?.takeIf { it.isNotBlank() }?.let { tap.putExtra("link", it) }
    // The id is the last five digits of the clock, so 1700000012345 ms gives 12345. It is also the
    // tap's request code, so each notification keeps a PendingIntent, and a link, of its own.
    val id = (System.currentTimeMillis() % 100000).toInt()
    val pi = PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val b = NotificationCompat.Builder(this, ch)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(n.title ?: "Karibu Lamu")
      .setContentText(n.body)
      .setAutoCancel(true)
      .setContentIntent(pi)
    // bigLargeIcon(null) hides the small thumbnail when the notification is expanded, so the
    // picture shows only once.
    if (img != null) b.setLargeIcon(img).setStyle(NotificationCompat.BigPictureStyle().bigPicture(img).bigLargeIcon(null as Bitmap?).setSummaryText(n.body))
    else b.setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
    nm.notify(id, b.build())
  }
}
