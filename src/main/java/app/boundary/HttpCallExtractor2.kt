/*
 * Finds outgoing HTTP, WebSocket and EventSource calls and URL-building functions in a parsed
 * JavaScript or TypeScript syntax tree, and reports each as a ClientCall whose URL is split into
 * literal Text pieces and unresolved Hole pieces. extractCalls makes three passes. It first
 * collects top-level const declarators and single-expression path-builder functions. It then
 * resolves string constants and binds uniquely named path expressions. Finally it walks every node
 * and dispatches on node type. All URL evaluation goes through the toUrlPieces extension, which
 * reads a ScopeBindings of constants, function definitions and piece bindings. importMap and
 * importAliasMap separately map imported local names to module sources and aliases to original
 * names.
 */
package app.boundary

import com.c0x12c.boundary.http.ClientCall
import com.c0x12c.boundary.http.UrlPiece

/**
 * Holds no instance state; the name sets and the helpers that need no scope live in the companion
 * object.
 */
class HttpCallExtractor2 : CallExtractor {

    /**
     * Matches the extension case-insensitively, so "App.TSX" gives "tsx"; a path with no dot
     * compares its whole lowercased text and, like any unlisted extension, yields null.
     */
    override fun languageOf(path: String): String? = when (path.substringAfterLast('.').lowercase()) {
        "ts", "mts", "cts" -> "typescript"
        "tsx" -> "tsx"
        "js", "mjs", "cjs", "jsx" -> "javascript"
        else -> null
    }

