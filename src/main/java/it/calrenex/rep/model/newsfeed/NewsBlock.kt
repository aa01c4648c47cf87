/*
 * Models a feed block read with Gson and decides how it is displayed. getType chooses a
 * NewsBlockType from the desktop zone first, then the layout string, and only then the stored
 * type, so zone and layout override whatever type the JSON declared. isCover is a separate test on
 * the layout.
 */
package it.calrenex.rep.model.newsfeed

import com.google.gson.annotations.SerializedName
import it.calrenex.rep.model.newsfeed.NewsBlock.NewsBlockType.*

data class NewsBlock(
	val kpm3id: Any?,
	val overtitle: String?,
	val layout: String,
	val blockSource: String?,
	@SerializedName("zone-desktop")
	val desktopZone: String?,
	@SerializedName("entries")
	val newsItems: List<NewsItem>
) {
	// Case-sensitive substring match: "big-cover" is true, "Cover" is false.
	val isCover: Boolean get() {
		return layout.contains("cover")
	}

	// Zone and layout values compared in getType; three of them also serve as enum SerializedName
	// values.
	companion object {
		const val CHAMPIONS = "champions"
		const val CAMPIONATO = "campionato"
		const val DASHBOARD = "dashboard"
		const val EDIZIONI_LOCALI = "edizioni-locali"
		const val AUTOMATIC = "automatic"
		const val ULTIMORA = "ultimora"
	}

	// Gson can fill this private field from a JSON "type" key, matching constants by their
	// SerializedName values; getType still falls back to blockStyleRit if it ends up null.
	private val type: NewsBlockType? = blockStyleRep
	fun getType(): NewsBlockType {
		// Zone "dashboard" with layout "campionato" gives liveSportCampionato; with layout
		// "automatic" it falls through to the layout checks and returns automatic.
		desktopZone?.let {
			if (it == DASHBOARD) {
				when (layout) {
					CAMPIONATO -> return liveSportCampionato
					CHAMPIONS -> return liveSportChampions
				}
			}

			// Any block in the "edizioni-locali" zone gets this type whatever its layout.
			if (it == EDIZIONI_LOCALI) {
				return blockStyleEdizioniLocali
			}
		}
		return if (layout == AUTOMATIC) {
			automatic
		} else if (layout.equals(ULTIMORA)) {
			ultimora
		} else if (layout.contains("piastrone", true)) {
			piastrone
		} else {
			type ?: blockStyleRit
		}
	}

	// Each value repeats the constant's SerializedName string; unannotated constants such as
	// taboolaAdv are matched by Gson through their own name, which equals their value.
	enum class NewsBlockType(val value: String) {
		@SerializedName("from-rit")
		blockStyleRit("from-rit"),

		@SerializedName("from-rep")
		blockStyleRep("from-rep"),

		@SerializedName("live-news")
		blockStyleLive("live-news"),

		@SerializedName("soft-news")
		blockStyleSoft("soft-news"),

		@SerializedName("rep_tv")
		blockStyleReptv("rep_tv"),

		@SerializedName("update")
		blockUpdate("update"),

		@SerializedName(AUTOMATIC)
		automatic("automatic"),

		@SerializedName("adv")
		adv("adv"),

		@SerializedName("taboola")
		taboola("taboola"),

		taboolaAdv("taboolaAdv"),

		liveSportChampions("liveSportChampions"),

		liveSportCampionato("liveSportCampionato"),

		horoscope("horoscope"),

		@SerializedName(ULTIMORA)
		ultimora("ultimora"),

		@SerializedName("from-affari-finanza")
		blockStyleAffari("from-affari-finanza"),

		@SerializedName("from-ambiente")
		blockStyleAmbiente("from-ambiente"),

		@SerializedName("from-casadesign")
		blockStyleCasa("from-casadesign"),

		@SerializedName("from-cultura")
		blockStyleCultura("from-cultura"),

		@SerializedName("from-donna")
		blockStyleDonna("from-donna"),

		@SerializedName("from-economia")
		blockStyleEconomia("from-economia"),

		@SerializedName("from-finanza")
		blockStyleFinanza("from-finanza"),

		@SerializedName("from-lavoro")
		blockStyleLavoro("from-lavoro"),

		@SerializedName("from-motori")
		blockStyleMotori("from-motori"),

		@SerializedName("from-salute")
		blockStyleSalute("from-salute"),

		@SerializedName("from-sapori")
		blockStyleSapori("from-sapori"),

		@SerializedName("from-spettacoli")
		blockStyleSpettacoli("from-spettacoli"),

		@SerializedName("from-sport")
		blockStyleSport("from-sport"),

		@SerializedName("from-tecnologia")
		blockStyleTecnologia("from-tecnologia"),

		@SerializedName("from-viaggi")
		blockStyleViaggi("from-viaggi"),

		@SerializedName(EDIZIONI_LOCALI)
		blockStyleEdizioniLocali("edizioni-locali"),

		@SerializedName("multi-audio")
		audioPlaylist("multi-audio"),

		@SerializedName("single-audio")
		audioSingle("single-audio"),

		@SerializedName("multi-video")
		videoSerie("multi-video"),

		@SerializedName("single-video")
		video("single-video"),

		@SerializedName("rubrica-romagnoli")
		laPrimaCosaBella("rubrica-romagnoli"),

		@SerializedName("type-opinion")
		opinioni("type-opinion"),

		@SerializedName("postit-news")
		postitNews("postit-news"),

		@SerializedName("piastrone")
		piastrone("piastrone"),

		@SerializedName("type-vetrina")
		vetrina("type-vetrina")
		;
	}
}
