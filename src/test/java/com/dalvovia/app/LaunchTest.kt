/*
 * Checks that MainActivity opens its bundled home page on an in-app https address and that its
 * WebViewClient serves that page from the app's assets. It also holds helpers the other test files
 * share for reaching the WebView, reading text rows and faking requests.
 */
package com.dalvovia.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start URL expected throughout these tests, with any deep link's query and fragment appended.
 */
const val HOME = "https://appassets.androidplatform.net/assets/www/index.html"

/** The WebView that MainActivity set as its content. */
fun MainActivity.web() = findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The text of the TextView id under this view. */
fun android.view.View.line(id: Int) = findViewById<android.widget.TextView>(id)!!.text.toString()

/** A GET of url, as WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  // Marked as a main-frame GET made by a gesture and carrying no headers, so it looks like the
  // user following a link.
  override fun isForMainFrame() = true
  override fun isRedirect() = false
  override fun hasGesture() = true
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test fun startsOnTheBundledHomePageServedFromAssets() {
    val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().web()
    assertEquals(HOME, shadowOf(web).lastLoadedUrl)
    val client = shadowOf(web).webViewClient
    val page = client.shouldInterceptRequest(web, request(HOME))!!
    // The file is read relative to the module directory, and the served bytes must match it
    // exactly.
    assertArrayEquals(File("src/main/assets/www/index.html").readBytes(), page.data.readBytes())
    // A path outside /assets/www must get null, which leaves the WebView to load it itself.
    assertNull(client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/other/x.html")))
  }
}
