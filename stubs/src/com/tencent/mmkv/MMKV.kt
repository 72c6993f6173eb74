// Stand-in for MMKV (com.tencent.mmkv), whose native library cannot load on the JVM: the members
// MmkvManager calls, keeping each store's values in one file under the app's files folder.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class MMKV private constructor(private val file: File) {
    private val values: HashMap<String, Any> = load()

    @Suppress("UNCHECKED_CAST")
    private fun load(): HashMap<String, Any> = runCatching {
        ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as HashMap<String, Any> }
    }.getOrDefault(HashMap())

    private fun save() {
        val tmp = File(file.path + ".tmp")
        ObjectOutputStream(tmp.outputStream().buffered()).use { it.writeObject(values) }
        tmp.renameTo(file)
    }

    @Synchronized
    private fun put(key: String, value: Any?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        save()
        return true
    }

    @Synchronized
    private fun get(key: String): Any? = values[key]

    fun encode(key: String, value: Boolean) = put(key, value)
    fun encode(key: String, value: Int) = put(key, value)
    fun encode(key: String, value: Long) = put(key, value)
    fun encode(key: String, value: String?) = put(key, value)
    fun encode(key: String, value: Set<String>?) = put(key, value?.let { HashSet(it) })

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = get(key) as? Boolean ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = get(key) as? Int ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = get(key) as? Long ?: defaultValue
    fun decodeString(key: String): String? = get(key) as? String
    fun decodeString(key: String, defaultValue: String?): String? = get(key) as? String ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String): Set<String>? = (get(key) as? Set<String>)?.let { HashSet(it) }

    fun removeValueForKey(key: String) {
        put(key, null)
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val stores = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            synchronized(stores) {
                if (root != dir) stores.clear()
                root = dir
            }
            return dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(id: String, mode: Int = SINGLE_PROCESS_MODE): MMKV = synchronized(stores) {
            val dir = checkNotNull(root) { "MMKV.initialize was not called" }
            stores.getOrPut(id) { MMKV(File(dir, id)) }
        }
    }
}
