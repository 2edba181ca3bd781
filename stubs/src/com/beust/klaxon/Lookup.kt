// Import shim for Klaxon 5.x (served): the top-level extensions of old Klaxon that the app imports;
// calls still bind to JsonObject's own members.
@file:Suppress("EXTENSION_SHADOWED_BY_MEMBER")

package com.beust.klaxon

fun JsonObject.string(fieldName: String): String? = get(fieldName) as String?
fun JsonObject.int(fieldName: String): Int? = (get(fieldName) as Number?)?.toInt()
fun JsonObject.long(fieldName: String): Long? = (get(fieldName) as Number?)?.toLong()
fun JsonObject.obj(fieldName: String): JsonObject? = get(fieldName) as JsonObject?
@Suppress("UNCHECKED_CAST") fun <T> JsonObject.array(fieldName: String): JsonArray<T>? = get(fieldName) as JsonArray<T>?
