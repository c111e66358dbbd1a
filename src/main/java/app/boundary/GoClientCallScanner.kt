/*
 * Finds calls in a parsed Go syntax tree that may send HTTP requests and turns each one into a
 * ClientCall. extractCalls first resolves package-level constants, then passes every call
 * expression to buildCall. buildCall decides whether the call is a net/http-style client call and
 * picks the URL argument. It turns that argument into text and hole pieces with convertExpression
 * and works out the verb. findFuncAndParam ties a call to its enclosing function when that
 * function's first parameter appears in the URL.
 */
package app.boundary

import com.c0x12c.boundary.http.ClientCall
import com.c0x12c.boundary.http.UrlPiece

class GoClientCallScanner : CallExtractor {
    override fun languageOf(fileName: String): String? =
        if (fileName.endsWith(".go")) "go" else null

    /**
     * Go import aliases are not tracked, so this map is always empty.
     */
    override fun importMap(parsed: ParsedSource): Map<String, String> = emptyMap()

    override fun extractCalls(parsed: ParsedSource): List<ClientCall> {
        // Constants come only from const_spec nodes outside any function or method that have
        // exactly one value expression; each value is converted by convertExpression using the
        // constants map that resolveConstants passes in.
        val constants =
            NodeUtils.resolveConstants(
                parsed.root().descendants()
                    .filter { isPackageConstSpec(it) }
                    .mapNotNull { extractConstEntry(parsed, it) }
                    .toList(),
            ) { node, constants -> convertExpression(parsed, node, constants) }
        return parsed.root().descendants()
            .filter { isCallExpression(it) }
            .mapNotNull { buildCall(parsed, it, constants) }
            .toList()
    }

    private fun buildCall(
        parsed: ParsedSource,
        node: SyntaxNode,
        constants: Map<String, String>,
    ): ClientCall? {
        val function = node.childByField("function") ?: return null
        // Only plain identifiers and selector calls are considered, and for a selector such as
        // client.Do the name is the field, Do.
        val name =
            when (function.type) {
                "identifier" -> parsed.textOf(function)
                "selector_expression" -> function.childByField("field")?.let(parsed::textOf)
                else -> null
            } ?: return null
        val receiver = function.childByField("operand")?.let(parsed::textOf)
        // A call without an argument list is dropped.
        val arguments = node.childByField("arguments")?.let(NodeUtils::namedChildren) ?: return null
        // The receiver must be http, or its last dotted segment must contain client in any case,
        // e.g. s.httpClient gives httpclient; the name must also be a key of httpMethodsByName,
        // and a bare identifier call has no receiver, so it never qualifies.
        val isClientCall =
            (receiver == "http" || receiver?.substringAfterLast('.')?.lowercase()?.contains("client") == true) &&
                httpMethodsByName.containsKey(name)
        // The URL is the second argument of NewRequest and the third of NewRequestWithContext.
        val template =
            convertExpression(
                parsed,
                arguments.getOrNull(
                    when {
                        // Non-client calls and Get, Head, Post and PostForm take their first
                        // argument as the URL, and a missing argument drops the call.
                        !isClientCall -> 0
                        name == "NewRequest" -> 1
                        name == "NewRequestWithContext" -> 2
                        else -> 0
                    },
                ) ?: return null,
                constants,
            )
        // This runs before the filter below because a matching wrapper parameter can keep a call
        // whose template does not look like a URL.
        val wrapper = findFuncAndParam(parsed, node, template)
        // Any other call is kept only if its template looks like a URL, or if its enclosing
        // function's first parameter appears as a hole in the template.
        if (!isClientCall && !NodeUtils.looksLikeUrl(template) && wrapper == null) return null
        val method =
            when {
                // NewRequest has its method as the first argument and NewRequestWithContext as the
                // second; a selector such as http.MethodPost passes Post to httpVerb, and any
                // other expression counts only if it normalizes to a single text piece.
                isClientCall && name.startsWith("NewRequest") ->
                    arguments.getOrNull(
                        when (name) {
                            "NewRequestWithContext" -> 1
                            else -> 0
                        },
                    )
                        ?.let { methodArgument ->
                            when (methodArgument.type) {
                                "selector_expression" ->
                                    NodeUtils.httpVerb(parsed.textOf(methodArgument).substringAfter("Method"))
                                else ->
                                    NodeUtils.httpVerb(
                                        UrlPieceUtils.normalize(
                                            convertExpression(parsed, methodArgument, constants),
                                        ).singleOrNull().let { (it as? UrlPiece.Text)?.text },
                                    )
                            }
                        }
                // Get, Head, Post and PostForm map to fixed verbs, while non-client calls let
                // httpVerb read the function name.
                isClientCall -> httpMethodsByName[name]
                else -> NodeUtils.httpVerb(name)
            }
        // Client calls share the library "net/http". Other calls keep their function name as the
        // library.
        return ClientCall(
            startLine = node.startLine,
            endLine = node.endLine,
            library = if (isClientCall) "net/http" else name,
            method = method,
            urlPieces = template,
            isClientCall = isClientCall,
            enclosingScope = NodeUtils.enclosingScope(parsed, node),
            wrapperFunction = wrapper?.first,
            wrapperParameter = wrapper?.second,
        )
    }

