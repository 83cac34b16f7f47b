/*
 * Checks how MainActivity turns incoming links into loads of the bundled home page, and how its
 * WebView handles navigation, back presses and recreation. Site links are expected to be rewritten
 * onto HOME whether they arrive as intent data or as a link extra. A link such as /i/42 becomes
 * ?item=42, while /app keeps its query and fragment. Back presses ask the page's klBack hook
 * first, then fall to WebView history, then finish the activity.
 */
package com.dalvovia.app

import android.content.Intent
import android.net.Uri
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
class MainActivityTest {
  /**
   * Builds a resumed activity launched with i; without an argument it starts with an empty intent.
   */
  private fun start(i: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, i).setup()

  @Test fun deepLinkAtStartLandsOnTheBundledPage() {
    val byData = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/i/42"))).get()
    assertEquals("$HOME?item=42", shadowOf(byData.web()).lastLoadedUrl)
    val byExtra = start(Intent().putExtra("link", "https://www.app-site.example/app?x=1#c")).get()
    // The www host is handled like the bare one, and both the query and the fragment carry over.
    assertEquals("$HOME?x=1#c", shadowOf(byExtra.web()).lastLoadedUrl)
  }

  @Test fun linkWhileRunningLoadsIntoTheSameWebView() {
    val c = start()
    val web = c.get().web()
    c.newIntent(Intent().putExtra("link", "https://app-site.example/i/7").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
    assertEquals("$HOME?item=7", shadowOf(web).lastLoadedUrl)
    c.newIntent(Intent())
    // An intent with no link leaves the current page alone.
    assertEquals("$HOME?item=7", shadowOf(web).lastLoadedUrl)
  }

  @Test fun navigationStaysInTheAppOrGoesToTheSystem() {
    val a = start().get()
    val web = a.web()
    val client = shadowOf(web).webViewClient
    fun go(url: String) = client.shouldOverrideUrlLoading(web, request(url))
    // false lets the WebView load the in-app URL itself.
    assertFalse(go("$HOME?item=1"))
    assertTrue(go("https://app-site.example/app?chat=3"))
    assertEquals("$HOME?chat=3", shadowOf(web).lastLoadedUrl)
    // The trailing slash on /i/7/ is still read as item 7.
    assertTrue(go("https://www.app-site.example/i/7/"))
    assertEquals("$HOME?item=7", shadowOf(web).lastLoadedUrl)
    assertNull(shadowOf(a).nextStartedActivity)
    // Each of these URLs is handed to the system as ACTION_VIEW with the URL unchanged, and the
    // page stays where it was. The list covers /app with no query, tel:, mailto: and another host.
    for (url in listOf("https://app-site.example/app", "tel:+254700000000", "mailto:a@b.example", "https://other.example/i/7")) {
      assertTrue(go(url))
      val sent = shadowOf(a).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, sent.action)
      assertEquals(Uri.parse(url), sent.data)
    }
    assertEquals("$HOME?item=7", shadowOf(web).lastLoadedUrl)
    shadowOf(a.application).checkActivities(true)   // nothing can open tel: now
    // Even when nothing can take the intent, the call returns true without throwing.
    assertTrue(go("tel:+254700000000"))
  }

  @Test fun backAsksThePageThenHistoryThenFinishes() {
    val a = start().get()
    val web = shadowOf(a.web())
    fun back(answer: String) {
      a.onBackPressedDispatcher.onBackPressed()
      assertTrue(web.lastEvaluatedJavascript.contains("klBack"))
      web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }
    web.setCanGoBack(true)
    // Both 1 and true mean the page handled back itself, so history is left alone.
    back("1"); back("true")
    assertEquals(0, web.goBackInvocations)
    // 0 hands control back to WebView history, which goes back one step.
    back("0")
    assertEquals(1, web.goBackInvocations)
    assertFalse(a.isFinishing)
    web.setCanGoBack(false)
    // With no history left, a null answer finishes the activity.
    back("null")
    assertTrue(a.isFinishing)
  }

  @Test fun recreationRestoresTheWebViewAndLoadsNothingAnew() {
    val c = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/i/42")))
    val history = shadowOf(c.get().web())   // the page loaded, then moved on inside the site
    history.pushEntryToHistory("$HOME?item=42"); history.pushEntryToHistory("$HOME?chat=3")
    c.recreate()
    // After recreation the WebView shows the last history entry, chat=3, rather than reloading the
    // launch link's item=42.
    assertEquals("$HOME?chat=3", shadowOf(c.get().web()).lastLoadedUrl)
  }
}
