/*
 * Exposes MainActivity.result as a single-String function; invoke casts its receiver to
 * MainActivity, so a different receiver type throws ClassCastException.
 */
package com.garverio.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SessionScreen17Result(
    receiver: Any
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "result", "result(Ljava/lang/String;)V", 0
), Function1<String, Any?> {
    override fun invoke(message: String) {
        (receiver as MainActivity).result(message)
    }

}
