package dev.fenravio.vitre.koog.tools

import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.TypeToken
import ai.koog.serialization.typeToken
import dev.fenravio.vitre.agent.PageDriver

/**
 * A [VitrePageTool] whose reply is the string it built. `encodeResultToString` passes it through
 * as is rather than encoding it as JSON.
 */
abstract class VitrePageTextTool<TArgs : PageToolArgs>(
    driver: PageDriver,
    argsType: TypeToken,
    name: String,
    description: String,
) : VitrePageTool<TArgs, String>(driver, argsType, typeToken<String>(), name, description) {
    /**
     * Encoding a String as JSON would quote and escape it. Returning it as is keeps the reply
     * plain text.
     */
    override fun encodeResultToString(result: String, serializer: JSONSerializer): String = result
}
