/*
 * Turns a decrypted, gzip-compressed JSON catalogue into a tree of part objects, and can turn a
 * single part back into JSON. LoadCollection builds the root PartCollection, and its PartCommon
 * constructor parses the "children" array recursively, sorting each child into content, lesson or
 * plain part. Every field is read through the GetJson helpers, which tolerate missing and null
 * keys by falling back to a default and can descend one level into a nested object. Text in two
 * languages is kept as MixString and resolved on each read from ZApplication.isFarsi. Two time
 * helpers convert between colon-separated strings and seconds.
 */
package com.database

import com.manage.ResourceManager
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

object PartData
{
    val INDEX_MEDIA = 0
    val INDEX_TEXT = 1

    val INDEX_URL_MEDIA = 0
    val INDEX_URL_TEXT = 1

    // Holds both language variants; value picks one on every access, so a language switch takes
    // effect without reparsing.
    class MixString(val en:String = "", val fa: String = "")
    {
        val value: String
            get() { return if (ZApplication.isFarsi) fa else en}

        /**
         * Reports empty when either variant is empty, not only when both are.
         */
        fun isEmpty(): Boolean = en.isEmpty() || fa.isEmpty()
    }

    val TYPE_NAN = -1
    val TYPE_AUD = 0
    val TYPE_VID = 1

    // The decryption stream must wrap the raw bytes before the gzip stream does, since gzip reads
    // the decrypted output. use closes the reader chain once the whole text has been read into one
    // JSONObject, which becomes the root collection.
    fun LoadCollection(bytes: ByteArray): PartCollection
    {
        val bais = ByteArrayInputStream(bytes)
        val ins = GZIPInputStream(ResourceManager.GetDecryptionStream(bais))
        val json =  BufferedReader(ins.reader(Charsets.UTF_8)).use { JSONObject(it.readText()) }
        return PartCollection(json)
    }

    // Compares case-insensitively: "txt" yields TYPE_AUD and "vid" yields TYPE_VID. Any other
    // string, including an empty one, yields TYPE_NAN.
    private fun GetResourceType(str: String): Int {
        return when {
            str.lowercase() == "txt" -> TYPE_AUD
            str.lowercase() == "vid" -> TYPE_VID
            else -> TYPE_NAN
        }
    }

    // Returns json[str1], or json[str1][str2] when str2 is given; a missing or null key at either
    // level leaves the default. The Int, Float and String variants below follow the same pattern.
    // If str2 is given but str1 holds something other than an object, getJSONObject throws.
    private fun GetJsonBoolean(json: JSONObject, str1: String, default: Boolean, str2: String? = null): Boolean {
        var value = default
        if (!json.isNull(str1)) {
            value = if (str2 != null)
                GetJsonBoolean(json.getJSONObject(str1), str2, value)
            else
                json.getBoolean(str1)
        }
        return value
    }

    private fun GetJsonInt(json: JSONObject, str1: String, default: Int, str2: String? = null): Int {
        var value = default
        if (!json.isNull(str1)) {
            value = if (str2 != null)
                GetJsonInt(json.getJSONObject(str1), str2, value)
            else
                json.getInt(str1)
        }
        return value
    }

    private fun GetJsonFloat(json: JSONObject, str1: String, default: Float, str2: String? = null): Float {
        var value = default
        if (!json.isNull(str1)) {
            value = if (str2 != null)
                GetJsonFloat(json.getJSONObject(str1), str2, value)
            else
                json.getDouble(str1).toFloat()
        }
        return value
    }

    private fun GetJsonString(json: JSONObject, str1: String, default: String, str2: String? = null): String {
        var value = default
        if (!json.isNull(str1)) {
            value = if (str2 != null)
                GetJsonString(json.getJSONObject(str1), str2, value)
            else
                json.getString(str1)
        }
        return value
    }

    // Reads json[str1]["en"] and json[str1]["fa"] separately, so a missing language falls back to
    // the default on its own.
    private fun GetJsonMixString(json: JSONObject, str1: String, default: String): MixString {
        return MixString(GetJsonString(json, str1, default, "en"), GetJsonString(json, str1, default, "fa"))
    }

    // Returns null only when the key is absent or null; an empty JSON array gives an empty
    // IntArray.
    private fun GetJsonIntArray(json: JSONObject, str: String): IntArray? {
        return if (json.isNull(str)) null else {
            val arr = json.getJSONArray(str)
            IntArray(arr.length()) { arr.getInt(it) }
        }
    }

    private fun GetJsonFloatArray(json: JSONObject, str: String): FloatArray? {
        return if (json.isNull(str)) null else {
            val arr = json.getJSONArray(str)
            FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
        }
    }

