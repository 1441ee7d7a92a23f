/*
 * Identifies a method by owner type, name and descriptor, and maps its parameters to local
 * variable slots. When the method is not static, the receiver counts as parameter 0.
 */
package com.conviva.sdk.plugin.asm

import java.util.Objects
import org.objectweb.asm.Type

class Method internal constructor(
    val owner: Type, val name: String, val desc: String,
    val isStatic: Boolean = false, val argIndex: Int = -1
) {

    val parameterTypes: Array<Type?>
        get() {
            //calculate the types of params based on the owner and isStatic flag
            val asmArgTypes = Type.getMethodType(desc).argumentTypes
            val numParams = asmArgTypes.size + if (isStatic) 0 else 1
            val mapping = arrayOfNulls<Type>(numParams)
            var nextParam = 0
            // Example: instance method (IJ)V on owner Foo gives [Foo, int, long]; the static form
            // gives [int, long].
            if (!isStatic) mapping[nextParam++] = owner
            for (t in asmArgTypes) {
                mapping[nextParam++] = t
            }
            return mapping
        }

    fun getLocalsSlotForParameter(index: Int): Int {
        //calculate locals table slot for parameter index
        val parameterTypes = parameterTypes
        val mapping = IntArray(parameterTypes.size)
        var nextSlot = 0
        for (i in parameterTypes.indices) {
            mapping[i] = nextSlot
            // Long and double take two slots, so [Foo, long, int] maps to slots 0, 1, 3; an index
            // outside the list throws.
            parameterTypes[i]?.let { nextSlot += it.size }
        }
        return mapping[index]
    }

    override fun toString(): String {
        return "${owner.internalName}.$name$desc ($isStatic)"
    }

    override fun equals(other: Any?): Boolean {
        // isStatic and argIndex are ignored, which matches hashCode; for a non-Method the check
        // falls back to identity, so the result is false.
        return if (other is Method) other.owner == owner && other.name == name && other.desc == desc else super.equals(
            other
        )
    }

    override fun hashCode(): Int {
        return Objects.hash(owner, name, desc)
    }
}
