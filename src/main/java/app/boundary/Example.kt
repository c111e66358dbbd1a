/*
 * Walks a folder, parses each file whose language one of the call extractors claims, and prints
 * that file's imports, import aliases and HTTP client calls. It then gives the whole file list to
 * the boundary scanner and prints the FFI endpoints and links the scanner reports. The two passes
 * are independent, and each reads file content from disk on its own.
 */
package app.boundary

import java.io.File

/**
 * The README example: prints what the call extractors and the FFI scanner find in a folder,
 * given as the first argument (the current folder by default).
 */
fun main(args: Array<String>) {
    // Sorting the paths keeps the output order the same from run to run, whatever order the
    // directory walk yields.
    val files = File(args.firstOrNull() ?: ".").walkTopDown().filter { it.isFile }.map { it.path }.sorted().toList()
    val extractors = listOf(
        CallExtractor2(), HttpCallExtractor(), HttpCallExtractor2(), GoClientCallScanner(), PythonClientCallExtractor(),
    )
    for (file in files) {
        // The first extractor in list order whose languageOf returns an id handles the file. Files
        // that no extractor claims are skipped.
        val (extractor, languageId) = extractors.firstNotNullOfOrNull { e -> e.languageOf(file)?.let { e to it } } ?: continue
        // A language id with no grammar makes parse return null, so such a file is skipped too.
        val parsed = SyntaxParser.parse(languageId, File(file).readText()) ?: continue
        println("== $file ($languageId)")
        println("  imports: ${extractor.importMap(parsed)}")
        println("  aliases: ${extractor.importAliasMap(parsed)}")
        for (call in extractor.extractCalls(parsed)) {
            println(
                "  call ${call.library} ${call.method} ${call.urlPieces} lines ${call.startLine}-${call.endLine}" +
                    " scope=${call.enclosingScope} wrapper=${call.wrapperFunction}(${call.wrapperParameter})",
            )
        }
    }
    // The scanner gets every walked file, including those no extractor claimed.
    val result = BoundaryScanner().handle(BoundaryRequest(files) { File(it).readText() })
    println("== FFI endpoints")
    result.endpoints.forEach { println("  ${it.key} ${it.file}:${it.line} [${it.tag}]") }
    println("== FFI links")
    result.links.forEach { println("  ${it.from.key} ${it.from.file}:${it.from.line} -> ${it.to.file}:${it.to.line} (${it.evidence})") }
}
