package it.calrenex.rep.extensions

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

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
