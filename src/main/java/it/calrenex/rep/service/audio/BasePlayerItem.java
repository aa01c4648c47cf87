package it.calrenex.rep.service.audio;

import it.calrenex.rep.tracking.NielsenUtils;

/**
 * One audio item for StreamPlayerService: what to play (source), what the notification and the
 * player bar show (title, thumb), the article it opens (articleUrl) and what is tracked.
 */
public class BasePlayerItem {

    private String id;
    private String title;
    private String source;
    private String thumb;
    private String articleUrl;
    private NielsenUtils.VideoItem trackingItem;
    /**
     * The app's items are on-demand files, never a live stream.
     */
    private StreamPlayerService.PlayInfoType playInfoType = StreamPlayerService.PlayInfoType.RELOADED;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public NielsenUtils.VideoItem getTrackingItem() {
        return trackingItem;
    }

    public void setTrackingItem(NielsenUtils.VideoItem trackingItem) {
        this.trackingItem = trackingItem;
    }

    /**
     * The playlist title goes with the tracking item, for the items of a playlist.
     */
    public void setTrackingItem(NielsenUtils.VideoItem trackingItem, String playlistTitle) {
        this.trackingItem = trackingItem;
        if (trackingItem != null) {
            trackingItem.setPlaylistTitle(playlistTitle);
        }
    }

    public StreamPlayerService.PlayInfoType getPlayInfoType() {
        return playInfoType;
    }

    public void setPlayInfoType(StreamPlayerService.PlayInfoType playInfoType) {
        this.playInfoType = playInfoType;
    }
}
