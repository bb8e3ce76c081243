/*
 * Turns MainActivity.result into a function of one String; invoke casts the receiver to
 * MainActivity, and any other type throws ClassCastException.
 */
package com.garverio.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SessionScreen19Result(
    receiver: Any
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "result", "result(Ljava/lang/String;)V", 0
), Function1<String, Any?> {
    override fun invoke(message: String) {
        (receiver as MainActivity).result(message)
    }

}
