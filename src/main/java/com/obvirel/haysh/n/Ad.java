/*
 * One ad document, read from the map Fs.fromDoc makes of an ads/<id> document (fields as
 * Account.doc writes them, plus views, likes, hidden, sphoto and featuredUntil written elsewhere).
 * A list query selects only S.LIST_FIELDS, so photos, video and likes arrive only with the whole
 * document, which marks the ad full. toJson/fromJson keep the listed fields for the saved feed and
 * favourites; a restored ad is not full, so opening it fetches the whole document again.
 */
package com.obvirel.haysh.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** An ad as the screens show it. */
public class Ad {
    String id = "", seller = "", sname = "", cat = "", sub = "", title = "";
    String cur = "USD", cond = "", city = "", desc = "", addr = "", video = "", thumb = "", sphoto = "";
    double price;
    List<String> pics = new ArrayList<>();
    /** createdAt in ms; featuredUntil in ms, 0 when never featured. */
    long ts, views, likes, featuredUntil;
    boolean sold, hidden;
    /** Null when the ad has no map pin. */
    Double lat, lng;
    /** True when the whole document was read, so pics, video and likes are known. */
    boolean full;

    static Ad from(Map<String, Object> f) {
        Ad a = new Ad();
        a.id = Fs.s(f, "id");
        a.seller = Fs.s(f, "uid");
        a.sname = Fs.s(f, "sellerName");
        a.cat = Fs.s(f, "category");
        a.sub = Fs.s(f, "subcategory");
        a.title = Fs.s(f, "title");
        a.price = Fs.n(f, "price");
        // Ads written before the currency picker carry none; they were priced in dollars.
        if (Fs.s(f, "currency").length() > 0) a.cur = Fs.s(f, "currency");
        a.cond = Fs.s(f, "condition");
        a.city = Fs.s(f, "city");
        a.desc = Fs.s(f, "description");
        a.addr = Fs.s(f, "address");
        a.video = Fs.s(f, "video");
        a.thumb = Fs.s(f, "thumb");
        a.sphoto = Fs.s(f, "sphoto");
        a.sold = "sold".equals(Fs.s(f, "status"));
        a.hidden = Boolean.TRUE.equals(f.get("hidden"));
        a.ts = (long) Fs.n(f, "createdAt");
        a.views = (long) Fs.n(f, "views");
        a.likes = (long) Fs.n(f, "likes");
        a.featuredUntil = (long) Fs.n(f, "featuredUntil");
        Object la = f.get("lat"), ln = f.get("lng");
        if (la instanceof Number && ln instanceof Number) { a.lat = ((Number) la).doubleValue(); a.lng = ((Number) ln).doubleValue(); }
        Object ph = f.get("photos");
        if (ph instanceof List) for (Object o : (List<?>) ph) if (o instanceof String) a.pics.add((String) o);
        // photos is outside the list projection, so its presence tells a whole document.
        a.full = f.containsKey("photos");
        return a;
    }

    boolean featured() { return featuredUntil > System.currentTimeMillis(); }

    /** Takes the fresher copy's fields; the full-only ones only when that copy is full. */
    void mergeFrom(Ad o) {
        seller = o.seller; sname = o.sname; cat = o.cat; sub = o.sub; title = o.title;
        price = o.price; cur = o.cur; cond = o.cond; city = o.city; desc = o.desc; addr = o.addr;
        thumb = o.thumb; sphoto = o.sphoto; sold = o.sold; hidden = o.hidden; ts = o.ts;
        views = o.views; featuredUntil = o.featuredUntil; lat = o.lat; lng = o.lng;
        if (o.full) { pics = new ArrayList<>(o.pics); video = o.video; likes = o.likes; full = true; }
    }

    JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", id).put("uid", seller).put("sellerName", sname).put("category", cat)
                .put("subcategory", sub).put("title", title).put("price", price).put("currency", cur)
                .put("condition", cond).put("city", city).put("description", desc).put("address", addr)
                .put("thumb", thumb).put("sphoto", sphoto).put("sold", sold).put("hidden", hidden)
                .put("createdAt", ts).put("views", views).put("featuredUntil", featuredUntil);
        if (lat != null && lng != null) j.put("lat", lat.doubleValue()).put("lng", lng.doubleValue());
        return j;
    }

    static Ad fromJson(JSONObject j) {
        Ad a = new Ad();
        a.id = j.optString("id", ""); a.seller = j.optString("uid", ""); a.sname = j.optString("sellerName", "");
        a.cat = j.optString("category", ""); a.sub = j.optString("subcategory", ""); a.title = j.optString("title", "");
        a.price = j.optDouble("price", 0); a.cur = j.optString("currency", "USD");
        a.cond = j.optString("condition", ""); a.city = j.optString("city", "");
        a.desc = j.optString("description", ""); a.addr = j.optString("address", "");
        a.thumb = j.optString("thumb", ""); a.sphoto = j.optString("sphoto", "");
        a.sold = j.optBoolean("sold"); a.hidden = j.optBoolean("hidden");
        a.ts = j.optLong("createdAt"); a.views = j.optLong("views"); a.featuredUntil = j.optLong("featuredUntil");
        if (j.has("lat") && j.has("lng")) { a.lat = j.optDouble("lat"); a.lng = j.optDouble("lng"); }
        return a;
    }
}
