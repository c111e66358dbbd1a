package app.boundary

import com.c0x12c.boundary.BoundaryEnd
import com.c0x12c.boundary.BoundaryKind
import com.c0x12c.boundary.BoundaryLink
import com.c0x12c.boundary.BoundaryResult
import com.c0x12c.sourceparser.Language

/**
 * An FFI boundary scanner.
 *
 * It finds **language-to-language bridges** in a source tree: the cases where
 * one side declares the other side and the two link by a shared *symbol name*,
 * rather than by an import the resolver could see:
 *
 *  1. **C / C++** exports: a function defined inside an `extern "C"` linkage
 *     specification, a `Java_…` function definition (JNI), and a pybind11
 *     `.def("name", …)` binding.
 *  2. **Rust** calls: a function signature inside an `extern` block.
 *  3. **Python** calls: `<obj>.<fn>(...)`, keyed both as a pybind11 name and as
 *     a ctypes C symbol.
 *  4. **Java / Kotlin** calls: a `native` / `external` function, keyed by its
 *     JNI-mangled name, and a `.find("…")` look-up, keyed by the first string
 *     literal in its arguments as a C symbol.
 *
 * Calls are linked to exports with the same key; any other boundary is left
 * unlinked.
 */
class BoundaryScanner : BoundaryHandler {

    /**
     * Shared by every endpoint and link this scanner emits.
     */
    private val kind: BoundaryKind = BoundaryKind.FFI

    override fun handle(request: BoundaryRequest): BoundaryResult {
        val exports = mutableListOf<BoundaryEnd>() // exported symbol definitions (providers)
        val calls = mutableListOf<BoundaryEnd>()   // calls into a foreign symbol (consumers)
        for (file in request.files()) {
            // Files with no readable content are skipped.
            val content = request.contentOf()(file) ?: continue
            // Only the first 4096 characters are offered to language detection. Files of unknown
            // or unsupported language are skipped.
            val language = Language.detect(file) { content.take(4096) } ?: continue
            when (language) {
                Language.C, Language.CPP -> scanCFamily(file, language, content, exports)
                Language.RUST -> scanRust(file, content, calls)
                Language.PYTHON -> scanPython(file, content, calls)
                Language.JAVA, Language.KOTLIN -> scanJvm(file, language, content, calls)
                else -> {}
            }
        }
        // Link each call to every export of the same (namespaced) key. Exports
        // are de-duplicated by (key, file, line); the key carries the convention
        // ("extern-c:", "jni:", "pybind11:"), so only a matching bridge links.
        val distinctExports = exports.distinctBy { Triple(it.key, it.file, it.line) }
        val byKey = distinctExports.groupBy { it.key }
        // A call links to every export with its key, so one call can yield several links. A call
        // with no matching export yields none and is not reported as unresolved.
        val links = calls.flatMap { call ->
            (byKey[call.key] ?: emptyList()).map { target ->
                BoundaryLink(
                    kind = kind,
                    from = call,
                    to = target,
                    evidence = "ffi-exact",
                )
            }
        }
            .sortedWith(compareBy({ it.from.file }, { it.from.line }, { it.to.file }, { it.to.line }))
        return BoundaryResult(
            links = links,
            unresolved = emptyList(),
            endpoints = distinctExports.sortedWith(compareBy({ it.file }, { it.line })),
        )
    }

    // ------------------------------------------------------------------ C-family

