/*
 * Mounts two VitreWebViews in a bare composition on the main thread, drives them through the
 * controllers they publish, then disposes the composition and checks the teardown. The composition
 * uses NoNodes as its applier and the application as LocalContext, because no host view supplies
 * either. The good state loads an inline data page. The bad one points at localhost port 1, and
 * its controller must still evaluate scripts. After dispose, the state must hold no controller,
 * the view must be destroyed, and the old controller must refuse calls.
 */
package dev.fenravio.vitre.compose

import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.LocalContext
import dev.fenravio.vitre.core.webview.AndroidWebViewController
import dev.fenravio.vitre.stubs.NoNodes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class VitreWebViewTest {
    @Test
    fun mountsLoadsPublishesAndReleases(): Unit = runBlocking {
        val page = "data:text/html,<title>Vitre page</title><p>hi</p>"
        lateinit var good: VitreWebViewState
        lateinit var bad: VitreWebViewState
        val composition = withContext(Dispatchers.Main) {
            Composition(NoNodes, Recomposer(Dispatchers.Main)).apply {
                setContent {
                    CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                        good = rememberVitreWebViewState(page).also { VitreWebView(it) }
                        bad = rememberVitreWebViewState("http://localhost:1/").also { VitreWebView(it) }
                    }
                }
            }
        }
        val controller = good.controller!!
        // evaluate gives JSON, so the title string comes back quoted, while navigate gives the
        // bare title.
        assertEquals("\"Vitre page\"", controller.evaluate("document.title"))
        assertEquals("Vitre page", controller.navigate(page))
        assertEquals("3", bad.controller!!.evaluate("1 + 2"))

        // The view is taken before dispose, because afterwards the state no longer holds the
        // controller.
        val view = (controller as AndroidWebViewController).webView
        withContext(Dispatchers.Main) { composition.dispose() }
        assertNull(good.controller)
        assertTrue(shadowOf(view).wasDestroyCalled())
        // A call on the controller of a disposed view must end in CancellationException rather
        // than wait.
        assertThrows(CancellationException::class.java) { runBlocking { controller.evaluate("1") } }
    }
}
