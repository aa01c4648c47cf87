/*
 * Simple XML mapping of one asset element whose accessors pick among overlapping sources. Title,
 * abstract and URL mix the asset's own fields with the first entry of medium.medias, in differing
 * orders. Category getters prefer or fall back on homeCategory. Image and video URLs search that
 * first media's formats before falling back to thumbnails. Equality uses only id.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.joda.time.DateTime;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "asset")
public class Asset implements Serializable {

	/**
	 * Null or empty pubDateIso yields the current time. Otherwise Joda parses it as an ISO 8601
	 * string and throws on a malformed value.
	 */
	public Date getDateIso() {

		if (TextUtils.isEmpty(this.pubDateIso)) {
			// setto data default...
			return new Date();
		}

		return DateTime.parse(this.pubDateIso).toDate();

	}

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	public Integer id;

	@Element(required = false)
	private String title;

	@Attribute(required = false)
	public String pubDate;

	@Attribute(required = false)
	public String pubDateIso;

	@Element(name = "category_path", required = false)
	private String categoryPath;

	@Element(name = "category_id", required = false)
	private String categoryId;

	@Element(name = "category_title", required = false)
	private String categoryTitle;

	@Element(name = "abstract", required = false)
	private String abstractText = "";

	@Element(required = false)
	private String url;

	/**
	 * Either a media or a medium element fills this field.
	 */
	@ElementUnion({@Element(name = "media", required = false, type = Medium.class),
			@Element(name = "medium", required = false, type = Medium.class)})
	public Medium medium;

	@Element(required = false)
	public Tag tag;

	@Element(required = false)
	public String label;

	@Element(required = false)
	public Thumbnails thumbnails;

	@Element(required = false)
	public Categories publications;

	@Element(name = "home_category", required = false)
	public HomeCategory homeCategory;

	@Element(name = "webtrekk_data", required = false)
	public WebtrekkData wtData;

	@Element(required = false)
	public Season season;

	/**
	 * Equal when both ids are null or the ids are equal, whatever the other fields hold; hashCode
	 * hashes only id, using 0 for null, to match.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Asset asset = (Asset) o;

		return !(id != null ? !id.equals(asset.id) : asset.id != null);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	/**
	 * Null without thumbnails. Otherwise it returns the first thumbnail whose width is exactly
	 * "390", or else the first one. getImageForVideo applies the same rule.
	 */
	public Thumbnail getImageForArticle() {

		if (thumbnails == null || thumbnails.thumbnailList == null || thumbnails.thumbnailList.size() <= 0) return null;

		for (Thumbnail thumbnail : thumbnails.thumbnailList) {
			if (thumbnail.width.equals("390"))
				return thumbnail;
		}

		return thumbnails.thumbnailList.get(0);
	}

	public Thumbnail getImageForVideo() {
		if (thumbnails == null || thumbnails.thumbnailList == null || thumbnails.thumbnailList.size() <= 0) return null;

		for (Thumbnail thumbnail : thumbnails.thumbnailList) {
			if (thumbnail.width.equals("390"))
				return thumbnail;
		}

		return thumbnails.thumbnailList.get(0);
	}

	/**
	 * Own url first, then the first media's url, both without newlines. If neither is non-empty,
	 * the raw url field comes back and may be null.
	 */
	public String getUrl() {
		if (!TextUtils.isEmpty(url)) return url.replace("\n", "");
		if (medium != null && medium.medias != null && medium.medias.size() > 0) {
			if (!TextUtils.isEmpty(medium.medias.get(0).url))
				return medium.medias.get(0).url.replace("\n", "");
		}
		return url;
	}

	/**
	 * With no format list on a first media, uses the article thumbnail. Otherwise it returns the
	 * "thumb-full" format, or else the first format, reaching the thumbnail only for an empty
	 * list; newlines are stripped. A format with a null template throws in the try and is skipped.
	 */
	public String getImageUrlForArticle() {
		if (medium == null || medium.medias == null || medium.medias.size() <= 0 ||
				medium.medias.get(0).mediaFormats == null || medium.medias.get(0).mediaFormats.mediaFormat == null) {
			Thumbnail thumbnail = getImageForArticle();
			if (thumbnail == null) return null;
			return thumbnail.text.replace("\n", "");
		}
		final ArrayList<MediaFormat> mediaFormat = medium.medias.get(0).mediaFormats.mediaFormat;
		if (mediaFormat == null) return "";
		for (MediaFormat item : mediaFormat) {
			try {
				if (item.template.equals("thumb-full")) return item.text.replace("\n", "");
			} catch (Exception ex) {
			}
		}
		if (mediaFormat.size() > 0) return mediaFormat.get(0).text.replace("\n", "");
		Thumbnail thumbnail = getImageForArticle();
		if (thumbnail == null) return null;
		return thumbnail.text.replace("\n", "");
	}

	/**
	 * Same order, but it matches "thumb-social-play" and falls back to getImageForVideo; failures
	 * while matching are logged under "EXC".
	 */
	public String getImageUrlForVideoThump() {
		if (medium == null || medium.medias == null || medium.medias.size() <= 0 ||
				medium.medias.get(0).mediaFormats == null || medium.medias.get(0).mediaFormats.mediaFormat == null) {
			Thumbnail thumbnail = getImageForVideo();
			if (thumbnail == null) return null;
			return thumbnail.text.replace("\n", "");
		}
		final ArrayList<MediaFormat> mediaFormat = medium.medias.get(0).mediaFormats.mediaFormat;
		if (mediaFormat == null) return "";
		for (MediaFormat item : mediaFormat) {
			try {
				if (item.template.equals("thumb-social-play")) return item.text.replace("\n", "");
			} catch (Exception ex) {
				Log.d("EXC", ex.getMessage());
			}
		}
		if (mediaFormat.size() > 0) return mediaFormat.get(0).text.replace("\n", "");
		Thumbnail thumbnail = getImageForVideo();
		if (thumbnail == null) return null;
		return thumbnail.text.replace("\n", "");
	}

	public String getVideoUrlForArticle() {
		MediaFormat getContentFormat = getContentFormat();
		if (getContentFormat == null) return null;
		if (TextUtils.isEmpty(getContentFormat.text)) return null;
		return getContentFormat.text.replace("\n", "");
	}

	/**
	 * Among the first media's formats, the first of type "hds" or "m3u8" wins at once. Failing
	 * that, it takes the last "video-iphone" format if its text is non-empty, then the first
	 * format. So [video-iphone, m3u8] returns the m3u8 entry. getVideoUrlForArticle and
	 * checkIsAudio both rely on this choice.
	 */
	private MediaFormat getContentFormat() {

		if (medium == null || medium.medias == null || medium.medias.size() <= 0 ||
				medium.medias.get(0).mediaFormats == null || medium.medias.get(0).mediaFormats.mediaFormat == null)
			return null;

		final ArrayList<MediaFormat> mediaFormat = medium.medias.get(0).mediaFormats.mediaFormat;
		if (mediaFormat == null) return null;

		MediaFormat mediaFormatIOs = null;
		for (MediaFormat item : mediaFormat) {
			try {
				if ("hds".equals(item.type) || "m3u8".equals(item.type)) {
					return item;
				}
				if (item.template.equals("video-iphone")) {
					mediaFormatIOs = item;
				}
			} catch (Exception ex) {
			}
		}

		if (mediaFormatIOs != null &&!TextUtils.isEmpty(mediaFormatIOs.text)) {
			return mediaFormatIOs;
		}

		if (mediaFormat.size() > 0) return mediaFormat.get(0);

		return null;
	}

	/**
	 * False when no content format exists; otherwise whether its template contains "audio".
	 */
	public boolean checkIsAudio() {
		MediaFormat getContentFormat = getContentFormat();
		if (getContentFormat == null) return false;
		return getContentFormat.template.contains("audio");
	}

	/**
	 * Sorts publications.categories in place by pos, compared as strings, so "10" comes before
	 * "2". Returns the first label; an empty list gives null. getPrimaryCategoryId does the same
	 * for id.
	 */
	public String getPrimaryCategoryLabel() {
		if (publications == null) return null;
		if (publications.categories == null) return null;
		Collections.sort(publications.categories, new Comparator<Category>() {
			@Override
			public int compare(final Category categoryA, final Category categoryB) {
				return categoryA.pos.compareTo(categoryB.pos);
			}
		});
		if (publications.categories.size() > 0) return publications.categories.get(0).label;
		return null;
	}

	public String getPrimaryCategoryId() {
		if (publications == null) return null;
		if (publications.categories == null) return null;
		Collections.sort(publications.categories, new Comparator<Category>() {
			@Override
			public int compare(final Category categoryA, final Category categoryB) {
				return categoryA.pos.compareTo(categoryB.pos);
			}
		});
		if (publications.categories.size() > 0) return publications.categories.get(0).id;
		return null;
	}

	/**
	 * Uses the first media's non-empty title, else title, else label, else an empty string, so the
	 * result is never null.
	 */
	public String getTitle() {

		if (medium != null && medium.medias != null && medium.medias.size() > 0 &&
				!TextUtils.isEmpty(medium.medias.get(0).title)) {
			return medium.medias.get(0).title;
		}

		if (TextUtils.isEmpty(title)) {
			if (TextUtils.isEmpty(label)) {
				return "";
			}
			return label;
		}

		return title;
	}

	/**
	 * A non-empty homeCategory id replaces only an empty categoryId; otherwise categoryId is
	 * returned as is.
	 */
	public String getCategoryId() {

		if (TextUtils.isEmpty(categoryId)) {
			if (homeCategory != null) {
				if (!TextUtils.isEmpty(homeCategory.id)) {
					return homeCategory.id;
				}
			}
		}

		return categoryId;
	}

	/**
	 * Here homeCategory wins: its non-empty path, else categoryPath, with every space removed, so
	 * "a / b" becomes "a/b". No path gives an empty string.
	 */
	public String getCategoryPath() {

		if (homeCategory != null) {
			if (!TextUtils.isEmpty(homeCategory.categoryPath))
				return homeCategory.categoryPath.replace(" ", "");
		}

		if (TextUtils.isEmpty(categoryPath)) return "";
		return categoryPath.replace(" ", "");
	}

	public String getCategoryTitle() {

		if (homeCategory != null) {
			if (!TextUtils.isEmpty(homeCategory.categoryTitle)) {
				return homeCategory.categoryTitle;
			}
		}
		return categoryTitle;
	}

	/**
	 * abstractText starts as an empty string; while it is empty, a non-empty first media
	 * description is returned instead.
	 */
	public String getAbstractText() {

		if (TextUtils.isEmpty(abstractText)) {
			if (medium != null && medium.medias != null && medium.medias.size() > 0 &&
					!TextUtils.isEmpty(medium.medias.get(0).description)) {
				return medium.medias.get(0).description;
			}
		}


		return abstractText;
	}

	public String getDuration() {

		if (medium != null && medium.medias != null &&
				medium.medias.size() > 0) {
			return medium.medias.get(0).duration;
		}
		return null;
	}

	/**
	 * Weights colon-separated parts by powers of 60 from the right: "1:02:03" becomes 3 + 2*60 +
	 * 1*3600 = 3723 seconds, and "45" stays 45. Requires getDuration to be non-null with numeric
	 * parts.
	 */
	public Long getSecondsDuration() {
		String[] items = getDuration().split(":");
		ArrayList<String> arf = new ArrayList<String>();
		for (String item : items) {
			arf.add(item);
		}
		// least significant part first: seconds, minutes, hours
		Collections.reverse(arf);
		Long result = 0l;
		for (int index = 0; index < arf.size(); index++) {
			String item = arf.get(index);
			result += Long.parseLong(item) * Double.valueOf(Math.pow((double) 60, (double) index)).longValue();
		}
		return result;
	}
}
