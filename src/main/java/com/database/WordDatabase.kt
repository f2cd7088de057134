package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import com.exception.ELog
import com.manage.DatabaseManager
import com.talvelio.common.util.FileManager
import java.sql.SQLFeatureNotSupportedException

class WordDatabase : BaseDatabase() {
	var whiteCount: Double = 0.0 // known words
		private set
	var yellowCount: Double = 0.0 // unknown words
		private set
	var commentCount: Double = 0.0 // number of words having a comment
		private set
	private lateinit var dbHelper: WordDatabaseHelper
	@Volatile private lateinit var words: SparseArray<WordData> // words initialized on start

	//region open & close
	override fun Open(context: Context) {
		// A leftover backup file is copied over the live database file and then deleted before the
		// helper opens it, so the helper only ever sees the restored file.
		val backup = context.getDatabasePath(
			DatabaseUtil.GetBackupDbName(WordDatabaseHelper.GetDBName())
		)
		if (backup.exists()) {
			ELog.Log("Restore w database")
			val target = context.getDatabasePath(WordDatabaseHelper.GetDBName())
			FileManager.CopyFile(backup, target)
			backup.delete()
		}
		WordDatabaseHelper.PreInitialize(context)
		dbHelper = WordDatabaseHelper(context)
		dbHelper.Initialize()
		// The database must be assigned before the upgrade block below, because the version
		// comparison reads database.version.
		database = dbHelper.writableDatabase
		isOpened = true
		val old = dbHelper.GetOldDB()
		if (old.exists()) {
			ELog.Log("Upgrading w database")
			val oldDb = SQLiteDatabase.openDatabase(
				old.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
			)
			// The versions are compared by their first element, then by their second. A lower
			// first element in the live file is upgraded, a higher one is refused, and an equal
			// first element with a lower or equal second element passes through unchanged.
			val pre = DatabaseUtil.GetDbVersion(oldDb.version)
			val ver = DatabaseUtil.GetDbVersion(database.version)
			if (pre[0] > ver[0]) throw SQLFeatureNotSupportedException("cannot downgrade")
			else if (pre[0] == ver[0] && pre[1] > ver[1]) throw SQLFeatureNotSupportedException("cannot downgrade")
			else if (pre[0] < ver[0]) {

				// For this version, the old file is copied to the part database's old-file path,
				// and the part table is dropped from the new word database.
				if (pre[0] == 0 && pre[1] == 2) {
					val part = context.getDatabasePath(
						DatabaseUtil.GetOldDbName(PartDatabaseHelper.GetDBName())
					)
					FileManager.CopyFile(old, part)
					dbHelper.RemovePartTable(database)
				} else if (pre[0] == 2) {
					// The added column gives every existing row the value 15 through its NOT NULL
					// DEFAULT.
					database.beginTransaction()
					database.execSQL(
						"ALTER TABLE ${WordDatabaseHelper.TABLE_WORD} ADD COLUMN ${WordDatabaseHelper.COLUMN_PRONOUNCE} " +
								"INTEGER NOT NULL DEFAULT 15"
					)
					database.setTransactionSuccessful()
					database.endTransaction()
				} else throw SQLFeatureNotSupportedException(
					"Word database update failed \n current version: ${database.version} - pre version:${oldDb.version}"
				)
			}
			// Closing and deleting happen only when no exception was thrown above. After a throw,
			// the old file stays on disk, and the next Open enters this block again.
			oldDb.close()
			old.delete()
		}
	}

	override fun Initialize(updateProgress: ((current: Int, total: Int, why: String?) -> Unit)?) {
		// This must run after Open. Until it runs, reading the lateinit words field throws
		// UninitializedPropertyAccessException.
		words = GetAllWords(updateProgress)
	}

	fun RemoveFile(context: Context) {
		// The database is closed before its file is deleted, so no open handle still points at the
		// removed file.
		Close()
		context.getDatabasePath(WordDatabaseHelper.GetDBName()).delete()
	}
	//endregion

	//region words
	private fun GetAllWords(updateProgress: ((current: Int, total: Int, why: String?) -> Unit)?):
			SparseArray<WordData> {
		val cur = database.query(
			WordDatabaseHelper.TABLE_WORD, null, null, null, null, null, null
		)
		val count = cur.count
		val words = SparseArray<WordData>(count)
		// The counters are reset before counting, so calling Initialize again recounts them
		// instead of adding to the old totals.
		whiteCount = 0.0
		yellowCount = 0.0
		commentCount = 0.0
		if (updateProgress != null) updateProgress(0, count, null)
		var i = 0
		cur.moveToFirst()
		while (!cur.isAfterLast) {
			val word = CursorToWord(cur)
			words.put(word.id, word)
			i++
			if (i % 500 == 0 && updateProgress != null) updateProgress(i, count, null)
			if (word.IsKnown()) ++whiteCount
			if (word.IsUnknown()) ++yellowCount
			if (word.comment.isNotBlank()) ++commentCount
			cur.moveToNext()
		}
		cur.close()
		return words
	}

