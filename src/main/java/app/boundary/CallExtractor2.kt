package app.boundary

import com.c0x12c.boundary.http.ClientCall
import com.c0x12c.boundary.http.UrlPiece

/**
 * Tree-sitter based [CallExtractor] for Kotlin. Detects HTTP client calls and resolves their URLs:
 * - OkHttp `Request.Builder().url("...")` chains, with the HTTP method taken from the surrounding chain.
 * - Ktor client calls like `client.get("...")` or `client.request("...") { method = HttpMethod.Get }`.
 * - Retrofit-style annotations like `@GET("/path")` and `@HTTP(method = "GET", path = "/path")`.
 * Non-local `val` properties with a literal-like initializer are resolved to constant strings first.
 */
class CallExtractor2 : CallExtractor {

    /**
     * Any other extension returns null.
     */
    override fun languageOf(fileName: String): String? =
        fileName.takeIf { it.endsWith(".kt") || it.endsWith(".kts") }?.let { "kotlin" }

    override fun extractCalls(parsed: ParsedSource): List<ClientCall> {
        // Non-local `val` properties whose initializer may hold a URL, resolved to constant strings.
        val urlMaps: Map<String, String> = NodeUtils.resolveConstants(parsed.root().descendants()
            .filter { it.isPropertyWithoutBody() }
            .filter { parsed.isValProperty(it) }
            .mapNotNull { parsed.propertyNameAndValue(it) }
            .toList()) { node, values -> parsed.toUrlPieces(node, values) }

        return buildList {
            parsed.root().descendants().forEach { node ->
                when (node.nodeType) {
                    // HTTP client calls (OkHttp builders, Ktor requests).
                    "call_expression" -> parsed.buildCallExpression(node, urlMaps)
                        ?.also { add(it) }

                    // Retrofit-style method annotations.
                    "annotation" -> parsed.buildAnnotationCall(node, urlMaps)
                        ?.also { add(it) }
                }
            }
        }
    }

    /**
     * With duplicate keys, toMap keeps the last import seen.
     */
    override fun importMap(parsed: ParsedSource): Map<String, String> = parsed.root().descendants()
        .filter { it.isImportHeader() }
        .mapNotNull { parsed.importAliasPair(it) }
        .toMap()

    override fun importAliasMap(parsed: ParsedSource): Map<String, String> = parsed.root().descendants()
        .filter { it.isImportHeader() }
        .mapNotNull { parsed.importAliasMapping(it) }
        .toMap()

