// Stand-in for the WebView's browser engine: a Robolectric shadow of android.webkit.WebView that
// hands pages and scripts to HtmlUnit. robolectric.properties beside it registers it for every
// Robolectric run. It renders nothing; only pages loaded through loadUrl reach the WebViewClient.
package dev.fenravio.vitre.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.serialization.json.JsonPrimitive
import java.net.HttpURLConnection
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.corejs.javascript.BaseFunction
import org.htmlunit.corejs.javascript.Context
import org.htmlunit.corejs.javascript.NativeObject
import org.htmlunit.corejs.javascript.Scriptable
import org.htmlunit.corejs.javascript.ScriptableObject
import org.htmlunit.html.HtmlPage
import org.htmlunit.util.NameValuePair
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
public class HtmlUnitWebViewShadow : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private val interfaces = mutableMapOf<String, Any>()
    private val client = WebClient().apply {
        // As in WebView, a script error or an HTTP error status does not fail the call.
        options.isThrowExceptionOnScriptError = false
        options.isThrowExceptionOnFailingStatusCode = false
        webConnection = UrlConnection
    }
    private val page get() = client.currentWindow.enclosedPage as? HtmlPage

    @Implementation
    override fun loadUrl(url: String) {
        val callbacks = webViewClient ?: WebViewClient()
        val error = try {
            // The page is fetched and its scripts are run on the calling thread before loadUrl
            // returns, while WebView's loadUrl returns at once and loads in the background.
            client.getPage<Page>(url)
            null
        } catch (e: Exception) {
            // WebView shows an error page in its place.
            client.getPage<Page>("about:blank")
            e
        }
        interfaces.forEach(::expose)
        main.post {
            callbacks.onPageStarted(view, url, null)
            if (error == null) {
                callbacks.onPageFinished(view, url)
            } else {
                // Every failure is reported as ERROR_CONNECT with the exception's text, whereas
                // WebView chooses the code by the kind of failure.
                @Suppress("DEPRECATION")
                callbacks.onReceivedError(view, WebViewClient.ERROR_CONNECT, error.toString(), url)
            }
        }
    }

    // The callback gets the JSON of the script's value, "null" when it has none or throws.
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val json = page?.executeJavaScript("JSON.stringify(eval(${JsonPrimitive(script)}))")?.javaScriptResult
        callback?.let { main.post { it.onReceiveValue((json as? CharSequence)?.toString() ?: "null") } }
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        interfaces[name] = obj
        // The object reaches the current page at once, whereas WebView exposes it only from the
        // next page load.
        expose(name, obj)
    }

    @Implementation
    override fun getUrl(): String? = client.currentWindow.enclosedPage?.url?.toString()

    @Implementation
    override fun getTitle(): String? = page?.titleText

    @Implementation
    override fun destroy() {
        client.close()
        super.destroy()
    }

    // Puts `name` on the page's window, with the object's @JavascriptInterface methods.
    private fun expose(name: String, obj: Any) {
        val window = page?.enclosingWindow?.getScriptableObject<Scriptable>() ?: return
        val js = NativeObject()
        obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.forEach { method ->
            // WebView calls them whatever the class's visibility.
            method.isAccessible = true
            ScriptableObject.putProperty(js, method.name, object : BaseFunction() {
                override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
                    val params = method.parameterTypes.mapIndexed { i, type -> Context.jsToJava(args.getOrNull(i), type) }
                    // The method runs on the thread that is evaluating the script, whereas WebView
                    // calls interface methods on a background thread of its own.
                    return method.invoke(obj, *params.toTypedArray())
                }
            })
        }
        ScriptableObject.putProperty(window, name, js)
    }
}

// HtmlUnit's own HTTP client clashes with the older Apache HTTP classes inside android-all, so
// http pages come over HttpURLConnection.
private object UrlConnection : WebConnection {
    override fun getResponse(request: WebRequest): WebResponse {
        val start = System.currentTimeMillis()
        val http = request.url.openConnection() as HttpURLConnection
        http.requestMethod = request.httpMethod.name
        request.additionalHeaders.forEach(http::setRequestProperty)
        val body = (if (http.responseCode < 400) http.inputStream else http.errorStream)?.use { it.readBytes() }
        val headers = http.headerFields.filterKeys { it != null }.flatMap { (k, vs) -> vs.map { NameValuePair(k, it) } }
        val data = WebResponseData(body ?: ByteArray(0), http.responseCode, http.responseMessage.orEmpty(), headers)
        return WebResponse(data, request, System.currentTimeMillis() - start)
    }

    override fun close() = Unit
}
