/*
 * Runs a scripted series of agent tool calls: main launches the Example test under JUnit with
 * Robolectric, passing an optional page URL and calls file through system properties. The test
 * mounts one VitreWebView in a bare composition, registers its controller as session "main" with a
 * PageDriver, and builds a Koog ToolRegistry holding every page tool. It then reads one JSON
 * object per line, with a tool name and args. It runs that tool, then prints the call followed by
 * the indented reply or error.
 */
package dev.fenravio.vitre.example

import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.core.tools.annotations.InternalAgentToolsApi
import ai.koog.serialization.JSONObject
import ai.koog.serialization.kotlinx.KotlinxSerializer
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.LocalContext
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.compose.VitreWebView
import dev.fenravio.vitre.compose.VitreWebViewState
import dev.fenravio.vitre.compose.rememberVitreWebViewState
import dev.fenravio.vitre.koog.tools.AcquireLeaseTool
import dev.fenravio.vitre.koog.tools.AwaitMessageTool
import dev.fenravio.vitre.koog.tools.ClickTool
import dev.fenravio.vitre.koog.tools.EvaluateTool
import dev.fenravio.vitre.koog.tools.ExtractTool
import dev.fenravio.vitre.koog.tools.ListSessionsTool
import dev.fenravio.vitre.koog.tools.NavigateTool
import dev.fenravio.vitre.koog.tools.ReleaseLeaseTool
import dev.fenravio.vitre.koog.tools.SendMessageTool
import dev.fenravio.vitre.koog.tools.SnapshotTool
import dev.fenravio.vitre.koog.tools.TypeTool
import dev.fenravio.vitre.stubs.NoNodes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import java.io.File
import kotlin.system.exitProcess

/** Starts [Example] with Robolectric as the Android host: `[page URL] [calls file]`. */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // The arguments travel as properties because JUnit constructs Example itself and passes it
    // nothing.
    args.getOrNull(0)?.let { System.setProperty("vitre.example.page", it) }
    args.getOrNull(1)?.let { System.setProperty("vitre.example.calls", it) }
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { println(it.trace) }
    // Robolectric's main looper thread would keep the JVM alive.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The host's part: mount the view, register it with the driver, and run an agent's tool calls. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class Example {
    @OptIn(InternalAgentToolsApi::class)
    @Test
    fun run(): Unit = runBlocking {
        // With no arguments, page.html and calls.jsonl are read from the classpath.
        val page = System.getProperty("vitre.example.page") ?: javaClass.getResource("/page.html")!!.toString()
        val calls = System.getProperty("vitre.example.calls")?.let { File(it).readText() }
            ?: javaClass.getResource("/calls.jsonl")!!.readText()

        lateinit var state: VitreWebViewState
        withContext(Dispatchers.Main) {
            // The composition is never disposed, so the view and its controller stay live for the
            // whole run.
            Composition(NoNodes, Recomposer(Dispatchers.Main)).setContent {
                CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                    state = rememberVitreWebViewState(page)
                    VitreWebView(state)
                }
            }
        }
        val driver = PageDriver()
        // The controller must be published once setContent has returned, or the !! throws.
        driver.sessions.register("main", state.controller!!)
        val registry = ToolRegistry {
            tools(
                listOf(
                    ListSessionsTool(driver), AcquireLeaseTool(driver), ReleaseLeaseTool(driver), NavigateTool(driver),
                    ClickTool(driver), TypeTool(driver), ExtractTool(driver), EvaluateTool(driver),
                    SendMessageTool(driver), AwaitMessageTool(driver), SnapshotTool(driver),
                ),
            )
        }

        val json = KotlinxSerializer()
        // Blank lines are skipped, and each other line has the form {"tool": name, "args": {...}}.
        calls.lines().filter { it.isNotBlank() }.forEach { line ->
            val call = Json.parseToJsonElement(line).jsonObject
            val name = call.getValue("tool").jsonPrimitive.content
            // A line without args prints null here.
            println("> $name ${call["args"]}")
            // Any exception, whether from an unknown tool, bad args or the tool itself, becomes an
            // "error:" reply, and the remaining lines still run.
            val reply = try {
                val tool = registry.getTool(name)
                // The args go through their text form to become Koog's JSONObject, which is what
                // decodeArgs takes.
                val args = tool.decodeArgs(json.decodeJSONElementFromString(call["args"].toString()) as JSONObject, json)
                // The untyped execute and encode calls let one loop drive tools with different
                // argument and result types.
                tool.encodeResultToStringUnsafe(tool.executeUnsafe(args, ToolCallMetadata(emptyMap())), json)
            } catch (e: Exception) {
                "error: ${e.message}"
            }
            // Each reply line is indented two spaces beneath its call line.
            println(reply.prependIndent("  "))
        }
    }
}
