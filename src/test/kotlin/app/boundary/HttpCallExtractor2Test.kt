/*
 * Checks the JavaScript and TypeScript extractor on fetch, axios, WebSocket, EventSource and arrow
 * functions that build URLs. It covers how the method is chosen, how ternaries collapse, and how
 * builder calls are inlined with their arguments and default parameters.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HttpCallExtractor2Test {

    private val extractor = HttpCallExtractor2()

    private fun described(path: String, source: String) =
        extractor.callsIn(path, source).map { "${it.library} ${it.method} ${it.url()} ${it.wrapperFunction}(${it.wrapperParameter})" }

    @Test
    fun `finds fetch, axios, WebSocket, EventSource and URL builders in TypeScript and TSX`() {
        val source = """
            const BASE = "/api";
            const userUrl = (id) => `${'$'}{BASE}/users/${'$'}{id}`;
            const apiUrl = (path) => `https://api.example.com/${'$'}{path}`;

            export async function load(id) {
              await fetch(`${'$'}{BASE}/items/${'$'}{id}`, { method: "POST" });
              await axios.get(userUrl(id));
              await axios({ url: "/orders", method: "delete" });
              new WebSocket("wss://example.com/socket");
              new EventSource("/events");
            }
        """.trimIndent()
        // apiUrl is reported as a call of its own with library url and no method, and its absolute
        // origin is shown as <origin>. userUrl(id) is inlined into the axios call and is also
        // listed on its own. WebSocket reports WS as its method. Calls appear in source order.
        assertEquals(
            listOf(
                "url null <origin>/<path> apiUrl(path)",
                "fetch POST /api/items/<id> load(id)",
                "axios GET /api/users/<id> load(id)",
                "userUrl GET <id> load(id)",
                "axios DELETE /orders null(null)",
                "WebSocket WS wss://example.com/socket null(null)",
                "EventSource GET /events null(null)",
            ),
            described("api.ts", source),
        )
        val calls = extractor.callsIn("api.ts", source)
        assertEquals("load", calls[1].enclosingScope)
        // The fetch call sits on one line inside load.
        assertEquals(6 to 6, calls[1].startLine to calls[1].endLine)

        val tsx = """
            export function Button() {
              const onClick = () => fetch("/api/x");
              return <button onClick={onClick}>Go</button>;
            }
        """.trimIndent()
        // The .tsx path is read with JSX allowed. A fetch inside an arrow held by a const names no
        // wrapper.
        assertEquals(listOf("fetch GET /api/x null(null)"), described("Button.tsx", tsx))
    }

    @Test
    fun `the method comes from the name, the options, a spread in them, or defaults to GET`() {
        val calls = extractor.callsIn(
            "app.js",
            """
            axios.post("/a", { method: "PUT" });
            fetch("/b", { method: "PATCH" });
            fetch("/c", { ...api.delete() });
            fetch("/d", { ...opts });
            fetch("/e");
            fetch("/f", { headers });
            """.trimIndent(),
        )
        // axios.post's name beats the PUT in its options, and a spread of api.delete() gives
        // DELETE. A spread of an unknown object leaves the method null and not defaulted. Options
        // with no method, or no options at all, default to GET and set methodDefaulted.
        assertEquals(
            listOf("POST" to false, "PATCH" to false, "DELETE" to false, null to false, "GET" to true, "GET" to true),
            calls.map { it.method to it.methodDefaulted },
        )
    }

    @Test
    fun `a ternary collapses to its path when its branches only vary the query, else by a known condition`() {
        val calls = extractor.callsIn(
            "app.js",
            """
            const ON = "yes";
            const OFF = "";
            fetch("/list" + (sorted ? "?sort=asc" : ""));
            fetch(ON ? "/on" : "/off");
            fetch(OFF ? "/on" : "/off");
            fetch(flag ? "/same" : "/same");
            fetch(flag ? "/x" : "/y");
            """.trimIndent(),
        )
        // Branches that differ only by a query collapse to the path, and equal branches collapse
        // to that one value. A condition that is a known constant picks its branch: ON picks /on
        // and OFF picks /off. An unknown condition becomes one hole holding the whole ternary's
        // source text.
        assertEquals(
            listOf("/list", "/on", "/off", "/same", "<flag ? \"/x\" : \"/y\">"),
            calls.map { it.url() },
        )
    }

    @Test
    fun `a builder call is inlined with its arguments and defaults`() {
        val calls = extractor.callsIn(
            "app.js",
            """
            const PREFIX = "/v1";
            const itemUrl = (id, kind = "all") => PREFIX + "/items/" + kind + "/" + id;
            axios.get(itemUrl(itemId));
            axios.get(itemUrl("7", "new"));
            """.trimIndent(),
        )
        // A missing kind takes its default "all" and the unknown itemId stays a hole. Literal
        // arguments inline fully.
        assertEquals(listOf("/v1/items/all/<itemId>", "/v1/items/new/7"), calls.map { it.url() })
    }
}
