/*
 * Parses preview JSON into a map of PartCommon keyed by id and a list of CollectionLayout,
 * returned together as an android.util.Pair.
 */
package com.manage

import android.util.Pair
import com.database.PartData
import org.json.JSONObject

object PreviewFileParser : (String) -> Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>> {
    override fun invoke(rs: String): Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>> {
        // A missing "collection_list" or "layouts" key, or malformed text, throws JSONException
        // from here.
        val jObj = JSONObject(rs)
        val collectionListArr = jObj.getJSONArray("collection_list")
        val collections = mutableMapOf<Int, PartData.PartCommon>()
        for (i in 0 until collectionListArr.length()) {
            val jpartObj = collectionListArr.getJSONObject(i)
            val item = PartData.PartCommon(jpartObj)
            // Entries sharing an id collapse into one: the later array element replaces the
            // earlier.
            collections[item.id] = item
        }
        val layoutsArr = jObj.getJSONArray("layouts")
        val layouts = mutableListOf<PartData.CollectionLayout>()
        for (i in 0 until layoutsArr.length()) {
            val layoutObj = layoutsArr.getJSONObject(i)
            val item = PartData.CollectionLayout(layoutObj)
            // Layouts keep the order of the JSON array, unlike collections, which are looked up by
            // id.
            layouts.add(item)
        }
        return Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>>(collections, layouts)
    }
}
