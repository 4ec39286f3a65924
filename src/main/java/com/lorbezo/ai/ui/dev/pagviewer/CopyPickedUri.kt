/*
 * Copies a picked URI into a local file by delegating to the supplied cache copier.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.net.Uri

import java.io.File

private suspend fun copyPickedUri(uri: Uri, copyUriToCache: (Uri) -> File): File =
    copyUriToCache(uri)