	/**
	 * This lookup goes to SQL rather than the cache and matches the stored word exactly. Only the
	 * first matching row is used. The row is cached only when its id is absent, so an entry
	 * already in the cache is never overwritten.
	 */
	fun GetWord(word: String): WordData? {
		val cur = database.query(
			WordDatabaseHelper.TABLE_WORD,
			null,
			"${WordDatabaseHelper.COLUMN_WORD} = ? ",
			arrayOf(word),
			null,
			null,
			null
		)
		cur.moveToFirst()
		if (cur.isAfterLast) {
			cur.close()
			return null
		} else {
			val hdw = CursorToWord(cur)
			if (words.get(hdw.id) == null) words.put(hdw.id, hdw)
			cur.close()
			return hdw
		}
	}

	fun GetWord(id: Int): WordData? {
		val word = words.get(id)
		// Callers get a copy, so changing it leaves the cache holding the old stat and comment.
		// UpdateWord relies on this to compute its differences.
		return if (word == null) null else WordData(word) // clone the data
	}

	/**
	 * Columns are looked up by name. The word text is lowercased on every read.
	 */
	private fun CursorToWord(cur: Cursor) = WordData(
		cur.getInt(cur.getColumnIndex(WordDatabaseHelper.COLUMN_ID)),
		cur.getString(cur.getColumnIndex(WordDatabaseHelper.COLUMN_WORD)).lowercase(),
		cur.getInt(cur.getColumnIndex(WordDatabaseHelper.COLUMN_PRONOUNCE))
	).also {
		it.comment = cur.getString(cur.getColumnIndex(WordDatabaseHelper.COLUMN_COMMENT))
		it.stat = cur.getInt(cur.getColumnIndex(WordDatabaseHelper.COLUMN_STAT))
	}

	// returns the changes of the white count, the yellow count and the leitner score
	fun UpdateWord(word: WordData): Array<Double> {
		val id = word.id
		val dbWord = words[id]
		val wDiff: Double
		val yDiff: Double
		val lsMan: Double
		// An id that is missing from the cache changes no counters and writes nothing to the
		// database.
		if (dbWord == null) {
			Log.e("eel", "wrong word has been updated. this is normally an exception")
			return arrayOf(0.0, 0.0, 0.0)
		}
		val oldStat = dbWord.stat
		val newStat = word.stat
		var leitnerScore = 0.0
		if (oldStat != newStat) {
			// Only moves into or out of the known stat change the white count. Moving from known
			// to unseen gives -1.
			wDiff = when {
				// a known word is no longer known
				oldStat == WordData.STAT_KNOWN -> -1.0
				// the word became known
				newStat == WordData.STAT_KNOWN -> 1.0

				else -> 0.0
			}
			yDiff = when {
				// The order of the branches matters. Becoming known is checked first, and it
				// removes the word from the yellow count only if it was not unseen, because an
				// unseen word was never counted as yellow; becoming unseen likewise removes it only
				// if it was not known. Leaving the known stat, or leaving unseen for any stat other
				// than known, adds one.
				newStat == WordData.STAT_KNOWN -> if (oldStat != WordData.STAT_UNSEEN) -1.0 else 0.0
				newStat == WordData.STAT_UNSEEN -> if (oldStat != WordData.STAT_KNOWN) -1.0 else 0.0
				oldStat == WordData.STAT_UNSEEN ||
						oldStat == WordData.STAT_KNOWN -> 1.0

				else -> 0.0
			}
			// Only a rise in stat earns a score. Reaching known from unseen gives 0, and reaching
			// it from any other stat gives 1. Otherwise the score is 2^(newStat-6), for example
			// 0.25 for stat 4 and 1.0 for stat 6. A drop earns 0.
			if (newStat > oldStat) {
				lsMan = if (newStat == WordData.STAT_KNOWN) {
					if (oldStat == WordData.STAT_UNSEEN) 0.0 else 1.0
				} else Math.pow(2.0, newStat.toDouble() - 6)
				leitnerScore += lsMan
			}
		} else {
			// stat has not changed
			wDiff = 0.0
			yDiff = 0.0
		}
		var cDiff = 0.0
		// The comment count changes only when the comment flips between blank and non-blank.
		// Editing text that is non-blank both before and after gives 0.
		if (word.comment.isBlank() != dbWord.comment.isBlank()) cDiff += if (word.comment.isBlank()) -1.0 else 1.0
		whiteCount += wDiff
		yellowCount += yDiff
		commentCount += cDiff
		// A copy is cached, so later changes the caller makes to word do not reach the cache. The
		// database row is then updated with stat and comment only.
		words.put(id, WordData(word))
		UpdateWordOnDb(word)
		return arrayOf(wDiff, yDiff, leitnerScore)
	}

