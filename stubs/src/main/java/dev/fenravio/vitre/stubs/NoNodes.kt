// Stand-in for the applier that Compose UI's host view gives a composition. The AndroidView
// stand-in emits no nodes, so there is nothing to apply.
package dev.fenravio.vitre.stubs

import androidx.compose.runtime.AbstractApplier

public object NoNodes : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit
    override fun insertBottomUp(index: Int, instance: Unit) = Unit
    override fun remove(index: Int, count: Int) = Unit
    override fun move(from: Int, to: Int, count: Int) = Unit
    override fun onClear() = Unit
}
