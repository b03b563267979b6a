/*
 * Exposes a single-element read to the model as the `extract` tool and returns the driver's string
 * result. The model's arguments are decoded into Args through the type token passed to
 * VitrePageTextTool. act turns them into two driver inputs: a locator built from ref, css or
 * xpath, and an extraction source built from from and name. act also receives a PageTarget, which
 * it passes to driver.extract unchanged.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import dev.fenravio.vitre.agent.extractSourceFrom
import kotlinx.serialization.Serializable

/**
 * Reads text, an attribute, or a live DOM property of one element.
 */
class ExtractTool(driver: PageDriver) : VitrePageTextTool<ExtractTool.Args>(
    driver = driver,
    argsType = typeToken<Args>(),
    name = "extract",
    description = "Reads the text, an attribute, or a live DOM property of a single element. " +
        "For a field the user has typed in, use `from: \"property\"` with " +
        "`name: \"value\"` \u2014 the `value` *attribute* holds the markup's original value " +
        "and does not track typing. " +
        "For a list of results use `extract_rows`.",
) {
    /**
     * Every field is nullable and defaults to null, so the model may send any subset of them. ref,
     * css, xpath, session and lease override LocatorToolArgs, the type through which act obtains
     * args.locator(). The "text" default named in from's description is not set in this class: a
     * missing from reaches extractSourceFrom as null.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("Handle from a previous `snapshot` of the current page, e.g. \"e7\". Prefer this: it names an element you have actually seen, and fails loudly if the page has changed under you.")
        override val ref: String? = null,
        @property:LLMDescription("CSS selector. Use only when you know the page's markup \u2014 do not guess one; take a `snapshot` and use the `ref` it gives you instead.")
        override val css: String? = null,
        @property:LLMDescription("XPath expression, for what CSS cannot reach: matching on visible text (//button[normalize-space()='Add to cart']), walking up with ancestor::, or selecting an attribute as a node.")
        override val xpath: String? = null,
        @property:LLMDescription("\"text\" (default), \"attribute\" or \"property\".")
        val from: String? = null,
        @property:LLMDescription("Which attribute or property, when `from` is one of those.")
        val name: String? = null,
        @property:LLMDescription("Which WebView to act on. Omit it when there is only one \u2014 `list_sessions` says how many there are.")
        override val session: String? = null,
        @property:LLMDescription("The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved with another caller's.")
        override val lease: String? = null,
    ) : LocatorToolArgs

    /**
     * Kotlin evaluates arguments left to right, so args.locator() and then extractSourceFrom run
     * before driver.extract. If either throws, the page is never touched. from and name are passed
     * through unchecked here.
     */
    override suspend fun act(args: Args, target: PageTarget): String =
        driver.extract(args.locator(), extractSourceFrom(args.from, args.name), target)
}
