package dev.fenravio.vitre.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Mounts a WebView that loads [VitreWebViewState.initialUrl] and publishes its controller in
 * [VitreWebViewState.controller] while it stays in composition.
 */
@Composable
public expect fun VitreWebView(
    state: VitreWebViewState,
    modifier: Modifier = Modifier,
)
