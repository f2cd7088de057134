/*
 * Runs one database job with a progress callback and does the bookkeeping around it. If the job
 * may modify the database, a persisted update counter is raised before the job runs. The task's
 * entry is then removed from DatabaseManager.tasks whether the job succeeded or threw.
 */
package com.manage

import com.exception.ELog
import com.exception.EelException

class DatabaseTaskRunnable(private val willModifyDb : Boolean,
						   private val function : ((Int, Int, String?, Boolean?) -> Unit) -> Any?,
						   private val onProgress : (Int, Int, String?, Boolean?) -> Unit,
						   private val task : String,
						   private val id : Int) : Runnable
{
	override fun run()
	{
		val updateIndex = if(willModifyDb) SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0) else 0L
		if(willModifyDb)
			SettingsManager.appPreferences.edit().putLong(DatabaseManager.UPDATE_INDEX_KEY, updateIndex + 1).commit()
		try
		{
			function(onProgress)
		}
		catch(e : Exception)
		{
			// On failure, puts back the counter value read before the run, so a job that throws
			// leaves the counter as it found it.
			SettingsManager.appPreferences.edit().putLong(DatabaseManager.UPDATE_INDEX_KEY, updateIndex).commit()
			ELog.Log("*** db task: $task failed ***")
			ELog.Log(EelException.GetErrorInfo(e))
		}

		DatabaseManager.tasks.remove(id)
		ELog.Log("db task: $task finished")
	}
}
