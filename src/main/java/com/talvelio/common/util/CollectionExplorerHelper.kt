/*
 * Shows a vertical list of rows, each row a horizontal RecyclerView of collection cards.
 * InitCollectionPreview asks DatabaseManager for the layouts and the collections. Its handler
 * stores them, reports the result through listener and refreshes the outer PartGroupAdapter.
 * InitRecentCollections can also fetch recently used collections, which add one extra row.
 * PartGroupAdapter chooses each row's type and builds a CollectionListAdapter for it, and both
 * adapters read the three list fields held here. Tapping a card opens PartActivity, or a nested
 * CollectionExplorerActivity for custom items.
 */
package com.talvelio.common.util

import android.content.Intent
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.database.PartData.CollectionLayout
import com.database.PartData.MixString
import com.database.PartData.PartCommon
import com.exception.ELog
import com.manage.DatabaseManager
import com.talvelio.common.CollectionExplorerActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.R

/**
 * listener only hears the outcome of the preview request; failures of the recents request are
 * never reported to it.
 */
class CollectionExplorerHelper(internal val act: ZActivity, private val collectionsRecyclerView: RecyclerView, private val showRecentCollection: Boolean, private val listener: (CollectionExplorerStat) -> Unit)
{
    /**
     * Keyed by collection id; a non-empty map makes PartGroupAdapter insert the recents row.
     */
    private var recentCollectionList: Map<Int, PartCommon> = emptyMap()
    private var collectionList: Map<Int, PartCommon> = emptyMap()
    /**
     * One entry per non-recent row, in display order; row positions are mapped onto indices of
     * this list.
     */
    private var visualizeLayoutList: List<CollectionLayout> = emptyList()
    /**
     * Passed as-is, null included, to GetCollectionPreviewList, so it must be set before
     * InitCollectionPreview is called.
     */
    var queryParam: String? = null

