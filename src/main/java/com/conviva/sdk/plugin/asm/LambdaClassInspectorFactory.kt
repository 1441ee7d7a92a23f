/*
 * Android build factory that, for every class (isInstrumentable always returns true), creates a
 * LambdaClassInspector at ASM9 for that class name. The visitor gets an InstrumentationConfig
 * built from the injected parameters' extension and Firebase flag.
 */
package com.conviva.sdk.plugin.asm

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.conviva.sdk.plugin.InstrumentationConfig

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

abstract class LambdaClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {

        // Read each time a class visitor is created, not when the factory is built.
        val params = this.parameters.get()

        return LambdaClassInspector(
            Opcodes.ASM9,
            classContext.currentClassData.className,
            nextClassVisitor,
            InstrumentationConfig(
                emptyList(),
                params.configService.get().extension,
                params.hasFirebase.get()
            )
        )
    }

    override fun isInstrumentable(classData: ClassData): Boolean {
        return true
    }
}
