/*
 * Keeps each ad placement's config, its daily show and click counts, and its one cached ad. The
 * config comes from remote config or a bundled asset and is parsed again only when its text
 * changes. Counts live in SharedPrefs under keys such as "Main_SHOW". AdLoader fills the cache
 * with putAd. Screens read it with getAd and call recordShown after showing, which frees the slot
 * for the next load. Clicks are counted before the screen's callback hears of them.
 */
package ads

import adcache.AdCacheEntry
import com.elridex.arrowvpn.APP
import com.elridex.arrowvpn.bean.AdvertisementBean
import com.elridex.arrowvpn.bean.AdvertisementTypeBean
import com.squareup.moshi.Moshi
import manager.Logger

/**
 * One Moshi instance, shared by AdCache and AdManager for parsing their configs.
 */
internal val moshi: Moshi = Moshi.Builder().build()

/** The remote config's value under key when it holds one, else the default JSON that ships in assets. */
internal fun configJson(key: String, asset: String): String =
    APP.context.remoteConfig?.getString(key).takeUnless { it.isNullOrEmpty() }
        ?: assetTexts.getOrPut(asset) { APP.context.assets.open(asset).bufferedReader().use { it.readText() } }

/** Assets don't change while the app runs, so each is read once. */
private val assetTexts = HashMap<String, String>()

object AdManager {
    enum class AdPlacement { Start, Main, Connect, Result, Server }
    enum class AdTrackEvent { SHOW, CLICK }
    enum class AdCallbackEvent { Dismissed, Clicked }

    const val dateKey = "adDate"
    // Holds at most one entry per placement; putAd replaces any older one.
    private val cache = HashMap<AdPlacement, AdCacheEntry>()
    // Kept only in memory, so it is false again after a process restart.
    private var mainShown = false

    private var configText: String? = null
    private var parsedConfig = AdvertisementBean()

    /** Parsed again only when the config's JSON changes. */
    private val config: AdvertisementBean
        get() {
            // The text is fetched on every access, but it is parsed only when it differs.
            val text = configJson("ad_config", "ad_config.json")
            if (text != configText) {
                // configText is set only after a successful parse, so a parse that throws is tried
                // again on the next access.
                parsedConfig = moshi.adapter(AdvertisementBean::class.java).fromJson(text)!!
                configText = text
            }
            return parsedConfig
        }

    /** The placement's ads in the order they are tried, highest weight first; null when it has none. */
    fun getAdList(placement: AdPlacement): List<AdvertisementTypeBean>? = with(config.dqw) {
        // Example: weights 1, 3 and 2 are tried in the order 3, 2, 1. The sort is stable, so equal
        // weights keep their config order.
        when (placement) {
            AdPlacement.Start -> arrowStart
            AdPlacement.Main -> arrowMain
            AdPlacement.Connect -> arrowConnect
            AdPlacement.Result -> arrowResult
            AdPlacement.Server -> arrowServer
        }
    }.sortedByDescending { it.weight }.takeIf { it.isNotEmpty() }

    // Example: Main with CLICK gives "Main_CLICK". resetDailyState builds the same key from a raw
    // name.
    private fun countKey(placement: String, event: AdTrackEvent) = "${placement}_${event.name}"

    // A key that was never written counts as 0.
    private fun count(placement: AdPlacement, event: AdTrackEvent) = SharedPrefs.get(countKey(placement.name, event), 0)

    /** True once today's shows or clicks of the placement reach the daily caps. */
    fun isCapped(placement: AdPlacement) =
        config.let { count(placement, AdTrackEvent.SHOW) >= it.show || count(placement, AdTrackEvent.CLICK) >= it.click }

    // Takes the placement's name, not the enum. Shows are always zeroed, clicks only when
    // clearClicks is true.
    fun resetDailyState(placement: String, clearClicks: Boolean) {
        SharedPrefs.put(countKey(placement, AdTrackEvent.SHOW), 0)
        if (clearClicks) SharedPrefs.put(countKey(placement, AdTrackEvent.CLICK), 0)
    }

    fun trackAd(placement: AdPlacement, event: AdTrackEvent) {
        // A read followed by a write, so every increment adds exactly one to the stored count.
        SharedPrefs.put(countKey(placement.name, event), count(placement, event) + 1)
        logAd(placement, "$event")
    }

    fun logAd(placement: AdPlacement, message: String) = Logger.d("${placement.name}: $message")

    /** The placement's cached ad, left in the cache; none at the cap. */
    fun getAd(placement: AdPlacement) = if (isCapped(placement)) null else cache[placement]

    fun putAd(entry: AdCacheEntry) {
        // The placement comes from the entry itself, so a load for Main can only fill Main's slot.
        cache[entry.placement] = entry
    }

    /** Takes a shown ad out of the cache. */
    fun recordShown(entry: AdCacheEntry) {
        // The two-argument remove drops the slot only if it still holds this entry, so a newer ad
        // cached meanwhile is kept.
        cache.remove(entry.placement, entry)
        if (entry.placement == AdPlacement.Main) mainShown = true
    }

    /** A click counts toward the click cap, then goes to the screen's callback. */
    fun onClicked(entry: AdCacheEntry) {
        trackAd(entry.placement, AdTrackEvent.CLICK)
        // The click is counted even when no screen has set a callback yet.
        entry.callback?.invoke(AdCallbackEvent.Clicked)
    }

    /** True once a Main ad has been shown, or when none can be had today. */
    fun isInitialized() = mainShown || getAdList(AdPlacement.Main) == null || isCapped(AdPlacement.Main)
}
