/*
 * Describes List<T> for a given element class at runtime, so reflection-based parsers can build
 * typed lists despite generic erasure.
 */
package utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ListOfJson<T>(wrapper: Class<T>) : ParameterizedType {
    private val wrapped: Class<*>

    init {
        this.wrapped = wrapper
    }

    override fun getActualTypeArguments(): Array<Type> {
        return arrayOf(wrapped)
    }

    override fun getRawType(): Type {
        return List::class.java
    }

    override fun getOwnerType(): Type? {
        return null
    }
}
