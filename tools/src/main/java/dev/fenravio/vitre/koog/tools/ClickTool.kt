/*
 * Exposes a "click" tool to a language model: Args, deserialized from the call, names an element
 * by ref, CSS or XPath and carries an optional session, lease and timeout; act turns those into
 * one locator, has the driver click it on the given target, and returns reply text built from that
 * same locator.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import dev.fenravio.vitre.agent.PageToolReplies
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class ClickTool(driver: PageDriver) : VitrePageTextTool<ClickTool.Args>(
    driver = driver,
    argsType = typeToken<Args>(),
    name = "click",
    description = "Clicks an element, waiting for it to appear first. Fails if it never does, rather than reporting a click that landed on nothing.",
) {
    override suspend fun act(args: Args, target: PageTarget): String {
        // The locator is computed once and reused, so the reply names exactly what was clicked.
        val sel = args.locator()
        // If this call throws, act ends before building the reply, so no success text is returned.
        driver.click(sel, args.timeoutMs, target)
        return PageToolReplies.clicked(sel)
    }

    /**
     * Every field has a default, so callers send only what they use; timeoutMs arrives as
     * "timeout_ms", defaulting to 10000.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("Handle from a previous `snapshot` of the current page, e.g. \"e7\". Prefer this: it names an element you have actually seen, and fails loudly if the page has changed under you.")
        override val ref: String? = null,
        @property:LLMDescription("CSS selector. Use only when you know the page's markup — do not guess one; take a `snapshot` and use the `ref` it gives you instead.")
        override val css: String? = null,
        @property:LLMDescription("XPath expression, for what CSS cannot reach: matching on visible text (//button[normalize-space()='Add to cart']), walking up with ancestor::, or selecting an attribute as a node.")
        override val xpath: String? = null,
        @property:LLMDescription("Which WebView to act on. Omit it when there is only one — `list_sessions` says how many there are.")
        override val session: String? = null,
        @property:LLMDescription("The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved with another caller's.")
        override val lease: String? = null,
        @property:LLMDescription("How long to wait for the element (default 10000).")
        @SerialName("timeout_ms") val timeoutMs: Long = 10000,
    ) : LocatorToolArgs
}
