/*
 * Builds and drives the word description area: InitializeDescriptionToolbar adds the tabs to a
 * screen, and UpdateDictionaryList rebuilds the shared dictionaries list from the stored online
 * entries and the downloaded folders. SetCurrentWord and SelectWordDescription then show the
 * current word either through DatabaseManager.GetWordByText (the built-in description) or in the
 * dictionary WebView. The add dictionary dialog compares the server's offer with that list, and
 * its actions change the stored entries or folders. Pronounce caches one audio file per word and
 * accent and plays it through a single SoundPool that StopPronounce releases.
 */
package com.manage

import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.database.WordData
import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.lang.ref.WeakReference
import java.net.URLEncoder

/**
 * The word description panel of the player, Leitner and dictionary screens: the built-in
 * description (wordsearch.php), the user's online dictionaries (URL with %s for the word) and the
 * downloaded ones (DIR_DICTIONARY/<title>/<word>.html), and pronunciation (pronunciation.php).
 */
object WordInformationManager
{
    // online: a web dictionary added from the server list; otherwise a downloaded folder.
    class Dictionary(val name: String, val url: String, val online: Boolean)

    // Held weakly, so a closed screen is not kept alive; SelectWordDescription replaces it on
    // every call.
    var talvelioGetWordAct = WeakReference<ZActivity>(null)
    // False only right after SelectWordDescription starts a built-in lookup; choosing a dictionary
    // or ShowLeitnerReview sets it true again.
    var interruptTalvelioGetWord = false
    // Empty until InitializeDescriptionToolbar runs, so pages built before that carry no color
    // rule.
    var css = ""

    // The popup menu item ids, selectedDescription and the stored last_word_description_index are
    // indices into this list, so they follow its latest order after each rebuild.
    private val dictionaries = ArrayList<Dictionary>()
    // Generated once for the process, so every screen's dictionary tab gets the same id and later
    // findViewById calls find it.
    private val dicTabId = View.generateViewId()
    private var currentWord = ""
    private var selectedDescription = -1
    // The last dictionary.php body that parsed, replayed by RemoveDictionary to redraw the dialog
    // without a new request.
    private var lastResponse = ""
    private var soundPool: SoundPool? = null

