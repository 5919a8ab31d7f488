/*
 * Fetches video details over the network. getInfo asks the YouTube oEmbed endpoint for the title,
 * author and thumbnail address and then downloads that thumbnail. getThumb builds a thumbnail
 * address directly from the video id. Both methods block on network reads and catch and log every
 * exception instead of throwing; getInfo then returns null.
 */
package com.md.videomarks.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.md.videomarks.model.ReceivedInfo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class YouTubeHelper {

    private static final String TAG = "myLog_YouTubeHelper";

    public static ReceivedInfo getInfo(String youTubeUrl) {
        try {
            ReceivedInfo receivedInfo = new ReceivedInfo();
            // The whole video link is URL-encoded because it travels as the url query parameter of
            // the oEmbed request.
            URL oembedUrl = new URL(String.format("http://www.youtube.com/oembed?url=%s&format=json", URLEncoder.encode(youTubeUrl, "UTF-8")));
            JSONObject jObject = new JSONObject(IOUtils.toString(oembedUrl));
            receivedInfo.setUrl(youTubeUrl);
            receivedInfo.setName(jObject.getString("title"));
            receivedInfo.setAuthorName(jObject.getString("author_name"));
            // Only the last path segment of the author address is stored, e.g. an address ending
            // in /user/name keeps just name.
            receivedInfo.setAuthorUrl(Uri.parse(jObject.getString("author_url")).getLastPathSegment());
            receivedInfo.setThumbnailUrl(jObject.getString("thumbnail_url"));
            InputStream thumbStream = new URL(receivedInfo.getThumbnailUrl()).openConnection().getInputStream();
            // decodeStream returns null when the response cannot be decoded as an image, so the
            // info can come back with a null thumbnail.
            receivedInfo.setThumbnail(BitmapFactory.decodeStream(thumbStream));
            thumbStream.close();
            return receivedInfo;
        } catch (Exception e) {
            Log.e(TAG, "getInfo Exception: " + e);
            return null;
        }
    }

    public static Bitmap getThumb(String youTubeUrl) {
        Bitmap thumb = null;
        try {
            // Playlist links are not looked up, so the result stays null for them.
            if(!youTubeUrl.contains("list=") ) {
                // a watch link has the id in its v parameter, a short link as its last segment
                String youTubeId = Uri.parse(youTubeUrl).getQueryParameter("v");
                if (youTubeId == null) youTubeId = youTubeUrl.substring(youTubeUrl.lastIndexOf("/") + 1, youTubeUrl.length());
                // The thumbnail address is built from the id alone, with no oEmbed request.
                InputStream thumbStream = new URL(String.format("http://img.youtube.com/vi/%s/0.jpg", youTubeId)).openConnection().getInputStream();
                thumb = BitmapFactory.decodeStream(thumbStream);
                thumbStream.close();
            }
        } catch (Exception e) {
          Log.e(TAG, "getThumb Exception: "+e);
        }
      return thumb;

    }
}
