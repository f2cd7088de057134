/*
 * Tracks which purchased plans the user owns and runs purchases through one of two market paths,
 * chosen by ZApplication's MARKET_CAFE and MARKET_MAIN flags. CheckInventory first loads the
 * ';'-joined SKU list cached in preferences, then asks purchase.php for the inventory;
 * ParseInventory replaces the list, re-caches it and sets initialized. On the cafe path,
 * PurchaseManagerCafe reports its inventory to onCafeInventory, which PUTs it to the server. The
 * reply consumes accepted SKUs, refreshes the inventory, and closes the progress dialog and
 * onPurchFinish that Purch left in shared state. Feature checks go through HasProduct, and
 * ShowPurchaseRequiredDialog sends the user to PurchaseActivity.
 */
package com.manage

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.support.customtabs.CustomTabsIntent
import android.support.v4.util.Pair
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.PurchaseActivity
import com.talvelio.common.R
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import java.io.UnsupportedEncodingException
import kotlin.experimental.xor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import purchase.cafe.PurchaseManagerCafe

object PurchaseManager {

    val PRODUCT_FEATURES = "features"
    val PRODUCT_TRUST_LEVEL_3 = "tl3"
    /**
     * Stored by Purch; only onCafeInventory's successful server reply invokes and clears it, so on
     * the MARKET_MAIN path it stays set until the next Purch replaces it.
     */
    private var onPurchFinish: (() -> Unit)? = null
    /**
     * Shared between Purch, which creates and shows it, and onCafeInventory, which dismisses and
     * clears it.
     */
    private var purchProgress: MaterialDialog? = null

    val handler = Handler()
    /**
     * True only after ParseInventory succeeds; the inventory request's callback resets it to false
     * before parsing.
     */
    @Volatile private var initialized = false
    /**
     * Guards against overlapping inventory requests; set synchronously in CheckInventory and
     * cleared when the request finishes, whether or not it succeeded.
     */
    @Volatile private var initializing = false
    /**
     * Set while a cafe inventory PUT is in flight, so further inventory reports are ignored until
     * the request's finish callback resets it.
     */
    var apiValidationInProgress = false
    /**
     * Makes PurchaseManagerCafe.Initialize run at most once per process.
     */
    private var externalPurchaseInitialized = false
    /**
     * Reassigned wholesale in CheckInventory from the preference cache and mutated in place by
     * ParseInventory.
     */
    @Volatile private var products = ArrayList<String>()

