/*
 * Builds the home screen. It has a toolbar with streak and word-index counters, a navigation
 * drawer with the user's details and avatar, and a collection list driven by
 * CollectionExplorerHelper, whose status callback switches between the loading spinner, the
 * content and the error views. onCreate wires the views and starts the collection preview.
 * onResume refreshes the recent collections, requests statistics through a weak-reference handler
 * and checks the inbox for unseen items. The avatar URL and a defined flag are cached in
 * SettingsManager preferences, so the drawer can show the last image before NetworkIO answers.
 * Once collections load, a saved last-player status becomes a one-time snackbar that rebuilds the
 * activity stack to resume play.
 */
package com.talvelio.zbook

import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.database.StatisticsData
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.BackupActivity
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.HelpActivity
import com.talvelio.common.InboxActivity
import com.talvelio.common.LeitnerActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.PlayerActivity
import com.talvelio.common.PurchaseActivity
import com.talvelio.common.RatingDialog
import com.talvelio.common.SettingsActivity
import com.talvelio.common.StatisticsActivity
import com.talvelio.common.SupportActivity
import com.talvelio.common.util.CollectionExplorerHelper
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.CustomDrawableSnackbar

import java.util.ArrayList

import org.json.JSONObject

class MainActivity : ZActivity() {
    /**
     * Request code passed to startActivityForResult for the image picker and matched again in
     * onActivityResult.
     */
    private val GET_AVATAR = 23
    private lateinit var collectionExplorerHelper: CollectionExplorerHelper
    /**
     * Held so onPause can dismiss it; snackbarWillShow is the guard InitSnackbar uses so only one
     * delayed show is pending at a time.
     */
    var snackbar: CustomDrawableSnackbar? = null
    var snackbarWillShow = false
    private lateinit var streak: TextView
    private lateinit var wordIndex: TextView
    private lateinit var navButton: ImageButton
    /**
     * Callback for DatabaseManager.GetAllStatistics. Only STATISTICS_LIST messages are accepted;
     * their obj is cast to a list of StatisticsData and handed to CalculateWordIndexAndStreak
     * together with the two toolbar text views, and any other type is logged. It reads streak and
     * wordIndex, which onCreate assigns before onResume issues the request.
     */
    private val GetStatisticsHandler : (msg: Message?) -> Unit = lambda@{ msg: Message? ->
        if (msg == null)
            return@lambda
        if (msg.what == DatabaseManager.MessageType.STATISTICS_LIST.ordinal)
            CalculateWordIndexAndStreak(msg.obj as ArrayList<StatisticsData>, wordIndex, streak)
        else
            ELog.Log("Wrong message type for getting statistic type: "+msg.what+"  "+this@MainActivity::class.java.simpleName)
    }

    /**
     * Life Cycle Methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        /**
         * Init Drawer
         */
        InitializeDrawer()
        InitializeDrawerUserAvatar()

