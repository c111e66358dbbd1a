package app.boundary

import com.c0x12c.boundary.http.UrlPiece

/** Syntax-tree and URL-piece helpers shared by the call extractors. */
object NodeUtils {

    private val httpVerbs = setOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")

    /** Node types whose name is part of an enclosing scope, across the extractors' grammars. */
    private val scopeTypes = setOf(
        "class_declaration", "object_declaration", "interface_declaration", "enum_declaration",
        "record_declaration", "class", "class_definition",
        "function_declaration", "method_declaration", "constructor_declaration", "method_definition",
        "generator_function_declaration", "function_definition",
    )

    private val printfPlaceholder = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z%]""")
    private val bracePlaceholder = Regex("""\{\{|}}|\{([^{}]*)}""")

    fun namedChildren(node: SyntaxNode): List<SyntaxNode> = node.childList()

    /** Whether [node], a binary expression, has the operator `+`. */
    fun isConcatenation(parsed: ParsedSource, node: SyntaxNode): Boolean =
        node.children.any { !it.isNamed && parsed.textOf(it) == "+" }

    /**
     * Resolves named initializers in source order: each is turned into pieces by [toPieces] with
     * the constants resolved so far, and one whose pieces are all text becomes a constant.
     */
    fun resolveConstants(
        entries: List<Pair<String, SyntaxNode>>,
        toPieces: (SyntaxNode, Map<String, String>) -> List<UrlPiece>,
    ): Map<String, String> {
        val known = LinkedHashMap<String, String>()
        for ((name, node) in entries) {
            val pieces = toPieces(node, known)
            if (pieces.all { it is UrlPiece.Text }) known[name] = pieces.joinToString("") { (it as UrlPiece.Text).text }
        }
        return known
    }

    /** The upper-case HTTP verb [name] spells in any case, else null. */
    fun httpVerb(name: String?): String? = name?.uppercase()?.takeIf { it in httpVerbs }

    /** Whether a text piece starts with `/` or contains `://`. */
    fun looksLikeUrl(pieces: List<UrlPiece>): Boolean =
        pieces.any { it is UrlPiece.Text && (it.text.startsWith("/") || "://" in it.text) }

    fun containsHole(pieces: List<UrlPiece>, name: String): Boolean =
        pieces.any { it is UrlPiece.Hole && it.what == name }

    /** The names of the classes and functions around [node], outermost first, joined by `.`; null at top level. */
    fun enclosingScope(parsed: ParsedSource, node: SyntaxNode): String? =
        node.ancestors()
            .filter { it.type in scopeTypes }
            .mapNotNull { scope ->
                (scope.childByField("name") ?: scope.children.firstOrNull { it.type == "simple_identifier" || it.type == "type_identifier" })
                    ?.let(parsed::textOf)
            }
            .toList()
            .asReversed()
            .joinToString(".")
            .ifEmpty { null }

    /**
     * Expands [template]'s placeholders: printf ones such as `%s`, `%d`, `%v` or `%1$s`, or with
     * [braces] Python's `{}`, `{0}` and `{name}`. Each takes its argument's pieces from [args] or
     * [kwargs]; one with no argument stays a hole.
     */
    fun formatPieces(
        template: String,
        braces: Boolean,
        args: List<List<UrlPiece>>,
        kwargs: Map<String, List<UrlPiece>> = emptyMap(),
    ): List<UrlPiece> {
        val pieces = mutableListOf<UrlPiece>()
        var last = 0
        var next = 0
        for (match in (if (braces) bracePlaceholder else printfPlaceholder).findAll(template)) {
            pieces += UrlPiece.Text(template.substring(last, match.range.first))
            last = match.range.last + 1
            val token = match.value
            if (token == "%%" || token == "{{" || token == "}}") {
                pieces += UrlPiece.Text(token.take(1))
                continue
            }
            val field = match.groupValues[1].removeSuffix("$").substringBefore('!').substringBefore(':')
            val arg = when {
                field.isEmpty() -> args.getOrNull(next++)
                !field.all(Char::isDigit) -> kwargs[field]
                braces -> args.getOrNull(field.toInt())
                else -> args.getOrNull(field.toInt() - 1)
            }
            pieces += arg ?: listOf(UrlPiece.Hole(token))
        }
        pieces += UrlPiece.Text(template.substring(last))
        return UrlPieceUtils.normalize(pieces)
    }
}
