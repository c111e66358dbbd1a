package app.boundary

/**
 * A node of a parsed syntax tree. The tree is built once, so each node is one object however it
 * is reached. Lines are 1-based; the text is cut from the UTF-8 source by the parser's offsets.
 */
class SyntaxNode internal constructor(
    val type: String,
    val isNamed: Boolean,
    val isMissing: Boolean,
    val startLine: Int,
    val endLine: Int,
    val parent: SyntaxNode?,
    private val source: ByteArray,
    private val startByte: Int,
    private val endByte: Int,
) {
    private val childNodes = ArrayList<SyntaxNode>()
    private val fieldNames = ArrayList<String?>()

    /** All children, named or not, in source order. */
    val children: List<SyntaxNode> get() = childNodes

    val nodeType: String get() = type

    val text: String get() = String(source, startByte, endByte - startByte, Charsets.UTF_8)

    internal fun addChild(fieldName: String?, child: SyntaxNode) {
        childNodes += child
        fieldNames += fieldName
    }

    fun type(): String = type

    fun children(): List<SyntaxNode> = children

    /** The named children only. */
    fun childList(): List<SyntaxNode> = childNodes.filter { it.isNamed }

    fun childByField(name: String): SyntaxNode? = fieldNames.indexOf(name).takeIf { it >= 0 }?.let(childNodes::get)

    fun childrenByField(name: String): List<SyntaxNode> = childNodes.filterIndexed { i, _ -> fieldNames[i] == name }

    /** The child in field [name], else the first child whose type is [name]. */
    fun child(name: String): SyntaxNode? = childByField(name) ?: childNodes.firstOrNull { it.type == name }

    /** The parent first, up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** This node and every node below it, in source order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque(listOf(this@SyntaxNode))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            for (c in node.childNodes.asReversed()) stack.addLast(c)
        }
    }
}