        /**
         * Init ToolBar
         */
        InitializeToolbar()
        // The title is hidden so the two left toolbar slots can show the streak and word-index
        // icons with their counters; both counters read "-" until statistics arrive after
        // onResume.
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        val left1 = findViewById<ImageButton>(R.id.toolbar_left_button)
        val left2 = findViewById<ImageButton>(R.id.toolbar_left_button2)
        left1.setImageResource(R.drawable.streak)
        left2.visibility = View.VISIBLE
        left2.setImageResource(R.drawable.word_index)
        streak = findViewById(R.id.toolbar_left_text)
        wordIndex = findViewById(R.id.toolbar_left_text2)
        streak.visibility = View.VISIBLE
        wordIndex.visibility = View.VISIBLE
        streak.setTextColor(GetThemeColor(R.attr.ColorTertiary))
        wordIndex.setTextColor(GetThemeColor(R.attr.ColorWordIndex))
        wordIndex.text = "-"
        streak.text = "-"
        // When ZApplication.isFarsi is set, both counters get a 9-pixel top padding, which is then
        // passed through ScaleParams with S_PADDING like the other scaled views.
        if (ZApplication.isFarsi) {
            streak.setPadding(0, 9, 0, 0)
            wordIndex.setPadding(0, 9, 0, 0)
            ScaleParams(streak, S_PADDING)
            ScaleParams(wordIndex, S_PADDING)
        }
        // Each help item is registered twice, once anchored on the icon and once on its text, with
        // the same pair of views highlighted either way.
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_STREAK, left1, arrayOf<View>(streak, left1), 1f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_STREAK, streak, arrayOf<View>(streak, left1), 1f, HelpActivity.SHAPE_OVAL)

        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_WORD_INDEX, left2, arrayOf<View>(wordIndex, left2), 1f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_WORD_INDEX, wordIndex, arrayOf<View>(wordIndex, left2), 1f, HelpActivity.SHAPE_OVAL)

        navButton = findViewById(R.id.toolbar_right_button)
        navButton.setImageResource(R.drawable.ic_menu)
        // Toggles the drawer from the right toolbar button, looking the DrawerLayout up again on
        // every click.
        navButton.setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START))
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            else
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)

        }

        /**
         * Init Recyclerview
         */

        collectionExplorerHelper = CollectionExplorerHelper(this, findViewById<RecyclerView>(R.id.collectionsRecyclerView), true, fun(stat: CollectionExplorerHelper.CollectionExplorerStat){
            // OK reveals the main layout and only then calls InitSnackbar, so the snackbar's
            // CoordinatorLayout is already visible. A connection error shows the retry button and
            // a bad response shows the contact-us button, which are the controls Retry hides
            // again.
            when (stat) {
                CollectionExplorerHelper.CollectionExplorerStat.OK -> {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<CoordinatorLayout>(R.id.baseLayout).visibility = View.VISIBLE
                    InitSnackbar()
                }

                CollectionExplorerHelper.CollectionExplorerStat.ERROR_CONNECTION -> {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<TextView>(R.id.error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.error).text = resources.getString(R.string.noServerConnection)
                    findViewById<ImageButton>(R.id.retry).visibility = View.VISIBLE
                }
                CollectionExplorerHelper.CollectionExplorerStat.ERROR_BAD_RESPONSE -> {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<TextView>(R.id.error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.error).text = resources.getString(R.string.serverBadResponse)
                    findViewById<Button>(R.id.contactUs).visibility = View.VISIBLE
                }
            }
        })

        collectionExplorerHelper.InitCollectionPreview()

        ScaleParams(findViewById<LinearLayout>(R.id.navigationLay), S_HEIGHT)
        ScaleParams(findViewById<TextView>(R.id.error), S_PADDING or S_TEXT_SIZE)
        ScaleParams(findViewById<Button>(R.id.contactUs), S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(findViewById<ImageButton>(R.id.retry), S_SIZE)

        // The purchase inventory check runs 1500 ms after creation instead of during it.
        Handler().postDelayed({ PurchaseManager.CheckInventory() }, 1500)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the recent list and counters pick up study done in other
        // screens. The inbox callback returns early if the activity is finishing, since it can
        // arrive after the user has left; with unseen items it swaps the icon and plays the shake
        // animation.
        collectionExplorerHelper.InitRecentCollections()
        DatabaseManager.GetAllStatistics(WeakReferenceHandler(GetStatisticsHandler))
        InboxActivity.isUnseenAvailable(this, lambda@{ result -> if(isFinishing) return@lambda; findViewById<ImageButton>(R.id.inbox).setImageResource(if(result) R.drawable.inbox_unseen else R.drawable.inbox)
                if(result){
                    val animation = AnimationUtils.loadAnimation(this, R.anim.shake)
                    findViewById<View>(R.id.inbox).startAnimation(animation)
                }
                })
    }

    override fun onPause() {
        super.onPause()
        // The snackbar is dismissed and dropped on leaving. InitSnackbar clears the saved status
        // once it shows, so it is not recreated on return.
        if (snackbar != null)
            snackbar!!.dismiss()
        snackbar = null
    }
    override fun onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START))
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        else
            super.onBackPressed()
    }

    /**
     * On Click Events
     */
    // Retry on internet error
    fun Retry(v: View){
        // Restores the loading state and hides both error controls before repeating the two loads
        // from onCreate and onResume, so the status callback starts from a clean layout.
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.error).visibility = View.GONE
        findViewById<ImageButton>(R.id.retry).visibility = View.GONE
        findViewById<Button>(R.id.contactUs).visibility = View.GONE
        collectionExplorerHelper.InitCollectionPreview()
        collectionExplorerHelper.InitRecentCollections()
    }

    /**
     * Drawer
     */
    class DrawerAdapter constructor(private val act: ZActivity):
        RecyclerView.Adapter<DrawerAdapter.Holder>() {
        /**
         * imgs and txts are parallel typed arrays indexed by adapter position. The length of txts
         * alone sets the item count.
         */
        private val imgs : TypedArray = act.resources.obtainTypedArray(R.array.drawer_imgs)

        private val txts: TypedArray = act.resources.obtainTypedArray(R.array.drawer_strs)

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): Holder {
            return Holder(act.layoutInflater.inflate(R.layout.drawer_child, parent, false))
        }

        /**
         * A position whose txts entry resolves to a resource id gets text, an optional icon and a
         * click listener. Any other entry becomes a disabled divider with its listener cleared,
         * which matters because holders are recycled between the two kinds.
         */
        override fun onBindViewHolder(h: Holder, position: Int) {
            if (txts.getResourceId(position, -1) != -1) {
                h.text.setText(txts.getResourceId(position, -1))
                h.text.typeface = act.GetFont()
                h.text.visibility = View.VISIBLE
                if (imgs.getResourceId(position, -1) != -1) {
                    h.icon.setImageResource(imgs.getResourceId(position, -1))
                    h.icon.visibility = View.VISIBLE

                } else
                    h.icon.visibility = View.GONE
                h.divider.visibility = View.GONE
                h.root.setEnabled(true)
                h.root.setOnClickListener {onItemClick(position)}
            }
            else {
                h.divider.visibility = View.VISIBLE
                h.text.visibility = View.GONE
                h.icon.visibility = View.GONE
                h.root.setEnabled(false)
                h.root.setOnClickListener(null)
            }
        }

        fun onItemClick(i: Int) {
            // Dispatches on the string resource id at the position rather than on the index, so
            // reordering drawer_strs keeps each item's target screen; dividers and unmatched ids
            // do nothing.
            when (txts.getResourceId(i, 0)) {
                R.string.about -> act.startActivity(Intent(act, AboutActivity::class.java))
                R.string.plans -> act.startActivity(Intent(act, PurchaseActivity::class.java))
                R.string.settings -> act.startActivity(Intent(act, SettingsActivity::class.java))
                R.string.backup_manager -> act.startActivity(Intent(act, BackupActivity::class.java))
                R.string.support -> act.startActivity(Intent(act, SupportActivity::class.java))
                R.string.rate_us -> RatingDialog.ShowRatingDialog(act)
            }
        }

        override fun getItemCount(): Int {
            return txts.length()
        }

        /**
         * The !! calls make binding fail at once if drawer_child lacks any of the three views.
         */
        class Holder(var root: View) : RecyclerView.ViewHolder(root) {
            var icon: ImageView
            var text: TextView
            var divider: View

            init {
                icon = root.findViewById<ImageView>(R.id.item_icon)!!
                text = root.findViewById<TextView>(R.id.item_text)!!
                divider = root.findViewById<View>(R.id.item_divider)!!
            }
        }
    }

    private fun InitializeDrawer() {
        val r = findViewById<RecyclerView>(R.id.drawerList)
        r.setLayoutManager(LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false))
        // Username and email are read from UserAccountManager whenever the drawer is initialised.
        findViewById<View>(R.id.drawerHeader).findViewById<TextView>(R.id.username).text = UserAccountManager.GetUserInfo().username
        findViewById<View>(R.id.drawerHeader).findViewById<TextView>(R.id.user_email).text = UserAccountManager.GetUserInfo().email
        val adapter = DrawerAdapter(this)
        r.adapter = adapter
    }

    private fun InitializeDrawerUserAvatar(){
        val avatar = findViewById<View>(R.id.drawerHeader).findViewById<ImageView>(R.id.user_picture)
        val uploadMessage = findViewById<View>(R.id.drawerHeader).findViewById<TextView>(R.id.uploadAvatarMessage)

        // Tapping the avatar opens the system image picker; its result returns to onActivityResult
        // under GET_AVATAR.
        avatar.setOnClickListener {
            val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(photoPickerIntent, GET_AVATAR)
        }
        fun loadImage(data: String)
        {
            // Center-crops and then circle-crops both the loaded image and the placeholder
            // thumbnail, so the placeholder has the same round shape while the real image loads.
            val multTransformation = MultiTransformation(CenterCrop(), CircleCrop())

            Glide.with(this)
                .load(data)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(multTransformation))
                .thumbnail(
                    Glide.with(this)
                    .load(R.drawable.placeholder_profile)
                    .apply(RequestOptions().transform(multTransformation))
                )
                .into(avatar)
        }
        // The cached URL is displayed immediately, before the server's answer.
        val lastAvatar = SettingsManager.appPreferences.getString("user_avatar_url", "") ?: ""

        loadImage(lastAvatar)

        // The upload hint is blanked once an avatar has been reported as defined.
        if(SettingsManager.appPreferences.getBoolean("user_avatar_defined", false))
            uploadMessage.text = ""
        else
            uploadMessage.setText(R.string.uploadAvatarMessage)

        // Geting Avatar
        val net = NetworkIO(
            "geting avatar",
            "avatar.php",
            "GET",
            NetworkIO.RETURN_BYTE_ARRAY,

            onFinish = lambda@ { ok, response ->
                if (!ok)
                    return@lambda
                // Parse errors and missing keys fall through to the catch, which logs the raw
                // response and leaves the cached values unchanged.
                try {
                    val json = JSONObject(String(response))
                    // When stat is true, both preferences are overwritten. Only a URL different
                    // from the one shown triggers a reload and a rerun of this method, which
                    // refreshes the hint and issues one more GET. That second request compares
                    // against the newly stored URL and stops, as long as the server returns the
                    // same URL.
                    if (json.getBoolean("stat")) {
                        SettingsManager.appPreferences.edit().putBoolean("user_avatar_defined", json.getBoolean("hasAvatar")).commit()
                        SettingsManager.appPreferences.edit().putString("user_avatar_url", json.getString("url")).commit()
                        if(lastAvatar != json.getString("url"))
                        {
                            loadImage(json.getString("url"))
                            InitializeDrawerUserAvatar()
                        }
                    }

                } catch (e: Exception) {
                    ELog.Log("*** getting avatar response json error ***")
                    ELog.Log(String(response))
                }
            }
        )
        net.Start()
    }

    // Avatar onActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a completed pick for GET_AVATAR is handled; a cancelled picker leaves the avatar
        // untouched.
        if (requestCode == GET_AVATAR && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    val uri = data.data
                    val input = contentResolver.openInputStream(uri)
                    // The extension is derived from the content's MIME type; when no mapping
                    // exists, an empty string is sent alongside the stream.
                    val mime = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
                    val net = NetworkIO(
                        "Avatar uploading",
                        "avatar.php",
                        "POST",
                        NetworkIO.RETURN_BYTE_ARRAY,
                        stream = Pair(input!!, mime ?: ""),

                        onFinish = lambda@ { ok, response ->
                            if (ok) {
                                try {
                                    val json = JSONObject(String(response))
                                    if (json.getBoolean("stat")) {
                                        SettingsManager.appPreferences.edit().putString("user_avatar_url", json.getString("url")).commit()
                                        SettingsManager.appPreferences.edit().putBoolean("user_avatar_defined", true).commit()
                                        InitializeDrawerUserAvatar()
                                    }
                                } catch (e: Exception) {
                                    Toast.makeText(this, "Upload failed", Toast.LENGTH_LONG).show()
                                    ELog.Log("*** upload avatar response json error ***")
                                    ELog.Log(String(response))
                                    ELog.Log(EelException.GetErrorInfo(e))
                                }
                            }
                            else
                                Toast.makeText(this, "Upload failed", Toast.LENGTH_LONG).show()
                        }
                    )
                    net.Start()
                } catch (e: Exception) {
                    ELog.Log("*** avatar upload eror ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    Toast.makeText(this, "error on uploading avatar", Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    /**
     * Layout click handlers; each one only starts its screen.
     */
    fun ContactUs(v: View){
        startActivity(Intent(this, ContactUsActivity::class.java))
    }
    fun Support(v: View){
        startActivity(Intent(this, SupportActivity::class.java))
    }

    fun Inbox(v: View){
            startActivity(Intent(this, InboxActivity::class.java))
    }

    fun Statistics(v: View){
        startActivity(Intent(this, StatisticsActivity::class.java))
    }

    fun Leitner(v: View){
        startActivity(Intent(this, LeitnerActivity::class.java))
    }

    /**
     * Resume From Prev Play
     */
    fun InitSnackbar(){
        try {
            // The saved status is JSON holding collectionId, a partInd array and lessonName. An
            // empty or malformed value throws, and the catch clears the preference so the bad
            // value is not parsed again.
            val lastPlayerStatus = JSONObject(SettingsManager.appPreferences.getString("lastPlayerStatus", ""))
            val collectionId = lastPlayerStatus.getInt("collectionId")
            val partIndArr = lastPlayerStatus.getJSONArray("partInd")
            val partInd = IntArray(partIndArr.length())
            for (i in partInd.indices)
                partInd[i] = partIndArr.getInt(i)
            val lessonName = lastPlayerStatus.getString("lessonName")
            val lastStudy = resources.getString(R.string.lastStudy)
            val s = SpannableString(lastStudy + "\n" + lessonName)
            // The "last study" label is shown at 80% size, with the lesson name on the line below.
            s.setSpan(RelativeSizeSpan(0.8f), 0, lastStudy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Stops a second call within the 1000 ms delay from scheduling another snackbar. The
            // flag is reset as soon as the delayed block runs, even when the activity is
            // finishing.
            if (!snackbarWillShow) {
                snackbarWillShow = true
                Handler().postDelayed({
                    snackbarWillShow = false
                    if(isFinishing)
                        return@postDelayed
                    snackbar = CustomDrawableSnackbar.make(
                        this,
                        findViewById<CoordinatorLayout>(R.id.baseLayout),
                        Snackbar.LENGTH_INDEFINITE,
                        R.layout.drawable_snack
                    )
                        .setText(s)
                        .setAction{
                            // Builds one intent per saved level plus the player. With partInd
                            // [2,5], intent 0 is PartActivity with [], intent 1 is PartActivity
                            // with [2] and intent 2 is PlayerActivity with [2,5]; startActivities
                            // stacks them so back walks up through the parts.
                            val intents = Array(partInd.size+1){ num: Int ->
                                val cls = if(num < partInd.size) {
                                    PartActivity::class.java
                                }
                                else
                                    PlayerActivity::class.java
                                Intent(this, cls).apply {
                                    putExtra("collectionId", collectionId)
                                    putExtra("partInd", partInd.sliceArray(0..num-1))
                                }
                            }
                        startActivities(intents)
                    }

                    // The background is set from the ColorBarsTrans theme attribute after
                    // creation, overriding the layout's own colour.
                    snackbar?.view?.setBackgroundColor(GetThemeColor(R.attr.ColorBarsTrans));

                    snackbar?.show()
                    // The saved status is cleared once shown, so each saved session produces the
                    // snackbar only once.
                    SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
                }, 1000)
            }
        }catch (e: Exception){ SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit() }
    }

}
