/*
 * Two helpers that size a WebView to fill its parent and turn on JavaScript and DOM storage.
 */
package dev.fenravio.vitre.core.webview

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebView

/** The view fills its parent. */
public fun WebView.applyVitreLayoutParams() {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}

/** Pages run scripts and keep DOM storage. */
@SuppressLint("SetJavaScriptEnabled")
public fun WebView.applyVitreWebSettings() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}
