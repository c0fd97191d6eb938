/*
 * Parses the backend's servers answer into a tree of Server objects. The top object carries the
 * notices and links, and its "servers" array holds the selectable entries, each built by the same
 * constructor. getServer posts to the servers path with no params; only when the whole answer
 * parses does it replace Global.servers, before the callback runs. Absent keys read as empty
 * strings or 0 through optString and optInt, so only an array element that is not an object can
 * throw.
 */
package app.global;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** The backend's server list with its links; each entry of the list is a Server too. */
public class Server {
    private final String name_;
    private final String ip_;
    public int defaultSelect_;
    private final Server[] servers;
    private final String notifi_befor_connect;
    private final String notifi_after_connect;
    private final String share_link;
    private final String support;
    private final String website;
    private final String forgetpassword_link;

    /**
     * Recursive: each element of "servers" is parsed as a full Server with its own links and list,
     * so nesting is read to any depth.
     */
    private Server(JSONObject json) throws JSONException {
        name_ = json.optString("name_");
        ip_ = json.optString("ip_");
        defaultSelect_ = json.optInt("defaultSelect_");
        notifi_befor_connect = json.optString("notifi_befor_connect");
        notifi_after_connect = json.optString("notifi_after_connect");
        share_link = json.optString("share_link");
        support = json.optString("support");
        website = json.optString("website");
        forgetpassword_link = json.optString("forgetpassword_link");
        JSONArray list = json.optJSONArray("servers");
        // A missing array gives a zero-length array rather than null, so getServers can be looped
        // over without a null check.
        servers = new Server[list == null ? 0 : list.length()];
        for (int i = 0; i < servers.length; i++) {
            servers[i] = new Server(list.getJSONObject(i));
        }
    }

    public static void getServer(Context context, VolleyCallback cb) {
        // The parser assigns Global.servers only after the constructor returns, so a parse failure
        // leaves the previous list in place.
        Global.post(context, "servers", new HashMap<>(), json -> Global.servers = new Server(json), cb);
    }

    public Server[] getServers() {
        return servers;
    }

    public String getName_() {
        return name_;
    }

    public String getIp_() {
        return ip_;
    }

    public String getNotifi_befor_connect() {
        return notifi_befor_connect;
    }

    public String getNotifi_after_connect() {
        return notifi_after_connect;
    }

    public String getShare_link() {
        return share_link;
    }

    public String getSupport() {
        return support;
    }

    public String getWebsite() {
        return website;
    }

    public String getForgetpassword_link() {
        return forgetpassword_link;
    }

    /**
     * Returning the bare name lets anything that shows items by toString, such as an ArrayAdapter,
     * list Servers by name.
     */
    @Override
    public String toString() {
        return name_;
    }
}
