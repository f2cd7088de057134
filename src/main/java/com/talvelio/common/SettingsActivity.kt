/*
 * Shows the app's settings screen and runs a file-migration troubleshoot task from it. The
 * activity hosts a root preference fragment, and nested preference screens are swapped in by a
 * ReplaceFragment strategy that builds new fragments through onBuildPreferenceFragment. Each
 * fragment loads the preference XML into the user preferences file and keeps summaries in step
 * with stored values through one shared listener. The troubleshoot run works on a background
 * thread and reports through a handler to a progress dialog kept in companion state, so the run
 * outlives activity recreation: onDestroy dismisses the dialog and clears the context, and the
 * next onCreate shows it again.
 */
package com.talvelio.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback
import android.support.v7.preference.PreferenceScreen
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.File
import java.io.InputStreamReader

import kotlin.text.Charsets

import net.xpece.android.support.preference.ColorPreference
import net.xpece.android.support.preference.ListPreference
import net.xpece.android.support.preference.MultiSelectListPreference
import net.xpece.android.support.preference.PreferenceDividerDecoration
import net.xpece.android.support.preference.PreferenceScreenNavigationStrategy.ReplaceFragment
import net.xpece.android.support.preference.SeekBarPreference
import net.xpece.android.support.preference.SharedPreferencesCompat
import net.xpece.android.support.preference.XpPreferenceFragment

/** Settings screen hosting [SettingsFragment], with nested screens shown by replacing fragments. */
class SettingsActivity : ZActivity(), OnPreferenceStartScreenCallback, ReplaceFragment.Callbacks {
	/**
	 * Root fragment: added on a fresh start, or found again by its "Settings" tag after
	 * recreation.
	 */
	lateinit private var settingsFragment: SettingsFragment
	/**
	 * Set in onCreate before any nested screen can open, since onPreferenceStartScreen relies on
	 * it.
	 */
	private lateinit var mReplaceFragmentStrategy: ReplaceFragment
	/**
	 * Returning true marks the screen as handled: the strategy replaces the current fragment with
	 * one built by onBuildPreferenceFragment for that screen's key.
	 */
	override fun onPreferenceStartScreen(preferenceFragmentCompat: PreferenceFragmentCompat,
	                                     preferenceScreen: PreferenceScreen): Boolean {
		mReplaceFragmentStrategy.onPreferenceStartScreen(supportFragmentManager, preferenceFragmentCompat, preferenceScreen)
		return true
	}

	/**
	 * Builds the fragment for nested screen key s from the companion values, which the root
	 * fragment's onCreatePreferences2 must already have set, since minuteString is lateinit.
	 */
	override fun onBuildPreferenceFragment(s: String?): PreferenceFragmentCompat {
		return SettingsFragment.newInstance(s, SettingsFragment.minuteString, SettingsFragment.sdCardAvailable)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.settings_activity)

		// The same fade animations are used for all four fragment transitions.
		mReplaceFragmentStrategy = ReplaceFragment(this,
				R.anim.abc_fade_in,
				R.anim.abc_fade_out,
				R.anim.abc_fade_in,
				R.anim.abc_fade_out)

		//default layout
		InitializeToolbar()
		(findViewById<TextView>(R.id.toolbar_title)).setText(R.string.settings)
		(findViewById<ImageButton>(R.id.toolbar_left_button)).setImageResource(R.drawable.ic_back)
		(findViewById<ImageButton>(R.id.toolbar_left_button)).setOnClickListener {
			onBackPressed()
		}
		(findViewById<ImageButton>(R.id.toolbar_right_button)).visibility = View.GONE

		// Passed in fragment arguments so each fragment instance gets it back when it is created
		// again.
		val minuteString = resources.getString(R.string.minute)

		val storageLocations = FileManager.getStorageDirectories(this)
		// More than one storage directory counts as an SD card: internal storage alone gives size
		// 1 and false.
		val sdCardAvailable = storageLocations.size > 1

