package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData

/**
 * Yandex's OpenRTB source, a non-standard one.
 */
internal class YandexBidSource(
    data: MediationData,
    request: AdRequest,
    endPoint: String
) : OpenRtbBidRequest(data, request, endPoint, 5)
