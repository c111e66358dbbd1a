package app.boundary

import com.c0x12c.boundary.http.ClientCall

/** Finds the outgoing HTTP client calls and the imports of one language's parsed files. */
interface CallExtractor {

    /** The parser id for [path] when this extractor handles it, else null. */
    fun languageOf(path: String): String?

    fun extractCalls(parsed: ParsedSource): List<ClientCall>

    /** Each imported local name mapped to where it comes from. */
    fun importMap(parsed: ParsedSource): Map<String, String>

    /** Each import alias mapped to the original name it renames. */
    fun importAliasMap(parsed: ParsedSource): Map<String, String> = emptyMap()
}
