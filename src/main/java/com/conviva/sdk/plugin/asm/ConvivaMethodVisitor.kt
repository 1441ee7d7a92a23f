/*
 * Rewrites one method as ASM streams it. With click tracking on, visitCode inserts a call to the
 * static Conviva onClick hook, passing the method's last parameter. It does this for
 * OnClickListener.onClick implementations and for bodies recorded in lambdaTargetMethodMap. That
 * map is filled from invokedynamic sites, so a lambda body gets the hook only if its creating site
 * was visited first with the same map. With network tracking on, URL openStream and getContent are
 * replaced by hooks, while openConnection and OkHttpClient.Builder.build are followed by hooks
 * that wrap the result.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_ONCLICK_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_URLCONN_GETCONTENT_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_URLCONN_OPENCONNECTION_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.CONVIVA_URLCONN_OPENSTREAM_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.LAMBDA_ALT_METAFACTORY_HANDLE
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.LAMBDA_METAFACTORY_HANDLE
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.OKHTTP_CLIENT_BUILDER__BUILD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.URL_CONNECTION_GETCONTENT_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.URL_CONNECTION_OPENCONNECTION_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.URL_CONNECTION_OPENSTREAM_METHOD
import com.conviva.sdk.plugin.asm.AsmConstants.Companion.VIEW_ONCLICK_METHOD
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * A method visitor that instruments click handlers and URL/OkHttp network calls.
 */
class ConvivaMethodVisitor(
  api: Int,
  val mv: MethodVisitor,
  val access: Int,
  val methodName: String,
  val methodDesc: String,
  val lambdaTargetMethodMap: HashMap<String, Method>,
  val currentType: Type,
  val interfaces: Array<String>?,
  val config: InstrumentationConfig
) : MethodVisitor(api, mv) {

  private val logger: Logger = Logging.getLogger(ConvivaMethodVisitor::class.java)

  override fun visitCode() {
    super.visitCode()
    logger.debug("Visit code: $methodName desc: $methodDesc}")

    if (config.pluginConfig.clickTracking) {
      // The static flag is kept with the method; in instance methods, slot 0 holds this.
      val currentMethod = Method(currentType, methodName, methodDesc, (access and Opcodes.ACC_STATIC) != 0)
      for (key in lambdaTargetMethodMap.keys) {
        val targetMethod = lambdaTargetMethodMap[key]!!
        val isLambda = currentMethod.name == targetMethod.name
        // If an entry's target has argIndex 0 and the same name, visitCode ends at once, so
        // neither the other keys nor the interface check can add a hook.
        if (isLambda && targetMethod.argIndex == 0) {
          logger.debug("Conviva: skipping ${targetMethod.name} on lambda ${currentMethod.name} because of arg0")
          return
        }

        // Keys are the name plus the descriptor, e.g. m(Landroid/view/View;)V, so overloads are
        // told apart.
        if (key == methodName + methodDesc) {
          visitOnClickMethod(currentMethod)
        }
      }

      // Only interfaces listed directly on the class count, and the match is on the method name
      // alone, not its descriptor.
      if (interfaces?.contains(VIEW_ONCLICK_METHOD.owner.internalName) == true && methodName == VIEW_ONCLICK_METHOD.name) {
        visitOnClickMethod(currentMethod)
      }
    }
  }

  private fun visitOnClickMethod(currentMethod: Method) {
    // The View is taken to be the last parameter: for (Ljava/lang/String;Landroid/view/View;)V,
    // argIndex is 1, since captured lambda values come before it.
    val argIndex = currentMethod.parameterTypes.size - 1
    val localsSlot = currentMethod.getLocalsSlotForParameter(argIndex)
    currentMethod.parameterTypes[argIndex]?.let { paramType ->
      visitVarInsn(paramType.getOpcode(Opcodes.ILOAD), localsSlot)
      visitConvivaMethodInsn(CONVIVA_ONCLICK_METHOD)
    }
  }

  override fun visitMethodInsn(
    opcode: Int,
    owner: String,
    name: String,
    desc: String,
    itf: Boolean
  ) {
    if (config.pluginConfig.logVisits) {
      logger.debug("visitMethodInsn opcode: $opcode owner: $owner name: $name desc: $desc")
    }

    if (config.pluginConfig.networkTracking) {
      val currentMethod = Method(Type.getObjectType(owner), name, desc)

      // The original call is not emitted: the URL receiver on the stack feeds the hook, and the
      // hook's InputStream takes the place of the result.
      if (currentMethod == URL_CONNECTION_OPENSTREAM_METHOD) {
        visitConvivaMethodInsn(CONVIVA_URLCONN_OPENSTREAM_METHOD)
      } else if (currentMethod == URL_CONNECTION_OPENCONNECTION_METHOD) {
        // Here the original call runs first, and then the hook takes and returns its result.
        super.visitMethodInsn(opcode, owner, name, desc, itf)
        visitConvivaMethodInsn(CONVIVA_URLCONN_OPENCONNECTION_METHOD)
      } else if (currentMethod == URL_CONNECTION_GETCONTENT_METHOD) {
        visitConvivaMethodInsn(CONVIVA_URLCONN_GETCONTENT_METHOD)
      } else if (currentMethod == OKHTTP_CLIENT_BUILDER__BUILD) {
        super.visitMethodInsn(opcode, owner, name, desc, itf)
        visitConvivaMethodInsn(CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD)
      } else {
        // Any other call passes through unchanged.
        super.visitMethodInsn(opcode, owner, name, desc, itf)
      }
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf)
    }
  }

  private fun visitConvivaMethodInsn(method: Method) {
    // This calls super, so the inserted call bypasses this class's visitMethodInsn and is never
    // matched again.
    super.visitMethodInsn(
      Opcodes.INVOKESTATIC,
      method.owner.internalName,
      method.name,
      method.desc,
      false
    )

    if (config.pluginConfig.logInstrumentation) {
      logger.debug("@@@@@@@@@@ I instrumented a call to $method")
    }
  }

  override fun visitInvokeDynamicInsn(
    name: String?,
    descriptor: String?,
    bootstrapMethodHandle: Handle?,
    vararg bootstrapMethodArguments: Any
  ) {
    if (config.pluginConfig.clickTracking) {
      when (bootstrapMethodHandle) {
        LAMBDA_METAFACTORY_HANDLE -> {
          // A lambda site's descriptor returns the functional interface, e.g.
          // ()Landroid/view/View$OnClickListener; for a lambda that captures nothing.
          val interfaceType = Type.getMethodType(descriptor).returnType
          if (interfaceType.internalName == VIEW_ONCLICK_METHOD.owner.internalName) {
            if (bootstrapMethodArguments.size > 1) {
              val handle = bootstrapMethodArguments[1] as Handle
              val lambdaMethod = Method(
                Type.getObjectType(handle.owner),
                handle.name,
                handle.desc,
                (handle.tag and Opcodes.H_INVOKESTATIC) != 0
              )
              // The body is recorded under its name plus descriptor, and visitCode adds the hook
              // when that body is later visited with the same map.
              lambdaTargetMethodMap[lambdaMethod.name + lambdaMethod.desc] = VIEW_ONCLICK_METHOD
            }
          }
        }
        LAMBDA_ALT_METAFACTORY_HANDLE -> {
          logger.debug("Skipping LambdaMetafactory.altMetafactory in  $currentType$name$descriptor.")
        }
      }

    }
    // Every invokedynamic is forwarded unchanged, whether or not it was recorded.
    super.visitInvokeDynamicInsn(
      name,
      descriptor,
      bootstrapMethodHandle,
      *bootstrapMethodArguments
    )
  }
}
