/*
 * Callback for a server request. It decodes the response bytes as UTF-8 text and passes that text,
 * the success flag, the activity and the dialog to WordInformationManager.HandleServerResponse.
 */
package com.manage

import com.talvelio.common.util.ZActivity

class AddDictionaryResponseHandler(
    private val act: ZActivity,
    private val dialog: AddDictionaryMaterialDialog) : (Boolean, ByteArray) -> Unit
{
    override fun invoke(success: Boolean, response: ByteArray) {
        val strResponse = String(response, Charsets.UTF_8)
        WordInformationManager.HandleServerResponse(act, dialog, success, strResponse)
    }
}