    /**
     * Returns the enclosing declaration's name and its first parameter's name, only when that
     * parameter appears as a hole in the template, and null when there is no declaration,
     * parameter or name.
     */
    private fun findFuncAndParam(
        parsed: ParsedSource,
        node: SyntaxNode,
        template: List<UrlPiece>,
    ): Pair<String, String>? {
        val funcDecl =
            node.ancestors().firstOrNull {
                // func_literal is not matched, so a call inside a closure is credited to the
                // declaration around it.
                it.type == "function_declaration" || it.type == "method_declaration"
            } ?: return null
        val paramName =
            funcDecl.childByField("parameters")
                ?.let(NodeUtils::namedChildren)
                ?.firstOrNull { it.type == "parameter_declaration" }
                ?.childByField("name")
                ?.let(parsed::textOf) ?: return null
        return if (NodeUtils.containsHole(template, paramName)) {
            funcDecl.childByField("name")?.let(parsed::textOf)?.let { it to paramName }
        } else {
            null
        }
    }

    /**
     * Literal text becomes Text, names of known constants become their values, and anything not
     * understood becomes a Hole holding its source text; empty parentheses yield an empty list.
     */
    private fun convertExpression(
        parsed: ParsedSource,
        node: SyntaxNode,
        constants: Map<String, String>,
    ): List<UrlPiece> =
        when (node.type) {
            "interpreted_string_literal" ->
                listOf(
                    UrlPiece.Text(
                        NodeUtils.namedChildren(node).joinToString("") { part ->
                            if (part.type == "escape_sequence") parsed.textOf(part).drop(1) else parsed.textOf(part)
                        },
                    ),
                )
            "raw_string_literal" -> listOf(UrlPiece.Text(parsed.textOf(node).trim('`')))
            "parenthesized_expression" ->
                NodeUtils.namedChildren(node).firstOrNull()?.let { convertExpression(parsed, it, constants) }.orEmpty()
            "identifier" -> {
                // In interpreted strings each escape sequence keeps only what follows its
                // backslash, so \n becomes n; raw strings just lose their backticks.
                val name = parsed.textOf(node)
                // An unknown identifier becomes a Hole named after it, so a parameter used in a
                // URL appears as a hole with that name.
                constants[name]?.let { listOf(UrlPiece.Text(it)) } ?: listOf(UrlPiece.Hole(name))
            }
            "call_expression" -> {
                val function = node.childByField("function")?.let(parsed::textOf)
                // Only fmt.Sprintf is expanded, and only when its format reduces to a single text
                // piece; e.g. fmt.Sprintf("/users/%s", id) passes "/users/%s" and a Hole for id to
                // formatPieces.
                val fmt = function == "fmt.Sprintf"
                val arguments = node.childByField("arguments")?.let(NodeUtils::namedChildren) ?: emptyList()
                val template =
                    arguments
                        .firstOrNull()
                        ?.let { convertExpression(parsed, it, constants) }
                        ?.let { UrlPieceUtils.normalize(it).singleOrNull() }
                        ?.let { it as? UrlPiece.Text }
                        ?.text
                if (fmt && template != null) {
                    NodeUtils.formatPieces(
                        template = template,
                        braces = false,
                        args = arguments.drop(1).map { convertExpression(parsed, it, constants) },
                    )
                } else {
                    // Any other call, including Sprintf with a non-constant format, becomes one
                    // hole holding the whole call text.
                    listOf(UrlPiece.Hole(parsed.textOf(node)))
                }
            }
            "binary_expression" ->
                if (NodeUtils.isConcatenation(parsed, node)) {
                    NodeUtils.namedChildren(node).flatMap { convertExpression(parsed, it, constants) }
                } else {
                    // Binary expressions other than concatenation stay opaque.
                    listOf(UrlPiece.Hole(parsed.textOf(node)))
                }
            else -> listOf(UrlPiece.Hole(parsed.textOf(node)))
        }

    companion object {
        /**
         * A null value marks a request constructor whose verb comes from an argument; containsKey,
         * not the value, decides client status.
         */
        private val httpMethodsByName =
            mapOf(
                "Get" to "GET",
                "Head" to "HEAD",
                "Post" to "POST",
                "PostForm" to "POST",
                "NewRequest" to null,
                "NewRequestWithContext" to null,
            )

        /**
         * Constants declared inside a function or method are ignored.
         */
        private fun isPackageConstSpec(node: SyntaxNode): Boolean =
            node.type == "const_spec" &&
                node.ancestors().none { it.type == "function_declaration" || it.type == "method_declaration" }

        private fun isCallExpression(node: SyntaxNode): Boolean =
            node.type == "call_expression"

        private fun extractConstEntry(
            parsed: ParsedSource,
            node: SyntaxNode,
        ): Pair<String, SyntaxNode>? {
            val name = node.childByField("name")?.let(parsed::textOf) ?: return null
            // Specs with no value or with several values, such as const a, b = 1, 2, are skipped.
            val value = node.childByField("value")?.let(NodeUtils::namedChildren)?.singleOrNull() ?: return null
            return name to value
        }
    }
}
