/*
 * Runs the boundary scanner end to end on in-memory sources. Each test maps file names to content,
 * calls handle once, and compares the endpoints and links by file, line and key. The cases cover
 * extern "C" blocks, JNI function names, pybind11 modules, Java and Kotlin FFM symbol lookups,
 * extern "C++", and a Python file detected by its shebang.
 */
package app.boundary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BoundaryScannerTest {

    /**
     * A null content stands for an unreadable file, as gone.py does below. The file list follows
     * the map's insertion order.
     */
    private fun scan(files: Map<String, String?>) = BoundaryScanner().handle(BoundaryRequest(files.keys.toList()) { files[it] })

    @Test
    fun `links Rust, Python, Java, Kotlin and FFM calls to the C++ exports of their symbols`() {
        // Only native.cpp provides exports; every other file calls into it. notes.txt has an
        // unknown extension and gone.py has no content, so neither should appear in any link.
        val result = scan(
            mapOf(
                "native.cpp" to """
                    extern "C" {
                    int add(int a, int b) { return a + b; }
                    int sub(int a, int b) { return a - b; }
                    }

                    JNIEXPORT void JNICALL Java_com_example_Native_hello(JNIEnv* env, jobject self) {}

                    PYBIND11_MODULE(core, m) {
                        m.def("mul", &mul);
                    }
                """.trimIndent(),
                "lib.rs" to "extern \"C\" {\n    fn add(a: i32, b: i32) -> i32;\n    fn missing();\n}\n",
                "client.py" to "lib.add(1, 2)\ncore.mul(2, 3)\n",
                "Native.java" to "package com.example;\nclass Native { native void hello(); }\n",
                "Native.kt" to "package com.example\n\nclass Native {\n    external fun hello()\n}\n",
                "Ffm.java" to "class Ffm { void f() { var h = linker.downcallHandle(SymbolLookup.libraryLookup(\"libshop.so\", arena).find(\"sub\").orElseThrow(), desc); } }\n",
                "Ffm.kt" to "val h = linker.downcallHandle(SymbolLookup.libraryLookup(\"libshop.so\", arena).find(\"add\").get(), desc)\n",
                "notes.txt" to "add(1, 2)\n",
                "gone.py" to null,
            ),
        )
        // Only exports are endpoints, listed in source order. Their keys carry the convention as a
        // prefix: extern-c, jni or pybind11.
        assertEquals(
            listOf("native.cpp:2 extern-c:add", "native.cpp:3 extern-c:sub", "native.cpp:6 jni:Java_com_example_Native_hello", "native.cpp:9 pybind11:mul"),
            result.endpoints.map { "${it.file}:${it.line} ${it.key}" },
        )
        // Links come out ordered by calling file name as the strings compare, so upper-case names
        // come first. missing() in lib.rs has no export and joins no link. Both native methods in
        // package com.example, class Native map to the same JNI function.
        assertEquals(
            listOf(
                "Ffm.java:1 -> native.cpp:3",
                "Ffm.kt:1 -> native.cpp:2",
                "Native.java:2 -> native.cpp:6",
                "Native.kt:4 -> native.cpp:6",
                "client.py:1 -> native.cpp:2",
                "client.py:2 -> native.cpp:9",
                "lib.rs:2 -> native.cpp:2",
            ),
            result.links.map { "${it.from.file}:${it.from.line} -> ${it.to.file}:${it.to.line}" },
        )
        // Every link in this case is an exact symbol match.
        assertEquals(setOf("ffi-exact"), result.links.map { it.evidence }.toSet())
    }

    @Test
    fun `JNI names escape underscores in the package, class and method, and nested classes`() {
        // JNI names write an underscore inside a name as _1 and a nested-class dollar sign as
        // _00024. So com.my_app.Native_Lib.do_it becomes Java_com_my_1app_Native_1Lib_do_1it.
        val result = scan(
            mapOf(
                "jni.c" to "void Java_com_my_1app_Native_1Lib_do_1it(void) {}\nvoid Java_com_my_1app_Outer_00024In_1ner_run(void) {}\n",
                "Lib.java" to "package com.my_app;\nclass Native_Lib { native void do_it(); }\n",
                "Lib.kt" to "package com.my_app\n\nclass Native_Lib {\n    external fun do_it()\n}\n",
                "Outer.java" to "package com.my_app;\nclass Outer {\n  static class In_ner { native void run(); }\n}\n",
                "Outer.kt" to "package com.my_app\n\nclass Outer {\n    class In_ner {\n        external fun run()\n    }\n}\n",
            ),
        )
        assertEquals(listOf("Lib.java", "Lib.kt", "Outer.java", "Outer.kt"), result.links.map { it.from.file })
    }

    @Test
    fun `extern C++ is not C linkage`() {
        val result = scan(
            mapOf(
                "a.cpp" to "extern \"C++\" {\nint add(int a) { return a; }\n}\n",
                "lib.rs" to "extern \"C\" {\n    fn add(a: i32) -> i32;\n}\n",
            ),
        )
        // A function in an extern "C++" block is not an export, and the Rust declaration of add
        // finds nothing to link to, so both lists are empty.
        assertEquals(emptyList<Any>(), result.endpoints + result.links)
    }

    @Test
    fun `a file without extension is read as Python by its shebang`() {
        // "run" has no dot, so its language comes from its first line, a shebang naming python. A
        // lone extern "C" function outside a block also counts as an export.
        val linked = scan(mapOf("run" to "#!/usr/bin/env python3\nlib.add(1)\n", "a.cpp" to "extern \"C\" int add(int a) { return a; }\n"))
        assertEquals(listOf("run"), linked.links.map { it.from.file })
    }
}