    fun InitializeDescriptionToolbar(act: ZActivity, showBackButton: Boolean, showShareButton: Boolean) {
        // The alpha byte is masked off, e.g. a text color of 0xFF202020 gives
        // <style>body{color:#202020;}</style>.
        css = "<style>body{color:#%06X;}</style>".format(act.GetThemeColor(android.R.attr.textColor) and 0xFFFFFF)
        val dicView = act.findViewById<WebView>(R.id.dictionary)
        dicView.webViewClient = DescriptionWebViewClient(act)
        dicView.settings.allowFileAccess = true
        dicView.setOnTouchListener(DisallowInterceptTouchListener)

        // The description tabs are put before addDictionary, inside its (horizontal) bar.
        val addDictionary = act.findViewById<View>(R.id.addDictionary)
        addDictionary.setOnClickListener(AddDictionaryClickListener(act))
        val bar = addDictionary.parent as ViewGroup
        // Each insertion at index++ lands after the previous one, so the bar reads back, share,
        // description, dictionary tab, then addDictionary.
        var index = bar.indexOfChild(addDictionary)
        if (showBackButton)
            bar.addView(ToolbarButton(act, R.drawable.ic_back, View.OnClickListener { act.onBackPressed() }), index++)
        if (showShareButton)
            bar.addView(ToolbarButton(act, android.R.drawable.ic_menu_share, View.OnClickListener {
                act.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, currentWord), currentWord))
            }), index++)
        bar.addView(ToolbarButton(act, R.drawable.ic_description, WordDescriptionClickListener(act)), index++)

        // The dictionary tab reopens the last dictionary; a long press chooses another one.
        val dicTab = TextView(act)
        dicTab.id = dicTabId
        dicTab.gravity = Gravity.CENTER
        dicTab.setPadding(16, 0, 16, 0)
        dicTab.setOnLongClickListener { v ->
            val popup = PopupMenu(act, v)
            // Menu item ids are the list indices, handed to SelectWordDescription as they are.
            dictionaries.forEachIndexed { i, d -> popup.menu.add(0, i, i, d.name) }
            popup.setOnMenuItemClickListener { SelectWordDescription(act, it.itemId); true }
            popup.show()
            true
        }
        // Inserted without incrementing, so it sits just before addDictionary.
        bar.addView(dicTab, index)
        // Runs last because it labels the tab only when the tab is found in the activity.
        UpdateDictionaryList(act)
    }

    private fun ToolbarButton(act: ZActivity, icon: Int, listener: View.OnClickListener): ImageButton {
        val button = ImageButton(act)
        button.setImageResource(icon)
        button.setBackgroundResource(act.GetSelectableItemBackground())
        button.setOnClickListener(listener)
        return button
    }

    // keepDescription: stay on the chosen dictionary; otherwise show the built-in description.
    fun SetCurrentWord(act: ZActivity, word: String, keepDescription: Boolean) {
        currentWord = word
        // If the built-in description was chosen last, -1 is passed even with keepDescription.
        SelectWordDescription(act, if (keepDescription) selectedDescription else -1)
    }

    // An index out of range (a removed dictionary) falls back to the first dictionary.
    private fun GetDictionary(index: Int) = if (index < 0) null else dictionaries.getOrNull(index) ?: dictionaries.firstOrNull()

    // -1 is the built-in description; 0.. are the dictionaries in their order.
    fun SelectWordDescription(act: ZActivity, index: Int) {
        // With two dictionaries, index 3 gives the first and index 1 the second; a negative index,
        // or an empty list, gives null and so the built-in description.
        val dic = GetDictionary(index)
        // indexOf records the dictionary actually shown, so after a fallback this is 0 rather than
        // the requested index; null gives -1.
        selectedDescription = dictionaries.indexOf(dic)
        talvelioGetWordAct = WeakReference(act)
        interruptTalvelioGetWord = dic != null
        if (dic == null) {
            DatabaseManager.GetWordByText(currentWord, WeakReferenceHandler(GetWordResultHandler))
            return
        }
        // Only a dictionary choice is stored, so the tab keeps reopening the last dictionary after
        // the built-in description was viewed.
        SettingsManager.appPreferences.edit().putInt("last_word_description_index", selectedDescription).commit()
        act.findViewById<TextView>(dicTabId)?.text = dic.name
        val dicView = act.findViewById<WebView>(R.id.dictionary)
        // For a downloaded dictionary the url is a file URI of its folder, so the page is the word
        // in lower case plus .html, e.g. Apple gives apple.html.
        val file = File(Uri.parse(dic.url).path ?: "", currentWord.lowercase() + ".html")
        if (dic.online)
            // Each %s gets the word form-encoded, e.g. "ice cream" becomes "ice+cream".
            dicView.loadUrl(dic.url.replace("%s", URLEncoder.encode(currentWord, "utf-8")))
        else if (file.exists())
            dicView.loadUrl(Uri.fromFile(file).toString())
        else
            dicView.loadDataWithBaseURL(null, "<html><body><h2>$currentWord not found</h2></body>$css</html>",
                "text/html", "utf-8", null)
    }

    // A due Leitner word: its description stays hidden until the user opens it.
    fun ShowLeitnerReview(act: ZActivity) {
        interruptTalvelioGetWord = true
        act.findViewById<WebView>(R.id.dictionary).loadDataWithBaseURL(null, "<html><body></body>$css</html>",
            "text/html", "utf-8", null)
    }

    // Online dictionaries are kept in add order; the newest comes first, downloaded ones after.
    fun UpdateDictionaryList(act: ZActivity) {
        // The "[]" default gives an empty array before any dictionary was added.
        val online = JSONArray(SettingsManager.appPreferences.getString("online_dictionaries", "[]"))
        val order = ArrayList<String>()
        dictionaries.clear()
        for (i in 0 until online.length()) {
            val d = online.getJSONObject(i)
            order.add(d.getString("url"))
            dictionaries.add(Dictionary(d.getString("name"), d.getString("url"), true))
        }
        // Downloads unzip into DIR_DICTIONARY/<title>/ on a storage root.
        for (root in FileManager.getStorageDirectories(act))
            // Roots are scanned in turn, folders sorted by name within each; a root without the
            // dictionary folder gives null from listFiles and adds nothing.
            File(root, ResourceManager.DIR_DICTIONARY).listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.forEach {
                dictionaries.add(Dictionary(it.name, Uri.fromFile(it).toString(), false))
            }
        dictionaries.sortWith(DictionaryOrderComparator(order))

        // A screen without the dictionary tab stops here, after the list itself was rebuilt.
        val dicTab = act.findViewById<TextView>(dicTabId) ?: return
        // The default 0 and the fallback in GetDictionary offer the first dictionary when nothing
        // valid is stored; null only when the list is empty.
        val last = GetDictionary(SettingsManager.appPreferences.getInt("last_word_description_index", 0))
        dicTab.text = last?.name ?: act.getString(R.string.add_dictionary)
        dicTab.setOnClickListener(if (last == null) TriggerAddDictionaryClickListener(act) else LastWordDescriptionClickListener(act))
    }

    // The dialog shows at once with a loading row; AddDictionaryResponseHandler gets the
    // dictionary.php result together with this dialog, and onFinish goes to its dismiss listener.
    fun AddDictinaryDialog(act: ZActivity, onFinish: Runnable) {
        val content = LinearLayout(act)
        content.orientation = LinearLayout.VERTICAL
        AddRow(content, act.getString(R.string.loading), 0, null)
        val dialog = AddDictionaryMaterialDialog(act, MaterialDialog.Builder(act)
            .title(R.string.add_dictionary)
            .customView(content, true)
            .dismissListener(AddDictionaryDismissListener(onFinish)))
        dialog.show()
        NetworkIO("get dictionaries", "dictionary.php", "GET", NetworkIO.RETURN_BYTE_ARRAY,
            onFinish = AddDictionaryResponseHandler(act, dialog)).Start()
    }

    private fun AddRow(content: LinearLayout, title: String, buttonText: Int, listener: View.OnClickListener?) {
        val row = LinearLayout(content.context)
        row.gravity = Gravity.CENTER_VERTICAL
        val text = TextView(content.context)
        text.text = title
        // Width 0 with weight 1 lets the title take the space the button leaves, keeping buttons
        // at the right edge.
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (listener != null) {
            val button = Button(content.context)
            button.setText(buttonText)
            button.setOnClickListener(listener)
            row.addView(button)
        }
        content.addView(row)
    }

    /**
     * dictionary.php answers {"online":[{"name","url"}],"offline":[{"title","url"}]}: the user's
     * dictionaries are listed to remove, the others to add or download (or cancel a download).
     */
    fun HandleServerResponse(act: ZActivity, dialog: AddDictionaryMaterialDialog, success: Boolean, response: String) {
        val content = dialog.customView as LinearLayout
        content.removeAllViews()
        try {
            // On failure the empty string makes JSONObject throw, so the catch shows
            // connection_fail; a successful body that does not parse shows serverBadResponse.
            val json = JSONObject(if (success) response else "")
            lastResponse = response
            for (d in dictionaries)
                AddRow(content, d.name, R.string.dictionary_remove, RemoveDictionaryClickListener(act, dialog, d))
            val online = json.getJSONArray("online")
            for (i in 0 until online.length()) {
                val name = online.getJSONObject(i).getString("name")
                val url = online.getJSONObject(i).getString("url")
                // An online dictionary already added, matched by URL, is not offered again.
                if (dictionaries.none { it.url == url })
                    AddRow(content, name, R.string.dictionary_add, AddOnlineDictionaryClickListener(name, url, dialog))
            }
            val offline = json.getJSONArray("offline")
            for (i in 0 until offline.length()) {
                val title = offline.getJSONObject(i).getString("title")
                val url = offline.getJSONObject(i).getString("url")
                // A download whose title already names a downloaded folder is left out; a running
                // one (progress 0 or more) gets a cancel button instead.
                if (dictionaries.none { !it.online && it.name == title })
                    if (ResourceManager.GetDownloadProgress(url) >= 0)
                        AddRow(content, title, R.string.cancel, CancelDownloadClickListener(url, dialog))
                    else
                        AddRow(content, title, R.string.dictionary_download, DownloadDictionaryClickListener(url, title, act, dialog))
            }
        } catch (e: Exception) {
            ELog.Log("wordinfo dictionary list error $success $response")
            // Rows added before the failure stay, with the error row below them.
            AddRow(content, act.getString(if (success) R.string.serverBadResponse else R.string.connection_fail), 0, null)
        }
    }

    fun AddOnlineDictionary(d: Dictionary) {
        val online = JSONArray(SettingsManager.appPreferences.getString("online_dictionaries", "[]"))
        // Appending keeps the stored array in add order; the list itself is not rebuilt here.
        online.put(JSONObject().put("name", d.name).put("url", d.url))
        SettingsManager.appPreferences.edit().putString("online_dictionaries", online.toString()).commit()
    }

    // An online dictionary is dropped from the stored array by URL, a downloaded one by deleting
    // its folder; the list is then rebuilt and the dialog redrawn from lastResponse, so the
    // removed dictionary is offered again.
    fun RemoveDictionary(act: ZActivity, dialog: AddDictionaryMaterialDialog, d: Dictionary) {
        if (d.online) {
            val online = JSONArray(SettingsManager.appPreferences.getString("online_dictionaries", "[]"))
            val kept = JSONArray()
            for (i in 0 until online.length())
                if (online.getJSONObject(i).getString("url") != d.url)
                    kept.put(online.getJSONObject(i))
            SettingsManager.appPreferences.edit().putString("online_dictionaries", kept.toString()).commit()
        } else
            File(Uri.parse(d.url).path ?: "").deleteRecursively()
        UpdateDictionaryList(act)
        HandleServerResponse(act, dialog, true, lastResponse)
    }

    // showError is false for the automatic pronunciation, which stays silent when it fails.
    fun Pronounce(act: ZActivity, word: WordData, us: Boolean, showError: Boolean = true) {
        // Stops any sound first so two words do not play over each other.
        StopPronounce()
        val accent = if (us) "us" else "uk"
        // One cache file per word and accent, e.g. word id 42 with us gives pronounce_42_us; an
        // existing file plays with no request.
        val file = File(act.cacheDir, "pronounce_${word.id}_$accent")
        if (file.exists())
            PlayFile(act, file)
        else if (!act.GetNetworkStat()) {
            if (showError)
                Toast.makeText(act, R.string.noConnection, Toast.LENGTH_SHORT).show()
        } else
            NetworkIO("pronounce", "pronunciation.php", "GET", NetworkIO.RETURN_FILE, file.absolutePath,
                getParameters = mapOf("word_id" to "${word.id}", "accent" to accent),
                onFinish = { success, _ ->
                    if (success)
                        PlayFile(act, file)
                    else {
                        // Deleted so the exists() check does not later play a failed download as
                        // cached.
                        file.delete()
                        if (showError)
                            Toast.makeText(act, R.string.connection_fail, Toast.LENGTH_SHORT).show()
                    }
                }).Start()
    }

    private fun PlayFile(act: ZActivity, file: File) {
        // Needed again because the download callback can arrive after another Pronounce started a
        // pool.
        StopPronounce()
        // A new one-stream pool per play; SoundPool calls PlayFileLoadListener when loading
        // completes.
        val pool = SoundPool.Builder().setMaxStreams(1).build()
        pool.setOnLoadCompleteListener(PlayFileLoadListener(act))
        pool.load(file.absolutePath, 1)
        soundPool = pool
    }

    fun StopPronounce() {
        // Does nothing without a pool; release also stops its streams.
        soundPool?.release()
        soundPool = null
    }
}