    /**
     * Receives string pairs from PurchaseManagerCafe and sends them as a JSON object keyed by the
     * first value, e.g. [("a","t1")] becomes {"products":{"a":"t1"}}.
     */
    private val onCafeInventory = { cafeProducts: ArrayList<Pair<String, String>> ->
        if (!apiValidationInProgress) {
            apiValidationInProgress = true
            try {
                val postData = JSONObject()
                val products = JSONObject()
                for (i in cafeProducts.indices) {
                    products.put(cafeProducts[i].first, cafeProducts[i].second)
                }
                postData.put("products", products)
                NetworkIO("send cafe inventory to server", "purchase.php", "PUT", NetworkIO.RETURN_BYTE_ARRAY, onFinish = { stat, rs ->
                    if (stat) {
                        try {
                            val alertText = StringBuilder()
                            val json = JSONObject(String(rs))
                            // Each entry in the reply's "products" array carries a boolean "stat":
                            // rejected SKUs add a failure line with the server's "reason", and
                            // accepted ones are consumed through PurchaseManagerCafe and add a
                            // success line.
                            if (json.has("products")) {
                                val ResultProduct = json.getJSONArray("products")
                                for (i in 0 until ResultProduct.length()) {
                                    val product = ResultProduct.getJSONObject(i)
                                    val sku = product.getString("sku")
                                    val status = product.getBoolean("stat")
                                    if (!status)
                                        alertText.append(ZApplication.appLocaleContext.resources.getString(R.string.purch_fail) + ": " + sku + " " + product.getString("reason") + "\n")
                                    else {
                                        PurchaseManagerCafe.Consume(sku)
                                        alertText.append(ZApplication.appLocaleContext.resources.getString(R.string.purch_ok) + "\n")
                                    }
                                }
                            }
                            // org.json's get throws when "inventory" is absent, so the catch below
                            // runs and the dialog dismissal and callback are skipped.
                            if (json["inventory"] is JSONArray) {
                                val inventory = json.getJSONArray("inventory").toString()
                                ParseInventory(inventory)
                            }
                            purchProgress?.dismiss()
                            purchProgress = null
                            onPurchFinish?.invoke()
                            onPurchFinish = null
                            // The alert appears only if at least one product line was appended.
                            if (!TextUtils.isEmpty(alertText))
                                ZActivity.BroadCastAlert(null, alertText.toString())
                        } catch (e: Exception) {
                            ELog.Log("*** send cafe inventory parse json error ***")
                            ELog.Log(String(rs))
                            ELog.Log(EelException.GetErrorInfo(e))
                        }
                    }
                    apiValidationInProgress = false
                }, json = postData).Start()
            } catch (e: Exception) {
                ELog.Log("*** send cafe inventory build json error ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
        }
    }

    private val onCafeError = { msg: String? ->
        ZActivity.BroadCastAlert(ZApplication.appLocaleContext.resources.getString(R.string.error), msg)
    }

    /**
     * Owning PRODUCT_TRUST_LEVEL_3 grants every SKU. The second lookup passes false, so at most
     * one toast is shown per call.
     */
    fun HasProduct(sku: String, warnNotReady: Boolean): Boolean {
        return HasAbsoluteProduct(sku, warnNotReady) || HasAbsoluteProduct(PRODUCT_TRUST_LEVEL_3, false)
    }

    fun IsInitializing(): Boolean {
        return initializing
    }

    /**
     * Answers from whatever list is loaded, possibly only the preference cache. While not
     * initialized, it starts CheckInventory and toasts only if no inventory request is marked
     * running after that call.
     */
    fun HasAbsoluteProduct(sku: String, warnNotReady: Boolean): Boolean {
        if (!initialized) {
            CheckInventory()
            if (!initializing && warnNotReady)
                Toast.makeText(ZApplication.appContext, R.string.inventoryNotInitialized, Toast.LENGTH_LONG).show()
        }
        return products.contains(sku)
    }

    fun CheckInventory() {
        if (!initializing) {
            initializing = true
            val cache = SettingsManager.appPreferences.getString("products", "")!!
            // Drops the trailing empty piece, e.g. "a;b;" gives [a, b] and an empty cache gives an
            // empty list.
            products = ArrayList(cache.split(";").dropLastWhile { it.isEmpty() })
            ELog.Log("Load local products: " + cache)
            // The callback clears initialized first, so it stays false when the request fails or
            // ParseInventory fails.
            NetworkIO("checking inventory", "purchase.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = HashMap<String, String>().apply { set("request", "inventory") }, onFinish = { stat, rs ->
                initialized = false
                if (stat) {
                    ParseInventory(String(rs))
                }
                initializing = false
            }).Start()
        }
        // Runs on every call, regardless of the initializing guard above, so cafe purchases are
        // rechecked each time.
        if (ZApplication.MARKET_CAFE == "main") {
            if (!externalPurchaseInitialized) {
                var key = ""
                externalPurchaseInitialized = true
                try {
                    // the cafe key is stored base64 encoded and XOR-masked in resources
                    val enckey = Base64.decode(ZApplication.appLocaleContext.resources.getString(R.string.cafe_key), Base64.DEFAULT)
                    val seedVal = "effeng".toByteArray(charset("UTF-8"))
                    // Each byte is XORed with the seed byte at index i modulo the seed length.
                    for (i in 0..enckey.size - 1) {
                        enckey[i] = (enckey[i] xor seedVal[i % seedVal.size]).toByte()
                    }
                    key = String(enckey)
                } catch (e: UnsupportedEncodingException) {
                    ELog.Log(EelException.GetErrorInfo(e))
                    // Rethrown to the caller. externalPurchaseInitialized is already true, so a
                    // later call does not retry Initialize.
                    throw RuntimeException("unknown error")
                }
                PurchaseManagerCafe.Initialize(key, onCafeInventory, onCafeError)
            }
            PurchaseManagerCafe.CheckPurchases()
        }
    }

    /**
     * Expects a JSON array of objects, and objects without "plan" are skipped, e.g.
     * [{"plan":"features"},{"x":1}] leaves products as [features] and caches "features".
     */
    internal fun ParseInventory(rs: String) {
        try {
            val jsonProducts = JSONArray(rs)
            products.clear()
            for (jsonProduct in (0 until jsonProducts.length()).map { jsonProducts.getJSONObject(it) }.filter { it.has("plan") })
                products.add(jsonProduct.getString("plan"))
            val sb = StringBuilder("")
            for (i in products.indices) {
                if (i != 0)
                    sb.append(";")
                sb.append(products[i])
            }
            ELog.Log("inventory " + sb.toString())
            // commit writes synchronously, so the cache is stored before initialized becomes true.
            SettingsManager.appPreferences.edit().putString("products", sb.toString()).commit()
            initialized = true
        } catch (e: JSONException) {
            ELog.Log("*** inventory json error ***")
            ELog.Log(rs)
            ELog.Log(EelException.GetErrorInfo(e))
        }
    }

    /**
     * Requests the "plans" list and hands the raw callback to NetworkIO unchanged.
     */
    fun GetPurchases(onfinish: ((success: Boolean, rs: ByteArray) -> Unit)) {
        ELog.Log("checking purchases")
        NetworkIO("get purchase", "purchase.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = HashMap<String, String>().apply { set("request", "plans") }, onFinish = onfinish).Start()
    }

    /**
     * Stores the finish callback, then buys through PurchaseManagerCafe on the cafe market or
     * opens a server-created order in a browser tab on the main market. When neither flag matches,
     * nothing happens.
     */
    fun Purch(act: ZActivity, planId: Int, plan_sku: String, onPurchFinish: (() -> Unit)? = null) {
        this.onPurchFinish = onPurchFinish
        if (ZApplication.MARKET_CAFE == "main") {
            // The trailing lambda builds and shows the indeterminate progress dialog; when it runs
            // is decided by PurchaseManagerCafe.
            PurchaseManagerCafe.Purch(act, plan_sku, planId) {
                purchProgress = MaterialDialog.Builder(act).content(R.string.please_wait).progress(true, 0).build()
                purchProgress!!.show()
            }
        } else if (ZApplication.MARKET_MAIN == "main") {
            purchProgress = MaterialDialog.Builder(act).content(R.string.please_wait).progress(true, 0).build()
            purchProgress!!.show()
            // Asks the server to create an order for planId. The reply must hold gatewayID,
            // orderID and orderKey, or the catch below shows a failure toast.
            NetworkIO("create order", "purchase.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = HashMap<String, String>().apply {
                put("request", "purchase")
                put("plan-id", planId.toString())
            }, onFinish = { stat, rs ->
                purchProgress?.dismiss()
                if (stat) {
                    try {
                        val order = JSONObject(String(rs))
                        val paymentMethod = order.getString("gatewayID")
                        val paymentOrderId = order.getInt("orderID")
                        val paymentOrderKey = order.getString("orderKey")
                        val url = ZApplication.GetApiUrl("processOrder.php") + "?gatewayID=$paymentMethod&orderID=$paymentOrderId&orderKey=$paymentOrderKey"
                        val builder = CustomTabsIntent.Builder()
                        val customTabsIntent = builder.build()
                        // NO_HISTORY keeps the payment tab out of the back stack once the user
                        // leaves it.
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        customTabsIntent.launchUrl(act, Uri.parse(url))
                    } catch (e: Exception) {
                        ELog.Log("*** creating order error ***")
                        ELog.Log(String(rs))
                        ELog.Log(EelException.GetErrorInfo(e))
                        Toast.makeText(act, R.string.purch_fail, Toast.LENGTH_SHORT).show()
                    }
                } else
                    Toast.makeText(act, R.string.purch_fail, Toast.LENGTH_SHORT).show()
            }).Start()
        }
    }

    fun Purch(act: ZActivity, planId: Int, plan_sku: String) {
        Purch(act, planId, plan_sku, null)
    }

    fun CreateOrder(i: Int) {

    }

    /**
     * Returns the cafe handler's answer on the cafe market, reports every result as handled on the
     * main market, and returns false otherwise.
     */
    fun HandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (ZApplication.MARKET_CAFE == "main") {
            return PurchaseManagerCafe.HandleActivityResult(requestCode, resultCode, data)
        } else if (ZApplication.MARKET_MAIN == "main") {
            return true
        }
        return false
    }