    /**
     * Handles:
     * - `Request.Builder().url(...)` — OkHttp; the method comes from the rest of the builder chain, else `GET`.
     * - `client.get("$base/path")` or `client.request<T>("$base/path") { method = HttpMethod.Get }` — Ktor client.
     * - Any other call whose first argument carries literal URL text or a parameter of the enclosing function.
     */
    private fun ParsedSource.buildCallExpression(callExpression: SyntaxNode, urlMaps: Map<String, String>): ClientCall? {
        val callee = callExpression.children.firstOrNull { it.isNamed && it.nodeType != "call_suffix" } ?: return null
        val suffix = callExpression.child("call_suffix") ?: return null
        // Calls without value_arguments, such as a call made only with a trailing lambda, are
        // skipped.
        val args = suffix.child("value_arguments")?.childList()
            ?.filter { it.nodeType == "value_argument" } ?: return null

        val calleeSimpleName = when (callee.nodeType) {
            "simple_identifier" -> callee.text
            "navigation_expression" -> callee.child("navigation_suffix")
                ?.child("simple_identifier")?.text // e.g. url, get, request
            else -> null
        } ?: return null

        val receiverText = if (callee.nodeType == "navigation_expression") {
            // The full receiver text is kept, so `Request.Builder()` matches the "Builder" check
            // below.
            callee.childList().firstOrNull()?.text // e.g. client / Request.Builder()
        } else null

        // The URL is taken from the first argument.
        val firstArgExpr = args.firstOrNull()?.childList()?.lastOrNull() ?: return null
        val urlPieces = toUrlPieces(firstArgExpr, urlMaps)

        val isOkHttpNewCall = calleeSimpleName == "url" &&
                receiverText?.contains("Builder") == true
        // Only the segment after the last dot is checked, so `this.httpClient.get(...)` matches
        // because "httpclient" contains "client".
        val isKtorRequest = receiverText?.substringAfterLast('.')?.lowercase()?.contains("client") == true &&
                (NodeUtils.httpVerb(calleeSimpleName) != null || calleeSimpleName in requestFunctionNames)

        val isClientCall = isOkHttpNewCall || isKtorRequest
        val wrapper: Pair<String, String>? = matchWrapperParam(callExpression, urlPieces)

        // Drops calls that are not client calls, carry no URL-like text and do not refer to the
        // enclosing function's first parameter.
        if (!isClientCall && !NodeUtils.looksLikeUrl(urlPieces) && wrapper == null) return null

        val builderMethod = if (isOkHttpNewCall) {
            // A method named after `.url(...)` in the chain wins over one named before it; GET is
            // used when neither names one.
            findMethodAfter(callExpression, urlMaps) ?: findMethod(callExpression, urlMaps) ?: "GET"
        } else {
            NodeUtils.httpVerb(calleeSimpleName)
                ?: if (calleeSimpleName in requestFunctionNames) findLambdaHttpMethod(suffix) else null
        }

        // Calls that are neither OkHttp nor Ktor are labelled with their callee name.
        val library = when {
            isOkHttpNewCall -> "okhttp"
            isKtorRequest -> "ktor-client"
            else -> calleeSimpleName
        }
        // isClientCall is false for calls kept only for URL-like text or a parameter match.
        return ClientCall(
            callExpression.startLine,
            callExpression.endLine,
            library,
            builderMethod,
            urlPieces,
            isClientCall,
            NodeUtils.enclosingScope(this, callExpression),
            wrapperFunction = wrapper?.first,
            wrapperParameter = wrapper?.second,
        )
    }