    // Splits on colons and weights the fields from the right by 1, 60 and 3600, e.g. "1:02:05"
    // gives 5 + 2*60 + 1*3600 = 3725. Trailing empty fields are dropped, so "5:" gives 5. A
    // non-numeric field throws NumberFormatException, and a fourth field has no entry in factors.
    fun DecodeTime(d: String): Int
    {
        val progress_split = d.split(":").dropLastWhile { it.isEmpty() }
        var p = 0
        val factors = intArrayOf(1, 60, 3600)
        progress_split.reversed().forEachIndexed{i, it -> p += it.toInt() * factors[i] }
        return p
    }

    // Splits seconds into h, m and s, e.g. 3725 gives h=1, m=2, s=5 and the long form "01:02'",
    // while 125 gives h=0 and "02':05\"". Once hours are present, seconds are left out of both
    // forms. The pattern string is then passed with isMini to StringFormatPersian.format.
    fun EncodeTime(i:Int, isMini: Boolean): String
    {
        val s = i % 60
        val m = i % 3_600 / 60
        val h = i / 3_600
        val f: String = if(isMini)
        {
            if (h==0) String.format("\"%02d:'%02d", s, m) else String.format("'%02d:%02d", h, m)
        }
        else
        {
            if (h==0) String.format("%02d':%02d\"", m, s) else String.format("%02d:%02d'", h, m)
        }

        return StringFormatPersian.format(f, isMini)
    }

    open class Part

    class Difficulty(val total: Float, val word: Float, val sentence: Float, val pace: Float)
    class ThumbUrl(val square: String, val wide: String, val tall: String)

    // Describes how a group is laid out, either as a list of collection ids or as named custom
    // items. isCollection decides which one is set: exactly one of collectionList and customItems
    // is non-null.
    class CollectionLayout
    {
        val isCollection: Boolean
        val title: MixString
        val topology: Int
        val rowCount: Int
        val imageSize: FloatArray
        val rootWidth: Float
        val hideSubtitle: Boolean
        val collectionList: IntArray?
        val customItems: List<Pair<String, PartMinimal>>?

        constructor(title: MixString, topology: Int, rowCount: Int, collectionList: IntArray, imageSize: FloatArray = floatArrayOf(0f, 0f), rootWidth: Float = 0f, hideSubtitle: Boolean = false)
        {
            // This constructor always builds the id-list form, so customItems stays null.
            this.isCollection = true
            this.title = title
            this.topology = topology
            this.rowCount = rowCount
            this.imageSize = imageSize
            this.rootWidth = rootWidth
            this.hideSubtitle = hideSubtitle
            this.collectionList = collectionList
            customItems = null
        }

        constructor(json: JSONObject)
        {
            isCollection = GetJsonBoolean(json, "is_collection", true)
            title = GetJsonMixString(json, "title", "")
            topology = GetJsonInt(json, "topology", 0)
            rowCount = GetJsonInt(json, "row_count", 1)
            // thumb_size has no default; if the key is missing or null, the !! here throws.
            imageSize = GetJsonFloatArray(json, "thumb_size")!!
            rootWidth = GetJsonFloat(json, "root_width", 0f)
            hideSubtitle = GetJsonBoolean(json, "hide_subtitle", false)
            // collections and custom_items are read with plain getters, so the key matching
            // isCollection must be present or parsing throws.
            if (isCollection)
            {
                val arr = json.getJSONArray("collections")
                collectionList = IntArray(arr.length()) { arr.getInt(it) }
                customItems = null
            }
            else
            {
                val items = json.getJSONObject("custom_items")
                val names = items.names()
                collectionList = null
                // Each key of custom_items is paired with a PartMinimal built from its value. For
                // an empty object, length is 0, so names is never read.
                customItems = List(items.length()) {
                    val str = names.getString(it)
                    Pair(str, PartMinimal(items.getJSONObject(str)))
                }
            }
        }
    }

    open class PartMinimal(json: JSONObject) : Part()
    {
        val title: MixString = GetJsonMixString(json, "title","")
        val desc: MixString = GetJsonMixString(json, "desc", "")
        val subtitle: MixString = GetJsonMixString(json, "subtitle", "")
        /**
         * Each thumbnail form is read from thumbnail_url.square, .wide and .tall, and defaults to
         * an empty string.
         */
        val thumbUrl: ThumbUrl = ThumbUrl(
                GetJsonString(json, "thumbnail_url", "", "square"),
                GetJsonString(json, "thumbnail_url", "", "wide"),
                GetJsonString(json, "thumbnail_url", "", "tall")
        )
    }

    open class PartCommon(json: JSONObject) : PartMinimal(json)
    {
        val id = GetJsonInt(json, "id", -1)
        val license = GetJsonString(json, "license", "")
        val duration = GetJsonInt(json, "duration", 0)
        val translate = GetJsonBoolean(json, "translate", false)
        val descURL = GetJsonString(json, "desc_url", "")

        val words: IntArray? = GetJsonIntArray(json, "word_list")

        /**
         * Not read from JSON and not written by toJsonString; both start at zero.
         */
        var lastVisit: Int = 0
        var listenTime: Float = 0f

