/*
 * Forwards the exception caught in LoadTextAction to OnTextLoadingError on the UI thread.
 */
package com.talvelio.common

class TextLoadingErrorRunnable(private val action: LoadTextAction, private val e: Exception): Runnable {
    override fun run() {
        action.activity.OnTextLoadingError(e)
    }

}
