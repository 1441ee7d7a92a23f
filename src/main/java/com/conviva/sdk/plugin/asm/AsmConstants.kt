/*
 * Holds the ASM API level, the calls the instrumentation looks for in app bytecode, the static
 * Conviva hooks that replace or follow them, and the two LambdaMetafactory bootstrap handles.
 * ConvivaMethodVisitor compares each visited call with these Method values using == and emits an
 * INVOKESTATIC to the matching hook, so each hook descriptor must fit the operand stack that the
 * call leaves. A hook that replaces a call takes the receiver as its first parameter. A hook that
 * follows a call takes that call's result type and returns the same type.
 */
package com.conviva.sdk.plugin.asm

import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * A class that contains constants used by the bytecode instrumentation.
 */
class AsmConstants {

  /**
   * Companion members are imported elsewhere as AsmConstants.Companion.NAME, and the values are
   * built once, when the companion is first used.
   */
  companion object {
    /**
     * ASM API version used by the visitors.
     */
    const val ASM_API_VERSION = Opcodes.ASM9
    /**
     * View.OnClickListener.onClick(View), the click callback that gets instrumented.
     */
    val VIEW_ONCLICK_METHOD =
      Method(
        Type.getObjectType("android/view/View\$OnClickListener"),
        "onClick",
        "(Landroid/view/View;)V",
        false,
        1
      )
    /**
     * URL calls that get redirected to the Conviva URL connection instrumentation.
     */
    val URL_CONNECTION_OPENSTREAM_METHOD =
      Method(
        Type.getObjectType("java/net/URL"),
        "openStream",
        "()Ljava/io/InputStream;",
        false
      )

    /**
     * The original openConnection call is kept, and its URLConnection result is then passed
     * through the instrument hook.
     */
    val URL_CONNECTION_OPENCONNECTION_METHOD =
      Method(
        Type.getObjectType("java/net/URL"),
        "openConnection",
        "()Ljava/net/URLConnection;",
        false
      )

    /**
     * This call is replaced outright: the URL receiver already on the stack becomes the argument
     * of the getContent hook.
     */
    val URL_CONNECTION_GETCONTENT_METHOD =
      Method(
        Type.getObjectType("java/net/URL"),
        "getContent",
        "()Ljava/lang/Object;",
        false
      )

    /**
     * Static Conviva hook called with the clicked view.
     */
    val CONVIVA_ONCLICK_METHOD =
      Method(
        Type.getObjectType("com/conviva/instrumentation/tracker/ViewInstrumentation"),
        "onClick",
        "(Landroid/view/View;)V",
        true
      )
    /**
     * Static Conviva replacements for the URL calls above.
     */
    val CONVIVA_URLCONN_OPENSTREAM_METHOD =
      Method(
        Type.getObjectType("com/conviva/instrumentation/tracker/UrlConnectionInstrumentation"),
        "openStream",
        "(Ljava/net/URL;)Ljava/io/InputStream;",
        true
      )

    /**
     * It takes and returns URLConnection, so after it runs the stack holds the same type that the
     * original call left.
     */
    val CONVIVA_URLCONN_OPENCONNECTION_METHOD =
      Method(
        Type.getObjectType("com/conviva/instrumentation/tracker/UrlConnectionInstrumentation"),
        "instrument",
        "(Ljava/net/URLConnection;)Ljava/net/URLConnection;",
        true
      )

    val CONVIVA_URLCONN_GETCONTENT_METHOD =
      Method(
        Type.getObjectType("com/conviva/instrumentation/tracker/UrlConnectionInstrumentation"),
        "getContent",
        "(Ljava/net/URL;)Ljava/lang/Object;",
        true
      )

    /**
     * This bootstrap serves plain lambdas and method references; at its sites, bootstrap argument
     * 1 is the implementation method handle, which the visitor records.
     */
    val LAMBDA_METAFACTORY_HANDLE = Handle(
      Opcodes.H_INVOKESTATIC,
      "java/lang/invoke/LambdaMetafactory",
      "metafactory",
      "(Ljava/lang/invoke/MethodHandles\$Lookup;" +
        "Ljava/lang/String;" +
        "Ljava/lang/invoke/MethodType;" +
        "Ljava/lang/invoke/MethodType;" +
        "Ljava/lang/invoke/MethodHandle;" +
        "Ljava/lang/invoke/MethodType;)" +
        "Ljava/lang/invoke/CallSite;",
      false
    )

    /**
     * This bootstrap serves lambdas that need serialization or extra interfaces; the visitor only
     * logs such sites, so their bodies get no click hook.
     */
    val LAMBDA_ALT_METAFACTORY_HANDLE = Handle(
      Opcodes.H_INVOKESTATIC,
      "java/lang/invoke/LambdaMetafactory",
      "altMetafactory",
      "(Ljava/lang/invoke/MethodHandles\$Lookup;" +
        "Ljava/lang/String;" +
        "Ljava/lang/invoke/MethodType;" +
        "[Ljava/lang/Object;)" +
        "Ljava/lang/invoke/CallSite;",
      false
    )

    /**
     * OkHttpClient.Builder.build(), whose result gets instrumented.
     */
    val OKHTTP_CLIENT_BUILDER__BUILD = Method(
      Type.getObjectType("okhttp3/OkHttpClient\$Builder"),
      "build",
      "()Lokhttp3/OkHttpClient;",
      false
    )

    /**
     * Static Conviva hook that instruments a built OkHttpClient.
     */
    val CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD = Method(
      Type.getObjectType("com/conviva/instrumentation/tracker/OkHttp3Instrumentation"),
      "instrumentOkHttpClient",
      "(Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;",
      true
    )
  }
}
