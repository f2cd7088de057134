/*
 * Shows dictionary details for a word passed in through the "word" extra and lets the user search
 * for another. Display and the toolbar are delegated to WordInformationManager; a search starts
 * either from the keyboard's search action or from the Search handler. The activity finishes
 * itself whenever it is paused.
 */
package com.talvelio.common

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.exception.ELog
import com.manage.WordInformationManager
import com.talvelio.common.util.ZActivity

class DictionaryActivity : ZActivity(ZActivity.ToolbarStat.HIDE_TOOLBAR){
    companion object {
        /**
         * The "word" key must match the one onCreate reads.
         */
        fun Show(act : Activity, word:String) {
            val intent = Intent(act, DictionaryActivity::class.java)
            intent.putExtra("word", word)
            act.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dictionary_activity)

        // A missing extra becomes an empty word.
        val defWord = intent.getStringExtra("word") ?: ""
        ELog.Log("Dictionary ac word: $defWord")

        // Set default word
        findViewById<TextView>(R.id.searchWord).setText(defWord)
        // mutate() gives this field its own drawable, so the color filter does not tint other
        // views sharing the same background.
        findViewById<TextView>(R.id.searchWord).background.mutate().setColorFilter(ContextCompat.getColor(this,R.color.EELWhite), PorterDuff.Mode.SRC_ATOP)

        // Close keyboard
        if (currentFocus != null) {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        // WordInformationManager
        WordInformationManager.InitializeDescriptionToolbar(this, showBackButton =  false,showShareButton =  true)
        // Passes false here, while Search passes true for the same call.
        WordInformationManager.SetCurrentWord(this, defWord, false)

        // Set on enter search listener
        findViewById<EditText>(R.id.searchWord).setOnEditorActionListener { v, actionId, event ->
            when(actionId) {
                // Returning true consumes the search action; any other action returns false and
                // gets its default handling.
                EditorInfo.IME_ACTION_SEARCH-> {
                    Search(null)
                    true
                } else->
                    false
            }
        }

        // Scale params for this activity
        ScaleParams(R.id.search, S_SIZE or S_PADDING)
        ScaleParams(R.id.clear, S_SIZE or S_PADDING)
        ScaleParams(R.id.searchWord, S_TEXT_SIZE)
        ScaleParams(R.id.spacer, S_HEIGHT)
    }

    override fun onPause() {
        super.onPause()
        // Finishing on pause means leaving this screen ends it, so returning does not bring back
        // the previous lookup.
        finish()
    }

    fun Search(view: View?) {
        // Unlike the contact form, the text is used untrimmed.
        val word = findViewById<TextView>(R.id.searchWord).text.toString()
        WordInformationManager.SetCurrentWord(this, word, true)
    }

    fun Clear(v:View) {
        // Only the input is emptied; the word already shown stays until the next search.
        findViewById<TextView>(R.id.searchWord).text = ""
    }

}
