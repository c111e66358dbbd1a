package app.boundary

/** A parsed source file: its syntax tree and the text of its nodes. */
class ParsedSource internal constructor(private val root: SyntaxNode) {

    fun root(): SyntaxNode = root

    fun textOf(node: SyntaxNode): String = node.text

    fun text(node: SyntaxNode): String = textOf(node)
}
