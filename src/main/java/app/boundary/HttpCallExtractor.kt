package app.boundary

import app.boundary.NodeUtils.containsHole
import app.boundary.NodeUtils.formatPieces
import app.boundary.NodeUtils.httpVerb
import app.boundary.NodeUtils.isConcatenation
import app.boundary.NodeUtils.looksLikeUrl
import app.boundary.NodeUtils.namedChildren
import app.boundary.NodeUtils.resolveConstants
import app.boundary.UrlPieceUtils.normalize
import com.c0x12c.boundary.http.ClientCall
import com.c0x12c.boundary.http.UrlPiece
import java.util.Locale

/**
 * [CallExtractor] for Java sources. It finds outgoing HTTP client calls and the file's
 * imports. Covered clients are RestTemplate-style clients, OkHttp and WebClient
 * builders, and Retrofit annotations.
 *
 * Syntax-only, one pass -- URL pieces are resolved from the source text. A same-file
 * `final` field constant is inlined as exact text. Everything else -- an unknown
 * constant, a method argument -- becomes a hole.
 */
class HttpCallExtractor : CallExtractor {

    override fun languageOf(fileName: String): String? =
        if (fileName.endsWith(".java")) "java" else null

    /**
     * With duplicate simple names, `toMap` keeps the last import.
     */
    override fun importMap(source: ParsedSource): Map<String, String> =
        source.root().descendants()
            .filter { isImportDeclaration(it) }
            .mapNotNull { importNameAndPath(source, it) }
            .toMap()

    override fun extractCalls(source: ParsedSource): List<ClientCall> {
        val root = source.root()
        // Each initializer is resolved against the `resolved` map, so a constant built from
        // another constant can inline it. Instance `final` fields count too, not only static ones.
        val fieldUrls = resolveConstants(
            root.descendants()
                .filter { isFinalField(source, it) }
                .flatMap { variableDeclarators(it) }
                .mapNotNull { fieldNameValue(source, it) }
                .toList()
        ) { value, resolved -> toUrlPieces(source, value, resolved) }
        return root.descendants().mapNotNull { node ->
            when (node.type) {
                "method_invocation" -> buildCall(source, node, fieldUrls)
                "annotation" -> buildAnnotationCall(source, node, fieldUrls)
                else -> null
            }
        }.toList()
    }

    private fun buildCall(
        source: ParsedSource,
        node: SyntaxNode,
        fieldUrls: Map<String, String>
    ): ClientCall? {
        val method = node.childByField("name")?.let { source.text(it) } ?: return null
        val receiver = node.childByField("object")?.let { source.text(it) }
        // Calls with no argument list or no arguments are never reported.
        val args = node.childByField("arguments")?.let { namedChildren(it) } ?: return null
        val firstArg = args.firstOrNull() ?: return null
        val pieces = toUrlPieces(source, firstArg, fieldUrls)
        // Only the last dotted segment is used, lowercased. `this.restTemplate` becomes
        // `resttemplate`.
        val client = receiver?.substringAfterLast('.')?.lowercase(Locale.ROOT)
        // Any receiver whose last segment contains "client", such as `httpClient`, is treated like
        // a RestTemplate.
        val isTemplate = client?.contains("resttemplate") == true || client?.contains("client") == true
        // This match is case-sensitive on the receiver text, for example `new Request.Builder()`.
        val isBuilderUrl = method == "url" && receiver?.contains("Builder") == true
        val isBuilderUri = method == "uri" && receiver != null
        // `exchange` maps to null but is still a key, so `in` accepts it. Its verb comes from the
        // second argument instead.
        val isTemplateVerb = isTemplate && method in VERB_BY_METHOD
        val wrapper = findWrapper(source, node, pieces)
        // A call is kept when a client pattern matched, the first argument looks like a URL, or
        // the URL uses the method's first parameter.
        if (!(isBuilderUrl || isBuilderUri || isTemplateVerb) && !looksLikeUrl(pieces) && wrapper == null) {
            return null
        }
        // A `.uri(...)` call is dropped entirely when no verb is found on its receiver chain.
        // Without a verb it is not treated as a client call.
        val uriVerb = if (isBuilderUri) (findVerbBefore(source, node, fieldUrls) ?: return null) else null
        val verbHint = when {
            // Calls made on the result of `.url(u)` are checked first, then the receiver chain.
            // With neither, the verb defaults to GET.
            isBuilderUrl -> findVerbAfter(source, node, fieldUrls) ?: findVerbBefore(source, node, fieldUrls) ?: "GET"
            isBuilderUri -> uriVerb
            isTemplateVerb && method == "exchange" -> {
                // exchange(url, HttpMethod.X, ...) -- the verb is the second argument.
                val verbSource = args.getOrNull(1)?.let { source.text(it) }
                // `HttpMethod.POST` gives POST. With a single argument the verb hint is null.
                verbSource?.substringAfterLast('.')?.let { httpVerb(it) }
            }
            isTemplateVerb -> VERB_BY_METHOD[method]
            else -> httpVerb(method)
        }
        // An unmatched call reports its own method name as the library.
        return ClientCall(
            startLine = node.startLine,
            endLine = node.endLine,
            library = if (isBuilderUrl) "okhttp" else if (isBuilderUri) "webclient" else if (isTemplateVerb) "resttemplate" else method,
            method = verbHint,
            urlPieces = pieces,
            isClientCall = isBuilderUrl || isBuilderUri || isTemplateVerb,
            enclosingScope = NodeUtils.enclosingScope(source, node),
            wrapperFunction = wrapper?.first,
            wrapperParameter = wrapper?.second
        )
    }

