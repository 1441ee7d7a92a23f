/*
 * Finds lambdas that implement the click-listener interface, then instruments the class with that
 * knowledge in a second pass. As a ClassNode it buffers the whole class. While methods are read,
 * each invokedynamic through the lambda metafactory whose produced interface matches the owner of
 * AsmConstants.VIEW_ONCLICK_METHOD records its implementation method in lambdaMap. Only at
 * visitEnd, once every method has been seen, is the tree replayed through
 * InjectionClassInstrumentor into the next visitor, so a lambda body that comes before the method
 * creating it is still found.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig

import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode

internal class LambdaClassInspector(
    val apiLevel: Int,
    val currentClassName: String,
    val nextClassVisitor: ClassVisitor,
    val config: InstrumentationConfig

) : ClassNode(apiLevel) {
    val logger = Logging.getLogger("Conviva")

    /**
     * Keyed by the implementation method's name plus descriptor, with the owner left out, and
     * valued with AsmConstants.VIEW_ONCLICK_METHOD; a repeated key overwrites the earlier entry.
     */
    val lambdaMap = HashMap<String, Method>()

    init {
        logger.debug(
            "Morgan: VisitMethod = " + config.pluginConfig.logVisits +
                    " " + config.pluginConfig.logInstrumentation + " " +
                    config.pluginConfig.clickTracking + " " + config.pluginConfig.networkTracking
        )
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        logger.debug("Morgan: VisitMethod = $name  className= $currentClassName")
        // super returns the MethodNode that stores this method, so the wrapper below sees each
        // instruction as it is recorded into the tree.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        return object :
            MethodVisitor(apiLevel, mv) {
            override fun visitInvokeDynamicInsn(
                name: String?,
                descriptor: String?,
                bootstrapMethodHandle: Handle?,
                vararg bootstrapMethodArguments: Any?
            )
            {
                when (bootstrapMethodHandle) {
                    AsmConstants.LAMBDA_METAFACTORY_HANDLE ->
                    {
                        // The call site descriptor's return type is the functional interface the
                        // lambda produces.
                        val interfaceType = Type.getMethodType(descriptor).returnType
                        if (interfaceType.internalName == AsmConstants.VIEW_ONCLICK_METHOD.owner.internalName) {
                            // onClick lambda case
                            if (bootstrapMethodArguments.size > 1)
                            // the second argument must have the lambda handle we need
                            {
                                // In the metafactory's argument order (method type, implementation
                                // handle, instantiated type), index 1 is the lambda body; a null
                                // there makes the !! throw.
                                val actualHandle = bootstrapMethodArguments[1] as Handle?
                                val owner = Type.getObjectType(actualHandle!!.owner)

                                val method = Method(
                                    owner,
                                    actualHandle.name,
                                    actualHandle.desc,
                                    actualHandle.tag and Opcodes.H_INVOKESTATIC != 0
                                )
                                // Example: a handle named lambda$a$0 with descriptor
                                // (Landroid/view/View;)V yields the key
                                // lambda$a$0(Landroid/view/View;)V.
                                lambdaMap["${method.name}${method.desc}"] =
                                    AsmConstants.VIEW_ONCLICK_METHOD
                            }
                        }
                    }
                    AsmConstants.LAMBDA_ALT_METAFACTORY_HANDLE -> {}
                }
                // Forwarded in every case so the instruction stays in the buffered tree.
                super.visitInvokeDynamicInsn(
                    name,
                    descriptor,
                    bootstrapMethodHandle,
                    *bootstrapMethodArguments
                )
            }
        }
    }

    override fun visitEnd() {
        // Replays the complete tree now that lambdaMap is final; ClassNode.interfaces was filled
        // during visit.
        accept(InjectionClassInstrumentor(
            apiLevel, nextClassVisitor, currentClassName, lambdaMap, interfaces, config
        ))
        super.visitEnd()
    }

    /**
     * Second-pass visitor that passes events to nextClassVisitor and wraps each method in a
     * ConvivaMethodVisitor that gets the finished lambda map.
     */
    class InjectionClassInstrumentor(
        val apiLevel: Int,
        val nextClassVisitor: ClassVisitor?,
        val currentClassName: String,
        val lambdaMap: HashMap<String, Method>,
        val interfaces: List<String>,
        val config: InstrumentationConfig
    ) : ClassVisitor(apiLevel, nextClassVisitor) {

        override fun visitMethod(
            access: Int,
            name: String?,
            descriptor: String?,
            signature: String?,
            exceptions: Array<out String>?
        ): MethodVisitor {
            val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
            return ConvivaMethodVisitor(
                apiLevel,
                mv,
                access,
                name!!,
                descriptor!!,
                lambdaMap,
                Type.getObjectType(currentClassName),
                interfaces.toTypedArray(),
                config
            )
        }
    }
}
