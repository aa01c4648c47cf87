package it.calrenex.rep.extensions

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Locale

/**
 * The anonymous subclass keeps T's full generic type for Gson despite erasure.
 */
private inline fun <reified T> genericType() = object : TypeToken<T>() {}.type

/*
    Adds the non-null elements to destination
 */
inline fun <T : Any, C : MutableCollection<in T>> Iterable<T?>.filterNotNullTo(destination: C): C {
    for (element in this) if (element != null) destination.add(element)
    return destination
}

/*
    Kotlin 1.3 standard library functions, which API level 1.2 lacks
 */
fun <T> Collection<T>?.isNullOrEmpty(): Boolean = this == null || this.isEmpty()

fun String.lowercase(locale: Locale): String = toLowerCase(locale)