	fun GetTotalWordStat(): IntArray {
		// The counters are Doubles and are truncated to Int here.
		return intArrayOf(whiteCount.toInt(), yellowCount.toInt())
	}
	//endregion

	//region db query
	private fun AddWord(word: WordData) {
		// The id is inserted explicitly, so the row keeps the same id it has in the source
		// database.
		val values = ContentValues()
		values.put(WordDatabaseHelper.COLUMN_ID, word.id)
		values.put(WordDatabaseHelper.COLUMN_WORD, word.word)
		values.put(WordDatabaseHelper.COLUMN_PRONOUNCE, word.pronounce)
		values.put(WordDatabaseHelper.COLUMN_COMMENT, word.comment)
		values.put(WordDatabaseHelper.COLUMN_STAT, word.stat)
		database.insert(WordDatabaseHelper.TABLE_WORD, null, values)
	}

	private fun RemoveWordFromDb(word: WordData) {
		try {
			database.delete(
				WordDatabaseHelper.TABLE_WORD,
				"${WordDatabaseHelper.COLUMN_ID} = ?",
				arrayOf("" + word.id)
			)
		} catch (err: Exception) {
		}
	}

	/**
	 * By default only stat and comment are written. Passing keep_dbWord true also overwrites the
	 * word text and pronunciation, as UpdateDatabase does.
	 */
	private fun UpdateWordOnDb(word: WordData, keep_dbWord: Boolean = false) {
		try {
			val id = word.id
			val values = ContentValues()
			values.put(WordDatabaseHelper.COLUMN_STAT, word.stat)
			values.put(WordDatabaseHelper.COLUMN_COMMENT, word.comment)
			if (keep_dbWord) {
				values.put(WordDatabaseHelper.COLUMN_WORD, word.word)
				values.put(WordDatabaseHelper.COLUMN_PRONOUNCE, word.pronounce)
			}
			database.update(
				WordDatabaseHelper.TABLE_WORD,
				values,
				"${WordDatabaseHelper.COLUMN_ID} = $id",
				null
			)
		} catch (err: Exception) {
		}
	}

