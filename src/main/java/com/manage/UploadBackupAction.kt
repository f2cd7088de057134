/*
 * Database job that uploads the current backup file to the server, with a flag telling it whether
 * the backup was manual. Each network progress step is forwarded to onProgress as visible and,
 * when a handler exists, to the UI as BACKUP_PROGRESS. On success the server response goes to
 * DatabaseManager.UploadBackup; on failure the handler gets a SERVER_CONNECTION error.
 */
package com.manage

import android.os.Handler
import com.exception.ELog
import com.talvelio.common.util.NetworkIO

class UploadBackupAction(private val manualBackup : Boolean, private val handler : Handler?) : (((Int, Int, String?, Boolean?) -> Unit) -> Unit)
{
	override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit)
	{
		val backupFile = DatabaseManager.GetBackup()
		val net = NetworkIO("backup upload",
				"backup.php",
				"POST",
				NetworkIO.RETURN_BYTE_ARRAY,
				getParameters = hashMapOf("manual" to if(manualBackup) "1" else "0"),
				file = backupFile,
				onProgress = { step, stepCount, msg ->
					onProgress(step, stepCount, msg, true)
					if(handler != null)
						DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.BACKUP_PROGRESS, null, step, stepCount)
				},
				onFinish = { success, resObj ->
					ELog.Log("uploading backup finish $success")
					if(success)
						DatabaseManager.UploadBackup(resObj, handler)
					else if(handler != null)
						DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.BACKUP, null, DatabaseManager.Errors.SERVER_CONNECTION.ordinal)
					DatabaseManager.uploadingBackupFuture = null
				})
		net.Start()
	}
}
