/*
 * Checks the Kotlin call extractor on source text, reading each found call back as library,
 * method, URL, wrapper and source positions. The cases cover OkHttp request builders, Ktor client
 * calls and Retrofit annotations. Top-level string constants are inlined into the URLs.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CallExtractor2Test {

    private val extractor = CallExtractor2()

    private fun calls(source: String) = extractor.callsIn("Api.kt", source)

    @Test
    fun `finds OkHttp, Ktor and Retrofit calls with constants inlined`() {
        val calls = calls(
            """
            private val BASE = "https://api.example.com"
            private val USERS = "${'$'}BASE/users"

            class Repo(private val client: HttpClient) {
                fun load(id: String) {
                    val local = "/local"
                    Request.Builder().url("${'$'}USERS/${'$'}id").post(body).build()
                    Request.Builder().url(BASE).build()
                    client.get("${'$'}BASE/items")
                    client.request("${'$'}BASE/items/${'$'}id") { method = HttpMethod.Delete }
                    client.get(local)
                }
            }

            interface Api {
                @GET("/users/{id}")
                fun user(id: String): User

                @HTTP(method = "PATCH", path = "users/{id}")
                fun patch(id: String): User
            }
            """.trimIndent(),
        )
        // BASE and USERS are top-level and resolved in order, so USERS already includes BASE when
        // the first call uses it. local is declared inside the function and stays a hole. Only
        // URLs that use load's parameter id name load as wrapper. Ktor get defaults to GET, while
        // request takes DELETE from its lambda.
        assertEquals(
            listOf(
                "okhttp POST https://api.example.com/users/<id> load(id)",
                "okhttp GET https://api.example.com null(null)",
                "ktor-client GET https://api.example.com/items null(null)",
                "ktor-client DELETE https://api.example.com/items/<id> load(id)",
                "ktor-client GET <local> null(null)",
                "retrofit GET /users/{id} null(null)",
                "retrofit PATCH users/{id} null(null)",
            ),
            calls.map { "${it.library} ${it.method} ${it.url()} ${it.wrapperFunction}(${it.wrapperParameter})" },
        )
        // Only the Retrofit path users/{id} lacks a leading slash. A hole such as <local> does not
        // count as relative.
        assertEquals(listOf(false, false, false, false, false, false, true), calls.map { it.hasRelativePath })
        // The scope joins the class and function names, outermost first.
        assertEquals("Repo.load", calls[0].enclosingScope)
        assertEquals(7 to 7, calls[0].startLine to calls[0].endLine)
        // A Retrofit call spans its annotation and the function the annotation sits on.
        assertEquals(16 to 17, calls[5].startLine to calls[5].endLine)
    }

    @Test
    fun `the OkHttp method named after url wins over one named before it`() {
        val calls = calls(
            """
            fun f() {
                Request.Builder().put(body).url("/a").delete().build()
                Request.Builder().put(body).url("/b").build()
                Request.Builder().url("/c").method("HEAD", null).build()
            }
            """.trimIndent(),
        )
        // A verb call after url wins: /a gets DELETE, not PUT. /b keeps the PUT written before
        // url. method("HEAD", null) gives the verb as a string.
        assertEquals(listOf("DELETE", "PUT", "HEAD"), calls.map { it.method })
    }

    @Test
    fun `Retrofit HTTP takes method and path by name in any order, or by position`() {
        val calls = calls(
            """
            interface Api {
                @HTTP(path = "/a", method = "PUT")
                fun a(): Unit

                @HTTP("OPTIONS", "b")
                fun b(): Unit

                @Get("/ignored")
                fun c(): Unit
            }
            """.trimIndent(),
        )
        // Named @HTTP arguments are read by name in any order; positional ones are read as method,
        // then path. @Get is not Retrofit's @GET, so the third function yields no call.
        assertEquals(listOf("PUT /a false", "OPTIONS b true"), calls.map { "${it.method} ${it.url()} ${it.hasRelativePath}" })
    }
}