        val dificulty: Difficulty = Difficulty(
                GetJsonFloat(json, "difficulty", 0f, "total"),
                GetJsonFloat(json, "difficulty", 0f, "word"),
                GetJsonFloat(json, "difficulty", 0f, "sentence"),
                GetJsonFloat(json, "difficulty", 0f, "pace")
        )

        val slug = GetJsonString(json, "slug", "NA")
        /**
         * Falls back to the length of word_list, or to -1 when that list is absent.
         */
        val numWords = GetJsonInt(json, "num_words", words?.size ?: -1)
        val children: Array<Part>? = (if (json.has("children")) json.getJSONArray("children") else null)?.run {
            Array(this.length()) {p ->
                val child = this.getJSONObject(p)
                // The checks run in order, so a child with both children and text_url becomes a
                // PartLesson. Lessons and plain parts are both PartCommon, so their own children
                // are parsed by this same initializer, recursively.
                when {
                    !child.has("children") -> PartContent(child)    // this is not a part, so it is a content
                    child.has("text_url") -> PartLesson(child)       // this is a part and has a text_url so it is a lesson
                    else -> PartCommon(child)                       // this is normal part
                }
            }
        }

        /**
         * Walks the tree in pre-order: the node itself first if it is a lesson, then each child in
         * turn. PartContent children fail the as? cast and are skipped.
         */
        fun ApplyToAllLessons(runnable: (PartLesson) -> Unit)
        {
            if (this is PartLesson) runnable(this)
            this.children?.forEach { (it as? PartCommon)?.ApplyToAllLessons(runnable) }
        }

        /**
         * Writes only this node's own fields. subtitle, children, num_words, lastVisit and
         * listenTime are left out. A null word list is written as an empty array, which reads back
         * as an empty array rather than null.
         */
        fun toJsonString(): String
        {
            val json = JSONObject()
            json.put("title", JSONObject(mapOf("en" to title.en, "fa" to title.fa)))
            json.put("desc", JSONObject(mapOf("en" to desc.en, "fa" to desc.fa)))
            json.put("thumbnail_url", JSONObject(mapOf("square" to thumbUrl.square, "wide" to thumbUrl.wide, "tall" to thumbUrl.tall)))

            json.put("id", id)
            json.put("duration", duration)
            json.put("translate", translate)
            json.put("desc_url", descURL)
            json.put("slug", slug)
            json.put("license", license)

            val wordArray = JSONArray()
            words?.forEach { wordArray.put(it) }
            json.put("word_list", wordArray)

            json.put("difficulty", JSONObject(mapOf(
                    "total" to dificulty.total, "word" to dificulty.word, "sentence" to dificulty.sentence, "pace" to dificulty.pace)))

            return json.toString()
        }
    }

    class PartCollection(json: JSONObject): PartCommon(json)
    {
        /**
         * trim with this predicate strips leading and trailing spaces and control characters.
         */
        val author = GetJsonString(json, "author", "").trim { it <= ' ' }
        val publisher = GetJsonString(json, "publisher", "")
        val publisherDesc = GetJsonMixString(json, "publisher_desc", "")
        val publisherLink = GetJsonString(json, "publisher_link", "")
    }

    class PartLesson(json: JSONObject): PartCommon(json)
    {
        val version = GetJsonInt(json, "version", 1)
        val urlText = GetJsonString(json, "text_url", "")
        var playerPos = 0L

        /**
         * For id 42 this gives DIR_CONTENTS, the platform separator, then "text42.bin"; an id left
         * at its default of -1 gives "text-1.bin".
         */
        fun GetResourceName(): String = ResourceManager.DIR_CONTENTS + File.separator + "text" + this.id + ".bin"
    }

    class PartContent(json: JSONObject): Part()
    {
        val type: Int
        val duration: Int
        val size: String
        val urlMedia: String
        val milestone: FloatArray

        init {
            // A missing type defaults to "txt", which GetResourceType maps to TYPE_AUD.
            type = GetResourceType(GetJsonString(json, "type", "txt"))
            duration = GetJsonInt(json, "duration", 0)
            size = GetJsonString(json, "size", "NA")
            urlMedia = GetJsonString(json, "media_url", "")
            // A missing milestone yields an empty array, so this field is never null.
            milestone = GetJsonFloatArray(json, "milestone") ?: floatArrayOf()
        }

        /**
         * Only TYPE_AUD gives an mp3 name such as "audio3.mp3". TYPE_VID and TYPE_NAN both give an
         * mp4 name such as "video3.mp4".
         */
        fun GetResourceName(i: Int): String
        {
            return if(type == TYPE_AUD) ResourceManager.DIR_CONTENTS + File.separator + "audio" + i +".mp3"
            else ResourceManager.DIR_CONTENTS + File.separator + "video" + i +".mp4"
        }
    }
}
