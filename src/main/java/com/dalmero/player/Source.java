/*
 * Describes one media source: an Xtream server login, an M3U playlist URL, or an M3U file given as
 * a content URI. The constructor validates every field, so each instance has a known type, a
 * checked base, a well-formed id and a bounded name. Xtream bases are normalised to scheme,
 * authority and path, while playlist bases keep the URI as given. json and fromJson round-trip
 * through the same constructor, and api and stream build request URLs with the user and password
 * percent-encoded.
 */
package com.dalmero.player;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Source {
    static final String XTREAM = "xtream", M3U_URL = "m3u_url", M3U_FILE = "m3u_file";
    public final String type, base, user, password, id, name;
    public Source(String base, String user, String password) { this(base, user, password, UUID.randomUUID().toString(), ""); }
    Source(String base, String user, String password, String id, String name) { this(XTREAM, base, user, password, id, name); }
    private Source(String type, String base, String user, String password, String id, String name) {
        this.type = type;
        if (!XTREAM.equals(type) && !M3U_URL.equals(type) && !M3U_FILE.equals(type)) throw new IllegalArgumentException("Invalid source type");
        URI uri = URI.create(base.trim());
        String scheme = uri.getScheme();
        boolean file = M3U_FILE.equals(type);
        // File sources must be content URIs with an authority; the others need http or https and a
        // host. User info and fragments are always rejected, and Xtream bases also reject a query
        // because api appends its own query string directly after base.
        if ((file ? !"content".equals(scheme) || uri.getRawAuthority()==null :
                !"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) || uri.getHost()==null)
                || uri.getUserInfo()!=null
                || (XTREAM.equals(type) && uri.getQuery()!=null) || uri.getFragment()!=null)
            throw new IllegalArgumentException("Use a server URL beginning with https:// or http://");
        String path = uri.getPath()==null ? "" : uri.getPath().replaceAll("/+$", "");
        if (path.endsWith("/player_api.php")) path = path.substring(0, path.length()-"/player_api.php".length());
        this.base = XTREAM.equals(type) ? scheme.toLowerCase(Locale.ROOT)+"://"+uri.getRawAuthority()+path : uri.toString();
        this.user = user.trim(); this.password = password;
        if (!id.matches("[a-zA-Z0-9-]{1,64}")) throw new IllegalArgumentException("Invalid source identifier");
        this.id = id;
        // A blank name falls back to "M3U" for files or to the URI host otherwise.
        this.name = name.trim().isEmpty() ? (file ? "M3U" : uri.getHost()) : name.trim();
        if (this.name.length() > 80 || this.base.length() > 8192) throw new IllegalArgumentException("Source too long");
        if (XTREAM.equals(type) && (this.user.isEmpty() || this.password.isEmpty()))
            throw new IllegalArgumentException("Username and password are required");
    }

    static Source playlist(String url, boolean file, String id, String name) {
        return new Source(file ? M3U_FILE : M3U_URL, url, "", "", id, name);
    }

    boolean isPlaylist() { return !XTREAM.equals(type); }
    Source withId(String value) { return new Source(type, base, user, password, value, name); }
    JSONObject json() throws JSONException {
        return new JSONObject().put("type", type).put("base", base).put("user", user)
                .put("pass", password).put("id", id).put("name", name);
    }
    static Source fromJson(JSONObject value) throws JSONException {
        // A missing type defaults to Xtream and a missing id to "legacy", which passes the id
        // pattern.
        return new Source(value.optString("type", XTREAM), value.getString("base"),
                value.getString("user"), value.getString("pass"), value.optString("id", "legacy"),
                value.optString("name", ""));
    }
    static String enc(String value) {
        // URLEncoder writes spaces as "+"; they become %20 so values also work as path segments in
        // stream. A literal plus sign is already %2B, so only spaces are affected.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
    }
    public String api(String action, String param, String value) {
        if (isPlaylist()) throw new IllegalArgumentException("Playlist has no Xtream API");
        String url = base + "/player_api.php?username=" + enc(user) + "&password=" + enc(password);
        // An empty action leaves out the action pair, and a null param leaves out the extra pair.
        return url + (action.isEmpty() ? "" : "&action="+enc(action)) + (param==null ? "" : "&"+enc(param)+"="+enc(value));
    }
    public String stream(String kind, String id, String ext) {
        if (isPlaylist()) throw new IllegalArgumentException("Use the playlist stream URL");
        // The id must be digits and the extension alphanumeric, so neither can add path segments
        // or a query.
        if (!id.matches("[0-9]+") || !ext.matches("[a-zA-Z0-9]+"))
            throw new IllegalArgumentException("Invalid media identifier");
        return base + "/" + kind + "/" + enc(user) + "/" + enc(password) + "/" + id + "." + ext;
    }
}