    /**
     * Handles Retrofit-style annotations on functions:
     * - `@HTTP(method = "GET", path = "/path")`, by name or by position.
     * - Annotations named after an HTTP method, like `@GET("/path")`.
     */
    private fun ParsedSource.buildAnnotationCall(annotation: SyntaxNode, urlMaps: Map<String, String>): ClientCall? {
        val ctorInvocation = annotation.child("constructor_invocation") ?: return null
        val annotationSimpleName = ctorInvocation
            .child("user_type")
            ?.text
            ?.substringAfterLast('.')
            ?: return null

        val ctorArgs = ctorInvocation.child("value_arguments")
            ?.childList()
            ?.filter { it.nodeType == "value_argument" }
            .orEmpty()

        // The call's end line is the end of the annotated function, so the call spans the whole
        // declaration.
        val funDecl = annotation.ancestors().firstOrNull { it.nodeType == "function_declaration" } ?: return null

        return when (annotationSimpleName) {
            // `@HTTP(method, path)`: named arguments first, else positional ones.
            "HTTP" -> {
                // Named arguments are checked first, so `@HTTP(path = "/x", method = "GET")` is
                // read correctly whatever the order.
                val methodArg = findArgumentByName(ctorArgs, "method")
                    ?: ctorArgs.getOrNull(0)?.childList()?.lastOrNull()
                    ?: return null
                // The method must resolve to exactly one Text piece; an interpolation, a
                // concatenation or an unresolved identifier makes the annotation return null.
                val methodName = NodeUtils.httpVerb((toUrlPieces(methodArg, urlMaps)
                    .normalized()
                    .singleOrNull() as? UrlPiece.Text)
                    ?.text) ?: return null
                val pathArg = findArgumentByName(ctorArgs, "path")
                    ?: ctorArgs.getOrNull(1)?.childList()?.lastOrNull()
                    ?: return null
                val pathPieces = toUrlPieces(pathArg, urlMaps)
                // Relative unless the first piece is text starting with '/': "/users" gives false,
                // while "users/{id}" or a leading Hole gives true.
                val isRelative = (pathPieces.normalized()
                    .firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') != true
                ClientCall(
                    annotation.startLine,
                    funDecl.endLine,
                    "retrofit",
                    methodName,
                    pathPieces,
                    true,
                    NodeUtils.enclosingScope(this, annotation),
                    hasRelativePath = isRelative,
                )
            }
            // Annotation whose uppercase simple name is itself an HTTP method name, e.g. `@GET`.
            else -> {
                // Only all-uppercase simple names pass, so `@GET` is kept while `@Get` or
                // `@Headers` returns null.
                val methodNameFromSimple = annotationSimpleName.uppercase().takeIf { it == annotationSimpleName }
                    ?.let(NodeUtils::httpVerb) ?: return null
                val pathArg = findArgumentByName(ctorArgs, "value")
                    ?: ctorArgs.firstOrNull()?.childList()?.lastOrNull()
                    ?: return null
                val valuePieces = toUrlPieces(pathArg, urlMaps)
                val isRelative = (valuePieces.normalized()
                    .firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') != true
                ClientCall(
                    annotation.startLine,
                    funDecl.endLine,
                    "retrofit",
                    methodNameFromSimple,
                    valuePieces,
                    true,
                    NodeUtils.enclosingScope(this, annotation),
                    hasRelativePath = isRelative,
                )
            }
        }
    }

    /** Returns the value of the argument written as `name = ...`, if any. */
    private fun ParsedSource.findArgumentByName(args: List<SyntaxNode>, name: String): SyntaxNode? = args.firstOrNull {
        // A named argument has at least two children, led by the name identifier; a positional one
        // has a single child.
        it.childList().run { size >= 2 && this[0].nodeType == "simple_identifier" && this[0].text == name }
    }?.childList()?.lastOrNull()

    private fun SyntaxNode.isImportHeader(): Boolean {
        return nodeType == "import_header"
    }

    private fun ParsedSource.importAliasPair(importHeader: SyntaxNode): Pair<String, String>? {
        val qualified = importHeader.child("identifier")?.text ?: return null
        // Without an alias the simple name is the key: `import a.b.C` gives C to a.b.C, `import
        // a.b.C as D` gives D to a.b.C.
        val alias = importHeader.child("import_alias")
            ?.child("type_identifier")?.text
            ?: return qualified.substringAfterLast('.') to qualified
        return alias to qualified
    }

    private fun ParsedSource.importAliasMapping(importHeader: SyntaxNode): Pair<String, String>? {
        val qualified = importHeader.child("identifier")?.text ?: return null
        // Imports without an alias are skipped; `import a.b.C as D` gives D to C.
        val alias = importHeader.child("import_alias")?.child("type_identifier")?.text ?: return null
        return alias to qualified.substringAfterLast('.')
    }

    /**
     * When the URL pieces refer to the first parameter of the enclosing function, returns
     * the function name and that parameter name.
     */
    private fun ParsedSource.matchWrapperParam(node: SyntaxNode, searchFor: List<UrlPiece>): Pair<String, String>? {
        val funDecl = node.ancestors().firstOrNull { it.nodeType == "function_declaration" } ?: return null

        val parameters = funDecl.child("function_value_parameters") ?: return null

        // Only the first parameter of the enclosing function is compared.
        val paramName = parameters.child("parameter")?.child("simple_identifier")?.text ?: return null

        if (!NodeUtils.containsHole(searchFor, paramName)) return null

        // Name of the function declaring the parameter.
        val fnName = funDecl.child("simple_identifier")?.text ?: return null

        return fnName to paramName
    }

    /**
     * Walks up the calls chained after [callExpression] (e.g. `.url("...").post(body)`) for an HTTP method selector,
     * including `.method("HEAD", null)`.
     */
    private fun ParsedSource.findMethodAfter(callExpression: SyntaxNode, urlMaps: Map<String, String>): String? {
        var cur: SyntaxNode = callExpression
        while (true) {
            // Stops when the parent is not a navigation_expression, i.e. the call is not chained
            // further.
            val nav = cur.parent?.takeIf { it.nodeType == "navigation_expression" } ?: return null
            // Stops when the navigation is not itself called, e.g. a property access after the
            // call.
            val outerCall = nav.parent?.takeIf { it.nodeType == "call_expression" } ?: break

            val suffix = nav.child("navigation_suffix")?.child("simple_identifier")?.text
            NodeUtils.httpVerb(suffix)?.let { return it }

            // `.method("HEAD", null)` names the method in its first argument rather than in the
            // selector name.
            if (suffix == "method") {
                // first arg is a string literal for method name
                val firstArg = outerCall.child("call_suffix")
                    ?.child("value_arguments")
                    ?.childList()
                    ?.firstOrNull { it.nodeType == "value_argument" }
                    ?.childList()
                    ?.lastOrNull()

                if (firstArg != null) {
                    val name = NodeUtils.httpVerb((toUrlPieces(firstArg, urlMaps)
                        .normalized()
                        .singleOrNull() as? UrlPiece.Text)
                        ?.text)
                    if (name != null) return name
                }
            }
            cur = outerCall
        }
        return null
    }

    /**
     * Walks down the calls before [callExpression] in its receiver chain (e.g. `Request.Builder().post(body).url("...")`)
     * for an HTTP method selector, including `.method("HEAD", null)`.
     */
    private fun ParsedSource.findMethod(callExpression: SyntaxNode, urlMaps: Map<String, String>): String? {
        // Starts at the receiver of the `.url` call, e.g. `Request.Builder().post(body)` in
        // `Request.Builder().post(body).url(x)`.
        var cur: SyntaxNode? = callExpression.children.firstOrNull { it.nodeType == "navigation_expression" }?.childList()?.firstOrNull()

        while (cur != null && cur.nodeType == "call_expression") {
            val innerNav = cur.children.firstOrNull { it.nodeType == "navigation_expression" } ?: return null

            val suffix = innerNav.child("navigation_suffix")?.child("simple_identifier")?.text
            NodeUtils.httpVerb(suffix)?.let { return it }

            if (suffix == "method") {
                // first arg is a string literal for method name
                val firstArg = cur.child("call_suffix")
                    ?.child("value_arguments")
                    ?.childList()
                    ?.firstOrNull { it.nodeType == "value_argument" }
                    ?.childList()
                    ?.lastOrNull()

                if (firstArg != null) {
                    val name = NodeUtils.httpVerb((toUrlPieces(firstArg, urlMaps)
                        .normalized()
                        .singleOrNull() as? UrlPiece.Text)
                        ?.text)
                    if (name != null) return name
                }
            }
            // Moves one call inward along the receiver chain; the loop stops once the receiver is
            // not a call_expression.
            cur = innerNav.childList().firstOrNull()
        }
        return null
    }

    /**
     * Ktor lambda form:
     * `client.request<T>("path") { method = HttpMethod.Get }`.
     */
    private fun ParsedSource.findLambdaHttpMethod(callSuffix: SyntaxNode): String? {
        // The grammar parses `client.request("path") { ... }` as a call on this call whose own
        // suffix holds the trailing lambda.
        val lambda = callSuffix.child("annotated_lambda")
            ?: callSuffix.parent?.parent?.takeIf { it.nodeType == "call_expression" }?.child("call_suffix")?.child("annotated_lambda")
            ?: return null
        // Takes the first navigation_expression in the lambda whose text starts with
        // "HttpMethod.", so `method = HttpMethod.Get` gives "Get".
        val methodRef = lambda.descendants().firstOrNull {
            it.nodeType == "navigation_expression" &&
                    it.text.startsWith("HttpMethod.")
        } ?: return null
        return NodeUtils.httpVerb(methodRef.text.substringAfter("HttpMethod."))
    }

    /**
     * Converts a Kotlin string literal, string concatenation or identifier into URL pieces.
     * [values] maps identifier names to already-resolved constant strings; identifiers found in [values]
     * become [UrlPiece.Text], anything unresolved becomes a [UrlPiece.Hole].
     */
    private fun ParsedSource.toUrlPieces(node: SyntaxNode, values: Map<String, String>): List<UrlPiece> = when (node.nodeType) {
        // "File:" + fileName → concatenation of its child exprs.
        "additive_expression" -> if (NodeUtils.isConcatenation(this, node)) {
            buildList {
                node.childList().forEach { child ->
                    addAll(toUrlPieces(child, values))
                }
            }
        } else listOf(UrlPiece.Hole(node.text))

        // Identifier → its resolved constant from [values], if known.
        "simple_identifier" -> values[node.text]?.let { listOf(UrlPiece.Text(it)) } ?: listOf(UrlPiece.Hole(node.text))

        // "..." — quoted parts + escape sequences + interpolations.
        "string_literal", "line_string_literal", "multi_line_string_literal" -> buildList {
            node.childList().forEach { part ->
                when (part.nodeType) {
                    "multi_line_str_text", "string_content" -> add(UrlPiece.Text(part.text))
                    "escape_sequence", "character_escape_seq" -> add(UrlPiece.Text(part.text.drop(1)))
                    "interpolated_expression" -> {
                        // An interpolation without exactly one inner child is kept whole as a Hole
                        // of its text.
                        val inner = part.childList().singleOrNull()
                        addAll(inner?.let { toUrlPieces(it, values) } ?: listOf(UrlPiece.Hole(part.text)))
                    }
                    "interpolated_identifier" -> {
                        // `$base` is looked up by name; unknown names become a Hole.
                        val resolved = values[part.text]
                        add(resolved?.let { UrlPiece.Text(it) } ?: UrlPiece.Hole(part.text))
                    }
                }
            }
        }

        // (expr) → pieces of the inner expression.
        "parenthesized_expression" -> node.childList().firstOrNull()?.let { toUrlPieces(it, values) } ?: emptyList()
        else -> listOf(UrlPiece.Hole(node.text))
    }

    // A property not declared inside a function body.
    private fun SyntaxNode.isPropertyWithoutBody(): Boolean =
        nodeType == "property_declaration" && ancestors().none { it.nodeType == "function_body" }

    // Only `val` declarations (never `var`).
    private fun ParsedSource.isValProperty(node: SyntaxNode): Boolean =
        node.child("binding_pattern_kind")?.text == "val"

    /**
     * Extract `name` and `value` nodes from a `property_declaration` like:
     * `private val foo = "/api/items"`
     */
    private fun ParsedSource.propertyNameAndValue(node: SyntaxNode): Pair<String, SyntaxNode>? {
        val varDecl = node.child("variable_declaration") ?: return null
        val name = varDecl.child("simple_identifier")?.text ?: return null
        // Only the last child is used as the initializer, and only the node types in
        // valueNodeTypes, so `val x = foo()` is not resolved.
        val value = node.childList().lastOrNull()?.takeIf { it.nodeType in valueNodeTypes } ?: return null
        return name to value
    }

    private companion object {
        /**
         * For these names the method comes from the trailing lambda rather than the function name.
         */
        private val requestFunctionNames = setOf("request", "prepareRequest")

        // Initializer node types that may hold a URL constant.
        private val valueNodeTypes = setOf(
            "string_literal",
            "multi_line_string_literal",
            "line_string_literal",
            "additive_expression",
            "simple_identifier",
            "parenthesized_expression",
        )
    }
}
