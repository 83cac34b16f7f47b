/*
 * Hosts the bundled website in a full-screen WebView and supplies the native features the page
 * calls for. Requests under the asset path are answered from the APK's assets by
 * WebViewAssetLoader, and each navigation either stays in the WebView, is rewritten onto the
 * bundled home page, or is handed to the system. The page reaches share, speech recognition, text
 * to speech, widget data and the stored push token through the KLNative object. File inputs and
 * geolocation prompts go through activity-result launchers, whose callbacks resume the request
 * parked in fileCb or pendingGeo, or call back into the page with evaluateJavascript.
 */
package com.dalvovia.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.WebViewAssetLoader
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import org.json.JSONObject

/** The app = the website in a native shell.
 *  The site is served from bundled assets at a secure https origin
 *  (WebViewAssetLoader). A thin native bridge (KLNative) adds what the
 *  web can't do alone: native share, speech input/output, the home-screen
 *  widget and notification permission; the chrome client adds a real file
 *  picker and geolocation permission. */
class MainActivity : ComponentActivity() {
  private lateinit var web: WebView
  /**
   * Holds the page's pending file-input callback between onShowFileChooser and the picker result.
   * It is answered and then cleared, so the same callback is never answered twice.
   */
  private var fileCb: ValueCallback<Array<Uri>>? = null
  /**
   * Origin and callback of a geolocation prompt that is waiting on the runtime permission dialog.
   * Only one is kept, so a second prompt that arrives before the result replaces the first.
   */
  private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
  /**
   * Created lazily by speak() and released in onDestroy. Null means no engine has been started.
   */
  private var tts: TextToSpeech? = null

  /**
   * A cancelled picker yields an empty list, so the page receives an empty array here rather than
   * null.
   */
  private val pickFiles = registerForActivityResult(
    ActivityResultContracts.GetMultipleContents()
  ) { uris ->
    fileCb?.onReceiveValue(uris.toTypedArray())
    fileCb = null
  }

  // "Ask Bao" voice input → system recogniser → text back into the page.
  private val listenVoice = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { r ->
    val spoken = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
    // JSONObject.quote turns the recognised text into a JavaScript string literal, so quotes or
    // newlines in the speech can't break the script. A cancelled or empty result sends null, and
    // the window.klVoice guard makes the call do nothing if the page has no handler.
    web.evaluateJavascript(
      "window.klVoice&&klVoice(" + (spoken?.let { JSONObject.quote(it) } ?: "null") + ")", null)
  }
  private val askLocation = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { res ->
    val granted = res.values.any { it }
    // Either granted entry counts, so approving only coarse location still lets the page locate.
    // The false argument tells WebView not to retain the decision, so the page is prompted again
    // on a later request.
    pendingGeo?.let { (origin, cb) -> cb.invoke(origin, granted, false) }
    pendingGeo = null
  }

  // Notification permission (Android 13+). The page triggers it via the
  // KLNative.askNotify() bridge; the result is ignored — declining
  // must never break anything.
  private val askNotify = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { /* result deliberately ignored */ }

