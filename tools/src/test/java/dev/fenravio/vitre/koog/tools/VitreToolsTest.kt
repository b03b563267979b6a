/*
 * Drives each Vitre page tool through a Koog ToolRegistry as an agent would: JSON argument text is
 * decoded by the tool, executed with optional call metadata, and the result is encoded back to
 * text. Every tool shares one PageDriver, and openPage registers a single WebView as session
 * `main` and loads the bundled test page before each test. Successful replies are compared word
 * for word. Validation failures are caught and their messages compared, so these tests pin down
 * the exact wording an agent sees, including lease blocking and expiry.
 */
package dev.fenravio.vitre.koog.tools

import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.agents.core.tools.ToolException
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.core.tools.annotations.InternalAgentToolsApi
import ai.koog.serialization.JSONObject
import ai.koog.serialization.kotlinx.KotlinxSerializer
import android.webkit.WebView
import dev.fenravio.vitre.agent.PageDriver
import dev.fenravio.vitre.core.webview.AndroidWebViewController
import dev.fenravio.vitre.core.webview.applyVitreWebSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/**
 * In instrumentation-test looper mode, the main looper runs on its own thread, so runBlocking on
 * the test thread can wait on work sent to Dispatchers.Main.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class VitreToolsTest {
    /**
     * Loaded from the test classpath; the `!!` stops the run at once if the page is missing. The
     * URL string is used both to navigate and inside the expected replies.
     */
    private val page = javaClass.getResource("/page.html")!!.toString()
    private val driver = PageDriver()
    /**
     * Every tool gets the same driver, so the sessions and leases one tool creates are seen by all
     * the others.
     */
    private val registry = ToolRegistry {
        tools(
            listOf(
                ListSessionsTool(driver), AcquireLeaseTool(driver), ReleaseLeaseTool(driver), NavigateTool(driver),
                ClickTool(driver), TypeTool(driver), ExtractTool(driver), EvaluateTool(driver), SendMessageTool(driver),
                AwaitMessageTool(driver), SnapshotTool(driver),
            ),
        )
    }
    private val json = KotlinxSerializer()

    // As an agent calls a tool: args decoded by the tool, executed, the reply encoded.
    @OptIn(InternalAgentToolsApi::class)
    private suspend fun call(tool: String, args: String = "{}", metadata: Map<String, Any> = emptyMap()): String {
        val t = registry.getTool(tool)
        // Each args string must parse to a JSON object. The tool's own decoder then builds its
        // Args, so defaults and field names are checked just as in a real agent call.
        val decoded = t.decodeArgs(json.decodeJSONElementFromString(args) as JSONObject, json)
        // The metadata map reaches the tool as ToolCallMetadata; this is how ambientLease supplies
        // a lease without putting it in the args.
        return t.encodeResultToStringUnsafe(t.executeUnsafe(decoded, ToolCallMetadata(metadata)), json)
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that succeeds fails
     * the test. The empty string after it only gives the try its String type. Other exception
     * types pass through uncaught.
     */
    private suspend fun failure(tool: String, args: String): String = try {
        call(tool, args)
        fail("$tool $args did not fail")
        ""
    } catch (e: ToolException.ValidationFailure) {
        e.message!!
    }

    /**
     * The lease id is taken as the second space-separated word of the acquire_lease reply, so that
     * reply must keep the id in that position.
     */
    private suspend fun lease(args: String = "{}") = call("acquire_lease", args).split(" ")[1]

    @Before
    fun openPage(): Unit = runBlocking {
        // The WebView is created on the main dispatcher because Android requires WebView objects
        // to be made on the main thread.
        val controller = withContext(Dispatchers.Main) {
            AndroidWebViewController(WebView(RuntimeEnvironment.getApplication()).apply { applyVitreWebSettings() })
        }
        // With `main` as the only session, calls that leave out `session` resolve to it.
        driver.sessions.register("main", controller)
        assertEquals("Loaded $page, titled \"Vitre tools\".", call("navigate", """{"url":"$page"}"""))
    }

    @Test
    fun navigateFailsReadably(): Unit = runBlocking {
        assertTrue(failure("navigate", """{"url":"http://localhost:1/"}""").startsWith("Could not load http://localhost:1/"))
    }

    @Test
    fun listSessions(): Unit = runBlocking {
        assertEquals("Open sessions: main.", call("list_sessions"))
    }

    @Test
    fun clickTypeAndExtract(): Unit = runBlocking {
        assertEquals("Typed into css `#who`.", call("type", """{"css":"#who","text":"Ada"}"""))
        assertEquals("Changed to Ada", call("extract", """{"css":"#out"}"""))
        assertEquals("Ada", call("extract", """{"css":"#who","from":"property","name":"value"}"""))
        // The property still reads the typed "Ada", but the attribute keeps its markup value,
        // because typing changes the live DOM value and not the HTML attribute.
        assertEquals("orig", call("extract", """{"xpath":"//input","from":"attribute","name":"value"}"""))
        assertEquals("Clicked xpath `//button`.", call("click", """{"xpath":"//button"}"""))
        assertEquals("Sent", call("extract", """{"css":"#out"}"""))
        // The short timeout_ms keeps this lookup of a missing element from waiting long before it
        // fails.
        assertEquals("No element matches css `#gone`.", failure("click", """{"css":"#gone","timeout_ms":200}"""))
    }

    @Test
    fun evaluate(): Unit = runBlocking {
        assertEquals("Vitre tools", call("evaluate", """{"script":"document.title"}"""))
        // An object result comes back as compact JSON. `undefined` gives a placeholder sentence,
        // and a script error is turned into a validation failure that names the missing
        // identifier.
        assertEquals("""{"a":[1,true]}""", call("evaluate", """{"script":"({a: [1, true]})"}"""))
        assertEquals("(the expression produced no value)", call("evaluate", """{"script":"undefined"}"""))
        assertTrue(failure("evaluate", """{"script":"missing.x"}""").contains("missing"))
    }

    @Test
    fun messages(): Unit = runBlocking {
        assertEquals("Posted to the page.", call("send_message", """{"message":"hi"}"""))
        assertEquals("Got hi", call("extract", """{"css":"#out"}"""))
        call("click", """{"css":"#go"}""")
        assertEquals("""{"id":"m1","type":"sent","payload":"orig"}""", call("await_message", """{"type":"sent"}"""))
        // The one message was taken by the wait before.
        assertEquals("No `sent` message came within 200 ms.", failure("await_message", """{"type":"sent","timeout_ms":200}"""))
    }

    @Test
    fun snapshotRefs(): Unit = runBlocking {
        // Refs are numbered e1, e2 and so on, one element a line, in the order they are listed.
        assertEquals(
            "e1 heading \"Order\"\ne2 input \"orig\"\ne3 button \"Send\"\ne4 text \"Waiting\"",
            call("snapshot"),
        )
        call("click", """{"ref":"e3"}""")
        assertEquals("Sent", call("extract", """{"ref":"e4"}"""))
        call("navigate", """{"url":"$page"}""")
        // Navigating again to the same page is enough to make e3 invalid, even though the same
        // button exists again.
        assertEquals("The page holds no ref `e3`: take a new `snapshot`.", failure("click", """{"ref":"e3"}"""))
    }

    @Test
    fun locatorAndSourceErrors(): Unit = runBlocking {
        val exactlyOne = "Give exactly one of `ref`, `css` and `xpath`."
        assertEquals(exactlyOne, failure("click", "{}"))
        assertEquals(exactlyOne, failure("extract", """{"css":"h1","xpath":"//h1"}"""))
        assertEquals("`from: \"attribute\"` needs `name`.", failure("extract", """{"css":"h1","from":"attribute"}"""))
        assertEquals(
            "`from` is \"text\", \"attribute\" or \"property\", not \"html\".",
            failure("extract", """{"css":"h1","from":"html"}"""),
        )
    }

    @Test
    fun sessionResolution(): Unit = runBlocking {
        // Adds a second session, `other`, taken from the `main` entry, so two names are open and
        // leaving out `session` becomes ambiguous.
        driver.sessions.register("other", driver.sessions.run { call("main", null) { it } })
        assertEquals("Several WebViews are open (main, other): name one in `session`.", failure("evaluate", """{"script":"1"}"""))
        assertEquals("No session `nope`. Open: main, other.", failure("evaluate", """{"script":"1","session":"nope"}"""))
        assertEquals("1", call("evaluate", """{"script":"1","session":"other"}"""))
        driver.sessions.unregister("main")
        driver.sessions.unregister("other")
        // With no sessions left, list_sessions still answers normally, while a page tool fails.
        assertEquals("No WebView is open.", call("list_sessions"))
        assertEquals("No WebView is open.", failure("evaluate", """{"script":"1"}"""))
    }

    @Test
    fun ambientLease(): Unit = runBlocking {
        val id = lease()
        val ambient = mapOf(VITRE_LEASE_METADATA_KEY to id, VITRE_LEASE_SESSION_METADATA_KEY to "main")
        // The ambient lease is read from metadata only when the args give no lease and its session
        // matches the target.
        assertEquals("2", call("evaluate", """{"script":"2"}""", ambient))
        // An explicit lease wins over the ambient one.
        assertTrue(failure("evaluate", """{"script":"2","lease":"bogus"}""").startsWith("Lease bogus does not hold"))
        // An ambient lease of another session is ignored, so the call waits behind the lease.
        val elsewhere = ambient + (VITRE_LEASE_SESSION_METADATA_KEY to "other")
        // withTimeoutOrNull returns null when the call is still waiting after 300 ms, which shows
        // the ambient lease was not applied.
        assertNull(withTimeoutOrNull(300) { call("evaluate", """{"script":"2","session":"main"}""", elsewhere) })
    }

    @Test
    fun leaseBlocksUntilReleasedOrExpired(): Unit = runBlocking {
        val first = lease()
        // The second acquire runs on the IO dispatcher so it can block while this coroutine goes
        // on. Its ttl_ms lets this lease end by itself 300 ms after it is granted.
        val second = async(Dispatchers.IO) { lease("""{"ttl_ms":300}""") }
        delay(300)
        // After 300 ms the second acquire has still not finished, which shows acquire waits while
        // the first lease is held.
        assertFalse(second.isCompleted)
        assertEquals("Released lease $first.", call("release_lease", """{"lease":"$first"}"""))
        val id = withTimeout(5000) { second.await() }
        // This acquire can only succeed once the second lease has run out its 300 ms ttl, so it
        // also covers expiry.
        assertTrue(call("acquire_lease").contains(" ms. Pass it as `lease`"))
        // An expired lease and an id that was never given produce the same reply.
        assertEquals("Lease $id is not active: it has ended or was never given.", call("release_lease", """{"lease":"$id"}"""))
        assertEquals("Lease nope is not active: it has ended or was never given.", call("release_lease", """{"lease":"nope"}"""))
    }
}