    private fun scanCFamily(
        file: String,
        language: Language,
        content: String,
        out: MutableList<BoundaryEnd>,
    ) {
        // A file that fails to parse contributes nothing.
        val parsed = SyntaxParser.parse(language.id, content) ?: return
        // Walk every node. Three source shapes carry an export:
        //  - `extern "C" { Status f(...) { ... } }` — an `extern "C"`
        //    linkage_specification with function definitions beneath it;
        //  - `Java_com_pkg_Cls_method(...) { ... }` — a JNI-mangled function
        //    definition;
        //  - `.def("name", &f)` — a pybind11 binding.
        val stack = ArrayDeque(listOf(parsed.root()))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            when (node.type()) {
                "linkage_specification" -> {
                    val v = node.childByField("value")?.let { parsed.textOf(it) } ?: ""
                    // Matching the closing quote too means extern "C++" does not count as C
                    // linkage.
                    if (v.contains("\"C\"")) {
                        // Collect every function definition beneath it, each as
                        // a C-linkage export.
                        for ((name, fn) in collectFunctions(node, parsed)) {
                            out += exportEndpoint("extern-c:$name", file, fn, parsed, transport = "extern-c")
                        }
                    }
                }
                "function_definition" -> {
                    // A JNI-mangled function definition.
                    val fname = declaratorName(node.childByField("declarator"), parsed)
                    if (fname != null && fname.startsWith("Java_")) {
                        out += exportEndpoint("jni:$fname", file, node, parsed, transport = "jni")
                    }
                }
                "call_expression" -> {
                    // pybind11 binding: a call whose function ends in `.def` or
                    // `->def` — `py::class_<T>(...).def("name", &T::name)` or
                    // `m.def("name", &f)`. Its first named argument, unquoted,
                    // is the exported Python name.
                    val fnText = node.childByField("function")?.let { parsed.textOf(it) } ?: ""
                    // Matches both m.def(...) and chained py::class_<T>(...).def(...) forms.
                    if (fnText.endsWith(".def") || fnText.endsWith("->def")) {
                        val args = node.childByField("arguments")
                        // Skips punctuation tokens and nodes the parser inserted as missing during
                        // error recovery.
                        val first = args?.children()?.firstOrNull { it.isNamed && !it.isMissing }
                        // A non-literal first argument such as an identifier gives null and no
                        // export.
                        val name = first?.let { unquote(parsed.textOf(it)) }
                        if (!name.isNullOrBlank()) {
                            out += exportEndpoint("pybind11:$name", file, node, parsed, transport = "pybind11")
                        }
                    }
                }
            }
            // Children are pushed in reverse so removeLast pops the first child next, giving a
            // pre-order walk in source order. The walk also descends into matched nodes, so a
            // Java_ function inside extern "C" is exported under both keys.
            for (c in node.children().reversed()) stack.addLast(c)
        }
    }

    // ---------------------------------------------------------------------- Rust

    /**
     * Rust binding declarations: `extern "C" { fn simdjson_dom_parser_new() -> …; … }`
     * is a `foreign_mod_item` whose `function_signature_item` descendants are
     * the C symbols this crate declares and links to. Each is a call-side
     * reference keyed `extern-c:<sym>`.
     */
    private fun scanRust(
        file: String,
        content: String,
        out: MutableList<BoundaryEnd>,
    ) {
        val parsed = SyntaxParser.parse(Language.RUST.id, content) ?: return
        val stack = ArrayDeque(listOf(parsed.root()))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            when (node.type()) {
                "foreign_mod_item" -> {
                    // The extern block's subtree is walked here and not pushed
                    // onto the outer stack.
                    val inner = ArrayDeque(node.children())
                    while (inner.isNotEmpty()) {
                        val c = inner.removeLast()
                        if (c.type() == "function_signature_item") {
                            val name = c.childByField("name")?.let { parsed.textOf(it)?.trim() }
                            if (!name.isNullOrBlank()) {
                                out += callEndpoint("extern-c:$name", file, node = c, parsed, transport = "rust-ffi")
                            }
                        }
                        for (g in c.children().reversed()) inner.addLast(g)
                    }
                    // Skips the outer push so the extern block's subtree is not walked a second
                    // time by the outer loop.
                    continue
                }
            }
            for (c in node.children().reversed()) stack.addLast(c)
        }
    }

    // ------------------------------------------------------------------- Python

    /**
     * Python binding call sites: every `<obj>.<fn>(...)` call whose attribute
     * name is not blank.
     *
     *  - **pybind11** — a call into a pybind11-bound C++ core. Keyed `pybind11:<fn>`.
     *  - **ctypes** — a C-ABI symbol called through a loaded library. Keyed
     *    `extern-c:<fn>` so it links to a C `extern "C"` export.
     *
     * Only the *attribute* name is keyed (the field after the last `.`). Keys are
     * namespaced (`pybind11:` / `extern-c:`) so each links only to an export of
     * the same convention.
     */
    private fun scanPython(
        file: String,
        content: String,
        out: MutableList<BoundaryEnd>,
    ) {
        val parsed = SyntaxParser.parse(Language.PYTHON.id, content) ?: return
        val stack = ArrayDeque(listOf(parsed.root()))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.type() == "call") {
                val callee = node.childByField("function")
                if (callee != null && callee.type() == "attribute") {
                    val attr = callee.childByField("attribute")?.let { parsed.textOf(it)?.trim() }
                    if (!attr.isNullOrBlank()) {
                        out += callEndpoint("pybind11:$attr", file, node = node, parsed, transport = "pybind11")
                        // Every attribute call yields two call endpoints, e.g. obj.open(x) gives
                        // pybind11:open and extern-c:open. Only a key that matches an export
                        // produces a link.
                        out += callEndpoint("extern-c:$attr", file, node = node, parsed, transport = "ctypes")
                    }
                }
            }
            for (c in node.children().reversed()) stack.addLast(c)
        }
    }

    // -------------------------------------------------------------- Java / Kotlin

    /**
     * JVM native-bridge call sites. A Java `native` method or a Kotlin `external`
     * function inside a class is keyed with the JNI-mangled name a native impl
     * provides (`jni:Java_pkg_Cls_method`). A `.find("…")` call looks up a native
     * symbol at runtime (JDK Foreign Function & Memory); the look-up itself, not a
     * call around it, is keyed `extern-c:` by the first string literal in its
     * arguments so it links to a C `extern "C"` export.
     */
    private fun scanJvm(
        file: String,
        language: Language,
        content: String,
        out: MutableList<BoundaryEnd>,
    ) {
        val parsed = SyntaxParser.parse(language.id, content) ?: return
        val pkg = packageName(parsed, language)
        // Each stack entry carries the class name that encloses the node.
        val stack = ArrayDeque(listOf(parsed.root() to (null as String?)))
        while (stack.isNotEmpty()) {
            val (node, outerClass) = stack.removeLast()
            // Tracks the enclosing class or object name; a nested class is named after its outer
            // class as `Outer$Inner`, as JNI expects. The name field is tried first, then the
            // first identifier child.
            val newClass = when (node.type()) {
                "class_declaration", "object_declaration" ->
                    (node.childByField("name")?.let { parsed.textOf(it)?.trim() }
                        ?: node.children().firstOrNull { it.type() == "type_identifier" || it.type() == "simple_identifier" }
                            ?.let { parsed.textOf(it)?.trim() })
                        ?.let { name -> outerClass?.let { "$it\$$name" } ?: name }
                        ?: outerClass
                else -> outerClass
            }
            if (language == Language.JAVA) {
                if (node.type() == "method_declaration") {
                    val modifiers = node.children().firstOrNull { it.type() == "modifiers" }
                        ?.let { parsed.textOf(it) } ?: ""
                    val fname = node.childByField("name")?.let { parsed.textOf(it)?.trim() }
                    // A native method outside any class has no class name and is skipped.
                    if (modifiers.contains("native") && !fname.isNullOrBlank() && newClass != null) {
                        out += callEndpoint(
                            "jni:${mangleJniName(pkg, newClass, fname)}",
                            file, node, parsed, transport = "jni",
                        )
                    }
                }
            } else if (language == Language.KOTLIN) {
                // The Kotlin name is the first simple_identifier child, not a name field.
                if (node.type() == "function_declaration") {
                    val modifiers = node.children().firstOrNull { it.type() == "modifiers" }
                        ?.let { parsed.textOf(it) } ?: ""
                    val fname = node.children().firstOrNull { it.type() == "simple_identifier" }
                        ?.let { parsed.textOf(it)?.trim() }
                    if (modifiers.contains("external") && !fname.isNullOrBlank() && newClass != null) {
                        out += callEndpoint(
                            "jni:${mangleJniName(pkg, newClass, fname)}",
                            file, node, parsed, transport = "jni",
                        )
                    }
                }
            }
            // Any call that looks up a native symbol via `.find("…")`.
            if (node.type() == "method_invocation" || node.type() == "call_expression") {
                val text = parsed.textOf(node)
                // The text of a call includes its nested calls, so a call one of whose children
                // already contains the .find( call is skipped: only the look-up itself records.
                if (text.contains(".find(") && node.children().none { parsed.textOf(it).contains(".find(") }) {
                    // The key is the first literal in the call's own arguments (its last child),
                    // not in its receiver.
                    val sym = node.children().lastOrNull()?.let { firstStringLiteral(it, parsed) }
                    if (!sym.isNullOrBlank()) {
                        out += callEndpoint("extern-c:$sym", file, node = node, parsed, transport = "jdk-ffm")
                    }
                }
            }
            for (c in node.children().reversed()) stack.addLast(c to newClass)
        }
    }

    /** JNI-mangles `Java_<pkg>_<Cls>_<method>` (`_` in a name becomes `_1`, `$` `_00024`). */
    private fun mangleJniName(pkg: String?, cls: String, method: String): String {
        val parts = mutableListOf("Java")
        if (!pkg.isNullOrBlank()) {
            // Each package segment is escaped separately, e.g. pkg "com.my_app", class "Lib",
            // method "do_it" gives Java_com_my_1app_Lib_do_1it.
            for (part in pkg.split('.')) parts += part.replace("_", "_1")
        }
        parts += cls.replace("_", "_1").replace("$", "_00024")
        parts += method.replace("_", "_1")
        return parts.joinToString("_")
    }

    private fun packageName(parsed: ParsedSource, language: Language): String? {
        val kinds = if (language == Language.JAVA) "package_declaration" else "package_header"
        val node = parsed.root().children().firstOrNull { it.type() == kinds } ?: return null
        // Strips the keyword and an optional semicolon, e.g. "package com.x;" gives "com.x". A
        // header with no name gives null, so the mangled name has no package segments.
        return parsed.textOf(node).removePrefix("package").trim().removeSuffix(";").trim().ifEmpty { null }
    }

    private fun firstStringLiteral(node: SyntaxNode, parsed: ParsedSource): String? {
        val stack = ArrayDeque(listOf(node))
        while (stack.isNotEmpty()) {
            val n = stack.removeLast()
            // Returns at the first match, so later literals in the subtree are never read.
            if (n.type() == "string_literal" || n.type() == "line_string_literal") {
                return unquote(parsed.textOf(n))
            }
            for (c in n.children().reversed()) stack.addLast(c)
        }
        return null
    }

    // ----------------------------------------------------------------- helpers

    /** Every `function_definition` reachable under [node], paired with its C name. */
    private fun collectFunctions(node: SyntaxNode, parsed: ParsedSource): List<Pair<String, SyntaxNode>> {
        val found = mutableListOf<Pair<String, SyntaxNode>>()
        val stack = ArrayDeque(node.children())
        while (stack.isNotEmpty()) {
            val n = stack.removeLast()
            if (n.type() == "function_definition") {
                // Does not descend into a matched function's body, so nested definitions are not
                // collected.
                declaratorName(n.childByField("declarator"), parsed)?.let { found += it to n }
            } else {
                for (c in n.children().reversed()) stack.addLast(c)
            }
        }
        return found
    }

    /**
     * Walks a C declarator down to its function name: `function_declarator{name}`
     * or `pointer_declarator{ function_declarator{ name } }`.
     */
    private fun declaratorName(node: SyntaxNode?, parsed: ParsedSource): String? {
        var cur = node
        var depth = 0
        // The depth cap bounds the walk on unusually deep declarator chains. Exceeding it returns
        // null, as does reaching a node with neither field.
        while (cur != null && depth < 8) {
            if (cur.type() == "identifier" || cur.type() == "field_identifier") {
                return parsed.textOf(cur).trim()
            }
            // Only the declarator and name fields are followed, so parameter identifiers are never
            // reached.
            val inner = cur.childByField("declarator")
                ?: cur.childByField("name")
            cur = inner
            depth++
        }
        return null
    }

    /** A quoted literal's contents, or null when [s] is not quoted. */
    private fun unquote(s: String): String? {
        val t = s.trim()
        // The length check stops a lone quote character from being treated as a pair. "\"\"" gives
        // an empty string, which callers drop as blank.
        if (t.length >= 2 && ((t.startsWith("\"") && t.endsWith("\"")) ||
                (t.startsWith("'") && t.endsWith("'")))) {
            return t.substring(1, t.length - 1)
        }
        return null
    }

    private fun exportEndpoint(
        key: String,
        file: String,
        node: SyntaxNode,
        parsed: ParsedSource,
        transport: String,
    ): BoundaryEnd {
        val raw = parsed.textOf(node)
        // rawText is the node's first line with whitespace runs collapsed, e.g. "int  f(void)\t{"
        // becomes "int f(void) {".
        val firstLine = raw.lineSequence().firstOrNull().orEmpty()
        return BoundaryEnd(
            kind = kind,
            role = "export",
            key = key,
            file = file,
            line = node.startLine,
            endLine = node.endLine,
            rawText = firstLine.replace(Regex("\\s+"), " ").trim(),
            tag = transport,
        )
    }

    private fun callEndpoint(
        key: String,
        file: String,
        node: SyntaxNode,
        parsed: ParsedSource,
        transport: String,
    ): BoundaryEnd {
        val raw = parsed.textOf(node)
        val firstLine = raw.lineSequence().firstOrNull().orEmpty()
        return BoundaryEnd(
            kind = kind,
            role = "call",
            key = key,
            file = file,
            line = node.startLine,
            endLine = node.endLine,
            rawText = firstLine.replace(Regex("\\s+"), " ").trim(),
            tag = transport,
        )
    }
}
