/*
 * Holds the link, title, author name, author link, thumbnail URL and thumbnail bitmap of one
 * shared video, through plain getters and setters without checks. Every field stays null until
 * set; MainActivity passes a fresh, empty instance when it opens the folder and edit dialogs.
 */
package com.md.videomarks.model;

import android.graphics.Bitmap;

/**
 * Details of a shared video link, as YouTubeHelper.getInfo reads them; DialogAddFolder makes a
 * mark from them.
 */
public class ReceivedInfo {

    private String url;
    private String name;
    private String authorName;
    private String authorUrl;
    /**
     * The fallback in GetInfoTask leaves both thumbnail fields null.
     */
    private String thumbnailUrl;
    private Bitmap thumbnail;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }

    public String getAuthorUrl() { return authorUrl; }
    public void setAuthorUrl(String authorUrl) { this.authorUrl = authorUrl; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public Bitmap getThumbnail() { return thumbnail; }
    public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }
}
