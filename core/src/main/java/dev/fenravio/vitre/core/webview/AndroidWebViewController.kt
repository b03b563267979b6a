/*
 * Adapts an Android WebView to WebViewController with coroutines. Every view call runs in a
 * main-thread scope through onMain, so close() can cancel all of them at once. The WebViewClient
 * set at construction replaces any earlier one. It injects the window.vitre shim as each page
 * starts and settles the pending navigate. A page's postMessage reaches the Bridge, which appends
 * the parsed object to the inbox, and awaitMessage removes the first object of the requested type.
 */
package dev.fenravio.vitre.core.webview

import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.resume

private const val BRIDGE = "VitreBridge"

// Gives every page `window.vitre.postMessage(message)`; the bridge object only takes strings.
private const val SHIM =
    "window.vitre={postMessage:function(m){$BRIDGE.post(JSON.stringify(m))}}"

/** Drives [webView]; build it on the main thread, which every call to the view then runs on. */
public class AndroidWebViewController(public val webView: WebView) : WebViewController {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val inbox = MutableStateFlow(emptyList<JsonObject>())
    /**
     * This is the deferred of the latest navigate. A new navigate replaces it, and the older one
     * then waits until its caller or close() cancels it.
     */
    private var load: CompletableDeferred<Unit>? = null

    init {
        webView.addJavascriptInterface(Bridge(), BRIDGE)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // The shim is injected for every page, since each new page starts with a fresh
                // window.
                view.evaluateJavascript(SHIM, null)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                load?.complete(Unit)
            }

            // The framework calls this form for main-frame failures only.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // With no navigate pending, load is null and the error is dropped.
                load?.completeExceptionally(PageLoadException("Could not load $failingUrl: $description"))
            }
        }
    }

    override suspend fun navigate(url: String): String = onMain {
        val done = CompletableDeferred<Unit>().also { load = it }
        webView.loadUrl(url)
        done.await()
        // This gives "" when the view has no title.
        webView.title.orEmpty()
    }

    override suspend fun evaluate(script: String): String = onMain {
        suspendCancellableCoroutine { c -> webView.evaluateJavascript(script) { c.resume(it) } }
    }

    override suspend fun postMessage(message: String) {
        // The message is embedded as a JSON string literal, so the event's data is exactly the
        // given string.
        evaluate("window.dispatchEvent(new MessageEvent('vitre',{data:${JsonPrimitive(message)}}))")
    }

    override suspend fun awaitMessage(type: String, timeoutMs: Long): String? = withTimeoutOrNull(timeoutMs) {
        // take runs on the current inbox and again on every change. The first matching object is
        // removed and returned, so two waits for one type get different messages.
        onMain { inbox.mapNotNull { take(type) }.first().toString() }
    }

    override fun close() {
        scope.cancel("controller closed")
    }

    /**
     * The lock makes the read-and-remove atomic against the bridge's append.
     */
    private fun take(type: String): JsonObject? = synchronized(inbox) {
        inbox.value.firstOrNull { (it["type"] as? JsonPrimitive)?.content == type }
            ?.also { inbox.value -= it }
    }

    // Runs on the main thread until done, or until the caller or close() cancels it.
    private suspend fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // Starting the block in the controller's scope lets close() cancel it. The finally cancels
        // it when the caller is cancelled or times out first.
        val call = scope.async(block = block)
        try {
            return call.await()
        } finally {
            call.cancel()
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun post(json: String) {
            // A JSON value that is not an object is ignored.
            val message = Json.parseToJsonElement(json) as? JsonObject ?: return
            synchronized(inbox) { inbox.value += message }
        }
    }
}
