/*
 * Replaces the value of a page field that the caller locates by snapshot ref, CSS or XPath, inside
 * a chosen session and optionally under a lease. Arguments arrive as Args; act derives one locator
 * from them, hands it with the text and timeout to the page driver, and returns a reply built from
 * that same locator, which the text-tool base passes back unencoded.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import dev.fenravio.vitre.agent.PageToolReplies
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fills an input or textarea. It does not press Enter: a form is submitted by clicking its button.
 */
class TypeTool(driver: PageDriver) : VitrePageTextTool<TypeTool.Args>(
    driver, typeToken<Args>(), "type",
    "Replaces the value of an input or textarea with `text` and fires the input and change " +
        "events a page listens for. Does not press Enter — click the form's button, which a " +
        "`snapshot` will show you.",
) {
    /**
     * Only text is required; every locator, session and lease field defaults to null, and the wire
     * name for the wait is timeout_ms.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("The text to put in the field, replacing what is there.") val text: String,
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
        @SerialName("timeout_ms") @property:LLMDescription("How long to wait for the element (default 10000).") val timeoutMs: Long = 10000,
    ) : LocatorToolArgs

    override suspend fun act(args: Args, target: PageTarget): String {
        // The locator is derived once so the driver call and the reply describe the same element.
        val locator = args.locator()
        // timeoutMs is 10000 when the caller omits timeout_ms.
        driver.input(locator, args.text, args.timeoutMs, target)
        // The reply names the locator, not the typed text.
        return PageToolReplies.typed(locator)
    }
}
