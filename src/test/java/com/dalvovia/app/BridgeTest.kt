/*
 * Drives MainActivity's KLNative JavaScript interface and its WebChromeClient under Robolectric,
 * checking what each call starts, stores or sends back to the page. Each test builds a resumed
 * activity and calls the bridge by method name through the bridge helper. It then answers whatever
 * was started (an intent, the text-to-speech engine or a permission dialog) with shadow calls.
 * Finally it checks the result delivered to the page, the callback or the widget. Replies meant
 * for the page are read from the WebView shadow's last evaluated script, and chooser and
 * geolocation answers are caught by small recording classes.
 */
package com.dalvovia.app

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Calls a KLNative method as the page does, then lets the posted UI work run. */
fun MainActivity.bridge(name: String, vararg args: String): Any? {
  val o = shadowOf(web()).getJavascriptInterface("KLNative")
  // The method is found by name alone, so args must match its parameter count and all be strings;
  // whatever it returns, such as a Boolean for hasWidget or a String for pushToken, comes back
  // unchanged.
  val r = o.javaClass.methods.first { it.name == name }.invoke(o, *args)
  // Idling the main looper runs the work the method posted to the UI thread, so assertions made
  // after the call see its effects.
  shadowOf(Looper.getMainLooper()).idle()
  return r
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  /**
   * Kept as a field so a test can drive later lifecycle steps, as the speech test does with
   * destroy; setup takes the activity through create, start and resume.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val a = controller.get()

  @Test fun shareStartsAChooserAroundTheText() {
    a.bridge("share", "Dhow at five")
    val chooser = shadowOf(a).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("text/plain", send.type)
    assertEquals("Dhow at five", send.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun listenSendsTheRecognisedTextBackToThePage() {
    val web = shadowOf(a.web())
    a.bridge("listen", "sw-KE")
    // The speech request must carry the page's language tag unchanged and ask for free-form
    // recognition.
    val asked = shadowOf(a).nextStartedActivityForResult.intent
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
    assertEquals("sw-KE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
    val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("say \"hi\"\nnow"))
    shadowOf(a).receiveResult(asked, Activity.RESULT_OK, heard)
    // The first result is sent as a JSON-quoted string: the embedded quotes become \" and the
    // newline becomes \n, so the script holds one valid string literal. The window.klVoice guard
    // skips the call when the page defines no klVoice.
    assertEquals("window.klVoice&&klVoice(\"say \\\"hi\\\"\\nnow\")", web.lastEvaluatedJavascript)
    a.bridge("listen", "en-KE")
    // A cancelled recognition with no data still answers the page, with null, so the page gets a
    // reply either way.
    shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals("window.klVoice&&klVoice(null)", web.lastEvaluatedJavascript)
  }

  @Test fun speakStartsTheEngineThenSpeaksWithALanguageItHas() {
    a.bridge("speak", "Habari", "sw-KE")
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Text given before the engine reports ready is held rather than dropped, and it is spoken
    // once onInit reports success.
    assertNull(tts.lastSpokenText)
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("Habari", tts.lastSpokenText)
    // sw-KE is expected to end as the bare sw locale, while an en-KE that has been made available
    // is used exactly as given.
    assertEquals(Locale("sw"), tts.currentLanguage)
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-KE"))
    a.bridge("speak", "Jambo", "en-KE")
    assertEquals("Jambo", tts.lastSpokenText)
    assertEquals(Locale.forLanguageTag("en-KE"), tts.currentLanguage)
    // QUEUE_FLUSH means each new text replaces whatever is still queued instead of waiting behind
    // it.
    assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
    a.bridge("speak", "Bonjour", "fr-FR")
    // fr-FR, which is not available, is expected to fall back to Locale.UK.
    assertEquals(Locale.UK, tts.currentLanguage)
    a.bridge("stopSpeaking")
    assertTrue(tts.isStopped)
    // Destroying the activity must shut the engine down.
    controller.destroy()
    assertTrue(tts.isShutdown)
  }

  @Test fun speechIsDroppedWhenTheEngineFailsToStart() {
    a.bridge("speak", "Habari", "sw-KE")
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // On ERROR the held text is discarded and nothing is spoken.
    tts.onInitListener.onInit(TextToSpeech.ERROR)
    assertNull(tts.lastSpokenText)
  }

  @Test fun widgetDataIsStoredAndShownUnlessOversize() {
    // Placing a widget first gives a view whose title row can be read back, and lets hasWidget
    // report true at the end.
    val id = shadowOf(AppWidgetManager.getInstance(a)).createWidget(KlWidget::class.java, R.layout.widget_kl)
    fun title() = shadowOf(AppWidgetManager.getInstance(a)).getViewFor(id).line(R.id.kl_w_title)
    val json = JSONObject().put("area", "Shela").toString()
    a.bridge("widget", json)
    // Accepted data is stored verbatim under widget in the kl preferences, and the widget is
    // redrawn from it at once.
    assertEquals(json, a.getSharedPreferences("kl", Context.MODE_PRIVATE).getString("widget", null))
    assertEquals("Karibu Lamu · Shela", title())
    // Worked size: the fixed JSON around the padding is 27 characters, so 5973 x's make exactly
    // 6000.
    val big = """{"area":"Mkomani","pad":"${"x".repeat(5973)}"}"""
    assertEquals(6000, big.length)
    a.bridge("widget", big)
    // A 6000-character payload is refused, so both the stored snapshot and the shown title stay
    // those of Shela.
    assertEquals(json, a.getSharedPreferences("kl", Context.MODE_PRIVATE).getString("widget", null))
    assertEquals("Karibu Lamu · Shela", title())
    assertEquals(true, a.bridge("hasWidget"))
  }

  @Test fun askNotifyAsksOnlyWhileNotGranted() {
    a.bridge("askNotify")
    // The first request must be for POST_NOTIFICATIONS alone.
    assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
    shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // A fresh activity is built after the grant, and its askNotify must not request anything.
    val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    b.bridge("askNotify")
    assertNull(shadowOf(b).lastRequestedPermission)
  }

  /**
   * Records every value the callback receives, nulls included, so tests can check both what was
   * delivered and how many times.
   */
  private class Answers<T> : ValueCallback<T> { val got = mutableListOf<T?>(); override fun onReceiveValue(v: T?) { got += v } }
  /**
   * Minimal chooser parameters that allow multiple selection with capture off; the accept list is
   * the only part that varies.
   */
  private fun accepting(vararg types: String) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN_MULTIPLE
    override fun getAcceptTypes() = arrayOf(*types)
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent()
  }

  @Test fun fileInputGetsThePickedFiles() {
    val web = a.web()
    val chrome = shadowOf(web).webChromeClient
    val first = Answers<Array<Uri>>()
    // Returning true means the activity now answers the callback. The blank accept type is skipped
    // and application/pdf becomes the picker's MIME type.
    assertTrue(chrome.onShowFileChooser(web, first, accepting("", "application/pdf")))
    val picker = shadowOf(a).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
    assertEquals("application/pdf", picker.type)
    val picked = Uri.parse("content://docs/1")
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
    // A single picked document comes back as a one-element array, delivered exactly once.
    assertArrayEquals(arrayOf(picked), first.got.single())
  }

  @Test fun fileInputCancelsAndReplacesAndDefaultsToImages() {
    val web = a.web()
    val chrome = shadowOf(web).webChromeClient
    val earlier = Answers<Array<Uri>>()
    val later = Answers<Array<Uri>>()
    chrome.onShowFileChooser(web, earlier, accepting(" "))
    // Opening a second chooser while the first is pending must answer the first with null before
    // the second takes over.
    chrome.onShowFileChooser(web, later, accepting())
    assertEquals(listOf(null), earlier.got)
    val picker = shadowOf(a).nextStartedActivityForResult.intent
    assertEquals("image/*", picker.type)
    shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null)
    // A cancel answers the current callback once, with an empty array rather than null.
    assertEquals(0, later.got.single()!!.size)
  }

  /**
   * Keeps the last origin, allow and retain values given to the page's geolocation callback.
   */
  private class Geo : GeolocationPermissions.Callback {
    var got: Triple<String, Boolean, Boolean>? = null
    override fun invoke(origin: String, allow: Boolean, retain: Boolean) { got = Triple(origin, allow, retain) }
  }

  @Test fun locationPromptWaitsForThePermissionAnswer() {
    val chrome = shadowOf(a.web()).webChromeClient
    val origin = "https://appassets.androidplatform.net/"
    fun answer(vararg results: Int): Triple<String, Boolean, Boolean>? {
      val cb = Geo()
      chrome.onGeolocationPermissionsShowPrompt(origin, cb)
      val req = shadowOf(a).lastRequestedPermission
      // The prompt must ask for fine and coarse location together, in that order, and must hold
      // the callback until the dialog result arrives.
      assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), req.requestedPermissions)
      assertNull(cb.got)
      val dialog = shadowOf(a).nextStartedActivityForResult.intent   // the system's permission dialog answers
      shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
      return cb.got
    }
    // Results line up with the requested names: fine denied but coarse granted still allows, and
    // retain is false in every case.
    assertEquals(Triple(origin, true, false), answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
    // Both denied is passed on as a refusal.
    assertEquals(Triple(origin, false, false), answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
    // Once fine location is already held, the prompt answers at once without a permission dialog.
    shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val held = Geo()
    chrome.onGeolocationPermissionsShowPrompt(origin, held)
    assertEquals(Triple(origin, true, false), held.got)
  }
}
