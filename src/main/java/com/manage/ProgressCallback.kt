package com.manage

/** The progress a DatabaseManager task reports: DatabaseManager.submit hands one to each task. */
typealias ProgressCallback = (current: Int, max: Int, msg: String?, visible: Boolean?) -> Unit
