package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.ToolBase
import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.agents.core.tools.ToolException
import ai.koog.serialization.TypeToken

import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.agent.PageDriverException
import dev.fenravio.vitre.agent.session.LeaseException
import dev.fenravio.vitre.agent.session.NoSuchSessionException

/**
 * Base for the Koog tools that wrap the Vitre [PageDriver]. It holds the driver and converts Vitre's
 * driver [PageDriverException] / session-lifecycle failures ([NoSuchSessionException], [LeaseException]) into Koog
 * [ToolException.ValidationFailure]s, so the agent sees a recoverable tool error rather than a crash.
 */
public abstract class VitreTool<TArgs : Any, TResult : Any>(
    protected val driver: PageDriver,
    argsType: TypeToken,
    resultType: TypeToken,
    name: String,
    description: String,
) : ToolBase<TArgs, TResult>(argsType, resultType, name, description) {

    protected abstract suspend fun run(args: TArgs, metadata: ToolCallMetadata): TResult

    /**
     * Final so subclasses implement only run and cannot skip the conversion below. Exceptions of
     * any other type propagate unchanged.
     */
    final override suspend fun execute(args: TArgs, metadata: ToolCallMetadata): TResult =
        try {
            run(args, metadata)
        } catch (e: PageDriverException) {
            throw ToolException.ValidationFailure(e.message)
        } catch (e: NoSuchSessionException) {
            // Falls back to a fixed text when the exception carries no message, so the agent still
            // gets a readable reason.
            throw ToolException.ValidationFailure(e.message ?: "No such session")
        } catch (e: LeaseException) {
            // Same fallback for lease failures, for example when a lease cannot be obtained or has
            // ended.
            throw ToolException.ValidationFailure(e.message ?: "Lease unavailable")
        }
}