    /**
     * The passes must run in this order: piece bindings are evaluated against the resolved
     * constants, and the final walk needs both.
     */
    override fun extractCalls(parsed: ParsedSource): List<ClientCall> {
        // Keeps only const declarators that are outside every function and have a plain identifier
        // name and an initializer; destructuring patterns are dropped by keyValuePair, and
        // duplicate names stay in the list.
        val constDeclarators = parsed.root()
            .descendants()
            .filter { isConstDeclarator(parsed, it) }
            .filter(::isOutsideFunction)
            .mapNotNull { keyValuePair(parsed, it) }
            .toList()

        // Definitions come from the whole file, nested ones included; when two share a name, toMap
        // keeps the later one.
        val allFunctionDefs = collectFunctionDefs(parsed)

        // The callback evaluates each declarator against the constants known so far, with the
        // function definitions available so that calls to path builders are inlined.
        val constants = NodeUtils.resolveConstants(constDeclarators) { node, known ->
            node.toUrlPieces(parsed, ScopeBindings(known, allFunctionDefs))
        }

        // Names declared exactly once that are not plain constants may still be bound to a path expression
        val uniqueNames = constDeclarators
            .groupingBy { it.first }
            .eachCount()
            .filter { it.value == 1 }
            .keys
        // Mutable, and the same instance is passed into each ScopeBindings in the loop, so a
        // declarator can expand an earlier binding: after const base = `/api/${v}`, const users =
        // `${base}/users` becomes Text("/api/"), Hole("v"), Text("/users").
        val pieceBindings = HashMap<String, List<UrlPiece>>()
        for ((name, node) in constDeclarators) {
            // A name that appears twice, or one already resolved to a plain string, is skipped.
            if (name in uniqueNames && !constants.containsKey(name)) {
                val pieces = node.toUrlPieces(parsed, ScopeBindings(constants, allFunctionDefs, pieceBindings)).normalized()
                // Only path-shaped values are bound: `/api/${id}` qualifies, but `${host}/api`
                // does not, so that identifier still evaluates to a Hole.
                if ((pieces.firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') == true) {
                    pieceBindings[name] = pieces
                }
            }
        }

        val scopeBindings = ScopeBindings(constants, allFunctionDefs, pieceBindings)

        // Each node yields at most one call, chosen by its type. Arrow functions and function
        // declarations are examined as possible URL builders rather than as calls.
        return parsed.root()
            .descendants()
            .mapNotNull {
                when (it.type()) {
                    "new_expression" -> constructorCall(parsed, it, scopeBindings)
                    "call_expression" -> callFromCallExpression(parsed, it, scopeBindings)
                    "arrow_function", "function_declaration" -> callFromFunctionBody(parsed, it, scopeBindings)
                    else -> null
                }
            }
            .toList()
    }

    /**
     * Maps each imported local name to its module source text; if a name is imported twice, toMap
     * keeps the later entry.
     */
    override fun importMap(parsed: ParsedSource): Map<String, String> =
        parsed.root()
            .descendants()
            .filter(::isImportStatement)
            .flatMap { importPairs(parsed, it) }
            .toMap()

    /**
     * Maps each alias to the name it renames, as in import { a as b } giving b to a; specifiers
     * without an alias are skipped.
     */
    override fun importAliasMap(parsed: ParsedSource): Map<String, String> =
        parsed.root()
            .descendants()
            .filter(::isImportSpecifierNode)
            .mapNotNull { aliasedImport(parsed, it) }
            .toMap()

    /**
     * Each entry maps a function name to its parameters (name with optional default node) and its
     * single body expression.
     */
    private fun collectFunctionDefs(parsed: ParsedSource): Map<String, Pair<List<Pair<String, SyntaxNode?>>, SyntaxNode>> {
        return parsed.root()
            .descendants()
            .mapNotNull { functionDefEntry(parsed, it) }
            .toMap()
    }

    /**
     * Returns the declared name and its initializer node, or null when the name is a pattern such
     * as { a } or when there is no initializer.
     */
    private fun keyValuePair(
        parsed: ParsedSource,
        node: SyntaxNode,
    ): Pair<String, SyntaxNode>? {
        val name = node.childByField("name") ?: return null
        if (name.type() != "identifier") return null

        val key = parsed.textOf(name)
        val value = node.childByField("value") ?: return null
        return key to value
    }

    private fun constructorCall(
        parsed: ParsedSource,
        node: SyntaxNode,
        scope: ScopeBindings,
    ): ClientCall? {
        // Matching is on the exact callee text, so only a bare WebSocket or EventSource
        // constructor is recognised.
        val callee = node.childByField("constructor") ?: return null
        val calleeText = parsed.textOf(callee)

        val constructorMethod = when (calleeText) {
            "WebSocket" -> "WS"
            "EventSource" -> "GET"
            else -> return null
        }

        val args = node.childByField("arguments") ?: return null
        val argList = NodeUtils.namedChildren(args)
        // A constructor call without arguments produces no call.
        val urlArg = argList.firstOrNull() ?: return null

        val urlPieces = urlArg.toUrlPieces(parsed, scope)
        // The wrapper fields stay null unless the URL contains the enclosing function's first
        // parameter as a hole.
        val (urlParam, param) = resolveUrlParam(parsed, node, urlPieces) ?: (null to null)
        return ClientCall(
            startLine = node.startLine,
            endLine = node.endLine,
            library = calleeText,
            method = constructorMethod,
            urlPieces = urlPieces,
            isClientCall = true,
            enclosingScope = NodeUtils.enclosingScope(parsed, node),
            wrapperFunction = urlParam,
            wrapperParameter = param,
        )
    }

    /**
     * Detects URL builder functions whose body is one expression, or one return, of a template or
     * concatenation containing "://". The enclosing function's first parameter must appear as a
     * hole. The call is recorded with library "url" and no method.
     */
    private fun callFromFunctionBody(
        parsed: ParsedSource,
        node: SyntaxNode,
        scope: ScopeBindings,
    ): ClientCall? {
        val body = node.childByField("body") ?: return null
        // A block body qualifies only if its sole statement is a return, so { const x = 1; return
        // `...` } is rejected.
        val expr =
            if (body.type() == "statement_block") {
                NodeUtils.namedChildren(body)
                    .singleOrNull()
                    ?.takeIf { it.type() == "return_statement" }
                    ?.let { NodeUtils.namedChildren(it).firstOrNull() }
            } else {
                body
            }
                ?: return null
        if (expr.type() !in setOf("template_string", "binary_expression")) return null

        val urlPieces = expr.toUrlPieces(parsed, scope)
        // The scheme test runs on the raw pieces, before adjacent pieces are merged.
        val hasScheme = urlPieces.any { it is UrlPiece.Text && "://" in it.text }
        if (!hasScheme) return null

        // Without a named enclosing function whose first parameter appears in the URL, no builder
        // is recorded.
        val (urlParam, paramName) = resolveUrlParam(parsed, expr, urlPieces) ?: return null

        val merged = urlPieces.normalized()
        val holeIndex = merged.indexOfFirst { it is UrlPiece.Hole && it.what == paramName }
        val beforeHole = merged.take(holeIndex)
        // The scheme is looked for only in front of the parameter hole.
        val schemeIndex = beforeHole.indexOfFirst { it is UrlPiece.Text && "://" in it.text }

        // Keeps only the path part in front of the parameter; scheme and host become the origin hole
        val pathFromArg: List<UrlPiece> =
            if (schemeIndex >= 0) {
                val afterScheme = (beforeHole[schemeIndex] as UrlPiece.Text).text.substringAfter("://")
                val slashIndex = afterScheme.indexOf('/')
                if (slashIndex < 0) {
                    val rest = beforeHole.drop(schemeIndex + 1)
                    val pathIndex = rest.indexOfFirst { it is UrlPiece.Text && '/' in it.text }
                    if (pathIndex >= 0) {
                        val text = (rest[pathIndex] as UrlPiece.Text).text
                        listOf(UrlPiece.Text(text.substring(text.indexOf('/')))) + rest.drop(pathIndex + 1)
                    } else {
                        emptyList()
                    }
                } else {
                    listOf(UrlPiece.Text(afterScheme.substring(slashIndex))) + beforeHole.drop(schemeIndex + 1)
                }
            } else {
                emptyList()
            }

        // The hole list in front of the parameter is replaced by the origin hole plus the
        // extracted path; merged.drop(holeIndex) starts at the parameter hole itself.
        val wrappedPieces =
            listOf(UrlPiece.Hole("origin")) +
                pathFromArg +
                merged.drop(holeIndex)
        return ClientCall(
            startLine = node.startLine,
            endLine = node.endLine,
            library = "url",
            method = null,
            urlPieces = wrappedPieces,
            isClientCall = true,
            enclosingScope = NodeUtils.enclosingScope(parsed, expr),
            wrapperFunction = urlParam,
            wrapperParameter = paramName,
        )
    }

    private fun callFromCallExpression(
        parsed: ParsedSource,
        node: SyntaxNode,
        scope: ScopeBindings,
    ): ClientCall? {
        val fn = node.childByField("function") ?: return null
        // For an await-wrapped callee, the awaited expression is used as the callee.
        val calleeNode = if (fn.type() == "await_expression") NodeUtils.namedChildren(fn).firstOrNull() else fn
        if (calleeNode == null) return null
        val args = node.childByField("arguments")?.let { NodeUtils.namedChildren(it) } ?: return null
        // An arguments field of any node type other than "arguments" is rejected.
        if (node.childByField("arguments")?.type() != "arguments") return null

        // The callee name is the identifier itself, or the property of a member expression, so
        // api.get gives "get".
        val calleeText = when (calleeNode.type()) {
            "identifier" -> parsed.textOf(calleeNode)
            "member_expression" -> calleeNode.childByField("property")?.let { parsed.textOf(it) }
            else -> null
        } ?: return null

        val receiverText =
            when (calleeNode.type()) {
                "member_expression" -> calleeNode.childByField("object")?.let { parsed.textOf(it) }
                else -> null
            }
        // Only the last segment of the receiver counts: this.http.get has receiverText "this.http"
        // and receiverName "http".
        val receiverName = receiverText?.substringAfterLast('.')
        val memberMatchName = receiverName ?: calleeText
        val isGlobalReceiver = receiverName in setOf("window", "globalThis", "self")
        // Example: window.fetch(u) has a global receiver and a listed function, so it counts as a
        // client call named "fetch".
        val globalClientCall =
            isGlobalReceiver && calleeText in clientFunctionNames
        // There are three routes to a client call. The first is a global receiver. The second is a
        // listed client used bare, such as axios(u), or as a receiver whose method
        // NodeUtils.httpVerb recognises or is request, stream or fetch, such as ky.stream(u). The
        // third is a bare listed function name such as fetch(u).
        val isClientCall =
            globalClientCall ||
                (
                    memberMatchName in httpClientNames &&
                        (receiverText == null || NodeUtils.httpVerb(calleeText) != null || calleeText in genericCallNames)
                    ) ||
                (receiverText == null && calleeText in clientFunctionNames)

        val firstArg = args.firstOrNull() ?: return null
        // Config-object calls such as axios({ url, method }) are kept only for client calls, and
        // only when a url key is present; any baseURL pieces are placed in front of the url
        // pieces.
        if (firstArg.type() == "object") {
            if (!isClientCall) return null
            val objectLiteral = firstArg
            val urlNode = findPairValue(parsed, objectLiteral, "url") ?: return null
            val baseUrlPieces =
                findPairValue(parsed, objectLiteral, "baseURL")
                    ?.toUrlPieces(parsed, scope)
                    .orEmpty()
            val pieces =
                baseUrlPieces +
                    urlNode.toUrlPieces(parsed, scope)
            val methodNode = findPairValue(parsed, objectLiteral, "method")
            // A missing method key defaults to "GET" and sets methodDefaulted. A present key that
            // does not evaluate to one recognised verb gives a null method.
            val resolvedMethod =
                methodNode?.let { NodeUtils.httpVerb(it.toUrlPieces(parsed, scope).singleText) }
                    ?: if (methodNode == null) "GET" else null
            val hasMethodDefaulted = methodNode == null
            return ClientCall(
                startLine = node.startLine,
                endLine = node.endLine,
                library = if (globalClientCall) calleeText else memberMatchName,
                method = resolvedMethod,
                urlPieces = pieces,
                isClientCall = true,
                enclosingScope = NodeUtils.enclosingScope(parsed, node),
                methodDefaulted = hasMethodDefaulted,
            )
        }

        val urlNodePieces = firstArg.toUrlPieces(parsed, scope)

        val (urlParam, paramName) = resolveUrlParam(parsed, node, urlNodePieces) ?: (null to null)

        // A call on no known client is kept only if its first argument looks like a URL or
        // contains the enclosing function's first parameter. Such calls are not marked
        // as client calls.
        if (!isClientCall && !NodeUtils.looksLikeUrl(urlNodePieces)) {
            if (urlParam == null) return null
        }
        // A verb in the callee name wins, so axios.post(u, body) is POST without reading the
        // second argument. Otherwise the method comes from the options argument, as in fetch(u, {
        // method: 'PUT' }).
        val explicitMethod = NodeUtils.httpVerb(calleeText)
        val (resolvedMethod, hasMethodDefaulted) =
            if (explicitMethod != null) {
                explicitMethod to false
            } else {
                resolveMethod(parsed, args.getOrNull(1), scope)
            }
        // The library is the callee for a global call, the matched client name for other client
        // calls, and the bare callee name for URL-like calls on unknown functions.
        return ClientCall(
            startLine = node.startLine,
            endLine = node.endLine,
            library = if (globalClientCall) calleeText else if (isClientCall) memberMatchName else calleeText,
            method = resolvedMethod,
            urlPieces = urlNodePieces,
            isClientCall = isClientCall,
            enclosingScope = NodeUtils.enclosingScope(parsed, node),
            wrapperFunction = urlParam,
            wrapperParameter = paramName,
            methodDefaulted = hasMethodDefaulted,
        )
    }

    /**
     * Returns the method and whether it was defaulted. No options argument gives ("GET", true),
     * and an options node that is neither an object nor a call gives (null, false).
     */
    private fun resolveMethod(
        parsed: ParsedSource,
        optionsNode: SyntaxNode?,
        scope: ScopeBindings,
    ): Pair<String?, Boolean> {
        if (optionsNode == null) return "GET" to true
        when (optionsNode.type()) {
            "object" -> {
                val methodNode = findPairValue(parsed, optionsNode, "method")
                if (methodNode == null) {
                    val spreads =
                        NodeUtils.namedChildren(optionsNode)
                            .filter { it.type() == "spread_element" }
                    // The first spread that resolves to a method wins. An identifier spread such
                    // as ...opts resolves to null. An inner object without a method key resolves
                    // to "GET", so { ...{ headers } } gives ("GET", false).
                    val nested =
                        spreads.firstNotNullOfOrNull { spread ->
                            NodeUtils.namedChildren(spread)
                                .firstOrNull()
                                ?.let { resolveMethod(parsed, it, scope) }
                                ?.first
                        }
                    if (nested != null) return nested to false
                    // Spreads that yield no method leave the method unknown instead of defaulting,
                    // since the spread may carry one.
                    if (spreads.isNotEmpty()) return null to false
                    return "GET" to true
                }

                val methodText =
                    methodNode
                        .toUrlPieces(parsed, scope)
                        .singleText
                return NodeUtils.httpVerb(methodText) to false
            }
            "call_expression" -> {
                val fn = optionsNode.childByField("function")
                // For a call options value, the method is read from the callee's property name, or
                // from the callee text when there is no property.
                val calleeText = (fn?.childByField("property") ?: fn)?.let { parsed.textOf(it) }
                return NodeUtils.httpVerb(calleeText) to false
            }
            else -> return null to false
        }
    }

    /**
     * Converts an expression into URL pieces. Literal text becomes Text, and anything that cannot
     * be resolved becomes a Hole that carries its own source text. Results are not normalized
     * here; callers normalize as needed.
     */
    private fun SyntaxNode.toUrlPieces(
        parsed: ParsedSource,
        scope: ScopeBindings,
    ): List<UrlPiece> =
        when (type()) {
            "string" ->
                listOf(UrlPiece.Text(NodeUtils.namedChildren(this).joinToString("") { nodeText(parsed, it) }))

            "template_string" -> {
                // Substitutions are expanded recursively. A substitution without exactly one named
                // child becomes a hole of its whole text, and each literal fragment is appended as
                // Text through nodeText.
                val pieces = mutableListOf<UrlPiece>()
                for (child in NodeUtils.namedChildren(this)) {
                    if (child.type() == "template_substitution") {
                        val inner = NodeUtils.namedChildren(child).singleOrNull()
                        pieces.addAll(inner?.toUrlPieces(parsed, scope) ?: listOf(UrlPiece.Hole(parsed.textOf(child))))
                    } else {
                        pieces.add(UrlPiece.Text(nodeText(parsed, child)))
                    }
                }
                pieces
            }

            "binary_expression" -> {
                // Only expressions that NodeUtils.isConcatenation accepts are flattened into their
                // operands' pieces; any other operator turns the whole expression into one hole.
                if (NodeUtils.isConcatenation(parsed, this)) {
                    NodeUtils.namedChildren(this)
                        .flatMap { operand ->
                            operand.toUrlPieces(parsed, scope)
                        }
                } else {
                    listOf(UrlPiece.Hole(parsed.textOf(this)))
                }
            }

            "ternary_expression" -> {
                val branches =
                    listOfNotNull(
                        childByField("consequence"),
                        childByField("alternative"),
                    )
                val pieces = branches.map { it.toUrlPieces(parsed, scope) }

                val piecesText = pieces.map { it.singleText }

                val conditionNode = childByField("condition")
                // A condition that is an identifier bound to a string constant selects a branch by
                // string truthiness. With const P = "", the ternary P ? a : b takes b (index 1); a
                // non-empty value takes a.
                val conditionIndex =
                    conditionNode
                        ?.takeIf { it.type() == "identifier" }
                        ?.let { scope.stringConstants[parsed.textOf(it)] }
                        ?.let { condValue ->
                            if (condValue.isEmpty()) 1 else 0
                        }

                // Branch selection needs both branches present; with one missing, pieces has fewer
                // than two entries and the fallbacks apply.
                if (conditionIndex != null && pieces.size == 2) {
                    pieces[conditionIndex]
                } else {
                    // When both branches are empty or begin with a query or fragment, as in q ?
                    // `?page=${p}` : "", the ternary adds only empty text and so leaves the path
                    // unchanged; this return ends the whole conversion.
                    if (pieces.size ==
                        2 &&
                        pieces.all { pl ->
                            pl.normalized().let { pls ->
                                pls.isEmpty() ||
                                    (
                                        pls[0] is UrlPiece.Text &&
                                            ((pls[0] as UrlPiece.Text).text.startsWith('?') || (pls[0] as UrlPiece.Text).text.startsWith('#'))
                                    )
                            }
                        }
                    ) {
                        return listOf(UrlPiece.Text(""))
                    }
                    val firstBranch = piecesText.getOrNull(0)
                    // Two branches that reduce to the same single text collapse to that text;
                    // otherwise the whole ternary becomes one hole.
                    if (piecesText.size == 2 && firstBranch != null && firstBranch == piecesText[1]) {
                        listOf(UrlPiece.Text(firstBranch))
                    } else {
                        listOf(UrlPiece.Hole(parsed.textOf(this)))
                    }
                }
            }

            "parenthesized_expression",
            "as_expression",
            "satisfies_expression",
            "non_null_expression",
            -> NodeUtils.namedChildren(this).firstOrNull()?.toUrlPieces(parsed, scope) ?: emptyList()

            "identifier" -> {
                // A string constant takes precedence over a piece binding; an unbound name becomes
                // a Hole named after the identifier.
                val id = parsed.textOf(this)
                val value = scope.stringConstants[id]
                if (value != null) {
                    listOf(UrlPiece.Text(value))
                } else {
                    scope.pieceBindings[id] ?: listOf(UrlPiece.Hole(id))
                }
            }

            "call_expression" -> {
                // Calls to collected path builders are inlined. Example: with const path = (id) =>
                // `/users/${id}`, the call path(userId) maps id to Hole("userId"), and the body's
                // Hole("id") is replaced to give Text("/users/"), Hole("userId").
                val fnName = childByField("function")?.let { parsed.textOf(it) }
                if (scope.functionDefs.containsKey(fnName)) {
                    val (fnParams, fnBody) = scope.functionDefs.getValue(parsed.textOf(childByField("function")!!))
                    val args =
                        childByField("arguments")?.let { NodeUtils.namedChildren(it) }.orEmpty()

                    val argPieceMap =
                        fnParams
                            .mapIndexed { i, (paramName, defaultValue) ->
                                val argNode = args.getOrNull(i) ?: defaultValue
                                val pieces =
                                    if (argNode != null) {
                                        argNode.toUrlPieces(parsed, scope).normalized()
                                    } else {
                                        listOf(UrlPiece.Hole(paramName))
                                    }
                                paramName to pieces
                            }.toMap()

                    val paramNames = fnParams.map { it.first }.toSet()
                    // Parameters shadow outer constants and piece bindings of the same name. The
                    // nested scope has no function definitions, so calls inside the inlined body
                    // are not inlined again.
                    val nonParamConstants = scope.stringConstants - paramNames
                    // Arguments that reduce to one text become constants, so path("me") evaluates
                    // the body's ${id} directly to Text("me").
                    val argConstants =
                        argPieceMap
                            .mapNotNull { (name, pieces) ->
                                pieces.singleText?.let { name to it }
                            }.toMap()

                    val nestedScope =
                        ScopeBindings(
                            nonParamConstants + argConstants,
                            emptyMap(),
                            scope.pieceBindings - paramNames,
                        )

                    fnBody.toUrlPieces(parsed, nestedScope).flatMap { piece ->
                        if (piece is UrlPiece.Hole) {
                            argPieceMap[piece.what] ?: listOf(piece)
                        } else {
                            listOf(piece)
                        }
                    }
                } else {
                    // For an unknown function whose first argument NodeUtils.looksLikeUrl accepts,
                    // a hole named after the callee is placed in front of the argument's pieces:
                    // withBase("/api") gives Hole("withBase") followed by the "/api" pieces.
                    val firstArg =
                        childByField("arguments")
                            ?.let { NodeUtils.namedChildren(it).firstOrNull() }
                    if (firstArg != null) {
                        val argPieces = firstArg.toUrlPieces(parsed, scope)
                        if (NodeUtils.looksLikeUrl(argPieces)) {
                            listOf(UrlPiece.Hole(parsed.textOf(childByField("function")!!))) + argPieces
                        } else {
                            listOf(UrlPiece.Hole(parsed.textOf(this)))
                        }
                    } else {
                        listOf(UrlPiece.Hole(parsed.textOf(this)))
                    }
                }
            }

            else -> listOf(UrlPiece.Hole(parsed.textOf(this)))
        }

    /**
     * Produces the text of string and template fragments; escape sequences keep only the character
     * after the backslash.
     */
    private fun nodeText(
        parsed: ParsedSource,
        node: SyntaxNode,
    ): String =
        if (node.type() == "escape_sequence") {
            // Drop the leading backslash from escape sequences (e.g. \" -> ")
            parsed
                .textOf(node)
                .drop(1)
        } else {
            parsed.textOf(node)
        }

    /**
     * Returns "" for an empty normalized list and the text of a lone Text piece; anything else,
     * such as Text("a"), Hole("b"), gives null.
     */
    private val List<UrlPiece>.singleText: String?
        get() {
            val pieces = normalized()
            if (pieces.isEmpty()) return ""
            return (pieces.singleOrNull() as? UrlPiece.Text)?.text
        }

    /**
     * The evaluation context for toUrlPieces: constants resolve to plain text, functionDefs
     * enables inlining, and pieceBindings expands names bound to path pieces.
     */
    private class ScopeBindings(
        val stringConstants: Map<String, String>,
        val functionDefs: Map<String, Pair<List<Pair<String, SyntaxNode?>>, SyntaxNode>>,
        val pieceBindings: Map<String, List<UrlPiece>> = emptyMap(),
    )

    // Finds the enclosing function whose first parameter appears as a hole in the URL pieces,
    // and returns that function's name with the parameter name.
    private fun resolveUrlParam(
        parsed: ParsedSource,
        anchor: SyntaxNode,
        pieces: List<UrlPiece>,
    ): Pair<String, String>? {
        /**
         * Only the nearest enclosing function of any listed kind is considered, even when an outer
         * function's parameter is the one used.
         */
        val fn = anchor.ancestors().firstOrNull { it.type() in functionNodeTypes } ?: return null
        /**
         * The pattern and left fields unwrap typed or defaulted parameters. A single-parameter
         * arrow such as x => ... is read from the "parameter" field. A destructured first
         * parameter is rejected below.
         */
        val paramNode =
            fn.childByField("parameters")
                ?.let { NodeUtils.namedChildren(it) }
                ?.firstOrNull()
                ?.let { it.childByField("pattern") ?: it.childByField("left") ?: it }
                ?: fn.childByField("parameter")

        val paramName =
            paramNode
                ?.takeIf { it.type() == "identifier" }
                ?.let { parsed.textOf(it) }
                ?: return null
        if (!NodeUtils.containsHole(pieces, paramName)) return null

        /**
         * A function expression or arrow takes its name from the variable or object key it is
         * assigned to, so const build = (p) => ... and { build: (p) => ... } both give "build"; if
         * no name is found, the result is null.
         */
        val fnName =
            when (fn.type()) {
                "function_expression", "arrow_function", "function" ->
                    fn.parent
                        ?.takeIf { it.type() == "variable_declarator" || it.type() == "pair" }
                        ?.let { parent ->
                            (parent.childByField("name") ?: parent.childByField("key"))?.let { parsed.textOf(it) }
                        }

                else -> fn.childByField("name")?.let { parsed.textOf(it) }
            }

        return fnName?.let { it to paramName }
    }

    companion object {
        /**
         * Names accepted as HTTP clients, either as a receiver or as a bare callee.
         */
        private val httpClientNames =
            setOf("axios", "ky", "got", "superagent", "fetch", "\$fetch", "ofetch")

        private val functionNodeTypes =
            setOf(
                "function_declaration",
                "arrow_function",
                "function_expression",
                "function",
                "method_definition",
                "generator_function_declaration",
            )

        /**
         * Method names accepted on a listed client receiver even though they are not HTTP verbs.
         */
        private val genericCallNames = setOf("request", "stream", "fetch")

        /**
         * Names accepted as client functions when called bare or on window, globalThis or self.
         */
        private val clientFunctionNames = setOf("fetch", "\$fetch", "ofetch", "axios", "ky", "got")

        private fun isOutsideFunction(node: SyntaxNode): Boolean =
            node.ancestors().none { it.type() in functionNodeTypes }

        /**
         * A const declaration is recognised by its declaration text starting with "const", since
         * let and const share the lexical_declaration node type.
         */
        private fun isConstDeclarator(parsed: ParsedSource, node: SyntaxNode): Boolean {
            if (node.type() != "variable_declarator") return false

            val parent = node.parent ?: return false

            return parent.type() == "lexical_declaration" &&
                parsed.textOf(parent).trimStart().startsWith("const")
        }

        /**
         * Registers path builders only: a function declaration, or a declarator whose value is an
         * arrow function, with a single template or concatenation body. Full URLs containing "://"
         * are left to callFromFunctionBody.
         */
        private fun functionDefEntry(
            parsed: ParsedSource,
            node: SyntaxNode,
        ): Pair<String, Pair<List<Pair<String, SyntaxNode?>>, SyntaxNode>>? {
            val fnNode: SyntaxNode
            val fnName: String
            when (node.type()) {
                "variable_declarator" -> {
                    fnName = node.childByField("name")?.let { parsed.textOf(it) } ?: return null
                    val value = node.childByField("value") ?: return null
                    if (value.type() != "arrow_function") return null
                    fnNode = value
                }

                "function_declaration" -> {
                    val name = node.childByField("name") ?: return null
                    fnName = parsed.textOf(name)
                    fnNode = node
                }

                else -> return null
            }
            val params =
                fnNode.childByField("parameters")
                    ?.let { NodeUtils.namedChildren(it) }
                    ?: fnNode.childByField("parameter")?.let { listOf(it) }.orEmpty()
            val nodePairs =
                params
                    .map { param ->
                        val paramNameNode = param.childByField("pattern") ?: param.childByField("left") ?: param
                        // This return leaves functionDefEntry itself, because map is inline, so
                        // one non-identifier parameter drops the whole function.
                        if (paramNameNode.type() != "identifier") return null
                        val name = parsed.textOf(paramNameNode)
                        val defaultValue = param.childByField("value") ?: param.childByField("right")
                        name to defaultValue
                    }

            val body = fnNode.childByField("body") ?: return null
            val expr =
                if (body.type() == "statement_block") {
                    NodeUtils.namedChildren(body)
                        .singleOrNull()
                        ?.takeIf { it.type() == "return_statement" }
                        ?.let { NodeUtils.namedChildren(it).firstOrNull() }
                } else {
                    body
                }
                    ?: return null
            if (expr.type() !in setOf(
                    "template_string",
                    "binary_expression",
                )
            ) {
                return null
            }

            val exprText = parsed.textOf(expr)
            if ("://" !in exprText && "/" in exprText) {
                return fnName to (nodePairs to expr)
            }
            return null
        }

        private fun importPairs(
            parsed: ParsedSource,
            node: SyntaxNode,
        ): Sequence<Pair<String, String>> {
            val sourceNode = node.childByField("source") ?: return emptySequence()
            // The source's named children are joined, so the module path is recorded without its
            // quotes.
            val source =
                NodeUtils
                    .namedChildren(sourceNode)
                    .joinToString("") { parsed.textOf(it) }
            val descendants = node.descendants()
            val namedImports =
                descendants
                    .filter { it.type() == "import_specifier" }
                    .mapNotNull { importSpecifier(parsed, source, it) }
            val importClause =
                node
                    .children()
                    .firstOrNull { it.type() == "import_clause" }
                    ?.children()
            // Only an identifier directly under the import clause is taken as the default import.
            val defaultImport = importClause?.firstOrNull { it.type() == "identifier" }?.let { sequenceOf(parsed.textOf(it) to source) }
            return namedImports + defaultImport.orEmpty()
        }

        private fun isImportSpecifierNode(node: SyntaxNode): Boolean = node.type() == "import_specifier"

        private fun aliasedImport(
            parsed: ParsedSource,
            node: SyntaxNode,
        ): Pair<String, String>? {
            val aliasNode = node.childByField("alias") ?: return null
            val alias = parsed.textOf(aliasNode)
            val nameNode = node.childByField("name") ?: return null
            val name = parsed.textOf(nameNode)
            return alias to name
        }

        private fun isImportStatement(node: SyntaxNode): Boolean = node.type() == "import_statement"

        private fun importSpecifier(
            parsed: ParsedSource,
            source: String,
            node: SyntaxNode,
        ): Pair<String, String>? {
            // The alias is preferred so that the key is the name used locally in the file.
            val nameNode = node.childByField("alias") ?: node.childByField("name") ?: return null
            return parsed.textOf(nameNode) to source
        }

        /**
         * Only pair nodes are inspected, and their keys are compared after stripping quotes, so
         * url and "url" both match; the first matching pair wins.
         */
        private fun findPairValue(
            parsed: ParsedSource,
            objectLiteral: SyntaxNode,
            key: String,
        ): SyntaxNode? =
            NodeUtils
                .namedChildren(objectLiteral)
                .firstOrNull { it.type() == "pair" && it.childByField("key")?.let { k -> parsed.textOf(k).trim('\'', '"') } == key }
                ?.childByField("value")
    }
}
