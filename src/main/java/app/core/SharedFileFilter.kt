package app.core

import java.io.File
import java.io.FileFilter

/** The earlier files of the shared cache folder (cacheDir/shared) that a new share replaces: every plain file. */
internal class SharedFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile
}