    init
    {
        // The adapter is attached here so it already exists when either handler calls
        // notifyDataSetChanged through the non-null assertion.
        collectionsRecyclerView.layoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)
        collectionsRecyclerView.adapter = PartGroupAdapter(this)
    }

    fun InitCollectionPreview()
    {
        // The reply is delivered to GetCollectionPreviewHandler.
        DatabaseManager.GetCollectionPreviewList(ZActivity.Companion.WeakReferenceHandler(GetCollectionPreviewHandler), queryParam)
    }

    fun InitRecentCollections()
    {
        // With showRecentCollection false no request is made, the recents map stays empty and no
        // recents row ever appears.
        if (showRecentCollection)
            DatabaseManager.GetCollectionRecentList(ZActivity.Companion.WeakReferenceHandler(GetRecentCollectionsHandler))
    }

    /**
     * Public so CollectionListAdapter can reuse it after removing a recent collection. A null
     * message is ignored, a wrong message type is only logged, and a null payload keeps the
     * previous recents.
     */
    val GetRecentCollectionsHandler: ((Message?) -> Unit) = { msg ->
        if (msg != null)
            if (msg.what != DatabaseManager.MessageType.COLLECTION_RECENT_LIST.ordinal)
                ELog.Log("GetRecentCollectionsHandler database manager return another message type: ${msg.what}")
            else
            {
                if (msg.obj != null)
                {
                    // associateBy keeps the last element for a duplicated id and keeps array
                    // order, which becomes the order of the recents row.
                    recentCollectionList = (msg.obj as Array<PartCommon>).associateBy { it.id }

                    collectionsRecyclerView.adapter!!.notifyDataSetChanged()
                }
            }
    }

    /**
     * A null payload counts as failure, and arg1 then tells a connection error apart from any
     * other error.
     */
    private val GetCollectionPreviewHandler: ((Message?) -> Unit) = { msg ->
        if (msg != null)
            if (msg.what != DatabaseManager.MessageType.MAIN_PAGE_PREVIEW_LIST.ordinal)
                ELog.Log("GetCollectionPreviewHandler database manager return another message type: ${msg.what}")
            else
            {
                if (msg.obj != null)
                {
                    // first holds the collections keyed by id and second holds the row layouts
                    // that refer to them.
                    val rs = msg.obj as android.util.Pair<Map<Int, PartCommon>, List<CollectionLayout>>
                    collectionList = rs.first
                    visualizeLayoutList = rs.second

                    // The listener is told OK before the list redraws with the new data.
                    listener.invoke(CollectionExplorerStat.OK)
                    collectionsRecyclerView.adapter!!.notifyDataSetChanged()
                }
                else
                {
                    if (msg.arg1 == DatabaseManager.Errors.SERVER_CONNECTION.ordinal)
                        listener.invoke(CollectionExplorerStat.ERROR_CONNECTION)
                    else
                        listener.invoke(CollectionExplorerStat.ERROR_BAD_RESPONSE)
                }
            }
    }

    private fun OpenCollection(collectionData: PartCommon, showInfo: Boolean = false)
    {
        val intent = Intent(act, PartActivity::class.java)
        intent.putExtra("collectionId", collectionData.id)
        intent.putExtra("showInfo", showInfo)
        act.startActivity(intent)
    }

    private fun OpenGroup(queryParam: String)
    {
        val intent = Intent(act, CollectionExplorerActivity::class.java)
        intent.putExtra("queryParam", queryParam)
        act.startActivity(intent)
    }

    enum class CollectionExplorerStat
    {
        OK, ERROR_CONNECTION, ERROR_BAD_RESPONSE
    }

    /**
     * The outer adapter has one item per row, built from the helper's lists on every bind.
     */
    private class PartGroupAdapter(private val explorer: CollectionExplorerHelper) : RecyclerView.Adapter<PartGroupAdapter.Holder>()
    {
        class Holder(var root: View) : RecyclerView.ViewHolder(root)
        {
            var collectionRecyclerView = root.findViewById<RecyclerView>(R.id.collectionRecyclerView)
            var title = root.findViewById<TextView>(R.id.title)
            var divider = root.findViewById<View>(R.id.divider)
            var snapHelper: PagerSnapHelper? = null
        }

        /**
         * Written by getItemCount and read by onBindViewHolder, so it relies on the count being
         * taken before rows are bound.
         */
        var hasRecents: Boolean = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder
        {
            val root = explorer.act.layoutInflater.inflate(R.layout.collection_list, parent, false)
            val holder = Holder(root)

            explorer.act.ScaleParams(holder.root, explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.title, explorer.act.S_TEXT_SIZE or explorer.act.S_PADDING)

            explorer.act.ScaleParams(holder.divider, explorer.act.S_HEIGHT or explorer.act.S_MARGIN)

            return holder
        }

        /**
         * Position mapping example with three layouts and recents: count 4, where 0 is layout 0, 1
         * is recents, 2 is layout 1 and 3 is layout 2. With no layouts the count is 1 and position
         * 0 is recents, because min(1, 0) is 0.
         */
        override fun onBindViewHolder(holder: Holder, position: Int)
        {
            var type = GroupType.LINEAR
            var collectionIndex = position
            // The recent collections row sits at position 1, after the first layout row, or at 0
            // while there are no layouts
            if (hasRecents && position == Math.min(1, explorer.visualizeLayoutList.size))
                type = GroupType.RECENT
            else
            {
                if (hasRecents && position > 0)
                    collectionIndex = position - 1

                // Topology 1 makes a banner, more than one row makes a grid, and anything else is
                // a single horizontal line.
                if (explorer.visualizeLayoutList[collectionIndex].topology == 1)
                    type = GroupType.BANNER
                else if (explorer.visualizeLayoutList[collectionIndex].rowCount > 1)
                    type = GroupType.GRID
                else
                    type = GroupType.LINEAR
            }

            if (type == GroupType.RECENT)
                holder.title.setText(R.string.recents)
            else
                holder.title.text = explorer.visualizeLayoutList[collectionIndex].title.value
            holder.collectionRecyclerView.layoutManager = when (type) {
                GroupType.RECENT,
                GroupType.LINEAR ->
                    LinearLayoutManager(explorer.act, RecyclerView.HORIZONTAL, false)
                GroupType.BANNER ->
                    LinearLayoutManager(explorer.act, RecyclerView.HORIZONTAL, false)
                // The grid scrolls horizontally, so rowCount becomes the span count, meaning the
                // number of rows stacked in each column.
                GroupType.GRID ->
                    GridLayoutManager(explorer.act, explorer.visualizeLayoutList[collectionIndex].rowCount, RecyclerView.HORIZONTAL, false)
            }

            holder.collectionRecyclerView.adapter = when(type)
            {
                GroupType.RECENT ->
                {
                    // The recents row gets a layout built on the spot from the ids in map order,
                    // with removal by long press turned on and the info view off.
                    val collectionIdList = explorer.recentCollectionList.map { entry ->  entry.key }.toIntArray()
                    val recentTitle = explorer.act.resources.getString(R.string.recents)
                    CollectionListAdapter(explorer, explorer.recentCollectionList, CollectionLayout(MixString(recentTitle, recentTitle), 0, 1, collectionIdList, floatArrayOf(0.25f, 0.25f), 0f, true), false, true)
                }
                GroupType.BANNER,
                GroupType.LINEAR,
                GroupType.GRID ->
                    CollectionListAdapter(explorer, explorer.collectionList, explorer.visualizeLayoutList[collectionIndex], true, false)
            }

            when(type) {
                // Holders are reused across row types, so every branch resets title visibility,
                // padding and the snap helper.
                GroupType.RECENT, GroupType.LINEAR, GroupType.GRID -> {
                    holder.title.visibility = View.VISIBLE

                    holder.collectionRecyclerView.setPadding(10, 0, 10, 20)

                    explorer.act.ScaleParams(holder.collectionRecyclerView, explorer.act.S_PADDING)

                    // Detaches a snap helper left over from when this holder last showed a banner.
                    holder.snapHelper?.attachToRecyclerView(null)
                    holder.snapHelper = null
                }
                GroupType.BANNER -> {
                    holder.title.visibility = View.GONE

                    holder.collectionRecyclerView.setPadding(0, 0, 0, 0)


                    // Created once per holder and kept while the holder keeps showing banners, so
                    // paging snaps one card at a time.
                    if (holder.snapHelper == null) {
                        holder.snapHelper = PagerSnapHelper()
                        holder.snapHelper?.attachToRecyclerView(holder.collectionRecyclerView)
                    }
                }
            }

            // The last row and banner rows get no divider.
            if (position == itemCount - 1 || type == GroupType.BANNER)
                holder.divider.visibility = View.GONE
            else
                holder.divider.visibility = View.VISIBLE
        }

        override fun getItemCount(): Int
        {
            hasRecents = explorer.recentCollectionList.isNotEmpty()
            return explorer.visualizeLayoutList.size + if (hasRecents) 1 else 0
        }
    }

    /**
     * Inner adapter for one row. Cards come from collections looked up by the layout's ids, or
     * from the layout's custom items when it is not a collection layout.
     */
    class CollectionListAdapter(val explorer: CollectionExplorerHelper, private val collections: Map<Int, PartCommon>, private val layout: CollectionLayout, private val showInfoOnOpenning: Boolean = false,
                                private val canBeRemoved: Boolean = false) : RecyclerView.Adapter<CollectionListAdapter.Holder>()
    {
        class Holder(var root: View) : RecyclerView.ViewHolder(root)
        {
            var thumb = root.findViewById<ImageView>(R.id.thumbnail)
            var cornerRoundness = 0
            var title = root.findViewById<TextView>(R.id.title)
            var subtitle = root.findViewById<TextView>(R.id.subtitle)
            var divider = root.findViewById<View>(R.id.divider)
        }

        /**
         * Set on attach and read in onBindViewHolder to find the grid span count; reading it
         * before attach throws.
         */
        lateinit var parentRecyclerView: RecyclerView

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            parentRecyclerView = recyclerView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder
        {
            // The layout's topology selects the resource collection_item_<topology>; getIdentifier
            // returns 0 when no such resource exists, so the code falls back to collection_item_0.
            var itemLayoutId = explorer.act.resources.getIdentifier("collection_item_${layout.topology}", "layout", explorer.act.packageName)
            if (itemLayoutId <= 0)
                itemLayoutId = R.layout.collection_item_0

            val root = explorer.act.layoutInflater.inflate(itemLayoutId, parent, false)
            val holder = Holder(root)

            // Sizes are scaled by ZApplication.despx; zero or negative values keep the sizes from
            // the XML.
            if (layout.imageSize[0] > 0)
                holder.thumb.layoutParams.width = (layout.imageSize[0] * ZApplication.despx).toInt()
            if (layout.imageSize[1] > 0)
                holder.thumb.layoutParams.height = (layout.imageSize[1] * ZApplication.despx).toInt()
            if (layout.rootWidth > 0)
                holder.root.layoutParams.width = (layout.rootWidth * ZApplication.despx).toInt()

            if (layout.hideSubtitle)
                holder.subtitle.visibility = View.GONE

            explorer.act.ScaleParams(holder.root, explorer.act.S_SIZE or explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.thumb, explorer.act.S_SIZE, explorer.act.SF_X)
            explorer.act.ScaleParams(holder.title, explorer.act.S_TEXT_SIZE or explorer.act.S_PADDING)
            explorer.act.ScaleParams(holder.subtitle, explorer.act.S_TEXT_SIZE or explorer.act.S_PADDING)

            explorer.act.ScaleParams(holder.divider, explorer.act.S_HEIGHT or explorer.act.S_MARGIN)

            val gradiantBackground = holder.root.findViewById<View>(R.id.gradiantBackground)
            if (gradiantBackground != null)
                explorer.act.ScaleParams(gradiantBackground, explorer.act.S_HEIGHT)

            // Any image width other than exactly 1 gets a corner radius of 15 scaled by
            // ZApplication.psy, stored for use in onBindViewHolder.
            if (layout.imageSize[0] != 1f)
                holder.cornerRoundness = (15 * ZApplication.psy).toInt()

            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int)
        {
            // For collection layouts the id is looked up in collections, and the non-null
            // assertion throws if the map lacks it. Otherwise the second part of the custom item
            // is shown.
            val collectionData = if (layout.isCollection) collections[layout.collectionList!![position]]!! else layout.customItems!![position].second

            // The lambda captures the position from this bind.
            holder.root.setOnClickListener{ onItemClick(position) }

            // Only the recents row sets canBeRemoved, so only those cards get the removal menu.
            if (canBeRemoved && collectionData is PartCommon)
            {
                holder.root.setOnLongClickListener{
                    val popupMenu = PopupMenu(explorer.act, it)
                    popupMenu.setOnMenuItemClickListener{ _ ->
                        DatabaseManager.RemoveCollection(collectionData.id)
                        DatabaseManager.GetCollectionRecentList(ZActivity.Companion.WeakReferenceHandler(explorer.GetRecentCollectionsHandler))
                        true
                    }
                    popupMenu.menuInflater.inflate(R.menu.popup_collection, popupMenu.menu)
                    popupMenu.show()
                    true
                }
            }

            // Equal width and height pick the square thumbnail (0.25 by 0.25 gives square), a
            // smaller width picks tall and a larger one picks wide.
            val thumbUrl = when(layout.imageSize[0].compareTo(layout.imageSize[1]))
            {
                0 -> collectionData.thumbUrl.square
                -1 -> collectionData.thumbUrl.tall
                else -> collectionData.thumbUrl.wide
            }
            if (holder.cornerRoundness != 0)
            {
                val transform = MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(holder.cornerRoundness))
                Glide.with(explorer.act)
                        .load(thumbUrl)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(transform))
                        .thumbnail(Glide.with(explorer.act).load(R.drawable.placeholder).apply(RequestOptions().transform(transform)))
                        .into(holder.thumb)
            }
            else
            {
                Glide.with(explorer.act)
                        .load(thumbUrl)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(CenterCrop()))
                        .thumbnail(Glide.with(explorer.act).load(R.drawable.placeholder).apply(RequestOptions().transform(CenterCrop())))
                        .into(holder.thumb)
            }

            holder.title.text = (if (layout.isCollection) collections[layout.collectionList!![position]]!! else layout.customItems!![position].second).title.value
            holder.subtitle.text = (if (layout.isCollection) collections[layout.collectionList!![position]]!! else layout.customItems!![position].second).subtitle.value
            // The subtitle is hidden when the layout hides it or when its text is empty, and shown
            // again otherwise, because holders are reused.
            if (layout.hideSubtitle || holder.subtitle.text.isEmpty())
                holder.subtitle.visibility = View.GONE
            else
                holder.subtitle.visibility = View.VISIBLE

            val spanCount =
                    if (parentRecyclerView.layoutManager is GridLayoutManager)
                        (parentRecyclerView.layoutManager as GridLayoutManager).spanCount
                    else 1
            // With 2 spans, positions 0, 2, 4 fill the top row of each column and show a divider,
            // while 1, 3, 5 hide it. With 1 span the test is 0 < 0, so no card shows a divider.
            if (position % spanCount < spanCount - 1)
                holder.divider.visibility = View.VISIBLE
            else
                holder.divider.visibility = View.GONE
        }

        override fun getItemCount(): Int = if (layout.isCollection) layout.collectionList!!.size else layout.customItems!!.size

        private fun onItemClick(position: Int)
        {
            if (layout.isCollection)
                // Custom items open a nested explorer whose query is the first part of the item's
                // pair.
                explorer.OpenCollection(collections[layout.collectionList!![position]]!!, showInfoOnOpenning)
            else
                explorer.OpenGroup(layout.customItems!![position].first)
        }
    }

    internal enum class GroupType {BANNER, RECENT, LINEAR, GRID}
}
