/*
 * Checks the pair of import maps that five extractors build from a parsed source, each extractor's
 * language picked by the file extension. The first map keys each local name to where it comes
 * from, and the second maps each alias back to the imported name.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ImportsTest {

    /**
     * Both maps are read from the same parse result.
     */
    private fun imports(extractor: CallExtractor, path: String, source: String): Pair<Map<String, String>, Map<String, String>> {
        val parsed = extractor.parse(path, source)
        return extractor.importMap(parsed) to extractor.importAliasMap(parsed)
    }

    @Test
    fun `maps imported names to their source and aliases to the original name`() {
        // An aliased Kotlin import stores the full path under the alias, while the alias map keeps
        // only the simple original name.
        assertEquals(
            mapOf("Request" to "okhttp3.Request", "Http" to "io.ktor.client.HttpClient") to mapOf("Http" to "HttpClient"),
            imports(CallExtractor2(), "A.kt", "import okhttp3.Request\nimport io.ktor.client.HttpClient as Http\n"),
        )
        assertEquals(
            mapOf("List" to "java.util.List", "RestTemplate" to "org.springframework.web.client.RestTemplate") to emptyMap<String, String>(),
            imports(HttpCallExtractor(), "A.java", "import java.util.List;\nimport org.springframework.web.client.RestTemplate;\nclass A {}\n"),
        )
        // Named imports map to the module string exactly as written, relative path included.
        assertEquals(
            mapOf("axios" to "axios", "httpGet" to "./http", "post" to "./http") to mapOf("httpGet" to "get"),
            imports(HttpCallExtractor2(), "a.ts", "import axios from \"axios\";\nimport { get as httpGet, post } from \"./http\";\n"),
        )
        // The plain `import requests` adds no entry, so only from-imports appear.
        assertEquals(
            mapOf("HttpxClient" to "httpx", "get" to "httpx") to mapOf("HttpxClient" to "Client"),
            imports(PythonClientCallExtractor(), "a.py", "from httpx import Client as HttpxClient, get\nimport requests\n"),
        )
        // A Go import leaves both maps empty.
        assertEquals(
            emptyMap<String, String>() to emptyMap<String, String>(),
            imports(GoClientCallScanner(), "a.go", "package a\n\nimport \"net/http\"\n"),
        )
    }
}