  // Always serve the site from the SECURE appassets origin; incoming links
  // are rewritten onto it.
  private val home = "https://appassets.androidplatform.net/assets/www/index.html"
  /**
   * Maps an incoming URI onto the bundled home page and discards its host and path. For example,
   * /i/42 becomes home?item=42 and drops any query, while /app?x=1#c becomes home?x=1#c.
   */
  private fun withLink(u: Uri): String {
    // /i/<id> → land straight on that listing.
    Regex("^/i/(\\d+)/?$").find(u.path ?: "")?.let { return "$home?item=${it.groupValues[1]}" }
    return home + (u.encodedQuery?.let { "?$it" } ?: "") + (u.encodedFragment?.let { "#$it" } ?: "")
  }
  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    // Install the branded splash FIRST, before super.onCreate.
    installSplashScreen()
    super.onCreate(savedInstanceState)
    // Requests under /assets/ on the loader's https domain are served from the APK's assets, which
    // is why home points at /assets/www/.
    val loader = WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
      .build()
    web = WebView(this)
    setContentView(web)

    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      setGeolocationEnabled(true)
      mediaPlaybackRequiresUserGesture = true
      allowFileAccess = false
      // Ignore the system font scale for page text so layouts never get force-enlarged.
      textZoom = 100
    }

    web.webViewClient = object : WebViewClient() {
      // The loader returns null for URLs it doesn't match, and WebView then fetches those from the
      // network as usual.
      override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(req.url)

      // Returning false keeps a navigation in the WebView. Every other branch returns true after
      // it has either loaded a rewritten URL or handed the URI to the system.
      override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val u = req.url
        // Our own assets origin stays in-WebView.
        if (u.host == "appassets.androidplatform.net") return false
        val p = u.path ?: ""
        // Links to the site's app pages and listings open inside the app.
        val isApp = (u.host == "app-site.example" || u.host == "www.app-site.example") &&
                    (p == "" || p == "/" || p.startsWith("/app"))
        val isListing = (u.host == "app-site.example" || u.host == "www.app-site.example") &&
                         p.matches(Regex("^/i/\\d+/?$"))
        // An app-page link is rewritten only when it carries a query or fragment. A bare app-page
        // link with neither falls through to the system viewer below.
        if (isApp && (u.encodedQuery != null || u.encodedFragment != null)) {
          view.loadUrl(withLink(u)); return true    // item / chat deep link
        }
        if (isListing) { view.loadUrl(withLink(u)); return true }  // /i/<id> → in-app listing
        // Everything else (tel:, mailto:, share links…) → system.
        try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
        return true
      }
    }

    // Native bridge exposed to the page as KLNative.
    web.addJavascriptInterface(object {
      // Bridge methods are called on a WebView background thread, so each UI or activity call is
      // posted with runOnUiThread.
      @JavascriptInterface fun share(text: String) {
        runOnUiThread {
          val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
          }
          try { startActivity(Intent.createChooser(i,"Share from Coastline Market")) } catch (_: Exception) {}
        }
      }
      @JavascriptInterface fun listen(lang: String) {
        // lang = Bcp47 code, e.g. "en-KE" / "sw-KE".
        runOnUiThread {
          val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask Bao")
          }
          // If no recogniser is installed, the launch throws and the page still gets a null reply,
          // the same as a cancelled recognition.
          try { listenVoice.launch(i) } catch (_: Exception) {
            web.evaluateJavascript("window.klVoice&&klVoice(null)", null)
          }
        }
      }
      // ── Text to speech — native engine, created on first use (see say()).
      @JavascriptInterface fun speak(text: String, lang: String) {
        runOnUiThread {
          // Engine setup is asynchronous, so the first text is spoken from the init callback, and
          // only once it reports SUCCESS. If init fails, that text is dropped.
          if (tts == null) { tts = TextToSpeech(this@MainActivity) { s -> if (s == TextToSpeech.SUCCESS) say(text, lang) } }
          else say(text, lang)
        }
      }
      @JavascriptInterface fun stopSpeaking() {
        runOnUiThread { tts?.stop() }
      }
      // Returns the token that setupPush stored under the key push, or an empty string until a
      // token has been saved.
      @JavascriptInterface fun pushToken(): String =
        getSharedPreferences("kl", Context.MODE_PRIVATE).getString("push", "") ?: ""
      // Home-screen widget data JSON pushed from the page → shared prefs → refresh.
      @JavascriptInterface fun widget(json: String) {
        try {
          // Length counts characters. An oversize payload is dropped silently and the widget keeps
          // its previous data.
          if (json.length < 6000) {   // refuse anything that could blow the prefs budget
          getSharedPreferences("kl", Context.MODE_PRIVATE).edit().putString("widget", json).apply()
          KlWidget.refresh(applicationContext) }
        } catch (_: Exception) {}
      }
      @JavascriptInterface fun hasWidget(): Boolean = true
      // Ask the user for notification permission (Android 13+).
      @JavascriptInterface fun askNotify() {
        runOnUiThread {
          // Below API 33 there is no runtime notification permission to request, and an already
          // granted permission also skips the dialog.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
              this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
          }
        }
      }
    }, "KLNative")

    web.webChromeClient = object : WebChromeClient() {
      // <input type=file> → Android files picker.
      override fun onShowFileChooser(
        view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
      ): Boolean {
        // A chooser still open from an earlier input is answered with null first, so that earlier
        // request ends as cancelled instead of waiting forever.
        fileCb?.onReceiveValue(null); fileCb = cb
        try {
          val accept = params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "image/*"
          pickFiles.launch(accept)
          return true
        } catch (e: Exception) { fileCb = null }
        // Reached only after a failed launch. Returning false tells WebView that no chooser is
        // showing, and fileCb was already cleared so the result handler won't touch it.
        return false
      }
      // Geolocation requests from the page.
      override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
        val have = ContextCompat.checkSelfPermission(this@MainActivity,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Permission is already held, so the prompt is answered at once without a dialog and
        // without retaining the decision.
        if (have) cb.invoke(origin, true, false)
        else {
          pendingGeo = origin to cb
          askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                     Manifest.permission.ACCESS_COARSE_LOCATION))
        }
      }
    }

    // Phone Back = go home / back inside the site; finally exit the app.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // Site-first back: a web overlay closes via klBack;
        // else close an open bottom sheet; else WebView history; else finish.
        web.evaluateJavascript(
          "(function(){if(window.klBack)return klBack();var s=document.querySelector('.sheet.on');if(s&&window.closeSheet){closeSheet();return 1}return 0})()"
        ) { r ->
          if (r == "1" || r == "true") return@evaluateJavascript
          if (web.canGoBack()) web.goBack() else finish()
        }
      }
    })

    // Deep link: the intent's data URI or its "link" extra.
    val link = intent?.data
      ?: intent?.getStringExtra("link")?.let { Uri.parse(it) }
    // On a fresh start the deep link decides the first page. After recreation the saved WebView
    // history is restored instead, and any link in the intent is ignored.
    if (savedInstanceState == null) web.loadUrl(if (link != null) withLink(link) else home)
    else web.restoreState(savedInstanceState)

    // Push setup is delayed so it doesn't get in the way of startup.
    web.postDelayed({ setupPush() }, 5000)
  }
  /**
   * Runs when the already-running activity receives another link. It loads the rewritten URI into
   * the existing WebView, and an intent with neither data nor a link extra changes nothing.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    (intent.data ?: intent.getStringExtra("link")?.let { Uri.parse(it) })?.let { web.loadUrl(withLink(it)) }
  }

  // Pick the engine locale from the requested lang; if unavailable, fall
  // back to Swahili for any sw-* tag, else to UK English.
  private fun say(text: String, lang: String) {
    // Does nothing if no engine has been created.
    val t = tts ?: return
    var loc = Locale.forLanguageTag(lang)
    // Any result below LANG_AVAILABLE means not even the base language is installed. For example,
    // an unavailable sw-KE falls back to plain sw, and an unavailable fr-FR falls back to UK
    // English.
    if (t.isLanguageAvailable(loc) < TextToSpeech.LANG_AVAILABLE)
      loc = if (lang.startsWith("sw")) Locale("sw") else Locale.UK
    t.language = loc
    // QUEUE_FLUSH cuts off anything still being spoken, so each call replaces the previous
    // utterance.
    t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "bao")
  }
  /**
   * saveState stores the back/forward list, so restoreState in onCreate can rebuild it after
   * recreation.
   */
  override fun onSaveInstanceState(o: Bundle) { super.onSaveInstanceState(o); web.saveState(o) }

  private fun setupPush() {
    PushService.channels(this)   // create channels BEFORE any notification
    if (FirebaseApp.getApps(this).isEmpty()) return   // no Firebase app configured
    // Same check as the bridge's askNotify, run on each delayed setup after onCreate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
    // If messaging is unavailable and this throws, no new token is stored, and pushToken keeps
    // returning whatever was saved before.
    try {
      // Store the FCM token so the page can read it via KLNative.pushToken().
      FirebaseMessaging.getInstance().token.addOnSuccessListener { s ->
        getSharedPreferences("kl", Context.MODE_PRIVATE).edit().putString("push", s).apply()
      }
    } catch (e: Exception) { }
  }

  /**
   * Releases the engine before the activity is destroyed. Nulling the field means a later speak()
   * would create a fresh engine.
   */
  override fun onDestroy() { tts?.shutdown(); tts = null; super.onDestroy() }
}
