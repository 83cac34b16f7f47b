/*
 * Exercises PushService and the push setup that MainActivity schedules after start, reading
 * results from Robolectric's NotificationManager. The receive helper feeds one RemoteMessage to
 * the service and returns only the notification it added, so each test sees the effect of a single
 * message. The tests cover when the channels are created and how tokens reach the page through
 * pushToken. They also cover how a message's keys choose the notification's channel, title, link
 * and style.
 */
package com.dalvovia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val service = Robolectric.setupService(PushService::class.java)
  private val nm = service.getSystemService(NotificationManager::class.java)!!

  /** A message as Firebase Messaging receives it; any gcm.n. key makes it a notification message. */
  private fun receive(vararg pairs: Pair<String, String>): Notification? {
    val b = Bundle()
    for ((k, v) in pairs) b.putString(k, v)
    if (pairs.any { it.first.startsWith("gcm.n.") }) b.putString("gcm.n.e", "1")
    val before = shadowOf(nm).allNotifications
    service.onMessageReceived(RemoteMessage(b))
    Thread.sleep(2)   // each notification's id comes from the clock
    // Returns null when the message posted nothing or posted more than one notification.
    return (shadowOf(nm).allNotifications - before.toSet()).singleOrNull()
  }
  /**
   * Reads the link extra from the intent saved inside the notification's tap PendingIntent.
   */
  private fun Notification.link() = shadowOf(contentIntent).savedIntent.getStringExtra("link")

  @Test fun pushSetupFiveSecondsAfterStartMakesTheChannelsAndStopsWithoutFirebase() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val prefs = a.getSharedPreferences("kl", Context.MODE_PRIVATE)
    // At 4900 ms no channel exists yet; the further 100 ms, reaching 5000 ms, is what creates
    // them.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
    assertNull(nm.getNotificationChannel("kl"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("kl").importance)
    val ideas = nm.getNotificationChannel("ideas")
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ideas.importance)
    // The ideas channel has default importance and carries a description.
    assertTrue(ideas.description.startsWith("What is on"))
    // With no Firebase in the test, setup stops after making the channels: nothing is stored under
    // push and no notification permission is requested.
    assertFalse(prefs.contains("push"))
    assertNull(shadowOf(a).lastRequestedPermission)
  }

  @Test fun renewedTokenIsStoredAndGivenToThePage() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Before any token arrives the page gets an empty string, not null.
    assertEquals("", a.bridge("pushToken"))
    service.onNewToken("first")
    service.onNewToken("second")
    // Only the most recent token is kept.
    assertEquals("second", a.bridge("pushToken"))
  }

  @Test fun messagePostsANotificationThatOpensItsLink() {
    val n = receive("gcm.n.title" to "Booking", "gcm.n.body" to "Your dhow leaves at 5", "link" to "https://app-site.example/i/42")!!
    assertEquals("kl", n.channelId)
    assertEquals("Booking", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Your dhow leaves at 5", n.extras.getString(Notification.EXTRA_TEXT))
    // Tapping the notification opens MainActivity with the message's link carried as an extra.
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    assertEquals("https://app-site.example/i/42", n.link())
  }

  @Test fun channelTitleLinkAndStyleFollowTheMessage() {
    // A message with only data keys posts nothing.
    assertNull(receive("ch" to "ideas", "link" to "https://app-site.example/i/1"))
    val ideas = receive("gcm.n.body" to "Sail on Sunday", "ch" to "ideas", "link" to "https://app-site.example/i/7")!!
    // Channel names match case-sensitively, so Ideas falls back to kl, and a blank link adds no
    // link extra.
    val other = receive("gcm.n.body" to "Hello", "ch" to "Ideas", "link" to " ", "gcm.n.image" to "http://app-site.example/p.png")!!
    val unfetched = receive("gcm.n.body" to "Market", "image" to "https://localhost:1/p.png")!!
    assertEquals(listOf("ideas", "kl", "kl"), listOf(ideas, other, unfetched).map { it.channelId })
    // A message without a title gets Karibu Lamu.
    assertEquals("Karibu Lamu", ideas.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("https://app-site.example/i/7", ideas.link())   // still its own, after two later messages
    assertNull(other.link())
    // An image on http and one that cannot be fetched both still lead to a posted notification,
    // using BigTextStyle.
    for (n in listOf(other, unfetched)) assertEquals(Notification.BigTextStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
  }
}
