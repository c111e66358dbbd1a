/*
 * Checks the Java extractor on RestTemplate, OkHttp, WebClient and Retrofit calls. static final
 * constants are inlined, and String.format and formatted templates are expanded. The method comes
 * from the call name, an HttpMethod argument, a later builder call or an annotation.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HttpCallExtractorTest {

    private val extractor = HttpCallExtractor()

    private fun calls(source: String) = extractor.callsIn("Client.java", source)

    @Test
    fun `finds RestTemplate, OkHttp, WebClient and Retrofit calls with constants inlined`() {
        val calls = calls(
            """
            class Client {
                static final String BASE = "https://api.example.com";
                static final String USERS = BASE + "/users";

                User get(String id) {
                    return restTemplate.getForObject(USERS + "/" + id, User.class);
                }

                void change(String id) {
                    restTemplate.exchange(BASE + "/items/" + id, HttpMethod.PUT, entity, Void.class);
                    new Request.Builder().url(String.format("%s/orders/%s", BASE, id)).delete().build();
                    webClient.method(HttpMethod.PATCH).uri("/things");
                    webClient.get().uri("/x");
                    client.uri("/dropped");
                }
            }

            interface Api {
                @POST("/users")
                Call<User> create();

                @HTTP(method = "GET", path = "items/{id}")
                Call<Item> item(String id);
            }
            """.trimIndent(),
        )
        // getForObject implies GET, exchange takes its second argument, and OkHttp's delete()
        // after url sets DELETE. webClient.method(HttpMethod.PATCH) sets PATCH, and client.uri
        // alone yields no call. get and change each name themselves as wrapper because their URL
        // uses their first parameter, id.
        assertEquals(
            listOf(
                "resttemplate GET https://api.example.com/users/<id> get(id) false",
                "resttemplate PUT https://api.example.com/items/<id> change(id) false",
                "okhttp DELETE https://api.example.com/orders/<id> change(id) false",
                "webclient PATCH /things null(null) false",
                "webclient GET /x null(null) false",
                "retrofit POST /users null(null) false",
                "retrofit GET items/{id} null(null) true",
            ),
            calls.map { "${it.library} ${it.method} ${it.url()} ${it.wrapperFunction}(${it.wrapperParameter}) ${it.hasRelativePath}" },
        )
        // The scope is the class and the method, outermost first.
        assertEquals("Client.get", calls[0].enclosingScope)
        // The Retrofit call spans its annotation and the method declaration under it.
        assertEquals(19 to 20, calls[5].startLine to calls[5].endLine)
    }

    @Test
    fun `format templates expand around holes, with or without a leading locale`() {
        val calls = calls(
            """
            class C {
                void f(String id) {
                    restTemplate.getForObject(String.format(Locale.ROOT, "/a/%s/%d", id, n), String.class);
                    restTemplate.postForObject("/v2/%s".formatted(id), body, String.class);
                }
            }
            """.trimIndent(),
        )
        // A leading Locale.ROOT is skipped, so %s and %d take id and n. With formatted, the
        // receiver string is the template and the call's arguments fill it.
        assertEquals(
            listOf("GET /a/<id>/<n>", "POST /v2/<id>"),
            calls.filter { it.library == "resttemplate" }.map { "${it.method} ${it.url()}" },
        )
    }

    @Test
    fun `exchange takes its verb from the second argument`() {
        val calls = calls(
            """
            class C {
                void f() {
                    restTemplate.exchange("/a", HttpMethod.DELETE, entity, Void.class);
                    restTemplate.exchange("/b");
                }
            }
            """.trimIndent(),
        )
        // With no second argument, exchange leaves the method null instead of defaulting to GET.
        assertEquals(listOf("DELETE", null), calls.map { it.method })
    }
}
