/*
 * Loads one of the bundled legal pages (imprint, privacy or licenses) into a WebView, choosing the
 * German, French or English asset and a night or light stylesheet. The installed WebViewClient
 * hands phone, mail and web links to another app through an ACTION_VIEW intent instead of
 * following them inside the view.
 */
package de.lordetro.sst.mobileconnect

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

const val IMPRINT_CONTENT = "IMPRINT"
const val LICENSES_CONTENT = "LICENSES"
const val PRIVACY_CONTENT = "PRIVACY"

fun loadContent(activity: Activity?, webView: WebView, content: String, nightMode: Boolean? = null) {
    webView.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: ""
            // Returning true tells the WebView not to load the URL itself.
            return if (tryLoadingUrl(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        // opens phone, mail and web links outside of the web view
        fun tryLoadingUrl(url: String): Boolean {
            // The "http" prefix also matches "https" links.
            if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("http")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    activity?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.d("connect_app", "Loading $url failed due to $e")
                }
                // The link counts as handled even when no app could open it or activity is null,
                // so the WebView never navigates away.
                return true
            }
            return false
        }
    }
    var language = Locale.getDefault().language
    // Any other system language falls back to English, e.g. "es" gives "legal/imprint_en.html".
    if (language != "de" && language != "fr") language = "en"
    val file = when (content) {
        IMPRINT_CONTENT -> {
            "legal/imprint_$language.html"
        }
        PRIVACY_CONTENT -> {
            "legal/privacy_$language.html"
        }
        LICENSES_CONTENT -> {
            "legal/licenses_$language.html"
        }
        else -> {
            "legal/"
        }
    }
    var style = "legal/night/style.css"
    if (nightMode != null) {
        if (nightMode == false) {
            style = "legal/notnight/style.css"
        }
    } else if ((activity as MainActivity?)?.isAppInDarkMode() != true) {
        style = "legal/notnight/style.css"
    }
    val text = activity?.application?.assets?.open(file)?.bufferedReader()?.use { it.readText() }
    webView.loadDataWithBaseURL("file:///android_asset/legal", "<link rel=\"stylesheet\" href=\"$style\" /> $text", "text/html", "UTF-8", null)
}
