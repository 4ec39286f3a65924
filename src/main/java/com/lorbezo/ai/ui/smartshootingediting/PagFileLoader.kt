/*
 * Loads a PAG file from a path, yielding null on any thrown error.
 */
package com.lorbezo.ai.ui.smartshootingediting

import org.libpag.PAGFile

private suspend fun loadPagFile(path: String): PAGFile? {
    return try {
        PAGFile.Load(path)
    } catch (e: Throwable) {
        null
    }
}
