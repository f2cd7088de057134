/*
 * A WebView client for the dictionary description page. It shows the dicProgress view while pages
 * load and hides it when its count of running loads falls back to zero. Links open inside the same
 * WebView, SSL errors cancel the load, and page and HTTP errors are only logged. The newer
 * request-based callbacks pull out the URL or the error fields and pass them to the older
 * string-based callbacks, so both API levels run the same code.
 */
package com.manage

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity

import kotlin.math.max

class DescriptionWebViewClient(private val act: ZActivity): WebViewClient()
{
    // Number of page loads in progress; the progress view is hidden when it drops to zero.
    private var running = 0

    /**
     * On API 24 and later this overload receives the request object. It takes the URL string and
     * calls the string overload, so link clicks are counted the same way on every API level.
     */
    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return shouldOverrideUrlLoading(view, url)
    }

    /**
     * Loads the link in this same WebView and returns true to tell WebView the navigation is
     * already handled. The counter goes up and the progress view is shown for the new load.
     */
    override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
        running++
        view.loadUrl(urlNewString)
        val waitingProgress : View = act.findViewById(R.id.dicProgress)
        waitingProgress.visibility = View.VISIBLE
        return true
    }

    override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
        // max keeps the counter at 1 or more for loads that did not go through
        // shouldOverrideUrlLoading, such as loadUrl or loadDataWithBaseURL called elsewhere. The
        // matching onPageFinished can then bring it back to 0.
        running = max(running, 1)
        val waitingProgress : View = act.findViewById(R.id.dicProgress)
        waitingProgress.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        // For example, one link click sets running to 1, onPageStarted leaves it at 1, and this
        // decrement reaches 0 and hides the progress view.
        running--
        if (running == 0) {
            val waitingProgress: View = act.findViewById(R.id.dicProgress)
            waitingProgress.visibility = View.INVISIBLE
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        ELog.Log("wordinfo web ssl error ${error.toString()}")
        // cancel() stops the load instead of going ahead with the failed certificate.
        handler.cancel()
    }

    /**
     * Returning null lets WebView fetch every request itself.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
        return null
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl:String) {
        ELog.Log("wordinfo web on error $errorCode $description $failingUrl")
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
        val errorCode = error.errorCode
        val description = error.description.toString()
        val failingUrl = req.url.toString()
        onReceivedError(view, errorCode, description, failingUrl)
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        ELog.Log("wordinfo web on http error ${errorResponse.reasonPhrase}")
        // After logging, it leaves the rest to the base WebViewClient.
        super.onReceivedHttpError(view, request, errorResponse)
    }
}
