/*
 * Initializes the word database and then the Leitner database, reporting progress on one 0–100
 * scale with words filling 0–60 and Leitner 60–100.
 */
package com.manage

import kotlin.math.max

object CacheWordsIfDidntAction : (ProgressCallback) -> Unit {

    override fun invoke(onProgress: ProgressCallback) {
        // max(1, total) keeps an empty database from dividing by zero; for example, i=5 of
        // total=10 reports 30.
        DatabaseManager.wordDatabase.Initialize { i, total, _ ->
            onProgress(60 * i / max(1, total), 100, null, null)
        }
        DatabaseManager.leitnerDatabase.Initialize { i, total, _ ->
            onProgress(60 + (40 * i / max(1, total)), 100, null, null)
        }
    }

}
