// Stand-in for Compose UI's AndroidView, which no registry here serves for Android. On the real
// Compose runtime it makes the view once, when it enters composition, and hands that view to
// onRelease when it leaves. It lays out and draws nothing.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * The modifier is ignored here, while Compose UI's AndroidView applies it to the view's layout
 * node.
 */
@Composable
public fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) { onDispose { onRelease(view) } }
}
