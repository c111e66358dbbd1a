/*
 * Checks the Go scanner on net/http calls. Package-level constants are resolved into URLs, and
 * fmt.Sprintf templates are expanded into text and holes through their arguments.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GoClientCallScannerTest {

    private val scanner = GoClientCallScanner()

    private fun described(source: String) =
        scanner.callsIn("client.go", source).map { "${it.library} ${it.method} ${it.url()} ${it.wrapperFunction}(${it.wrapperParameter})" }

    @Test
    fun `finds net http calls with constants inlined and Sprintf expanded`() {
        val source = """
            package client

            const base = "https://api.example.com"

            func GetUser(id string) (*http.Response, error) {
            	return http.Get(base + "/users/" + id)
            }

            func (s *Service) Create(ctx context.Context, name string, id int) {
            	req, _ := http.NewRequestWithContext(ctx, http.MethodPost, fmt.Sprintf("%s/items/%s", base, name), nil)
            	del, _ := http.NewRequest("DELETE", fmt.Sprintf("%s/items/%d", base, id), nil)
            	s.httpClient.Post(base+"/orders", "application/json", body)
            	c.httpClient.Do(req)
            }
        """.trimIndent()
        // http.Get implies GET, while NewRequestWithContext and NewRequest take the verb from
        // their method argument. Each %s or %d takes the next Sprintf argument. Only GetUser
        // builds a URL from its first parameter, so only it is a wrapper; Create's first parameter
        // is ctx. Do(req) carries no URL of its own and adds no call.
        assertEquals(
            listOf(
                "net/http GET https://api.example.com/users/<id> GetUser(id)",
                "net/http POST https://api.example.com/items/<name> null(null)",
                "net/http DELETE https://api.example.com/items/<id> null(null)",
                "net/http POST https://api.example.com/orders null(null)",
            ),
            described(source),
        )
        val call = scanner.callsIn("client.go", source).first()
        // The scope is the bare function name, and the call starts on its return line.
        assertEquals("GetUser" to 6, call.enclosingScope to call.startLine)
    }

    @Test
    fun `constants declared in a function are not inlined`() {
        // A constant declared inside a function body is not resolved. It stays a hole named by its
        // identifier, and only the literal suffix becomes text.
        assertEquals(
            listOf("net/http GET <local>/x null(null)"),
            described(
                """
                package client

                func F() {
                	const local = "https://local.example.com"
                	http.Get(local + "/x")
                }
                """.trimIndent(),
            ),
        )
    }
}
