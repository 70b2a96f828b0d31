package com.renravio.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Finds a song's album art through an album-art search web service of the iTunes Search API's
 * form. The system property albumart.search.url points it at another address.
 */
public class AlbumArtUtil {

    public static final String SEARCH_URL_PROPERTY = "albumart.search.url";
    private static final String DEFAULT_SEARCH_URL = "https://itunes.apple.com/search";

    /**
     * Performs network access, so it must not run on the main thread.
     *
     * @return the url of the first result's art, or null when nothing is found
     */
    public static String getAlbumArt(Song song) throws IOException, JSONException {
        String term = URLEncoder.encode(song.artist + " " + song.track, "UTF-8");
        URL url = new URL(System.getProperty(SEARCH_URL_PROPERTY, DEFAULT_SEARCH_URL)
                + "?term=" + term + "&media=music&entity=song&limit=1");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                body.write(buffer, 0, read);
            }
            JSONArray results = new JSONObject(body.toString("UTF-8")).optJSONArray("results");
            return results == null || results.length() == 0 ? null : results.getJSONObject(0).optString("artworkUrl100", null);
        } finally {
            connection.disconnect();
        }
    }
}
