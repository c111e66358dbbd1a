/*
 * Scans a parsed Python syntax tree for HTTP-like call expressions and turns each one into a
 * ClientCall whose URL is split into known text and unresolved holes. extractCalls first collects
 * module-level `name = value` assignments and passes them to NodeUtils.resolveConstants, which
 * builds a constant map. It then sends every call node through buildClientCall, which uses
 * resolveUrlPieces against that map. resolveUrlPieces recursively handles f-strings, str.format, %
 * formatting, concatenation and parentheses, and falls back to a Hole holding the source text. The
 * two import maps are read independently from `from ... import` statements.
 */
package app.boundary

import com.c0x12c.boundary.http.ClientCall
import com.c0x12c.boundary.http.UrlPiece

/**
 * Python plugin: extracts HTTP client calls and imported names from a parsed Python source.
 */
class PythonClientCallExtractor : CallExtractor {

    override fun languageOf(path: String): String? =
        if (path.endsWith(".py")) "python" else null

    override fun extractCalls(source: ParsedSource): List<ClientCall> {
        // Only direct children of the root are scanned, so assignments inside functions or classes
        // never become constants; an expression statement is unwrapped to its first child so that
        // a bare assignment is seen.
        val assignments = NodeUtils.namedChildren(source.root())
            .mapNotNull { stmt ->
                if (stmt.type == "expression_statement") NodeUtils.namedChildren(stmt).firstOrNull() else stmt
            }
            .filter { it.type == "assignment" }
            .mapNotNull { assign ->
                val left = assign.child("left")
                // Targets such as `a, b = ...` or `obj.x = ...` are skipped; only plain
                // identifiers become constants.
                if (left?.type != "identifier") return@mapNotNull null
                val name = source.text(left) ?: return@mapNotNull null
                name to (assign.child("right") ?: return@mapNotNull null)
            }
        // The callback resolves each right-hand side with resolveUrlPieces, using the map it is
        // handed as the environment.
        val env = NodeUtils.resolveConstants(assignments) { node, e ->
            resolveUrlPieces(source, node, e)
        }
        // descendants reaches calls at any depth, including nested calls inside arguments, and
        // each call is judged on its own.
        return source.root().descendants()
            .filter { it.type == "call" }
            .mapNotNull { buildClientCall(source, it, env) }
            .toList()
    }

    /**
     * Each imported name, or its alias when present, maps to its module; with duplicate keys,
     * toMap keeps the last pair.
     */
    override fun importMap(source: ParsedSource): Map<String, String> =
        source.root().descendants()
            .filter { it.type == "import_from_statement" }
            .flatMap { importsFromModule(source, it) }
            .toMap()

    /**
     * Only aliased imports contribute, mapping alias to original name; a later duplicate alias
     * overwrites an earlier one.
     */
    override fun importAliasMap(source: ParsedSource): Map<String, String> =
        source.root().descendants()
            .filter { it.type == "import_from_statement" }
            .flatMap { aliasPairsOf(source, it) }
            .toMap()

