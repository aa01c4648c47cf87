/*
 * Holds one update announcement read from JSON through the Gson field names, plus mutable counters
 * of how often it has been shown. incrementExposure and setAlreadySeen record each showing, and
 * checkIfActive weighs those counters against maxExposureCount, minIntervalBetweenExposures and
 * beAnnoying. updatePerformanceParameters copies the counters from another instance, so a newly
 * fetched copy keeps an earlier copy's history. Timestamps are kept as strings written and read
 * through the shared dateFormatter.
 */
package it.calrenex.rep.model.versioning

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Update(
    @SerializedName("beAnnoying") val beAnnoying: Boolean,
    @SerializedName("body") val body: String,
    @SerializedName("bundleId") val bundleId: String,
    @SerializedName("cancelButtonTitle") val cancelButtonTitle: String,
    @SerializedName("iTunesId") val iTunesId: Int,
    @SerializedName("isFreeApp") val isFreeApp: Boolean,
    @SerializedName("maxExposureCount") val maxExposureCount: Int,
    @SerializedName("minIntervalBetweenExposures") val minIntervalBetweenExposures: Int,
    @SerializedName("okButtonTitle") val okButtonTitle: String,
    @SerializedName("requirements") val requirements: String,
    @SerializedName("targets") val targets: List<String>,
    @SerializedName("title") val title: String,
    @SerializedName("updateId") val updateId: String,
    @SerializedName("version") val version: String

) : Serializable {

    /**
     * Declared outside the constructor, so the data-class equals, hashCode and copy ignore these
     * counters.
     */
    var exposureCount: Int = 0
    var lastExposure: String? = null
    var alreadySeen: Boolean = false

    fun incrementExposure() {
        exposureCount++
        lastExposure = dateFormatter.format(Date())
    }

    fun setAlreadySeen() {
        alreadySeen = true
    }

    fun checkIfActive(): Boolean {

        // With maxExposureCount of 0 or less the update is inactive from the start, since
        // exposureCount begins at 0.
        if (exposureCount >= maxExposureCount) {
            return false
        }

        // still inside the minimum interval since the last exposure
        lastExposure?.let {
            // The interval is in seconds, scaled to milliseconds: with 3600 the update stays
            // hidden for an hour after the last exposure.
            if ((dateFormatter.parse(it)?.time ?: 0L) + minIntervalBetweenExposures * 1000L > Date().time) {
                return false
            }
        }

        // beAnnoying keeps a seen update active until the count or interval stops it.
        if (beAnnoying || !alreadySeen) {
            return true
        }

        return false

    }


    fun checkIsCurrentAppUpdate(): Boolean {
        return "it.elemedia.calrenex.it.android" == this.bundleId
    }

    fun updatePerformanceParameters(updateorig: Update) {
        this.exposureCount = updateorig.exposureCount
        this.lastExposure = updateorig.lastExposure
        this.alreadySeen = updateorig.alreadySeen
    }

    companion object {
        private const val serialVersionUID = 1L
        private val dateFormatter: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:SS.sss'Z'",
            Locale.ENGLISH
        )
    }
}
