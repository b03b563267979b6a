package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.serialization.TypeToken

import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageTarget

/**
 * Base for the page-centric tools that act on a [PageTarget]. It resolves the Vitre target from the
 * lease in the args when one is given, otherwise from the ambient lease, then delegates to [act] — so each
 * concrete tool implements only its page action, while authentication is uniform here.
 */
public abstract class VitrePageTool<TArgs : PageToolArgs, TResult : Any>(
    driver: PageDriver,
    argsType: TypeToken,
    resultType: TypeToken,
    name: String,
    description: String,
) : VitreTool<TArgs, TResult>(driver, argsType, resultType, name, description) {

    protected abstract suspend fun act(args: TArgs, target: PageTarget): TResult

    override suspend fun run(args: TArgs, metadata: ToolCallMetadata): TResult {
        // An explicit lease in the args always wins over the ambient one. The ambient lookup
        // yields null when none is carried or its session differs, so the target may hold a null
        // lease.
        val lease = args.lease ?: ambientLease(args.session, metadata)
        return act(args, PageTarget(args.session, lease))
    }
}
