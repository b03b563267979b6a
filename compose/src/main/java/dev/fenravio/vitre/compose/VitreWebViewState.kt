/*
 * Holds the URL a web view first loads, plus its controller, which is null until the view exists
 * and again after release.
 */
package dev.fenravio.vitre.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dev.fenravio.vitre.core.webview.WebViewController

@Stable
public class VitreWebViewState internal constructor(
    public val initialUrl: String,
) {
    public var controller: WebViewController? by mutableStateOf(null)
        internal set
}

/**
 * Keyed on initialUrl, so changing the URL yields a fresh state whose controller starts out null.
 */
@Composable
public fun rememberVitreWebViewState(initialUrl: String = "about:blank"): VitreWebViewState =
    remember(initialUrl) { VitreWebViewState(initialUrl) }
