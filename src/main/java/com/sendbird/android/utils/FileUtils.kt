package com.sendbird.android.utils

import java.io.File
import java.io.IOException

/**
 * readText decodes as UTF-8 and loads the entire file into memory.
 */
internal object FileUtils {
    /**
     * Reads this file as a string.
     *
     * @throws IOException If an I/O error occurs reading from the file or if `this` is a directory
     */
    @Throws(IOException::class)
    @JvmStatic
    fun File.readAsString() = readText()
}
