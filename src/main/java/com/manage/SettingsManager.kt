/*
 * Content provider through which installed apps signed with the same key share stored account
 * credentials. onCreate prepares the application context and opens the two preference stores that
 * the companion exposes. query returns username, email and password as one encrypted JSON row.
 * Sync works the other way: it reads that row from each provider that GetFriendApps finds and
 * copies the credentials when this app has none. The insert, update and delete methods only log.
 */
package com.manage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.crashlytics.android.Crashlytics
import com.exception.ELog
import com.talvelio.common.util.SecurePreferences
import com.talvelio.common.util.ZApplication

import org.json.JSONObject

/**
 * Regex fragment; MatchUri puts ".*" in front of it, so any authority ending in this pattern
 * counts as a friend provider.
 */
private const val AUTHORITY = "com\\.zabanshenas\\.en\\.\\w*\\.settings"
/**
 * Written into every query row; Sync copies credentials only from rows whose version equals this
 * value.
 */
private const val PROVIDER_VERSION = 1

class SettingsManager : ContentProvider()
{
	override fun onCreate() : Boolean
	{
		// Content providers are created before Application.onCreate, so ZApplication is set up
		// here before the stores are opened and before Sync relies on ZApplication.appContext.
		ZApplication.Initialize(context!!.applicationContext, true)
		appPreferences = SecurePreferences(context!!, appPreferencesName)
		userPreferences = context!!.getSharedPreferences(userPreferencesName, Context.MODE_PRIVATE)
		return true
	}

	/**
	 * Ignores uri, projection, selection and sort order. Missing values become empty strings
	 * before the JSON is encrypted into the single "info" column.
	 */
	override fun query(uri : Uri, projection : Array<out String>?, selection : String?, selectionArgs : Array<out String>?, sortOrder : String?) : Cursor?
	{
		val json = JSONObject()
		json.put("version", PROVIDER_VERSION)
		json.put("username", appPreferences.getString("username", ""))
		json.put("email", appPreferences.getString("email", ""))
		json.put("pwd", appPreferences.getString("pwd", ""))
		val cursor = MatrixCursor(arrayOf("info"), 1)
		cursor.addRow(arrayOf<String?>(ResourceManager.GetEncryptedString(json.toString())))
		return cursor
	}

	override fun insert(uri : Uri, values : ContentValues?) : Uri?
	{
		ELog.Log("Not implemented")
		return Uri.EMPTY
	}

	override fun update(uri : Uri, values : ContentValues?, selection : String?, selectionArgs : Array<out String>?) : Int
	{
		ELog.Log("Not implemented")
		return -1
	}

	override fun delete(uri : Uri, selection : String?, selectionArgs : Array<out String>?) : Int
	{
		ELog.Log("Not implemented")
		return -1
	}

	override fun getType(uri : Uri) : String
	{
		return ""
	}

	companion object
	{
		// Both stores are lateinit, so reading them before onCreate has run throws.
		lateinit var userPreferences : SharedPreferences
			private set
		val userPreferencesName = "settings2" //must NOT be changed
		lateinit var appPreferences : SecurePreferences
			private set
		private val appPreferencesName = "settings1" //must NOT be changed

		// Expands an index into a goal value: up to 20 unchanged, 21..28 in steps of 5 (24 gives
		// 40, 28 gives 60), above that in steps of 10 (30 gives 80).
		fun ConvertStudyGoalValue(value : Int) : Int
		{
			return if(value <= 20)
				value
			else if(value <= 28)
				(value - 20) * 5 + 20
			else
				(value - 28) * 10 + 60
		}

		// Inverse of ConvertStudyGoalValue: 40 gives 24 and 80 gives 30. Values between steps
		// round down through integer division, so 43 also gives 24.
		fun RevertStudyGoalValue(value : Int) : Int
		{
			return if(value <= 20)
				value
			else if(value <= 60)
				(value - 20) / 5 + 20
			else
				(value - 60) / 10 + 28
		}

		fun Sync()
		{
			// The emptiness check runs once before the loop, so every friend row with a non-empty
			// username writes, and later providers overwrite earlier ones.
			if(appPreferences.getString("username", "")!!.length == 0)
			{
				val list = GetFriendApps()
				val contentResolver = ZApplication.appContext.contentResolver
				if(list.isNotEmpty())
					for(item in list)
					{
						val cursor = contentResolver.query(
								Uri.Builder().scheme("content").authority(item).path("data").build(),
								null, null, null, null)
						cursor?.use {
							if(it.moveToFirst())
							{
								val strOriginal = ResourceManager.GetDecryptedString(it.getString(0))
								try
								{
									val json = JSONObject(strOriginal)
									// query stores the version as an int; getString returns its
									// text, which parseInt turns back into a number.
									val version = Integer.parseInt(json.getString("version"))
									if(version == PROVIDER_VERSION)
									{
										val username = json.getString("username")
										if(username.isNotEmpty())
										{
											appPreferences.edit().putString("username", json.getString("username")).commit()
											appPreferences.edit().putString("email", json.getString("email")).commit()
											appPreferences.edit().putString("pwd", json.getString("pwd")).commit()
										}
									}
								}
								catch(ex : Exception)
								{
									ELog.Log("*** settings json parse failed ***")
									ELog.Log(item)
									Crashlytics.logException(Exception("sync json parse failed\n$item", ex))
								}
							}
						}
					}
			}
		}

		// Lists the provider authorities of other installed packages that have a matching
		// signature and an authority matching AUTHORITY.
		fun GetFriendApps() : ArrayList<String>
		{
			val res = ArrayList<String>()
			val pm = ZApplication.appContext.packageManager
			for(item in pm.getInstalledPackages(PackageManager.GET_PROVIDERS))
			{
				// Skips this app itself, so Sync never queries its own provider.
				if(item.packageName == ZApplication.appContext.packageName)
					continue
				if(pm.checkSignatures(ZApplication.appContext.packageName, item.packageName) != PackageManager.SIGNATURE_MATCH)
					continue
				if(item?.providers != null)
					for(prov in item.providers)
					{
						val authority = prov.authority
						if(authority != null && MatchUri(authority))
							res.add(authority)
					}
			}
			return res
		}

		private fun MatchUri(uri : String) : Boolean
		{
			return uri.matches(Regex(".*$AUTHORITY"))
		}
	}
}