    /**
     * Free use is allowed while weighted usage stays below a limit. Counts [5, 2, 1] give
     * 5*0.1+2+1 = 3.5, which is allowed when the limit is 4.
     */
    fun GetCountLimitedFeaturesAvailablity(): Boolean {
        if (PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false))
            return true
        var maxn = 0
        var used = 0.0
        try {
            // If decoding or parsing the limit throws, maxn and used both stay 0 and the result is
            // false; if only the count lookup throws, used stays 0 and any positive limit allows
            // use.
            maxn = ResourceManager.GetDecryptedString(ZApplication.appLocaleContext.resources.getString(R.string.max_highlight)).toInt()
            val expensiveCount = DatabaseManager.GetFeatureUseCount()
            used = expensiveCount[0] * 0.1 + expensiveCount[1] + expensiveCount[2]
        } catch (e: Exception) {
        }
        return if (used < maxn) true else false
    }

    fun ShowPurchaseRequiredDialog(act: ZActivity, requiredPlan: String, titleRes: Int, portrait: Boolean = false) {
        // Corner radii in pixels, scaled by ZApplication.psm.
        val dlgborrad = (30 * ZApplication.psm).toInt()
        val purchcr = (15 * ZApplication.psm).toInt()
        val dialog = object : MaterialDialog(MaterialDialog.Builder(act).customView(R.layout.paid_app_dialog, false)) {
            init {
                val lp = WindowManager.LayoutParams()
                lp.copyFrom(window.attributes)
                // Portrait swaps the axes, e.g. displayX 1000 and displayY 600 give a 510 by 750
                // window in portrait.
                if (portrait) {
                    lp.width = (ZApplication.displayY * 0.85).toInt()
                    lp.height = (ZApplication.displayX * 0.75).toInt()
                } else {
                    lp.width = (ZApplication.displayX * 0.85).toInt()
                    lp.height = (ZApplication.displayY * 0.75).toInt()
                }
                window.attributes = lp
                window.setBackgroundDrawable(CustomDrawable.RoundRectangle(act.GetThemeColor(R.attr.colorPrimary), dlgborrad.toFloat()))
            }
        }
        (dialog.findViewById(R.id.title) as TextView).setText(titleRes)
        // Only the first two of the four radii are non-zero.
        dialog.findViewById(R.id.titleBar).background = CustomDrawable.RoundRectangle(act.GetThemeColor(R.attr.colorPrimary), radii = intArrayOf(dlgborrad, dlgborrad, 0, 0))
        dialog.findViewById(R.id.purch).background = CustomDrawable.RoundRectangle(act.GetThemeColor(R.attr.ColorTertiary), purchcr.toFloat())

        // Each call scales the chosen view properties, selected by OR-ing the activity's S_ flags.
        act.ScaleParams(dialog.findViewById(R.id.paid_features), act.S_PADDING)
        act.ScaleParams(dialog.findViewById(R.id.title), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.image), act.S_PADDING or act.S_HEIGHT)
        act.ScaleParams(dialog.findViewById(R.id.paidItem1), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage1), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItem2), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage2), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItem3), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage3), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItem4), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage4), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.purch), act.S_MARGIN or act.S_TEXT_SIZE)

        if (portrait) {
            dialog.findViewById(R.id.image).visibility = View.GONE
        }

        // Opens PurchaseActivity with the required plan as the "plan" extra, then closes this
        // dialog.
        dialog.findViewById(R.id.purch).setOnClickListener { view ->
            val intent = Intent(act, PurchaseActivity::class.java)
            intent.putExtra("plan", requiredPlan)
            act.startActivity(intent)
            dialog.dismiss()
        }
        dialog.show()
    }
}
