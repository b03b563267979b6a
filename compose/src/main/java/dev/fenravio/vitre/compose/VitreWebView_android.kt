/*
 * Hosts a WebView in Compose. The factory builds and configures the view, wraps it in a
 * controller, starts loading the state's initial URL and then publishes the controller through the
 * state. A remembered MountedController keeps the same controller, so onRelease can still close it
 * after clearing state.controller, and then destroys the view.
 */
package dev.fenravio.vitre.compose

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import dev.fenravio.vitre.core.webview.AndroidWebViewController
import dev.fenravio.vitre.core.webview.PageLoadException
import dev.fenravio.vitre.core.webview.applyVitreLayoutParams
import dev.fenravio.vitre.core.webview.applyVitreWebSettings
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

private const val TAG = "VitreWebView"

@Composable
public actual fun VitreWebView(
    state: VitreWebViewState,
    modifier: Modifier,
) {
    // This scope is cancelled when the composable leaves composition, which also cancels an
    // initial navigation that is still pending.
    val scope = rememberCoroutineScope()
    // Remembered separately from the state, so release still reaches the controller that this view
    // created.
    val mounted = remember { MountedController() }
    AndroidView(
        factory = { context ->
            val view = WebView(context)
            view.applyVitreLayoutParams()
            view.applyVitreWebSettings()
            val controller = AndroidWebViewController(view)
            mounted.controller = controller
            // Undispatched: the initial navigation starts synchronously,
            // running up to its first suspension point before launch returns.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Only PageLoadException is caught and logged; any other exception escapes the
                // coroutine.
                try {
                    controller.navigate(state.initialUrl)
                } catch (e: PageLoadException) {
                    Log.w(TAG, "initial load of ${state.initialUrl} failed", e)
                }
            }
            state.controller = controller
            view
        },
        modifier = modifier,
        onRelease = { webView ->
            // Clear shared state before tearing the view down so nothing
            // reaches an already-closed controller through `state.controller`.
            state.controller = null
            mounted.controller?.close()
            mounted.controller = null
            webView.destroy()
        },
    )
}