	/**
	 *
	 * updates the old database towards a new database
	 * @param append_db: new version of w database
	 */
	@Throws(Exception::class)
	fun UpdateDatabase(
		append_db: SQLiteDatabase,
		updateProgress: ((current: Int, total: Int, why: String?) -> Unit)?
	) {
		val pre = DatabaseUtil.GetDbVersion(append_db.version)
		val cur = DatabaseUtil.GetDbVersion(database.version)
		// The first elements must be equal, and append_db must have a strictly higher second
		// element. For example, current [1,3] with append [1,4] proceeds, while [1,3] with [1,3]
		// throws.
		if (cur[0] != pre[0] || pre[1] <= cur[1]) throw SQLFeatureNotSupportedException(
			"major version mismatch ${append_db.version} ${database.version}"
		)else{
			val query = append_db.query(
				WordDatabaseHelper.TABLE_WORD, null, null, null, null, null, null
			)
			// The progress total covers whichever is larger, the incoming rows or the cached
			// words.
			val total = Math.max(query.count, words.size())
			if (updateProgress != null) updateProgress(0, total, "Upgrading")
			val newWords = SparseArray<WordData>(query.count)
			// All inserts, updates and deletions share one transaction. If an exception occurs
			// before setTransactionSuccessful, endTransaction in the finally block rolls them all
			// back.
			database.beginTransaction()
			try {
				query.moveToFirst()
				var i = 0
				var prog = 0
				while (!query.isAfterLast) {
					val newWord = CursorToWord(query)
					// This reads the old cache, so dbWord holds the user's current stat and
					// comment. These override the incoming values.
					val dbWord = GetWord(newWord.id)
					if (dbWord == null) {
						// new word to current database
						AddWord(newWord)
					} else {
						// word exists so keep dbWord properties
						newWord.comment = dbWord.comment
						newWord.stat = dbWord.stat
						UpdateWordOnDb(newWord, true)
					}
					// prog rises by one per report, one report every 30 rows, so after 60 rows it
					// reports 3 against a total counted in rows.
					if (i % 30 == 0 && updateProgress != null) updateProgress(++prog, total, "Upgrading")
					i++
					newWords.put(newWord.id, newWord)
					query.moveToNext()
				}
				query.close()
				// if the link database have been used (exist) then we need to transfer to leitner
				// and then merge comments/stats
				var lsState_unknown = 0 // increase by one each time an unknown word is removed or merged
				var lsState_known = 0 // increase by one each time a word is removed and used to be white

				// The link table is looked up in sqlite_master. A null cursor or zero rows means
				// there are no links to follow.
				val tableExist =
					append_db.rawQuery(
						"select DISTINCT tbl_name from sqlite_master where " +
								"tbl_name = '" + WordDatabaseHelper.TABLE_LINK + "'", null
					)?.run {
						(count > 0).also { close() }
					} ?: false
				// In the second pass, only cached words whose id is absent from append_db are
				// handled.
				for (i in 0 until words.size()) {
					val dbWord = words.valueAt(i)
					if (newWords.get(dbWord.id) == null) {
						// word does not exist in append_db
						if (dbWord.IsUnknown() || !TextUtils.isEmpty(dbWord.comment)) {
							var merged = false
							if (tableExist) {
								val data = append_db.query(
									WordDatabaseHelper.TABLE_LINK, null,
									WordDatabaseHelper.COLUMN_ID + "=?", arrayOf("" + dbWord.id),
									null, null, null
								)
								data.moveToFirst()
								// The link row maps the old id to a new id. It counts only if that
								// new id came in from append_db.
								val linked = if (!data.isAfterLast)
									newWords[data.getInt(
										data.getColumnIndex(WordDatabaseHelper.COLUMN_LINK)
									)]
								else null
								if (linked != null) {
									// Leitner data is forced across only when the linked word is
									// unknown and has a higher stat than the old word.
									val forced = linked.IsUnknown() && linked.stat > dbWord.stat
									merged = true
									DatabaseManager.TransferLeitnerIfExist(
										linked.id,
										dbWord.id,
										forced
									)
									// A known or unseen linked word takes the old word's stat. A
									// known old word leaves the linked stat alone. Otherwise the
									// higher of the two stats wins.
									if (linked.stat == WordData.STAT_KNOWN ||
										linked.stat == WordData.STAT_UNSEEN
									) {
										if (linked.stat == WordData.STAT_KNOWN) ++lsState_known
										linked.stat = dbWord.stat
									} else if (dbWord.stat == WordData.STAT_KNOWN)
										++lsState_known
									else {
										linked.stat = Math.max(linked.stat, dbWord.stat)
										++lsState_unknown
									}
									// Comments are joined with a newline only when the linked word
									// already has one, which avoids a leading blank line.
									var comment = linked.comment
									if (!TextUtils.isEmpty(comment)) comment += "\n"
									comment += dbWord.comment
									linked.comment = comment
									UpdateWordOnDb(linked, false)
									RemoveWordFromDb(dbWord)
								}
								data.close()
							}
							// An unmerged word is carried into the new cache, and its row was
							// never deleted, so it stays in both.
							if (!merged) newWords.put(dbWord.id, dbWord)
						} else {
							// the word is neither unknown nor commented, so it is dropped
							RemoveWordFromDb(dbWord)
							// Known words add to the known tally. Unseen words add to neither
							// tally, and every other stat adds to the unknown tally.
							if (dbWord.stat == WordData.STAT_KNOWN) ++lsState_known else if (dbWord.stat != WordData.STAT_UNSEEN)
								++lsState_unknown
						}
					}
				}
				DatabaseManager.ReduceAllStatisticsWC(lsState_known, lsState_unknown)
				database.setTransactionSuccessful()
			} finally {
				database.endTransaction()
			}
			// VACUUM runs only after endTransaction because SQLite rejects VACUUM inside a
			// transaction.
			database.execSQL("VACUUM")
			// The cache is replaced only after the transaction has ended, and the version is
			// raised last.
			this.words = newWords
			this.database.version = append_db.version
		}
	}

	fun IsEmpty(): Boolean {
		return words.size() == 0
	}

	override fun queryTable(tableIndex: Int): Cursor {
		// tableIndex is ignored, and every call queries the word table.
		return super.queryTable(WordDatabaseHelper.TABLE_WORD)
	}

	override fun erase() {
		super.erase(WordDatabaseHelper.TABLE_WORD)
	}

	fun GetVersion(): IntArray {
		return DatabaseUtil.GetDbVersion(database.version)
	}
	//endregion

	companion object {
		fun GetDBName(): String {
			return WordDatabaseHelper.GetDBName()
		}
	}
}
