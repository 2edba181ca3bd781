package com.apps.sancorp.ghananewsdigest.utils

import android.content.Context
import java.io.File

object StorageUtils {

    /**
     * Empties the internal and external cache folders (Picasso keeps its disk cache in the
     * internal one); the folders themselves stay.
     */
    fun clearCache(context: Context) {
        // A null directory, such as when external storage is unavailable, is skipped. Failed
        // deletions are ignored.
        context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun getTotalCacheSize(context: Context): Long {
        return sizeOf(context.cacheDir) + sizeOf(context.externalCacheDir)
    }

    /**
     * si picks powers of 1000 (kB, MB) over powers of 1024 (KiB, MiB).
     */
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        // For 1536 bytes, log(1536)/log(1024) ≈ 1.06 truncates to 1, giving "1.5 KiB", or "1.5 kB"
        // with si.
        val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        // Long.MAX_VALUE gives exp 6 with either unit, so index 5 ('E') is the highest ever read.
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), prefix)
    }

    private fun sizeOf(dir: File?): Long {
        return dir?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
    }
}
