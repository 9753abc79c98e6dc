package com.eltenix.analytics.external.analytics

enum class DTDAccrualType { Earned, Bought }

/** The campaign fields of an install referrer; key is the name they are sent under. */
enum class DTDReferralProperty(val key: String) {
    /**
     * utm() in ElteNix compares these keys exactly, case included, with referrer parameter names.
     */
    Source("utm_source"),
    Medium("utm_medium"),
    Campaign("utm_campaign"),
    Content("utm_content"),
    Term("utm_term")
}

class DTDStartProgressionEventParameters(
    var difficulty: Int? = null,
    var source: String? = null
) {
    /**
     * A field copy is a full copy here, since both fields hold immutable values.
     */
    fun clone() = DTDStartProgressionEventParameters(difficulty, source)
}

/** duration: seconds spent in the progression. */
class DTDFinishProgressionEventParameters(
    var successful: Boolean,
    var duration: Long? = null
) {
    fun clone() = DTDFinishProgressionEventParameters(successful, duration)
}
