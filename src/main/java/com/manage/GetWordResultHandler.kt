/*
 * Handles the database reply to a word lookup and fills the dictionary WebView. It accepts only
 * WORD messages, whose payload pairs the searched text with a WordData that may be null. It stops
 * without drawing if the activity in talvelioGetWordAct is gone or interruptTalvelioGetWord is
 * set. A null word shows a "not found" page. Otherwise it loads the server page when the network
 * is up, or a no-connection page when it is down.
 */
package com.manage

import android.os.Message
import android.util.Pair
import android.webkit.WebView

import com.database.WordData
import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication

import java.net.URLEncoder

object GetWordResultHandler : (Message?) -> Unit
{
    override fun invoke(msg: Message?) {
        if (msg == null)
            return

        if (msg.what != DatabaseManager.MessageType.WORD.ordinal) {
            ELog.Log("WordInformation GetWordHandler database manager return " +
                    "another message type: ${msg.what}")
            return
        }

        // Unchecked cast: first is the searched text and second is the matching word, or null when
        // there is none.
        val typedObject = msg.obj as Pair<String, WordData?>

        val word = typedObject.second
        // A null from get() means the activity is gone, so nothing is drawn.
        val act = WordInformationManager.talvelioGetWordAct.get() ?: return
        if (WordInformationManager.interruptTalvelioGetWord)
            return
        val dicView : WebView = act.findViewById(R.id.dictionary)

        if (word == null) {
            // Uses a null base URL and adds the shared css string after the body.
            dicView.loadDataWithBaseURL(null,
                "<html><body><h2>${typedObject.first} not found</h2></body>${WordInformationManager.css}</html>",
                "text/html",
                "utf-8",
                null
            )
        } else {
            if (act.GetNetworkStat()) {
                val url = ZApplication.GetApiUrl("wordsearch.php", false)
                val params = UserAccountManager.GetUserBaseHeaders()
                // Both the text and the word id are URL-encoded, and the headers from
                // GetUserBaseHeaders go with the request. For example, the text "a b" with id 7
                // gives ?word=a+b&word_id=7.
                dicView.loadUrl(url+"?word="+ URLEncoder.encode(typedObject.first,"utf-8")+"&word_id="+
                        URLEncoder.encode(""+word.id,"utf-8"),
                    params)
            } else {
                val strHtml = "<html><body style=\"text-align:justify;\"> " +
                        "<meta charset=\"utf-8\">${act.resources.getString(R.string.noConnection)}" +
                        "</body>${WordInformationManager.css}</html>"
                dicView.loadDataWithBaseURL(null,
                    strHtml, "text/html", "utf-8", null)
            }
        }
    }
}
