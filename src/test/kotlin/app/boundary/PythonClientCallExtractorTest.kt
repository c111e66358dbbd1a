/*
 * Runs the Python extractor over inline sources and checks the client calls it reports: library,
 * HTTP method, URL with holes, wrapper function and parameter, scope and line.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PythonClientCallExtractorTest {

    private val extractor = PythonClientCallExtractor()

    private fun calls(source: String) = extractor.callsIn("client.py", source)

    @Test
    fun `finds requests, session and httpx calls with constants inlined`() {
        val calls = calls(
            """
            BASE = "https://api.example.com"


            def fetch_user(user_id):
                return requests.get(f"{BASE}/users/{user_id}")


            class Store:
                def put(self, item_id):
                    self.session.request("PUT", "/items/{}".format(item_id))
                    self.session.delete("/items/%s" % item_id)
                    httpx.post(url=BASE + "/orders")

                def local(self):
                    INNER = "/inner"
                    requests.get(INNER)
            """.trimIndent(),
        )
        // Module-level BASE is inlined into both the f-string and the concatenation, but the
        // function-local INNER stays a hole. The wrapper is expected only where a URL hole comes
        // from a parameter, so the httpx call inside put expects null.
        assertEquals(
            listOf(
                "requests GET https://api.example.com/users/<user_id> fetch_user(user_id)",
                "session PUT /items/<item_id> put(item_id)",
                "session DELETE /items/<item_id> put(item_id)",
                "httpx POST https://api.example.com/orders null(null)",
                "requests GET <INNER> null(null)",
            ),
            calls.filter { it.isClientCall }.map { "${it.library} ${it.method} ${it.url()} ${it.wrapperFunction}(${it.wrapperParameter})" },
        )
        // calls[1] indexes the unfiltered list, and the expected line is 1-based after trimIndent,
        // counting the blank lines.
        assertEquals("Store.put" to 10, calls[1].enclosingScope to calls[1].startLine)
    }

    @Test
    fun `format and percent templates take positional, numbered and keyword arguments`() {
        val calls = calls(
            """
            # Ünïcödé before the calls 🚀
            requests.get("/a/{1}/{0}/{name}/{{x}}".format(first, second, name=n))
            requests.get("/b/%s/%d" % (one, two))
            requests.get("/c/%s/%s" % only)
            requests.request(verb, "/d")
            requests.request(method="patch", url="/e")
            """.trimIndent(),
        )
        // {1} and {0} pick positional arguments, {name} takes the keyword value and {{x}} gives
        // literal braces. A lone non-tuple fills only the first %s, a non-literal method stays
        // null, and a keyword method is upper-cased.
        assertEquals(
            listOf("GET /a/<second>/<first>/<n>/{x}", "GET /b/<one>/<two>", "GET /c/<only>/<%s>", "null /d", "PATCH /e"),
            calls.map { "${it.method} ${it.url()}" },
        )
    }
}