    private fun buildClientCall(source: ParsedSource, call: SyntaxNode, urlArgs: Map<String, String>): ClientCall? {
        val function = call.child("function") ?: return null
        // For `get(u)` the name is "get"; for `requests.get(u)` it is the attribute "get".
        val methodName = when (function.type) {
            "identifier" -> source.text(function)
            "attribute" -> function.child("attribute")?.let { source.text(it) }
            else -> null
        }
        if (methodName == null) return null
        // Bare-name calls have no object, so clientModule is null and the call can never count as
        // a client request.
        val clientModule = function.child("object")?.let { source.text(it) }

        val argListNode = call.child("arguments") ?: return null
        val argList = NodeUtils.namedChildren(argListNode)

        val positionalArgs = argList.filter {
            it.type != "keyword_argument" && it.type != "dictionary_splat" && it.type != "list_splat"
        }
        fun kwarg(name: String) = findKeywordArgValue(argList, source, name)

        // A known HTTP client module, or a receiver whose name looks like a client or session.
        val isLikelyClient = clientModule in HTTP_CLIENT_MODULES
            || clientModule?.substringAfterLast('.')?.lowercase()?.let { "client" in it || "session" in it } ?: false
        // `requests.get(u)` qualifies through the module set; `self.http_session.post(u)`
        // qualifies because the last segment "http_session" contains "session".
        val isRequestMethod = isLikelyClient && (NodeUtils.httpVerb(methodName) != null || methodName == "request")

        // In `requests.request("GET", u)` the URL is the second positional argument; in every
        // other case it is the first, with a `url=` keyword as the fallback.
        val urlArg = if (isRequestMethod && methodName == "request") positionalArgs.getOrNull(1) ?: kwarg("url") else positionalArgs.firstOrNull() ?: kwarg("url")
        if (urlArg == null) return null

        val urlArgPieces = resolveUrlPieces(source, urlArg, urlArgs)
        val handler = findHandlerParam(source, call, urlArgPieces)
        // Calls that are neither client requests nor handler-backed are kept only when their URL looks like one.
        if (!isRequestMethod && !NodeUtils.looksLikeUrl(urlArgPieces) && handler == null) return null

        // For `.request`, the verb comes from the first positional argument or `method=`, and
        // counts only if it normalizes to one Text piece; otherwise httpVerb receives null.
        val method = if (isRequestMethod && methodName == "request") {
            val methodArg = positionalArgs.firstOrNull() ?: kwarg("method")
            methodArg?.let { arg ->
                NodeUtils.httpVerb(
                    (UrlPieceUtils.normalize(resolveUrlPieces(source, arg, urlArgs)).singleOrNull() as? UrlPiece.Text)?.text
                )
            }
        } else NodeUtils.httpVerb(methodName)

        // The `!!` holds because isRequestMethod implies clientModule matched the set or passed
        // the null-safe check. The reported client is the receiver's last dotted segment, for
        // example "session" for `self.session`.
        return ClientCall(
            call.startLine,
            call.endLine,
            if (isRequestMethod) clientModule!!.substringAfterLast('.') else methodName,
            method,
            urlArgPieces,
            isRequestMethod,
            NodeUtils.enclosingScope(source, call),
            wrapperFunction = handler?.first,
            wrapperParameter = handler?.second
        )
    }

    /** Finds the enclosing function and its first parameter (other than self/cls) when the URL
     *  contains that parameter as a hole; returns the function name and the parameter name. */
    private fun findHandlerParam(
        source: ParsedSource,
        call: SyntaxNode,
        urlArgPieces: List<UrlPiece>
    ): Pair<String, String>? {
        // The innermost enclosing function wins when definitions are nested.
        val fn = call.ancestors().firstOrNull { it.type == "function_definition" } ?: return null
        // Typed or defaulted parameters keep their identifier as a child; a parameter without a
        // direct identifier child maps to "" and is skipped below.
        val paramNames = fn.child("parameters")?.let { NodeUtils.namedChildren(it) }
            ?.map { p ->
                if (p.type == "identifier") source.text(p)
                else p.children.firstOrNull { it.type == "identifier" }?.let { source.text(it) } ?: ""
            }
            ?: return null
        // Only the first eligible parameter is tested, so a URL built from the second parameter
        // yields no handler.
        val param = paramNames.firstOrNull { it != "self" && it != "cls" && it.isNotEmpty() }
            ?: return null
        if (!NodeUtils.containsHole(urlArgPieces, param)) return null
        val fnNameNode = fn.child("name") ?: return null
        val fnName = source.text(fnNameNode) ?: return null
        return fnName to param
    }

