/*
 * Exposes the driver's outline of the page as an agent tool: the page tool base works from Args,
 * which carries the session and lease that PageToolArgs requires, and hands act a PageTarget. Act
 * passes that target to the driver, and the driver's text is the whole reply.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import kotlinx.serialization.Serializable

/** Outlines the page, giving each element the `ref` that the locator tools take. */
public class SnapshotTool(driver: PageDriver) : VitrePageTextTool<SnapshotTool.Args>(
    driver,
    typeToken<Args>(),
    name = "snapshot",
    description = "Lists the visible headings, text, links, buttons and form fields of the page, one a line, " +
        "each with its text or value and a `ref` such as \"e7\" for `click`, `type` and `extract`. " +
        "Take a new one when the page has changed: older refs then fail.",
) {
    /**
     * The refs in this text stay valid only until the page changes, so a locator given an older
     * ref fails until a new snapshot is taken.
     */
    override suspend fun act(args: Args, target: PageTarget): String = driver.snapshot(target)

    /**
     * Both fields default to null, so an empty JSON object decodes.
     */
    @Serializable
    public data class Args(
        @property:LLMDescription("Which WebView to act on. Omit it when there is only one — `list_sessions` says how many there are.")
        override val session: String? = null,
        @property:LLMDescription("The lease from `acquire_lease`, if this call is part of a sequence that must not be interleaved with another caller's.")
        override val lease: String? = null,
    ) : PageToolArgs
}
