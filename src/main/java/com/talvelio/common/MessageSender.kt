/*
 * Builds an android Message from what, arg1, arg2 and obj, sends it to the handler, and returns
 * the result of sendMessage.
 */
package com.talvelio.common

import android.os.Handler
import android.os.Message

internal object MessageSender : (Handler, Int, Any?, Int, Int) -> Boolean {
    override fun invoke(h: Handler, what: Int, obj: Any?, arg1: Int, arg2: Int): Boolean {
        val msg = Message()
        msg.what = what
        msg.arg1 = arg1
        msg.arg2 = arg2
        msg.obj = obj
        return h.sendMessage(msg)
    }


}