    private fun resolveUrlPieces(source: ParsedSource, node: SyntaxNode, urlArgs: Map<String, String>): List<UrlPiece> = when (node.type) {
            "identifier" -> {
                // A name found in the constant map becomes Text; otherwise it stays a Hole named
                // after the identifier.
                val resolved = urlArgs[source.text(node)]
                if (resolved != null) listOf(UrlPiece.Text(resolved)) else listOf(UrlPiece.Hole(source.text(node)))
            }
            "string" -> NodeUtils.namedChildren(node).flatMap { child ->
                when (child.type) {
                    "string_content" -> listOf(UrlPiece.Text(source.text(child)))
                    "interpolation" -> child.child("expression")?.let { resolveUrlPieces(source, it, urlArgs) } ?: listOf(UrlPiece.Hole(source.text(child)))
                    "escape_sequence" -> listOf(UrlPiece.Text(source.text(child).drop(1)))
                    else -> emptyList()
                }
            }
            "call" -> {
                val function = node.child("function")
                // Only `<expr>.format(...)` is expanded, and only when its receiver normalizes to
                // a single Text piece.
                val isFormat = function?.type == "attribute" && function.child("attribute")?.let { source.text(it) } == "format"
                val template = function?.child("object")?.let { resolveUrlPieces(source, it, urlArgs) }
                    ?.let { (UrlPieceUtils.normalize(it).singleOrNull() as? UrlPiece.Text)?.text }
                val argList = node.child("arguments")?.let { NodeUtils.namedChildren(it) } ?: emptyList()
                val positional = argList.filter {
                    it.type != "keyword_argument" && it.type != "dictionary_splat" && it.type != "list_splat"
                }
                val pos = positional.map { resolveUrlPieces(source, it, urlArgs) }
                val kws = argList.filter { it.type == "keyword_argument" }.mapNotNull { kv ->
                    val name = source.text(kv.child("name") ?: return@mapNotNull null) ?: return@mapNotNull null
                    val value = kv.child("value") ?: return@mapNotNull null
                    name to resolveUrlPieces(source, value, urlArgs)
                }.toMap()
                // Any other call, such as `build(u)`, becomes one Hole holding the whole call
                // text.
                if (isFormat && template != null) NodeUtils.formatPieces(template, true, pos, kws) else listOf(UrlPiece.Hole(source.text(node)))
            }
            "concatenated_string" -> NodeUtils.namedChildren(node).flatMap { resolveUrlPieces(source, it, urlArgs) }
            "binary_operator" -> when {
                NodeUtils.isConcatenation(source, node) -> NodeUtils.namedChildren(node).flatMap { resolveUrlPieces(source, it, urlArgs) }
                // The `%` operator is recognised by its unnamed operator token rather than by the
                // node type.
                node.children.any { !it.isNamed && source.text(it) == "%" } -> {
                    val template = node.child("left")?.let { resolveUrlPieces(source, it, urlArgs) }
                        ?.let { (UrlPieceUtils.normalize(it).singleOrNull() as? UrlPiece.Text)?.text }
                    val right = node.child("right")
                    // A tuple on the right spreads into positional values; any other single value
                    // counts as one positional value.
                    val pos = when (right?.type) {
                        "tuple" -> NodeUtils.namedChildren(right).map { resolveUrlPieces(source, it, urlArgs) }
                        null -> emptyList()
                        else -> listOf(resolveUrlPieces(source, right, urlArgs))
                    }
                    if (template != null) NodeUtils.formatPieces(template, false, pos) else listOf(UrlPiece.Hole(source.text(node)))
                }
                else -> listOf(UrlPiece.Hole(source.text(node)))
            }
            "parenthesized_expression" -> NodeUtils.namedChildren(node).firstOrNull()?.let { resolveUrlPieces(source, it, urlArgs) } ?: emptyList()
            else -> listOf(UrlPiece.Hole(source.text(node)))
        }

    companion object {
        private val HTTP_CLIENT_MODULES = setOf("requests", "httpx")

        /**
         * Returns the value node of the first keyword argument with a matching name; keyword
         * arguments without a name node are passed over.
         */
        private fun findKeywordArgValue(argList: List<SyntaxNode>, source: ParsedSource, argName: String): SyntaxNode? = argList
            .firstOrNull { kv -> kv.type == "keyword_argument" && source.text(kv.child("name") ?: return@firstOrNull false) == argName }
            ?.child("value")

        private fun aliasPairsOf(source: ParsedSource, node: SyntaxNode): Sequence<Pair<String, String>> = node.childrenByField("name")
            .asSequence()
            .filter { it.type == "aliased_import" }
            .mapNotNull { aliased ->
                val alias = aliased.child("alias")?.let { source.text(it) } ?: return@mapNotNull null
                val original = aliased.child("name")?.let { source.text(it) } ?: return@mapNotNull null
                alias to original
            }

        private fun importsFromModule(source: ParsedSource, node: SyntaxNode): Sequence<Pair<String, String>> {
            // A statement without module text contributes nothing.
            val module = node.child("module_name")?.let { source.text(it) } ?: return emptySequence()
            // `from m import a, b as c` yields `a -> m` and `c -> m`.
            return node.childrenByField("name").asSequence().mapNotNull { child ->
                when (child.type) {
                    "dotted_name" -> source.text(child) to module
                    "aliased_import" -> child.child("alias")?.let { source.text(it) }?.let { it to module }
                    else -> null
                }
            }
        }
    }
}
