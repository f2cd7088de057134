/*
 * Click handler that downloads a dictionary archive, but only when the features product is owned;
 * otherwise it shows the purchase-required dialog. The archive is saved into the dictionary
 * directory, unzipped next to itself on a worker thread, and then deleted. A toast then reports
 * the result and the dictionary list is refreshed. The dialog is dismissed on both paths.
 */
package com.manage

import android.app.Dialog
import android.os.Handler
import android.view.View
import android.widget.Toast

import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.File
import java.io.IOException

class DownloadDictionaryClickListener(
    private val dicUrl: String,
    private val title: String,
    private val act: ZActivity,
    private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View) {
        if (!(PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, true))) {
            PurchaseManager.ShowPurchaseRequiredDialog(act, PurchaseManager.PRODUCT_FEATURES,
                    R.string.purchase_required_dictionary)
        } else {
            // For example, the title "en" gives the path DIR_DICTIONARY/en.zip.
            val fullPath = ResourceManager.DIR_DICTIONARY + File.separator + title + ".zip"
            ResourceManager.StartDownload(dicUrl, fullPath) { _, savePath ->
                val handler = Handler()
                // The unzip work runs on its own thread, so the file I/O stays off the callback's
                // thread.
                Thread {
                    var dicStat = false
                    // A null savePath counts as a failed download and leads straight to the
                    // failure toast.
                    if (savePath != null) {
                        try {
                            val saveFile = File(savePath)
                            val dirFile = saveFile.parentFile
                            val dir = dirFile.canonicalPath
                            FileManager.Unzip(savePath, dir)
                            // The zip is deleted only after Unzip returns. An IOException skips
                            // this step and leaves dicStat false.
                            saveFile.delete()
                            dicStat = true
                        } catch (e: IOException) {
                            ELog.Log("***Resource manager error dic:***\n" + EelException.GetErrorInfo(e))
                        }
                    }

                    handler.post {
                        Toast.makeText(ZApplication.appContext,
                                "Dictionary ${if (dicStat) "added" else "download fail"}",
                                Toast.LENGTH_SHORT).show()
                        WordInformationManager.UpdateDictionaryList(act)
                    }
                }.start()
            }
            // This toast appears as soon as the download is started, before any result comes back.
            Toast.makeText(act, R.string.downloading, Toast.LENGTH_SHORT).show()
        }
        dialog.dismiss()
    }
}
