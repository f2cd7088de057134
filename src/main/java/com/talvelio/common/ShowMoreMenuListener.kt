/*
 * Handles the popup menu for a part. It can start or cancel downloads of each lesson text and
 * PartContent media, confirm a move between device and SD storage, confirm removal of lesson
 * resources, or open an editor page for the part in a Custom Tab. Download and cancel walk the
 * lessons through ApplyToAllLessons, plus their direct children. Move and remove run only from the
 * positive button of a dialog. The method returns true for these ids and false for any other id.
 */
package com.talvelio.common

import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.view.MenuItem
import android.widget.PopupMenu
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.database.PartData
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.util.ZApplication

internal class ShowMoreMenuListener(private val activity: PartActivity, private val part: PartData.PartCommon) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.download -> {
                // A stored pref_storageLocation of "0", or no stored value, selects external
                // storage; any other string selects SD.
                val defaultStorage = if (SettingsManager.userPreferences.getString("pref_storageLocation", "0") == "0")
                    ResourceManager.Storage.EXTERNAL
                else
                    ResourceManager.Storage.SD

                part.ApplyToAllLessons { lesson ->
                    run {
                        // Only resources for which GeneralResourceAvailable returns 0 are queued,
                        // so a second tap skips those that report nonzero.
                        if (ResourceManager.GeneralResourceAvailable(lesson.GetResourceName()) == 0)
                            ResourceManager.StartDownload(lesson.urlText, lesson.GetResourceName(), defaultStorage)
                        lesson.children?.forEach { child ->
                            run {
                                if (child is PartData.PartContent) {
                                    // Children use a resource name built with the parent lesson's
                                    // id, so the same child under another lesson gets its own
                                    // name.
                                    if (ResourceManager.GeneralResourceAvailable(child.GetResourceName(lesson.id)) == 0) {
                                        val url = child.urlMedia
                                        ResourceManager.StartDownload(url, child.GetResourceName(lesson.id), defaultStorage)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            R.id.stopDownload -> {
                // Cancel is requested for every lesson URL and every PartContent media URL,
                // without checking whether a download is running.
                part.ApplyToAllLessons { lesson ->
                    run {
                        ResourceManager.CancelDownload(lesson.urlText)
                        lesson.children?.forEach { child ->
                            run {
                                if (child is PartData.PartContent) {
                                    ResourceManager.CancelDownload(child.urlMedia)
                                }
                            }
                        }
                    }
                }
            }
            R.id.moveToSD,
            R.id.moveToDevice -> {
                // moveToSD maps to 1 and moveToDevice to 0. The same number picks the dialog text
                // and is passed on to MoveResources.
                val storage = if (item.itemId == R.id.moveToSD)
                    1
                else
                    0
                MaterialDialog.Builder(activity).title(R.string.sure)
                        .content(if (storage == 0) R.string.sure_move_resource_to_external else R.string.sure_move_resource_to_sd)
                        .negativeText(R.string.no).positiveText(R.string.yes)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                                // The move starts only after the user confirms; dismissing the
                                // dialog or pressing no does nothing.
                                activity.MoveResources(part, storage)
                            }
                        })
                        .show()
            }
            R.id.removeFile -> {
                MaterialDialog.Builder(activity).title(R.string.remove_file)
                        .content(R.string.sure_remove_file).negativeText(R.string.no).positiveText(R.string.yes)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                                part.ApplyToAllLessons { lesson ->
                                    run {
                                        // Only the lessons are passed to DeleteResource here; this
                                        // branch does not visit their children.
                                        ResourceManager.DeleteResource(lesson)
                                    }
                                }
                            }
                        })
                        .show()
            }
            R.id.wigit -> {
                // Joins the slugs in idSlugList with "/", so [(1,"a"),(2,"b")] gives "a/b". The
                // part's slug is appended unless it already ends the list, so a part slug "c"
                // gives "a/b/c".
                var path = activity.idSlugList.joinToString(separator = "/") { it.second }
                if (activity.idSlugList.last().second != part.slug) path = "$path/${part.slug}"
                val wigitUrl = "https://editor.example/edit/?name=${ZApplication.appName}&code=en&path=collections/_${path}"
                val intent = CustomTabsIntent.Builder().build()
                // With NO_HISTORY the browser activity is not kept in the back stack once the user
                // leaves it.
                intent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.launchUrl(activity, Uri.parse(wigitUrl))
            }
            else -> return false
        }
        // Reached only by the handled ids; any other id returns false in the else branch.
        return true
    }
}
