/*
 * Process-wide singleton around an IabHelper billing helper, holding one key, two callbacks and
 * setup flags. The public Initialize only stores the key and callbacks; setup starts lazily when
 * CheckPurchases or Purch finds the helper not ready. A successful setup marks it ready and
 * queries the inventory at once. Query and purchase results become lists of sku/token pairs sent
 * to onInventory, and the last queried Inventory is kept for Purch and Consume.
 * HandleActivityResult forwards purchase-flow results to the helper, and Dispose drops it.
 */
package purchase.cafe

import android.app.Activity
import android.content.Intent
import android.support.v4.util.Pair
import android.widget.Toast

import com.exception.ELog
import com.exception.EelException
import com.manage.UserAccountManager
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication

import org.json.JSONObject

object PurchaseManagerCafe {
    private var key: String? = null
    var mHelper: IabHelper? = null
    /**
     * Together with iabInitializing, this keeps setup from starting twice while a setup is pending
     * or after it has succeeded.
     */
    private var iabInitialized = false
    private var iabInitializing = false
    /**
     * Assigned only by a successful query whose purchase loop completes. Purch and Consume
     * dereference it with !!, so they rely on such a query having happened.
     */
    private var inventory: Inventory? = null
    private var onInventory: ((ArrayList<Pair<String, String>>) -> Unit)? = null
    private var onError: ((String?) -> Unit)? = null

    /**
     * Expected before any other call: until then the key is null and neither callback fires.
     */
    fun Initialize(key: String, onInventory: (ArrayList<Pair<String, String>>) -> Unit, onError: (String?) -> Unit) {
        this.key = key
        this.onInventory = onInventory
        this.onError = onError
    }

    /**
     * Creates a new helper from the stored key and starts its asynchronous setup. The outcome
     * arrives later in the listener, not as a return value.
     */
    private fun Initialize() {
        if (iabInitialized || iabInitializing)
            return

        iabInitializing = true
        try {
            ELog.Log("cafe bazar initializing")
            mHelper = IabHelper(ZApplication.appContext, key)

            // IAB initialization
            mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult?) {
                    ELog.Log("cafe bazar initiated")
                    // A failed setup reports result.message to onError.
                    if (!result!!.isSuccess) {
                        ELog.Log("#################\nbazar result failed:\n" + result.message)
                        ELog.Log("cafe bazar failed")
                        onError?.invoke(result.message)
                    } else {
                        iabInitialized = true
                        iabInitializing = false
                        // iabInitialized is already true here, so this call passes the ready check
                        // and starts the inventory query.
                        CheckPurchases()
                    }
                }
            })
        } catch (e: Exception) {
            ELog.Log("*** cafe initialization failed ***")
            ELog.Log(EelException.GetErrorInfo(e))
            onError?.invoke(null)
            iabInitializing = false
        }

    }

    /**
     * Each flag makes its error log appear once per process; Dispose does not reset them.
     */
    private var e1Showd = false
    private var e2Showd = false

    fun CheckPurchases() {
        // When the helper is not ready, this call only starts setup; the query then comes from the
        // setup listener.
        if (!iabInitialized) {
            Initialize()
            return
        }

        // While the helper reports another async operation in progress, no query is started and
        // only the one-time log entry is written.
        if (!mHelper!!.mAsyncInProgress) {
            ELog.Log("starting inventory initialization")

            mHelper!!.queryInventoryAsync(false, object : IabHelper.QueryInventoryFinishedListener {
                override fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory?) {
                    // A failed query is only logged; onInventory is not called.
                    if (result!!.isFailure) {
                        if (!e2Showd) {
                            e2Showd = true
                            ELog.Log("#################\nbazar query failed:\n" + result.message)
                            ELog.Log("bazaar fail")
                        }
                    } else {
                        ELog.Log("cafe inventory reset")
                        val list = ArrayList<Pair<String, String>>()
                        try {
                            // If reading purchases throws, onInventory still gets the pairs
                            // gathered so far, possibly none, and the cached inventory keeps its
                            // previous value.
                            for (purchase in inventory!!.allPurchases) {
                                list.add(Pair(purchase.sku, purchase.token))
                                ELog.Log("cafe purch " + purchase.sku + "  " + purchase.token)
                            }
                            PurchaseManagerCafe.inventory = inventory
                        } catch (e: Exception) {
                            ELog.Log("cafe get purch fail" + EelException.GetErrorInfo(e))
                        }

                        onInventory?.invoke(list)
                    }
                }
            })
        } else {
            if (!e1Showd) {
                e1Showd = true
                ELog.Log("cafe bazaar asynch error")
            }
        }
    }

    /**
     * The purchase runs asynchronously. listener1 fires later, through HandleActivityResult and
     * the helper.
     */
    fun Purch(act: Activity, sku: String, planId: Int, onSuccess: () -> Unit) {
        val listener1 = object : IabHelper.OnIabPurchaseFinishedListener {
            override fun onIabPurchaseFinished(result: IabResult?, purchase: Purchase?) {
                // On success the purchase is added to the cached inventory and onSuccess runs.
                // onInventory then receives a one-element list with just that sku and token.
                if (!result!!.isFailure) {
                    inventory!!.addPurchase(purchase)
                    onSuccess()
                    val list = ArrayList<Pair<String, String>>()
                    list.add(Pair(purchase!!.sku, purchase.token))
                    ELog.Log("cafe purch " + purchase.sku + "  " + purchase.token)
                    onInventory?.invoke(list)
                }
            }
        }

        // When not ready, setup is started and the user is asked to retry; no purchase is
        // attempted on this call.
        if (!iabInitialized) {
            Initialize()
            Toast.makeText(act, "Not connected to cafe bazaar\nTry again", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            if (!mHelper!!.mAsyncInProgress) {
                // The developer payload is a JSON string with user_email and plan_id. For example,
                // planId 3 gives a plan_id of 3 next to the account's email. It is passed with
                // request code 0.
                val jo = JSONObject()
                jo.put("user_email", UserAccountManager.GetUserInfo().email)
                jo.put("plan_id", planId)
                mHelper!!.launchPurchaseFlow(act, sku, 0, listener1, jo.toString())
            } else
                Toast.makeText(act, R.string.cafeAsyncError, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    fun Consume(sku: String) {
        if (mHelper != null)
            // Looks up the purchase by sku in the cached inventory; the completion callback
            // ignores its purchase and result.
            mHelper!!.consumeAsync(inventory!!.getPurchase(sku)
            ) { purchase, result -> }

    }

    fun HandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when no helper exists, so the caller can treat the result as not handled.
        return mHelper?.handleActivityResult(requestCode, resultCode, data) ?: false
    }

    /**
     * Clears the helper and the ready flag, so the next CheckPurchases or Purch sets up a fresh
     * helper. The key, callbacks and cached inventory are kept.
     */
    fun Dispose() {
        if (mHelper != null)
            mHelper!!.dispose()
        mHelper = null
        iabInitialized = false
    }
}
