/*
 * Runs a JavaScript expression supplied by a model against a page and returns the result as text.
 * Arguments arrive as the serializable Args, and act receives the script together with a
 * PageTarget. The expression is handed to PageDriver.evaluate, and an empty result is turned into
 * a readable note.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget
import kotlinx.serialization.Serializable

/**
 * The description steers the model toward the other tools and warns that only expressions parse,
 * so statements must be wrapped in an IIFE.
 */
public class EvaluateTool(
    driver: PageDriver,
) : VitrePageTextTool<EvaluateTool.Args>(
    driver,
    typeToken<Args>(),
    name = "evaluate",
    description = "Evaluates a JavaScript *expression* in the page and returns its value. " +
        // The script is evaluated as an expression, not run as a statement list; say so.
        "The escape hatch for what the other tools cannot express; " +
        "prefer them, since they resolve elements through the same guarded path. " +
        "Wrap statements in an IIFE — a bare statement list will not parse.",
) {

    /**
     * If the driver returns an empty string, a fixed sentence is sent instead, so the model never
     * receives a blank reply.
     */
    override suspend fun act(args: Args, target: PageTarget): String =
        driver.evaluate(args.script, target).ifEmpty { "(the expression produced no value)" }

    @Serializable
    public data class Args(
        @property:LLMDescription("A JavaScript expression, e.g. `document.title`.")
        val script: String,
        @property:LLMDescription(
            "Which WebView to act on. Omit it when there is only one — " +
                "`list_sessions` says how many there are.",
        )
        override val session: String? = null,
        @property:LLMDescription(
            "The lease from `acquire_lease`, if this call is part of a sequence " +
                "that must not be interleaved with another caller's.",
        )
        override val lease: String? = null,
    ) : PageToolArgs
}
