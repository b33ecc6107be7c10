package com.velvovik.internal.bidding

import org.json.JSONObject

/**
 * The bid that won, with the id of the request it answers and the currency of its price.
 */
class BidResponse(
    val obj: JSONObject?,
    val requestId: String,
    val currency: String
) {
    /**
     * Empty when the bid has no markup.
     */
    val adm: String
        get() = obj?.optString("adm").orEmpty()

    /**
     * Fills the OpenRTB auction macros; the minimum to win is the price itself.
     */
    fun applyMacros(text: String, currency: String, price: Double, loss: String): String =
        replaceMacros(text, currency, price, price, loss)

    /**
     * The bid's notice URL under that name with the macros applied, or null when it has none.
     */
    fun getNoticeUrl(name: String, price: Double, minToWin: Double, loss: String): String? =
        obj?.optString(name)?.ifEmpty { null }?.let {
            // Uses the bid's own currency. Example: at price 1.5, "w?p=${AUCTION_PRICE}" becomes
            // "w?p=1.5".
            replaceMacros(it, currency, price, minToWin, loss)
        }

    /**
     * Each macro is replaced wherever it appears, and unknown macros stay as written. A missing
     * bid or impression id becomes empty.
     */
    private fun replaceMacros(
        text: String,
        currency: String,
        price: Double,
        minToWin: Double,
        loss: String
    ): String = text
        .replace("\${AUCTION_PRICE}", price.toString())
        .replace("\${AUCTION_CURRENCY}", currency)
        .replace("\${AUCTION_LOSS}", loss)
        .replace("\${AUCTION_MIN_TO_WIN}", minToWin.toString())
        .replace("\${AUCTION_ID}", requestId)
        .replace("\${AUCTION_BID_ID}", obj?.optString("id").orEmpty())
        .replace("\${AUCTION_IMP_ID}", obj?.optString("impid").orEmpty())
}
