/*
 * Holds one row of the marks table in memory, either a folder or a mark depending on its type. It
 * also carries two child counts that only the listing query fills in and that are never stored.
 * toJsonObject and itemFromJsonObject convert an item to a JSON object and back using the same
 * nine keys; the counts are not part of that form.
 */
package com.md.videomarks.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkItem {

    private int id;
    private int parentId;
    private String fullId;
    private int type;
    private String name;
    private String url;
    private String authorName;
    private String authorUrl;
    private boolean favorite;

    /**
     * Numbers of direct child marks and child folders, used for display. They stay zero unless set
     * after construction, as MarkRepository's counting query does.
     */
    private int countChildMarks;
    private int countChildFolders;

    /**
     * The counts are not parameters, so a new item starts with both at zero.
     */
    public MarkItem(int id, int parentId, String fullId, int type, String name, String url, String authorName,
                    String authorUrl, boolean favorite) {
        this.id = id;
        this.parentId = parentId;
        this.fullId = fullId;
        this.type = type;
        this.name = name;
        this.url = url;
        this.authorName = authorName;
        this.authorUrl = authorUrl;
        this.favorite = favorite;
    }

    public int getId() {
        return id;
    }

    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    
    public String getFullId() { return fullId; }
    public void setFullId(String fullId) { this.fullId = fullId; }
    
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    
    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }

    public String getAuthorUrl() { return authorUrl; }
    private void setAuthorUrl(String authorUrl) { this.authorUrl = authorUrl; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public int getCountChildMarks() { return countChildMarks; }
    public void setCountChildMarks(int countChildMarks) { this.countChildMarks = countChildMarks; }

    public int getCountChildFolders() { return countChildFolders; }
    public void setCountChildFolders(int countChildFolders) { this.countChildFolders = countChildFolders; }

    /**
     * The keys here must match those read in itemFromJsonObject. A null text is written as "",
     * as put drops the key of a null value.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("parentId", this.parentId);
            jsonObject.put("fullId", this.fullId == null ? "" : this.fullId);
            jsonObject.put("type", this.type);
            jsonObject.put("name", this.name);
            jsonObject.put("url", this.url == null ? "" : this.url);
            jsonObject.put("authorName", this.authorName == null ? "" : this.authorName);
            jsonObject.put("authorUrl", this.authorUrl == null ? "" : this.authorUrl);
            // The flag is written as a JSON boolean, which getBoolean reads back.
            jsonObject.put("favorite", this.favorite);
        } catch (JSONException e) {
            // On a JSON error the object is returned holding only the keys written before the
            // failure.
            Log.e("myLog", "toJsonObject Exception: "+e);
        }
        return jsonObject;
    }

    /**
     * Returns null after logging when any of the nine keys is missing or cannot be read as its
     * type, e.g. an object without authorUrl; callers must check for null.
     */
    public static MarkItem itemFromJsonObject(JSONObject jsonObject) {
        try {
            return new MarkItem(
                    jsonObject.getInt("id"),
                    jsonObject.getInt("parentId"),
                    jsonObject.getString("fullId"),
                    jsonObject.getInt("type"),
                    jsonObject.getString("name"),
                    jsonObject.getString("url"),
                    jsonObject.getString("authorName"),
                    jsonObject.getString("authorUrl"),
                    jsonObject.getBoolean("favorite") );
        } catch (Exception e) {
            Log.e("myLog", "itemFromJson Exception: "+e);
            return null;
        }
    }
}
