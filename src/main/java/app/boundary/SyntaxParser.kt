/*
 * Maps a language id to a tree-sitter grammar, parses text with it, and copies the native tree
 * into SyntaxNode objects. Those nodes hold 1-based lines, byte offsets and one shared UTF-8 byte
 * array of the source. Grammar objects are created at most once per id and cached for reuse across
 * threads. Each parse call gets a new parser. An unknown id yields null rather than an exception.
 */
package app.boundary

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript
import java.util.concurrent.ConcurrentHashMap

/** Parses source text with the tree-sitter grammar of a language id. */
object SyntaxParser {

    /**
     * Constructor references delay creating a grammar until its id is first parsed.
     */
    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "c" to ::TreeSitterC,
        "cpp" to ::TreeSitterCpp,
        "rust" to ::TreeSitterRust,
        "python" to ::TreeSitterPython,
        "java" to ::TreeSitterJava,
        "kotlin" to ::TreeSitterKotlin,
        "go" to ::TreeSitterGo,
        "javascript" to ::TreeSitterJavascript,
        "typescript" to ::TreeSitterTypescript,
        "tsx" to ::TreeSitterTsx,
    )
    /**
     * A concurrent map lets parallel parse calls share the cache. getOrPut may run a factory twice
     * under a race, but only one grammar is kept per id.
     */
    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** The parsed [content], or null when [languageId] names no grammar. */
    fun parse(languageId: String, content: String): ParsedSource? {
        val grammar = grammars[languageId] ?: return null
        // A new parser per call means calls share no parser state.
        val parser = TSParser()
        parser.setLanguage(loaded.getOrPut(languageId, grammar))
        val tree = parser.parseString(null, content) ?: return null
        // The parser reads the content as UTF-8, so its byte offsets index these bytes.
        return ParsedSource(build(tree.rootNode, null, content.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Builds depth-first, creating the parent before its children so each child's parent link
     * points at the same object that lists it. Recursion depth equals tree depth.
     */
    private fun build(node: TSNode, parent: SyntaxNode?, source: ByteArray): SyntaxNode {
        val built = SyntaxNode(
            node.type, node.isNamed, node.isMissing,
            node.startPoint.row + 1, node.endPoint.row + 1,
            parent, source, node.startByte, node.endByte,
        )
        for (i in 0 until node.childCount) {
            // The field name is stored beside each child at the same index, which is what
            // childByField and childrenByField look up. It is null for a child outside any field.
            built.addChild(node.getFieldNameForChild(i), build(node.getChild(i), built, source))
        }
        return built
    }
}
