/*
 * Handles storage sizing. directoryBytes sums file sizes, clearCacheFiles empties a cache tree and
 * reports the bytes freed, and requireSaveCapacity rejects oversized saves or saves with too
 * little free space.
 */
package com.cyrator.bot

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

private const val SAVE_RESERVE_BYTES = 8L * 1024 * 1024
const val WORKSPACE_LIMIT_BYTES = 48L * 1024 * 1024

fun directoryBytes(directory: File): Long {
    if (!directory.exists()) return 0L
    var bytes = 0L
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(path: Path, attrs: BasicFileAttributes): FileVisitResult {
            // Only regular files count, so directories add nothing.
            if (attrs.isRegularFile) bytes += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return bytes
}

fun clearCacheFiles(cacheDirectory: File): Long {
    val releasable = directoryBytes(cacheDirectory)
    if (!cacheDirectory.exists()) return 0L
    Files.walkFileTree(cacheDirectory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(path: Path, attrs: BasicFileAttributes): FileVisitResult {
            Files.delete(path)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(path: Path, error: IOException?): FileVisitResult {
            // A directory listing error stops the walk by rethrowing, and files already deleted
            // stay deleted.
            if (error != null) throw error
            // The cache root itself is kept; only its contents are removed.
            if (path != cacheDirectory.toPath()) Files.delete(path)
            return FileVisitResult.CONTINUE
        }
    })
    // Returns before minus after, clamped at zero; for example, 5 MiB before and 0 after gives 5
    // MiB.
    return (releasable - directoryBytes(cacheDirectory)).coerceAtLeast(0L)
}

fun requireSaveCapacity(contentBytes: Long, availableBytes: Long) {
    require(contentBytes <= WORKSPACE_LIMIT_BYTES) { "本机账号作品超过 48MB，请在设置 → 存储与清理中导出并删除不再需要的项目" }
    // For example, 40 MiB of content needs at least 48 MiB plus 28 bytes free.
    require(availableBytes >= contentBytes + 28 + SAVE_RESERVE_BYTES) { "平板剩余空间不足，无法安全保存。请打开设置 → 存储与清理；已有保存文件保留" }
}