    /**
     * A Retrofit method annotation. It is either `@<VERB>("/path")` or
     * `@HTTP(method = ..., path = ...)`. The result is keyed by the annotation's HTTP
     * verb and its path.
     */
    private fun buildAnnotationCall(
        source: ParsedSource,
        node: SyntaxNode,
        fieldUrls: Map<String, String>
    ): ClientCall? {
        val name = node.childByField("name")?.let { source.text(it) } ?: return null
        val shortName = name.substringAfterLast('.')
        val args = node.childByField("arguments")?.let { namedChildren(it) } ?: emptyList()
        // Only annotations inside a method declaration are considered. Class-level annotations
        // yield null.
        val method = node.ancestors().firstOrNull { it.type == "method_declaration" } ?: return null
        return if (shortName == "HTTP") {
            // Both `method` and `path` must be given as named pairs, or no call is produced.
            val methodArg = args.firstOrNull { it.type == "element_value_pair" && it.childByField("key")?.let { key -> source.text(key) } == "method" }?.childByField("value") ?: return null
            val pathArg = args.firstOrNull { it.type == "element_value_pair" && it.childByField("key")?.let { key -> source.text(key) } == "path" }?.childByField("value") ?: return null
            // The method value must reduce to exactly one text piece.
            val verb = httpVerb((normalize(toUrlPieces(source, methodArg, fieldUrls)).singleOrNull() as? UrlPiece.Text)?.text) ?: return null
            val pieces = toUrlPieces(source, pathArg, fieldUrls)
            // The path counts as anchored only when its first piece is exact text starting with
            // `/`. `@GET("users")` or a path led by an unknown constant is flagged.
            val anchored = (normalize(pieces).firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') == true
            ClientCall(
                startLine = node.startLine,
                endLine = method.endLine,
                library = "retrofit",
                method = verb,
                urlPieces = pieces,
                isClientCall = true,
                enclosingScope = NodeUtils.enclosingScope(source, node),
                hasRelativePath = !anchored
            )
        } else if (shortName == shortName.uppercase()) {
            val verb = httpVerb(shortName) ?: return null
            // `@GET(value = "/x")` is unwrapped to its value. `@GET` with no arguments yields
            // null.
            val valueNode = args.firstOrNull()?.let { if (it.type == "element_value_pair") it.childByField("value") else it } ?: return null
            val pieces = toUrlPieces(source, valueNode, fieldUrls)
            val anchored = (normalize(pieces).firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') == true
            ClientCall(
                startLine = node.startLine,
                endLine = method.endLine,
                library = "retrofit",
                method = verb,
                urlPieces = pieces,
                isClientCall = true,
                enclosingScope = NodeUtils.enclosingScope(source, node),
                hasRelativePath = !anchored
            )
        } else {
            null
        }
    }

    /**
     * Walks up the chain of calls made on the result of `.url(url)` to the verb. Examples
     * are `.post(body)` and `.method("PUT", body)`.
     */
    private fun findVerbAfter(source: ParsedSource, node: SyntaxNode, fieldUrls: Map<String, String>): String? {
        var current = node
        while (true) {
            val parent = current.parent
            // The walk stops once the current expression is no longer the receiver of its parent,
            // for example when it is passed as an argument.
            if (parent == null || parent.type != "method_invocation" || parent.childByField("object") != current) return null
            val name = parent.childByField("name")?.let { source.text(it) }
            // The first verb-named call wins. In `.url(u).header(h, v).post(b)`, `header` is
            // skipped and POST is returned.
            httpVerb(name)?.let { return it }
            if (name == "method") {
                val arg = parent.childByField("arguments")?.let { namedChildren(it) }?.firstOrNull()
                // A `.method(...)` whose argument gives no verb does not stop the walk.
                arg?.let { resolveStringArg(source, it, fieldUrls) }?.let { return it }
            }
            current = parent
        }
    }

    /** Walks down the receiver chain of `webClient.method(HttpMethod.X).uri(url)` to the verb. */
    private fun findVerbBefore(source: ParsedSource, node: SyntaxNode, fieldUrls: Map<String, String>): String? {
        // The walk starts at the receiver, not the `.uri` call itself. In
        // `webClient.method(HttpMethod.PUT).uri(u)` it reaches `method` and returns PUT.
        var current = node.childByField("object")
        while (current != null && current.type == "method_invocation") {
            val obj = current
            val name = obj.childByField("name")?.let { source.text(it) }
            httpVerb(name)?.let { return it }
            if (name == "method") {
                val arg = obj.childByField("arguments")?.let { namedChildren(it) }?.firstOrNull()
                arg?.let { resolveStringArg(source, it, fieldUrls) }?.let { return it }
            }
            current = obj.childByField("object")
        }
        return null
    }

    // The verb passed to `.method(...)` can be a string literal or constant (`"POST"`).
    // Otherwise it is taken from the last segment of an `HttpMethod.X` reference.
    private fun resolveStringArg(source: ParsedSource, node: SyntaxNode, fieldUrls: Map<String, String>): String? {
        val literal = (normalize(toUrlPieces(source, node, fieldUrls)).singleOrNull() as? UrlPiece.Text)?.text
        // In `HttpMethod.PUT` the segment after the last dot is used, giving PUT.
        return httpVerb(literal)
            ?: httpVerb(source.text(node).substringAfterLast('.'))
    }

    // Returns the enclosing method's name and its first parameter's name.
    // This happens only when the URL pieces refer to that parameter.
    private fun findWrapper(source: ParsedSource, node: SyntaxNode, pieces: List<UrlPiece>): Pair<String, String>? {
        val method = node.ancestors().firstOrNull { it.type == "method_declaration" } ?: return null
        val params = method.childByField("parameters")?.children ?: return null
        // Only the first formal parameter is checked.
        val param = params.firstOrNull { it.type == "formal_parameter" } ?: return null
        val paramName = param.childByField("name")?.let { source.text(it) } ?: return null
        if (!containsHole(pieces, paramName)) return null
        val methodName = method.childByField("name")?.let { source.text(it) } ?: return null
        return methodName to paramName
    }

    /**
     * Resolves an expression to path/URL pieces. String literals resolve to exact
     * text, `+` concatenation joins recursively, and `String.format` / `.formatted`
     * become template + arg pieces. An identifier naming a resolved same-file constant
     * becomes its text. Anything else (an unknown constant, a field, a call) is a
     * [UrlPiece.Hole].
     */
    private fun toUrlPieces(source: ParsedSource, node: SyntaxNode, fieldUrls: Map<String, String>): List<UrlPiece> =
        when (node.type) {
            "string_literal" -> listOf(
                UrlPiece.Text(
                    namedChildren(node).joinToString("") {
                        // Only the backslash is dropped. `\"` gives `"` and `\\` gives `\`.
                        if (it.type == "escape_sequence") source.text(it).drop(1) else source.text(it)
                    }
                )
            )
            "binary_expression" -> if (isConcatenation(source, node)) {
                // `"/users/" + id` becomes `[Text("/users/"), Hole("id")]` unless `id` is a
                // resolved constant.
                namedChildren(node).flatMap { toUrlPieces(source, it, fieldUrls) }
            } else {
                // Non-concatenating binary expressions become a single hole holding their source
                // text.
                listOf(UrlPiece.Hole(source.text(node)))
            }
            "parenthesized_expression" -> namedChildren(node).firstOrNull()?.let { toUrlPieces(source, it, fieldUrls) }.orEmpty()
            "method_invocation" -> {
                val name = node.childByField("name")?.let { source.text(it) }
                val args = node.childByField("arguments")?.let { namedChildren(it) } ?: emptyList()
                // The template is tried first as the first argument, then as the second. For
                // `String.format(Locale.ROOT, "/a/%s", id)`, `Locale.ROOT` is not exact text, so
                // `"/a/%s"` becomes the template and the format args start at index 2.
                when {
                    // String.format(template, args...)
                    name == "format" && node.childByField("object")?.let { source.text(it) } == "String" ->
                        args.firstOrNull()?.let { normalize(toUrlPieces(source, it, fieldUrls)).singleOrNull() as? UrlPiece.Text }?.let { template ->
                            formatPieces(template.text, false, args.drop(1).map { toUrlPieces(source, it, fieldUrls) })
                        } ?: args.getOrNull(1)?.let { locale ->
                            // String.format(locale, template, args...)
                            normalize(toUrlPieces(source, locale, fieldUrls)).singleOrNull() as? UrlPiece.Text
                        }?.let { template ->
                            formatPieces(template.text, false, args.drop(2).map { toUrlPieces(source, it, fieldUrls) })
                        } ?: listOf(UrlPiece.Hole(source.text(node)))
                    // "template".formatted(args...)
                    name == "formatted" ->
                        node.childByField("object")?.let { normalize(toUrlPieces(source, it, fieldUrls)).singleOrNull() as? UrlPiece.Text }?.let { template ->
                            formatPieces(template.text, false, args.map { toUrlPieces(source, it, fieldUrls) })
                        } ?: listOf(UrlPiece.Hole(source.text(node)))
                    else -> listOf(UrlPiece.Hole(source.text(node)))
                }
            }
            "identifier" -> fieldUrls[source.text(node)]?.let { listOf(UrlPiece.Text(it)) } ?: listOf(UrlPiece.Hole(source.text(node)))
            else -> listOf(UrlPiece.Hole(source.text(node)))
        }

    private companion object {
        // RestTemplate method name to HTTP verb. `exchange` takes its verb from its
        // second argument (see [buildCall]).
        val VERB_BY_METHOD: Map<String, String?> = mapOf(
            "getForObject" to "GET", "getForEntity" to "GET",
            "postForObject" to "POST", "postForEntity" to "POST", "postForLocation" to "POST",
            "put" to "PUT", "patchForObject" to "PATCH", "delete" to "DELETE", "headForHeaders" to "HEAD",
            "exchange" to null,
        )

        /** A field declaration with a `final` modifier. */
        fun isFinalField(source: ParsedSource, node: SyntaxNode): Boolean =
            node.type == "field_declaration" && node.children.any { c ->
                c.type == "modifiers" && c.children.any { source.text(it) == "final" }
            }

        /** A field's `name = value` declarators (one per comma-separated declaration). */
        fun variableDeclarators(node: SyntaxNode): List<SyntaxNode> =
            node.children.filter { it.type == "variable_declarator" }

        /** The `(field name, initializer)` of one declarator, or null when either is missing. */
        fun fieldNameValue(source: ParsedSource, node: SyntaxNode): Pair<String, SyntaxNode>? =
            Pair(node.childByField("name")?.let { source.text(it) } ?: return null, node.childByField("value") ?: return null)

        /** Whether a node is an `import` declaration. */
        fun isImportDeclaration(node: SyntaxNode): Boolean = node.type == "import_declaration"

        /** An import declaration's `(simple name, dotted path)`, or null when it names nothing. */
        fun importNameAndPath(source: ParsedSource, node: SyntaxNode): Pair<String, String>? {
            // The dotted path is the import's first scoped_identifier / bare identifier.
            val path = namedChildren(node).firstOrNull { it.type == "scoped_identifier" || it.type == "identifier" }?.let { source.text(it) } ?: return null
            // `java.util.List` gives `("List", "java.util.List")`.
            return Pair(path.substringAfterLast('.'), path)
        }
    }
}