		// On recreation the fragment manager restores the fragment itself, so adding it again here
		// would put a second copy on the screen.
		if (savedInstanceState == null) {
			settingsFragment = SettingsFragment.newInstance(null, minuteString, sdCardAvailable)
			supportFragmentManager.beginTransaction().add(R.id.content, settingsFragment, "Settings").commit()
		} else {
			settingsFragment = supportFragmentManager.findFragmentByTag("Settings") as
					SettingsFragment
		}
		// A troubleshoot run that outlived the previous screen goes on showing its dialogs here.
		if (progressDialog != null) {
			// progressDialog stays non-null after onDestroy while a run is active; pointing
			// context at this activity lets the handler's result dialogs and ShowProgressDialog
			// use it.
			context = this
			ShowProgressDialog()
		}
	}

	override fun onDestroy() {
		// Only the window is closed; the dialog reference is kept so the next onCreate sees the
		// run is still going, while the null context makes the handler skip result dialogs until
		// then.
		if (progressDialog != null) {
			progressDialog?.dismiss()
			context = null
		}
		super.onDestroy()

	}

	override fun onResume() {
		super.onResume()
		HelpActivity.lastReadHelpShow = -1
	}

	/**
	 * Preference fragment for both the root screen and nested screens; which one it shows depends
	 * on the root key in its arguments.
	 */
	class SettingsFragment : XpPreferenceFragment() {
		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)

			// 8 dp in pixels: at a density of 2.0 this gives 16 px above and below the list.
			val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
			listView.setPadding(0, padding, 0, padding)

			val decoration = PreferenceDividerDecoration(context!!)
			listView.addItemDecoration(decoration.paddingDp(listView.context, 8f).drawBetweenCategories(false))

			// The default divider is turned off; the decoration added above draws dividers
			// instead, skipping those between categories.
			setDivider(null)
			listView.isFocusable = false

		}

		override fun onCreatePreferences2(savedInstanceState: Bundle?, rootKey: String?) : Unit {
			// Arguments overwrite the shared companion values, falling back to "minute" when they
			// are missing.
			minuteString = arguments?.getString("minuteString") ?: "minute"
			// Comparing with true turns missing arguments into false.
			sdCardAvailable = arguments?.getBoolean("sdCardAvailable") == true

			// Preferences then write to the same file that SettingsManager.userPreferences reads,
			// which the summary code below depends on.
			preferenceManager.sharedPreferencesName = SettingsManager.userPreferencesName
			preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
			// An empty screen is set first and the XML is appended to it, so the developer XML can
			// be appended later in the same way.
			preferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
			addPreferencesFromResource(R.xml.settings)

			// Each key must exist in the settings XML; each call sets the shared listener and
			// fills the summary at once.
			bindPreferenceSummaryToValue(findPreference("pref_study_duration_goal"))
			bindPreferenceSummaryToValue(findPreference("pref_show_help"))
			bindPreferenceSummaryToValue(findPreference("pref_storageLocation"))
			bindPreferenceSummaryToValue(findPreference("pref_player_text_size"))
			bindPreferenceSummaryToValue(findPreference("pref_player_line_space"))
			bindPreferenceSummaryToValue(findPreference("pref_leitnerDefaultPronounciation"))
			bindPreferenceSummaryToValue(findPreference("pref_leitnerSentenceReader"))

			// This listener updates the info text live while dragging, converting the raw progress
			// directly.
			val seekBarPref: SeekBarPreference = findPreference("pref_study_duration_goal") as SeekBarPreference
			seekBarPref.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
				override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
					val converted = SettingsManager.ConvertStudyGoalValue(progress)
					val minute = String.format(ZApplication.GetLocale(), "%d %s", converted, minuteString)
					seekBarPref.setInfo(minute)
				}

				override fun onStartTrackingTouch(seekBar: SeekBar) {
				}

				override fun onStopTrackingTouch(seekBar: SeekBar) {
				}

			})

			// Sets the summary to the display entry that matches the given stored value; the
			// preference must be a ListPreference.
			fun setPrefSummary(preference: Preference, value: Any) {
				val stringValue = value.toString()

				val listPreference = preference as ListPreference
				val index = listPreference.findIndexOfValue(stringValue)

				preference.setSummary(listPreference.entries?.get(index).toString())
			}

			val themeSelectPref: Preference = findPreference("pref_appTheme")
			// Returning true saves the new theme; recreating the activity applies it, and
			// companion state carries any running troubleshoot dialog across.
			themeSelectPref.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
				override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
					setPrefSummary(preference!!, newValue!!)
					activity?.recreate()
					return true
				}

			})

			// Set the summary from the preference's current value.
			val prefKey = themeSelectPref.key
			// The stored value is read directly, with "" when nothing is saved.
			val value = SettingsManager.userPreferences.getString(prefKey, "")!!
			setPrefSummary(themeSelectPref, value)

			val ttsPref: Preference = findPreference("tts_engine_google")
			ttsPref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
				override fun onPreferenceClick(preference: Preference?): Boolean {
					try {
						startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")))
					} catch (e: ActivityNotFoundException) {
						startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")))
					}
					return true
				}
			})

			// The developer section appears only when CODE_TEST is "en" and pref_developer_options
			// is on, appended after the main XML.
			if("en" == ZApplication.CODE_TEST) {
				if (SettingsManager.userPreferences.getBoolean("pref_developer_options", false)) {
					//developer settings
					addPreferencesFromResource(R.xml.settings_developer)
					val resSelectPref: Preference = findPreference("pref_devResSelect")
					resSelectPref.setOnPreferenceChangeListener { _, _ ->
						//remove files whose names start with "c"
						val dir = ZApplication.appContext.filesDir
						if (dir != null) {
							val files = dir.listFiles()
							if (files != null) {
								for (f in files) {
									if (f.isFile()) {
										val name = f.getName()
										if (name.startsWith("c"))
											f.delete()
									}
								}
							}
						}

						//remove databases and restart app
						DatabaseManager.RemoveAllDatabasesAndRestart()
						true
					}
					// Shows the stored choice, or "en" when nothing is stored.
					resSelectPref.summary = SettingsManager.userPreferences.getString(resSelectPref.key, "en")
				}
			}

			(findPreference("troubleshoot_v7_0_0")).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
				override fun onPreferenceClick(preference: Preference?): Boolean {
					// Uses the preference manager's context, which is then held in the companion
					// for the whole run.
					val context = preferenceManager.context
					SettingsActivity.TS_v7_0_0(context)
					return true
				}
			})

			// With a non-null rootKey the fragment switches to that nested screen; with null it
			// keeps the root screen.
			ReplaceFragment.onCreatePreferences(this@SettingsFragment, rootKey)



		}

		companion object {
			/**
			 * These are shared by every fragment instance, so the values from the last
			 * onCreatePreferences2 call apply to all of them. Nested screens built through
			 * onBuildPreferenceFragment pass the shared values on.
			 */
			lateinit var minuteString : String; var sdCardAvailable = false
			/**
			 * A null root means the top-level screen; the other two values are read back in
			 * onCreatePreferences2.
			 */
			fun newInstance(root: String?, minuteString: String, sdCardAvailable : Boolean): SettingsFragment {
				val args = Bundle()
				args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, root)
				args.putString("minuteString", minuteString)
				args.putBoolean("sdCardAvailable", sdCardAvailable)
				val fragment = SettingsFragment()
				fragment.arguments = args
				return fragment
			}


			/**
			 * A preference value change listener that updates the preference's summary
			 * to reflect its new value.
			 */
			private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->
				val stringValue = value.toString()

				// The stored value is offset from the minimum before conversion: with min 1 and
				// value 4, ConvertStudyGoalValue gets 5.
				if (preference is SeekBarPreference) {
					val converted = preference.min + (value as Int)
					val result = SettingsManager.ConvertStudyGoalValue(converted)
					val minute = String.format(ZApplication.GetLocale(), "%d %s", result, minuteString)
					preference.setInfo(minute)
				} else if (preference is ColorPreference) {
					val color = value as Int
					val index = preference.findIndexOfValue(color)

					// A color that is not in the list clears the summary.
					preference.setSummary(if (index < 0) null else preference.getNameForColor(color))
				} else if (preference is ListPreference) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					val index = preference.findIndexOfValue(stringValue)

					// Set the summary to reflect the new value.
					preference.setSummary(
							(if (index >= 0) preference.entries?.get(index).toString()
							else null)?.replace("\n", " "))
				} else if (preference is MultiSelectListPreference) {
					// A set prints as "[a, b]"; the first and last characters are cut off to give
					// "a, b".
					val text = stringValue.trim()
					val preview = text.substring(1, stringValue.length - 1)
					preference.summary = preview
				} else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.summary = stringValue
				}
				// Returning true lets the new value be saved.
				true
			}

			/**
			 * Binds a preference's summary to its value. More specifically, when the
			 * preference's value is changed, its summary (line of text below the
			 * preference title) is updated to reflect the value. The summary is also
			 * immediately updated upon calling this method. The exact display format is
			 * dependent on the type of preference.
			 *
			 * @see .sBindPreferenceSummaryToValueListener

			 */
			private fun bindPreferenceSummaryToValue(preference: Preference) {
				// Set the listener to watch for value changes.
				preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

				// The current value comes from userPreferences by key, not from the preference
				// object.
				val prefKey = preference.getKey()

				// Trigger the listener immediately with the preference's current value.
				if (preference is MultiSelectListPreference) {
					// An empty set is the default when nothing is stored.
					val set: Set<String> = HashSet<String>()
					val value = SharedPreferencesCompat.getStringSet(SettingsManager.userPreferences, prefKey, set)
					sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value)
				} else if (preference is ColorPreference) {
					sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preference.getColor())
				} else if (preference is SeekBarPreference) {
					sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preference.getValue())
				} else {
					// Newlines become spaces so the summary stays on one line.
					val value = SettingsManager.userPreferences.getString(prefKey, "")!!
					sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value.replace("\n", " "))
				}

			}
		}
	}

	/**
	 * Troubleshoot state lives here so that it survives the activity being destroyed and created
	 * again.
	 */
	companion object {
		/**
		 * The activity that currently shows dialogs; null between onDestroy and the next onCreate.
		 */
		var context: Context? = null
		/**
		 * currentThread is kept so Cancel can interrupt it; progressDialog is non-null for as long
		 * as a run is active.
		 */
		private var currentThread: Thread? = null; private var progressDialog: MaterialDialog? = null
		/**
		 * Reset at the start of each run and set by any ERROR message; decides which final dialog
		 * DONE shows.
		 */
		private var errorOccured = false

		/**
		 * Ordinals serve as Message.what codes on both the sending side and the receiving side.
		 */
		private enum class MessageType {
			DONE, PROGRESS, ERROR, INTERRUPTED
		}

		/**
		 * Messages arrive in the order they were sent, so every ERROR sent before DONE has set
		 * errorOccured before DONE is handled.
		 */
		private val TroubleshootHandler: (Message?) -> Unit = { msg ->
			if (msg != null) {
				val what = msg.what
				if (what == MessageType.DONE.ordinal) {
					progressDialog?.dismiss()
					progressDialog = null

					if (errorOccured) {
						context?.let { MaterialDialog.Builder(it).content(R.string.updateError)
								.neutralText(R.string.ok).show() }
					} else {
						context?.let { MaterialDialog.Builder(it).content(R.string.done)
								.neutralText(R.string.ok).show() }
					}
				} else if (what == MessageType.ERROR.ordinal) {
					errorOccured = true
				} else if (what == MessageType.PROGRESS.ordinal) {
					// arg1 is the current file index and arg2 is the total count.
					progressDialog?.setProgress(msg.arg1)
					progressDialog?.setMaxProgress(msg.arg2)
				} else if (what == MessageType.INTERRUPTED.ordinal) {
					progressDialog?.dismiss()
					progressDialog = null
					context?.let { MaterialDialog.Builder(it).content(R.string.canceled)
							.neutralText(R.string.ok).show() }
				} else
					ELog.Log("ERROR 12356489238")
			}
		}

		/**
		 * Messages without progress data use the default value 1 for both arguments.
		 */
		private fun SendMessage(handler: Handler, type: MessageType, arg1: Int = 1, arg2: Int = 1) {
			val msg = Message()
			msg.what = type.ordinal
			msg.arg1 = arg1
			msg.arg2 = arg2
			handler.sendMessage(msg)
		}

		private fun ShowProgressDialog() {
			progressDialog?.dismiss()
			// Neither Back nor Cancel closes the dialog: Cancel only interrupts the thread, which
			// then sends INTERRUPTED, and that message dismisses it.
			progressDialog = MaterialDialog.Builder(context!!).title(R.string.please_wait)
					.content("").cancelable(false).progress(false, 1).negativeText(R.string.cancel)
					.autoDismiss(false)
					.onNegative { _, _ ->
						currentThread?.interrupt()
					}.show()
		}

		/**
		 * Must run on the main thread, since it builds the dialog; it stores the context for the
		 * handler and the worker.
		 */
		private fun TS_v7_0_0(context: Context) {
			Companion.context = context
			errorOccured = false
			ShowProgressDialog()

			// Worker messages go through this handler to TroubleshootHandler.
			val handler = ZActivity.Companion.WeakReferenceHandler(TroubleshootHandler)

			// Moves the files listed in the v7 map into the contents directory,
			// then removes thumbnails and empty directories.
			currentThread = Thread {
				// Read on the worker thread from the companion context set above.
				val stream = Companion.context!!.assets.open("v7_0_0_files_map.csv")
				// Each line maps an old path to a new one, e.g. "x/y.txt , z.txt" maps "x/y.txt"
				// to "z.txt"; lines with fewer than two fields give "NA" to "NA", and for
				// duplicate keys the last line wins.
				val filesMap = InputStreamReader(stream, Charsets.UTF_8).buffered().readLines().associate { line ->
					val parts = line.split(",")
					if (parts.size < 2) "NA" to "NA"
					else parts[0].trim() to parts[1].trim()
				}.toMap()

				for (storage in FileManager.getStorageDirectories(ZApplication.appContext)) {
					val root = File(storage)
					// The walk includes directories and the root itself, and the list is taken
					// before any moves, so the progress total stays fixed.
					val files = root.walk().toList()
					for ((index, file) in files.withIndex()) {
						// Sent before each file, so progress runs from 0 to size − 1.
						SendMessage(handler, MessageType.PROGRESS, index, files.size)
						// Backslashes become '/' so the path matches the map's keys.
						val path = file.relativeTo(root).path.replace('\\', '/')
						val target = filesMap[path]
						if (target != null) {
							try {
								ELog.Log("v7 migration moving $path to $target")
								// The target is resolved under the storage's contents directory
								// and overwritten if it exists; the original is deleted only after
								// the copy succeeds, and a failure sends ERROR and moves on to the
								// next file.
								file.copyTo(File(File(storage, ResourceManager.DIR_CONTENTS), target), true)
								file.delete()
							} catch (e: Exception) {
								SendMessage(handler, MessageType.ERROR)
								ELog.Log("deleting v7 file fail with error " + file.name)
								ELog.Log(EelException.GetErrorInfo(e))
							}
						}
						// Any path containing "thumbnail" is deleted, mapped or not; File.delete
						// returns false for a directory that is not empty.
						if (path.contains("thumbnail"))
							file.delete()

						// Checked after each file, and the check clears the flag; stopping here
						// skips the remaining storages and never sends DONE.
						if (Thread.interrupted()) {
							SendMessage(handler, MessageType.INTERRUPTED)
							return@Thread
						}
					}

					// Only direct children of each storage root are checked; regular files return
					// null from listFiles and are left alone.
					root.listFiles()?.forEach { dir ->
						val children = dir.listFiles()
						if (children != null && children.isEmpty()) {
							try {
								dir.delete()
							} catch (e: Exception) {
								ELog.Log("deleting v7 dir fail with error " + dir.name)
								ELog.Log(EelException.GetErrorInfo(e))
							}
						}
					}
				}

				// Sent only after every storage has been processed.
				SendMessage(handler, MessageType.DONE)
			}
			currentThread!!.start()
		}
	}
}
