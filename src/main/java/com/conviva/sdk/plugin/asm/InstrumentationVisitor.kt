/*
 * Wraps each method of a visited class in a ConvivaMethodVisitor, giving it the class type, the
 * class's interfaces, the config and one lambda map that every method of the class shares. ASM
 * calls visit before any visitMethod, so the class type and interfaces are recorded there first
 * and then read for each method that follows. With logVisits on, both steps also log at debug
 * level.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig

import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal class InstrumentationVisitor(
    classVisitor: ClassVisitor,
    val config: InstrumentationConfig
) : ClassVisitor(Opcodes.ASM9, classVisitor) {

    private val lambdaTargetMethodMap = HashMap<String, Method>()

    /**
     * Set in visit; reading it before visit has run throws UninitializedPropertyAccessException.
     */
    private lateinit var currentType: Type

    private val logger = Logging.getLogger(InstrumentationVisitor::class.java)

    private var interfaces: Array<String>? = null
    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {

        currentType = Type.getObjectType(className)
        if (config.pluginConfig.logVisits)
            logger.debug("VISITING CLASS $className   signature: $signature superName: ${superName ?: ""} interfaces: ${interfaces?.joinToString()}")

        // Kept for visitMethod, which forwards it unchanged, null included.
        this.interfaces = interfaces
        super.visit(version, access, className, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        if (config.pluginConfig.logVisits)
            logger.debug("Visit method: $methodName desc: $methodDesc signature: $signature exceptions: ${exceptions?.joinToString()}")

        // The next visitor in the chain is fetched first so that the wrapper passes every event on
        // to it.
        val mv = super.visitMethod(access, methodName, methodDesc, signature,exceptions)
        return ConvivaMethodVisitor(
            Opcodes.ASM9,
            mv,
            access,
            methodName,
            methodDesc,
            lambdaTargetMethodMap,
            currentType,
            interfaces,
            config
        )
    }
}
