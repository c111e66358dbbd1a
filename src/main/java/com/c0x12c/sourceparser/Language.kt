package com.c0x12c.sourceparser

/** A source language the boundary scanner reads; [id] is its parser id. */
enum class Language(val id: String) {
    C("c"),
    CPP("cpp"),
    RUST("rust"),
    PYTHON("python"),
    JAVA("java"),
    KOTLIN("kotlin"),
    ;

    companion object {
        private val byExtension = mapOf(
            "c" to C, "h" to C,
            "cc" to CPP, "cpp" to CPP, "cxx" to CPP, "hh" to CPP, "hpp" to CPP, "hxx" to CPP,
            "rs" to RUST,
            "py" to PYTHON, "pyi" to PYTHON,
            "java" to JAVA,
            "kt" to KOTLIN, "kts" to KOTLIN,
        )

        /**
         * The language of [path] by its extension, or null when unknown. Only a file whose name
         * says nothing is judged by its [head], the start of its content: a shebang line naming
         * python.
         */
        fun detect(path: String, head: () -> String): Language? {
            val name = path.substringAfterLast('/')
            if (name.contains('.')) return byExtension[name.substringAfterLast('.').lowercase()]
            val firstLine = head().lineSequence().firstOrNull().orEmpty()
            return if (firstLine.startsWith("#!") && "python" in firstLine) PYTHON else null
        }
    }
}
