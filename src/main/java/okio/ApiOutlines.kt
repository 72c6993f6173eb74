/*
 * Wraps single platform calls (casts, constructors, a type check and a class-value lookup) as
 * static methods on one object.
 */
package okio

import android.net.DnsResolver.Callback
import android.net.ssl.EchConfigMismatchException
import android.util.CloseGuard
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

object ApiOutlines {
    @JvmStatic
    fun castToDnsResolverCallback(value: Any?): Callback<*>? {
        // Null passes through as null, but a non-null value of any other type throws
        // ClassCastException.
        return value as Callback<*>?
    }

    @JvmStatic
    fun castToEchConfigMismatchException(value: Any?): EchConfigMismatchException? {
        return value as EchConfigMismatchException?
    }

    @JvmStatic
    fun newCloseGuard(): CloseGuard {
        return CloseGuard()
    }

    @JvmStatic
    fun getClassValue(cache: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue computes the type's value on first request and returns the cached value
        // afterwards.
        return cache.get(type)
    }

    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }

    // Intentionally does nothing.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun isEchConfigMismatchException(value: Any?): Boolean {
        // Unlike the cast above, this returns false for null or another type rather than throwing.
        return value is EchConfigMismatchException
    }
}
