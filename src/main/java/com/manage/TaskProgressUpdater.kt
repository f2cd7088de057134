/*
 * Progress callback bound to one task id. Under the map's lock it writes each report into that
 * task's entry in DatabaseManager.tasks, and ignores ids that were already removed.
 */
package com.manage

class TaskProgressUpdater(private val id : Int) : ((Int, Int, String?, Boolean?) -> Unit)
{
	override fun invoke(step : Int, stepCount : Int, msg : String?, visible : Boolean?)
	{
		synchronized(DatabaseManager.tasks)
		{
			val res = DatabaseManager.tasks[id]
			if(res != null)
			{
				res.set(step, stepCount, msg, visible)
				DatabaseManager.tasks[id] = res
			}
		}
	}
}
