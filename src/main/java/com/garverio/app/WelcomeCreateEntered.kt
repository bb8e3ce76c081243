/*
 * Adapts MainActivity.entered as a one-String function; invoke casts the receiver to MainActivity,
 * so any other receiver throws ClassCastException.
 */
package com.garverio.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class WelcomeCreateEntered(
    receiver: Any
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "entered", "entered(Ljava/lang/String;)V", 0
), Function1<String, Any?> {
    override fun invoke(message: String) {
        (receiver as MainActivity).entered(message)
    }

}
