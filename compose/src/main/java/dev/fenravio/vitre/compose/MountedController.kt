package dev.fenravio.vitre.compose

import dev.fenravio.vitre.core.webview.AndroidWebViewController

// Lives on the Main thread only: written in the AndroidView factory and
// read/closed in onRelease, both of which Compose runs on Main.
internal class MountedController {
    /**
     * Null until the factory runs, and again after onRelease closes it.
     */
    var controller: AndroidWebViewController? = null
}
