/*
 * Sets up a web view for a feed. Each of the three constructors runs the same setup, which turns
 * on JavaScript, installs a client that logs page-load and certificate errors, and sets a black
 * background. When a certificate error occurs, the client logs the error kind and the failing URL,
 * then decides whether the load continues or is cancelled.
 */
package de.lordetro.sst.mobileconnect.ui

import android.content.Context
import android.graphics.Color
import android.net.http.SslError
import android.util.AttributeSet
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class FeedWebView : WebView {
    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrS: AttributeSet) : super(context, attrS) {
        initialize()
    }

    constructor(context: Context, attrS: AttributeSet, defStyle: Int) : super(
        context,
        attrS,
        defStyle
    ) {
        initialize()
    }

    /**
     * Shared by every constructor, so a view built in code and one inflated from XML get the same
     * settings and client.
     */
    private fun initialize() {
        settings.javaScriptEnabled = true

        webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Load errors are only logged after the default handling runs.
                Log.e("connect_app", error.toString())
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // The issuer's organization name is read first so it is at hand for the decision
                // after the logging.
                val organization = error.certificate.issuedBy.oName
                // Each known primary error code gets its own log line, and any other code falls to
                // the generic message.
                when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> Log.i("connect_app", "Feed: SslError.SSL_NOTYETVALID")
                    SslError.SSL_EXPIRED -> Log.i("connect_app", "Feed: SslError.SSL_EXPIRED")
                    SslError.SSL_IDMISMATCH -> Log.i("connect_app", "Feed: SslError.SSL_IDMISMATCH")
                    SslError.SSL_UNTRUSTED -> Log.i("connect_app", "Feed: SslError.SSL_UNTRUSTED")
                    SslError.SSL_DATE_INVALID -> Log.i("connect_app", "Feed: SslError.SSL_DATE_INVALID")
                    SslError.SSL_INVALID -> Log.i("connect_app", "Feed: SslError.SSL_INVALID")
                    else -> Log.i("connect_app", "Feed: SslError: Not defined in SSL lib")
                }
                // The failing URL is logged for every certificate error, whatever its kind.
                Log.i("connect_app", "Feed Error URL: " + error.url)

                if (error.primaryError == SslError.SSL_UNTRUSTED && organization == "Example Audio Systems Ltd") {
                    if (url == error.url) {
                        handler.proceed()
                    } else handler.cancel()
                } else handler.cancel()
            }
        }
        setBackgroundColor(Color.BLACK)
    }

}
