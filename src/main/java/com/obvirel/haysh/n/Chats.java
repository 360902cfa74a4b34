/*
 * Runs buyer-to-seller messaging: an inbox of conversations, one thread screen per conversation,
 * and the Firestore REST queries and writes behind them. load runs cquery once for each role,
 * merges and sorts the results into the static chats cache, and recounts unread for the nav badge;
 * inbox and draw render that cache. startWith and startSupport put a Chat on the activity and
 * navigate, and chat then builds the thread screen around that Chat. The thread screen creates a
 * ChatSender that writes the thread doc on the first message, adds each message and updates the
 * summary fields. startPoll then fetches newer messages on a timer, and onResult sends a picked
 * image through the snd sender.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chats — buyer↔seller messaging (chats/{id} + chats/{id}/messages/). A
 *  buyer opens one chat per ad; the seller answers any chat opened on their ads. */
public class Chats {

    /** Sender of the currently open chat; an image picked for it is sent
     *  through this callback. */
    interface ChatSender { void send(String text, String img); }
    /**
     * Replaced each time a thread screen is built. onResult reads it, so a picked image goes to
     * the thread opened most recently.
     */
    static ChatSender snd;

    /** One conversation doc (chats/{id}), as read for the inbox. */
    static class Chat {
        /**
         * Fields default to empty strings so that a Chat built locally by startWith or
         * startSupport can have length() and equals() called on it; id has no default and is
         * always assigned before use.
         */
        String id, adId = "", adTitle = "", buyerUid = "", sellerUid = "";
        String buyerName = "", sellerName = "", buyerPhoto = "", sellerPhoto = "";
        String lastText = "", lastSender = "", prefill = "";
        /**
         * Millisecond timestamps; 0 means unset, such as a thread that has no message yet or a
         * side that has never read it.
         */
        long lastAt, buyerReadAt, sellerReadAt;
        boolean isNew; // not persisted yet — the first message creates it
        /**
         * Any user who is not the buyer uid is treated as the seller side, and that includes the
         * support account.
         */
        boolean isBuyer()  { return buyerUid.equals(Auth.uid()); }
        /** Unread from THIS user's point of view: last message by the other
         *  side and newer than my last read. Drives the inbox bold + the
         *  bottom-nav badge. */
        boolean hasNew() {
            return lastAt > 0 && lastSender.length() > 0 && !lastSender.equals(Auth.uid())
                && lastAt > (isBuyer() ? buyerReadAt : sellerReadAt);
        }
    }

    /** One message inside a chat thread. */
    static class Msg {
        String id, sender, text, img = ""; // sender = uid; img = empty when none
        long at; // createdAt ms
    }

    /**
     * Inbox cache shared by every screen. load replaces the whole list, and a first send moves its
     * thread to the front under the same class lock.
     */
    static List<Chat> chats = new ArrayList<>();
    /**
     * Time of the last successful load; 0 means never loaded, which forces the next load to run.
     */
    static long chatsAt;
    static int unread; // chats with something new — bottom-nav badge

    /** Fields selected for each inbox row. */
    static final String[] CHAT_FIELDS = { "adId", "adTitle", "buyerUid",
        "sellerUid", "buyerName", "sellerName", "lastText", "lastAt", "lastSender",
        "buyerReadAt", "sellerReadAt", "buyerPhoto", "sellerPhoto" };

    /** Emoji set for the chat composer's picker. */
    static final String[] EMOJIS = { "😀","😃","😄","😁","😆","😅","😂","🤣","😊","🙂",
        "😉","😍","🥰","😘","😋","😎","🤩","🥳","🤗","🤔","😐","😴","😢","😭","😡","😱",
        "🙏","👍","👎","👌","✌️","🤝","👏","🙌","💪","👋","❤️","💔","🔥","⭐","✅","❌",
        "💯","🎉","🌹","☕","🍎","📞","💬","📍","🚗","🏠","💰","🛒" };

    /**
     * Copies one decoded document map into a Chat; only the selected inbox fields are read, so
     * prefill and isNew keep their defaults.
     */
    static Chat from(Map<String, Object> f) {
        Chat c = new Chat();
        c.id = Fs.s(f, "id");
        c.adId = Fs.s(f, "adId");
        c.adTitle = Fs.s(f, "adTitle");
        c.buyerUid = Fs.s(f, "buyerUid");
        c.sellerUid = Fs.s(f, "sellerUid");
        c.buyerName = Fs.s(f, "buyerName");
        c.sellerName = Fs.s(f, "sellerName");
        c.lastText = Fs.s(f, "lastText");
        c.lastSender = Fs.s(f, "lastSender");
        c.buyerPhoto = Fs.s(f, "buyerPhoto");
        c.sellerPhoto = Fs.s(f, "sellerPhoto");
        c.lastAt = (long) Fs.n(f, "lastAt");
        c.buyerReadAt = (long) Fs.n(f, "buyerReadAt");
        c.sellerReadAt = (long) Fs.n(f, "sellerReadAt");
        return c;
    }

    /** One side of the inbox merge: chats where the given role field is me
     *  (unsorted — the caller sorts). */
    static List<Chat> cquery(String role) throws Exception {
        // Builds a Firestore structuredQuery as JSON against the root chats collection.
        JSONObject sq = new JSONObject();
        sq.put("from", new JSONArray().put(new JSONObject().put("collectionId", "chats")));
        JSONArray sel = new JSONArray();
        // The select projection returns only CHAT_FIELDS, which keeps inbox rows small.
        for (String f : CHAT_FIELDS) sel.put(new JSONObject().put("fieldPath", f));
        sq.put("select", new JSONObject().put("fields", sel));
        // role is a field name, "buyerUid" or "sellerUid", compared for equality with the
        // signed-in uid.
        sq.put("where", new JSONObject().put("fieldFilter", new JSONObject()
            .put("field", new JSONObject().put("fieldPath", role))
            .put("op", "EQUAL")
            .put("value", new JSONObject().put("stringValue", Auth.uid()))));
        // At most 40 chats per role, so the merged inbox holds at most 80.
        sq.put("limit", 40);
        JSONArray rows = Fs.runQuery(sq, true);
        List<Chat> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Result rows without a document entry are skipped, so an empty match yields an empty
            // list.
            JSONObject doc = rows.getJSONObject(i).optJSONObject("document");
            if (doc != null) out.add(from(Fs.fromDoc(doc)));
        }
        return out;
    }

    /** Loads (and caches a minute) the signed-in user's inbox — both roles,
     *  merged by chat id and sorted newest first. */
    static synchronized void load(boolean force) throws Exception {
        // When signed out, the cache and badge are cleared and nothing is fetched.
        if (!Auth.in()) { chats = new ArrayList<>(); unread = 0; return; }
        // Example of the minute cache: loaded at 100000 ms and called again at 150000 ms, the gap
        // of 50000 is under 60000, so it returns early; force skips this check.
        if (!force && chatsAt > 0 && System.currentTimeMillis() - chatsAt < 60000) return;
        Map<String, Chat> merged = new LinkedHashMap<>();
        // Keyed by chat id, so a chat matched by both role queries appears only once; the
        // seller-side copy replaces the buyer-side one.
        for (Chat c : cquery("buyerUid"))  merged.put(c.id, c);
        for (Chat c : cquery("sellerUid")) merged.put(c.id, c);
        List<Chat> list = new ArrayList<>(merged.values());
        // Descending by lastAt, so threads with lastAt 0 fall to the end.
        Collections.sort(list, new Comparator<Chat>() {
            public int compare(Chat a, Chat b) { return a.lastAt < b.lastAt ? 1 : a.lastAt > b.lastAt ? -1 : 0; }
        });
        // chats and chatsAt change only after both queries succeed; an exception leaves the
        // previous cache and timestamp in place.
        chats = list; chatsAt = System.currentTimeMillis();
        int n = 0;
        for (Chat c : list) if (c.hasNew()) n++;
        unread = n;
    }

    /** One thread's messages oldest→newest (at most 100), starting from the
     *  createdAt cursor when one is given, else the newest 100. */
    static List<Msg> mquery(String chatId, long afterAt) throws Exception {
        // Queries the messages subcollection; the request path in the call below scopes it to one
        // chat document.
        JSONObject sq = new JSONObject();
        sq.put("from", new JSONArray().put(new JSONObject().put("collectionId", "messages")));
        sq.put("orderBy", new JSONArray().put(new JSONObject()
            .put("field", new JSONObject().put("fieldPath", "createdAt"))
            .put("direction", afterAt > 0 ? "ASCENDING" : "DESCENDING")));
        sq.put("limit", 100);
        // With before set to false the cursor sits just after the given createdAt, so messages
        // stamped at or before afterAt are not returned; 0 means no cursor, which returns the
        // newest 100, put back in ascending order below.
        if (afterAt > 0) {
            sq.put("startAt", new JSONObject()
                .put("values", new JSONArray().put(new JSONObject().put("integerValue", String.valueOf(afterAt))))
                .put("before", false));
        }
        // POSTs to the runQuery endpoint under the chat document; any response that is not a JSON
        // array produces an empty list.
        Object r = Auth.authed("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID"
            + "/databases/(default)/documents/chats/" + Fs.enc(chatId) + ":runQuery",
            "POST", new JSONObject().put("structuredQuery", sq).toString());
        List<Msg> out = new ArrayList<>();
        if (r instanceof JSONArray) {
            JSONArray rows = (JSONArray) r;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject doc = rows.getJSONObject(i).optJSONObject("document");
                if (doc == null) continue;
                Map<String, Object> f = Fs.fromDoc(doc);
                Msg m = new Msg();
                m.id = Fs.s(f, "id"); m.sender = Fs.s(f, "sender");
                m.text = Fs.s(f, "text"); m.img = Fs.s(f, "img");
                m.at = (long) Fs.n(f, "createdAt");
                out.add(m);
            }
        }
        if (afterAt <= 0) Collections.reverse(out);
        return out;
    }

    /**
     * Signed-out users get sign-in and register buttons. Otherwise the cached rows are drawn at
     * once, then a forced reload redraws them and refreshes the badge.
     */
    static void inbox(final Screens screens, final MainAct.Nav nav, final LinearLayout c) {
        final MainAct act = screens.a;
        c.addView(screens.sec("الرسائل", null, null));
        if (!Auth.in()) {
            c.addView(screens.empty("💬\nسجّل دخولك لتراسل البائعين والمشترين داخل التطبيق"));
            View go = Ui.btn(act, "تسجيل الدخول", Ui.O, -1,
                new View.OnClickListener() { public void onClick(View v) { Account.authSheet(screens, "login"); } });
            c.addView(go, Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            View reg = Ui.btn(act, "إنشاء حساب", -1, Ui.T,
                new View.OnClickListener() { public void onClick(View v) { Account.authSheet(screens, "reg"); } });
            c.addView(reg, Ui.mar(Ui.lp(-1, -2), 16, 0, 16, 8));
            return;
        }
        final LinearLayout list = Ui.col(act);
        c.addView(list);
        draw(screens, list);
        Bg.run(new Bg.Work<Boolean>() {
            public Boolean run() throws Exception { load(true); return true; }
        }, new Bg.Ok<Boolean>() {
            public void ok(Boolean x) {
                // The user may have navigated away while loading; then the result is only cached,
                // not drawn.
                if (!act.still(nav)) return;
                draw(screens, list); act.updateBadge();
            }
        }, new Bg.Fail() {
            public void err(Exception e) {
                // The retry view replaces the list only when there are no cached chats; with
                // cached rows, a failed refresh leaves them on screen.
                if (act.still(nav) && chats.isEmpty()) {
                    list.removeAllViews();
                    screens.retry(list, Auth.arErr(e), new Runnable() { public void run() { act.render(); } });
                }
            }
        });
    }

    /** Draws the cached inbox rows (newest first); unread rows are bold with a dot. */
    static void draw(final Screens screens, LinearLayout list) {
        // Rebuilds all rows from the current cache on each call.
        list.removeAllViews();
        if (chats.isEmpty()) {
            list.addView(screens.empty("💬\nلا توجد محادثات بعد.\nافتح أي إعلان واضغط «مراسلة»"));
            return;
        }
        for (final Chat ch : chats) {
            LinearLayout row = Ui.row(screens.a);
            row.setBackground(Ui.box(-1, 12, Ui.B));
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            // The peer is whichever side the signed-in user is not.
            String peer = ch.isBuyer() ? ch.sellerName : ch.buyerName;
            boolean nw = ch.hasNew();
            int ps = 44; // peer avatar size
            row.addView(Av.make(screens.a, peer, ch.isBuyer() ? ch.sellerPhoto : ch.buyerPhoto, ps, 18), Ui.mar(Ui.lp(dp(ps), dp(ps)), 0, 0, 10, 0));
            LinearLayout txt = Ui.col(screens.a);
            // Falls back to a generic label when the peer name is empty, and appends a dot marker
            // when the thread has something new.
            txt.addView(Ui.tv(screens.a, (peer.length() > 0 ? peer : "مستخدم") + (nw ? "  ●" : ""), 15, Ui.T, true));
            txt.addView(Ui.tv(screens.a, ch.adTitle, 12, Ui.M, false));
            TextView last = Ui.tv(screens.a, ch.lastText, 13, nw ? Ui.T : Ui.M, nw);
            last.setMaxLines(1); last.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(last);
            row.addView(txt, Ui.lpw(1));
            // The relative time is shown only once the thread has a last message.
            if (ch.lastAt > 0)
                row.addView(Ui.tv(screens.a, S.ago(ch.lastAt), 11, Ui.M, false));
            // chat() reads act.chat, so it must be set before navigating.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                screens.a.chat = ch; screens.a.go("chat", ch.id);
            } });
            LinearLayout wrap = Ui.col(screens.a);
            wrap.setPadding(dp(12), dp(4), dp(12), dp(4));
            wrap.addView(row); list.addView(wrap);
        }
    }

    /** Opens (or creates) the one chat between me and the ad's seller. */
    static void startWith(final Screens screens, Ad ad) {
        final MainAct act = screens.a;
        if (!Auth.in()) { screens.toast("سجّل دخولك أولاً"); Account.authSheet(screens, "login"); return; }
        // Buyers cannot open a chat on their own ad.
        if (ad.seller.equals(Auth.uid())) { screens.toast("هذا إعلانك"); return; }
        if (S.banned) { screens.toast("حسابك محظور من المراسلة"); return; }
        // The id is deterministic, ad id + "_" + buyer uid. For example, ad "a1" and buyer "u9"
        // give "a1_u9", so one buyer always reaches the same thread for an ad, and the seller
        // finds it through the sellerUid query.
        String id = ad.id + "_" + Auth.uid();
        // A cached Chat is reused so its read times and photos carry over; otherwise a local-only
        // Chat is built.
        for (Chat x : chats) if (x.id.equals(id)) {
            act.chat = x; act.go("chat", id); return;
        }
        Chat c = new Chat();
        c.id = id; c.adId = ad.id; c.adTitle = ad.title;
        c.buyerUid = Auth.uid(); c.sellerUid = ad.seller;
        c.buyerName = Auth.name(); c.sellerName = ad.sname;
        c.isNew = true; // doc is created by the first message, not by tapping
        act.chat = c; act.go("chat", id);
    }

    /** Opens (or creates) the chat with the platform-support account, with the
     *  given text pre-filled in the composer. */
    static final String SUPPORT_UID = "jSZnKlevhoOsmSiu4BR8hxpi2qJ2";
    /**
     * The user always takes the buyer side and SUPPORT_UID the seller side; the id is "support_" +
     * uid, and adId "support" tells chat() not to link an ad.
     */
    static void startSupport(final Screens screens, String prefill) {
        final MainAct act = screens.a;
        if (!Auth.in()) { screens.toast("سجّل دخولك أولاً"); Account.authSheet(screens, "login"); return; }
        if (S.banned) { screens.toast("حسابك محظور من المراسلة"); return; }
        // The support account cannot open a support chat with itself.
        if (Auth.uid().equals(SUPPORT_UID)) { screens.toast("أنت حساب الإدارة"); return; }
        String id = "support_" + Auth.uid();
        for (Chat x : chats) if (x.id.equals(id)) {
            act.chat = x; act.go("chat", id); return;
        }
        Chat c = new Chat();
        c.id = id; c.adId = "support"; c.adTitle = "رسالة إلى إدارة متجر الواحة";
        c.buyerUid = Auth.uid(); c.sellerUid = SUPPORT_UID;
        c.buyerName = Auth.name(); c.sellerName = "إدارة متجر الواحة";
        c.isNew = true;
        c.prefill = prefill; // shown in the composer, never auto-sent
        act.chat = c; act.go("chat", id);
    }

    /** The running poll chain — cut before another one starts. */
    static Runnable poll;
    /**
     * Removes the pending poll callback from the UI handler and drops the reference.
     */
    static void stopPoll() {
        if (poll != null) { Bg.UI.removeCallbacks(poll); poll = null; }
    }

    /**
     * Builds the thread screen for act.chat: peer header, ad banner, message list and composer
     * wiring. It then loads the full thread and starts polling once that load succeeds.
     */
    static void chat(final Screens screens, final MainAct.Nav nav, LinearLayout c) {
        final MainAct act = screens.a;
        final Chat chat = act.chat;
        // Reached with no chat selected or after sign-out, it shows a placeholder and wires
        // nothing.
        if (chat == null || !Auth.in()) {
            c.addView(screens.empty("المحادثة غير متاحة")); return;
        }
        String peer = chat.isBuyer() ? chat.sellerName : chat.buyerName;
        act.title.setText(peer.length() > 0 ? peer : "محادثة");
        act.chatMode(true);
        // Ad banner; tapping it opens the ad (not for support chats).
        TextView adHead = Ui.tv(act, "📦 " + chat.adTitle + " ‹", 13, Ui.P, true);
        adHead.setBackgroundColor(Ui.PL);
        adHead.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (!chat.adId.equals("support"))
            adHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { act.go("ad", chat.adId); }
            });
        // Peer identity: avatar + name, shown above the ad banner.
        String peerPhoto = chat.isBuyer() ? chat.sellerPhoto : chat.buyerPhoto;
        LinearLayout who = Ui.row(act);
        who.setPadding(dp(12), dp(6), dp(12), dp(6));
        who.setBackgroundColor(Ui.CARD);
        who.addView(Av.make(act, peer, peerPhoto, 32, 14), Ui.mar(Ui.lp(dp(32), dp(32)), 0, 0, 10, 0));
        who.addView(Ui.tv(act, peer.length() > 0 ? peer : "مستخدم", 15, Ui.T, true));
        c.addView(who);
        c.addView(adHead);
        final LinearLayout msgs = Ui.col(act);
        msgs.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Zero height with weight 1 lets the message list fill the space between the header and
        // the composer.
        c.addView(msgs, new LinearLayout.LayoutParams(-1, 0, 1));
        // State shared by the first load, the sender and the poller.
        final List<Msg> mlist = new ArrayList<>();
        // One-element arrays let the anonymous callbacks below share and change these values.
        final long[] lastAt = { 0 }; // incremental polling cursor
        final boolean[] busy = { false }; // gate: no poll or second send while a send is in flight
        // Composer: the ONE EditText in the screen — emoji inserts into it.
        final EditText input = act.chatInput();
        // A new chat's prefill goes only into an empty composer, never over the user's text.
        if (chat.isNew && chat.prefill.length() > 0 && input.getText().length() == 0)
            input.setText(chat.prefill);
        // One send path for both the Send button and a picked image.
        final ChatSender sender = new ChatSender() {
            // Runs the writes on a background thread and returns the sent Msg for immediate
            // display.
            public void send(final String text, final String img) {
                // An image-only send uses a placeholder body, so the message text and lastText are
                // never empty.
                final String body = text.length() > 0 ? text : "📷 صورة";
                // A send while another is in flight is dropped, not queued; a dropped text stays
                // in the composer.
                if (busy[0]) return;
                busy[0] = true;
                Bg.run(new Bg.Work<Msg>() {
                    public Msg run() throws Exception {
                // One timestamp serves as createdAt, lastAt and my read time, so my own message
                // never counts as new for me.
                long now = System.currentTimeMillis();
                String rdKey = chat.isBuyer() ? "buyerReadAt" : "sellerReadAt";
                // Example: a 100-character body is stored as lastText using its first 80
                // characters.
                String preview = body.length() > 80 ? body.substring(0, 80) : body; // lastText ≤80
                boolean inList = false;
                for (Chat x : chats) if (x.id.equals(chat.id)) { inList = true; break; }
                // The thread doc is written when the chat is marked new or is absent from the
                // cached inbox, for instance when the cache is still empty.
                if (chat.isNew || !inList) { // first message → create the thread doc
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("adId", chat.adId); d.put("adTitle", chat.adTitle.length() > 80 ? chat.adTitle.substring(0, 80) : chat.adTitle);
                    d.put("buyerUid", chat.buyerUid); d.put("sellerUid", chat.sellerUid);
                    d.put("buyerName", chat.buyerName); d.put("sellerName", chat.sellerName);
                    d.put("lastText", preview); d.put("lastAt", now);
                    d.put("lastSender", Auth.uid());
                    // The sender's read time is now and the other side's is 0, so the first
                    // message shows as unread to the peer.
                    d.put("buyerReadAt", chat.isBuyer() ? now : 0L);
                    d.put("sellerReadAt", chat.isBuyer() ? 0L : now);
                    Auth.patch("chats/" + Fs.enc(chat.id), d);
                    chat.isNew = false;
                    // Put the thread at the top of the cached inbox right away.
                    synchronized (Chats.class) { List<Chat> l = new ArrayList<>(chats); l.remove(chat); l.add(0, chat); chats = l; }
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("sender", Auth.uid()); m.put("text", body); m.put("createdAt", now);
                if (img != null && img.length() > 0) m.put("img", img);
                // The returned document id is stored on the sent Msg, which lets the poller's id
                // check skip it when it comes back in a fetch.
                String newId = Auth.create("chats/" + Fs.enc(chat.id) + "/messages", m);
                Map<String, Object> upd = new LinkedHashMap<>();
                upd.put("lastText", preview); upd.put("lastAt", now);
                upd.put("lastSender", Auth.uid()); upd.put(rdKey, now);
                // Only the four listed fields are named in the mask, so the other summary fields
                // and the peer's read time are left as they are.
                Auth.patchMasked("chats/" + Fs.enc(chat.id), upd,
                    Arrays.asList("lastText", "lastAt", "lastSender", rdKey));
                // Best effort: pin MY current account photo onto my side of the thread.
                try {
                    String my = Av.mine();
                    String pf = chat.isBuyer() ? "buyerPhoto" : "sellerPhoto";
                    String cur = chat.isBuyer() ? chat.buyerPhoto : chat.sellerPhoto;
                    // Writes only when my current photo differs from the one stored on my side.
                    if (!my.equals(cur)) {
                        Map<String, Object> ph = new LinkedHashMap<>();
                        ph.put(pf, my);
                        Auth.patchMasked("chats/" + Fs.enc(chat.id), ph, Arrays.asList(pf));
                        if (chat.isBuyer()) chat.buyerPhoto = my; else chat.sellerPhoto = my;
                    }
                } catch (Exception ignore) { }
                // Mirrors the server update on the local Chat so the inbox row is current without
                // a reload.
                chat.lastText = preview; chat.lastAt = now; chat.lastSender = Auth.uid();
                if (chat.isBuyer()) chat.buyerReadAt = now; else chat.sellerReadAt = now;
                Msg sent = new Msg(); sent.id = newId; sent.sender = Auth.uid(); sent.text = body; sent.img = img == null ? "" : img; sent.at = now;
                return sent;
            }
                }, new Bg.Ok<Msg>() {
                public void ok(Msg sent) {
                    // Cleared before any UI work so the next send and poll are allowed again.
                    busy[0] = false;
                    // Only text sends clear the composer; sending an image leaves typed text in
                    // place.
                    if (sent.img.length() == 0) input.setText("");
                    // The cursor stays where the last fetch left it, so a peer message stamped
                    // before this send still comes in; the poll's id check skips my own.
                    mlist.add(sent);
                    if (act.still(nav)) drawMsgs(act, msgs, mlist);
                }
                }, new Bg.Fail() {
                public void err(Exception e) {
                    // On failure the composer text is kept for another try.
                    busy[0] = false;
                    screens.fail(e);
                }
                });
            }
        };
        snd = sender;
        act.chatSend(new View.OnClickListener() { public void onClick(View v) {
            // Trimmed, so whitespace-only input sends nothing.
            String t = input.getText().toString().trim();
            if (t.length() == 0) return;
            sender.send(t, null);
        } });
        act.chatEmo(new View.OnClickListener() { public void onClick(View v) { emojiPicker(act, input); } });
        act.chatImg(new View.OnClickListener() { public void onClick(View v) {
            // Opens a chooser for any image picker; the result returns through onResult under
            // RQ_CHATIMG.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
            try { act.startActivityForResult(Intent.createChooser(i, "اختر صورة"), RQ_CHATIMG); }
            catch (Exception e) { screens.toast("تعذّر فتح المعرض"); }
        } });

        // The spinner is removed when drawMsgs clears the list.
        msgs.addView(screens.spin());
        Bg.run(new Bg.Work<List<Msg>>() {
            public List<Msg> run() throws Exception {
                try { return mquery(chat.id, 0); }
                catch (Fs.Err e) {
                    // 403 and 404 are taken as a thread that does not exist yet and shown as
                    // empty; any other error reaches the retry view.
                    if (e.code == 403 || e.code == 404) return new ArrayList<Msg>(); // no thread yet → empty
                    throw e;
                }
            }
        }, new Bg.Ok<List<Msg>>() {
            public void ok(List<Msg> list) {
                if (!act.still(nav)) return;
                // Existing messages mean the thread doc already exists.
                if (!list.isEmpty()) chat.isNew = false;
                mlist.addAll(list);
                // The poll cursor starts at the newest loaded message.
                if (!list.isEmpty()) lastAt[0] = list.get(list.size() - 1).at;
                drawMsgs(act, msgs, mlist); markRead(chat, mlist, act);
                // Polling starts only after the first load, so the first fetch and a poll never
                // run at once.
                startPoll(act, nav, chat, msgs, mlist, lastAt, busy);
            }
        }, new Bg.Fail() {
            public void err(Exception e) {
                if (act.still(nav)) {
                    msgs.removeAllViews();
                    screens.retry(msgs, Auth.arErr(e), new Runnable() { public void run() { act.render(); } });
                }
            }
        });
    }

    /** While the chat is open: polls every 10s for messages from the lastAt
     *  cursor on, skipped while a send is in flight. */
    static void startPoll(final MainAct act, final MainAct.Nav nav, final Chat chat,
                          final LinearLayout msgs, final List<Msg> mlist, final long[] lastAt, final boolean[] busy) {
        // Cancels any earlier chain, so only one poll runs at a time.
        stopPoll();
        // quiet counts consecutive fetches that brought nothing new, and ticks counts every run of
        // the chain.
        final int[] quiet = { 0 };
        final int[] ticks = { 0 };
        poll = new Runnable() { public void run() {
            // Leaving the screen ends the chain because nothing is rescheduled.
            if (!act.still(nav)) return;
            int tick = ++ticks[0];
            // Backoff: after 3 quiet polls, fetch only every 6th tick (~60s).
            if (busy[0] || (quiet[0] >= 3 && tick % 6 != 0)) { Bg.later(poll, 10000); return; }
            Bg.run(new Bg.Work<List<Msg>>() {
                public List<Msg> run() throws Exception { return mquery(chat.id, lastAt[0]); }
            }, new Bg.Ok<List<Msg>>() {
                public void ok(List<Msg> got) {
                    if (!act.still(nav)) return;
                    List<Msg> fresh = new ArrayList<>();
                    // Messages already in mlist are skipped by id, including my own sends returned
                    // by the query.
                    for (Msg m : got) { // skip messages already shown
                        boolean dup = false;
                        for (Msg s : mlist) if (s.id.equals(m.id)) { dup = true; break; }
                        if (!dup) fresh.add(m);
                    }
                    if (fresh.isEmpty()) { quiet[0]++; Bg.later(poll, 10000); return; }
                    // Any new message resets the backoff to polling every 10 seconds.
                    quiet[0] = 0;
                    // The cursor moves to the newest fetched message, since the query returns
                    // ascending order.
                    mlist.addAll(fresh); lastAt[0] = fresh.get(fresh.size() - 1).at;
                    drawMsgs(act, msgs, mlist); markRead(chat, mlist, act);
                    Bg.later(poll, 10000);
                }
            }, new Bg.Fail() {
                public void err(Exception e) { // transient miss → keep polling, never kill the chain
                    if (act.still(nav)) Bg.later(poll, 10000);
                }
            });
        } };
        // The first poll fires 10 seconds after the initial load.
        Bg.later(poll, 10000);
    }

    /** Renders the whole thread (idempotent) — my bubbles at the start side,
     *  the peer's at the end, with timestamps. */
    static void drawMsgs(final MainAct act, LinearLayout msgs, List<Msg> mlist) {
        // Clears and redraws the whole thread on every call, so repeated calls give the same
        // result.
        msgs.removeAllViews();
        if (mlist.isEmpty()) {
            TextView hi = Ui.tv(act, "ابدأ المحادثة بإرسال رسالة 👋", 14, Ui.M, false);
            hi.setGravity(Gravity.CENTER); hi.setPadding(0, dp(40), 0, 0);
            msgs.addView(hi);
        }
        for (Msg m : mlist) {
            // A message counts as mine when its sender equals the signed-in uid.
            boolean mine = m.sender.equals(Auth.uid());
            if (m.img.length() > 0) { // image message
                LinearLayout bw = Ui.col(act);
                // My bubbles are filled and borderless; the peer's have a border.
                bw.setBackground(Ui.box(mine ? Ui.P : -1, 14, mine ? 0 : Ui.B));
                bw.setPadding(dp(5), dp(5), dp(5), dp(5));
                ImageView iv = new ImageView(act);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Img.set(iv, m.img, 700);
                final String img = m.img;
                iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Lightbox errors are swallowed so a tap cannot crash the thread.
                    try { act.sc.lightbox(Arrays.asList(img), 0); } catch (Throwable ig) { }
                } });
                bw.addView(iv, new LinearLayout.LayoutParams(dp(220), -2));
                // The relative send time sits under the image inside the same bubble.
                bw.addView(Ui.tv(act, S.ago(m.at), 12, mine ? -1 : Ui.M, false), Ui.mar(Ui.lp(-2, -2), 4, 2, 4, 0));
                LinearLayout.LayoutParams il = Ui.mar(Ui.lp(-2, -2), 0, 3, 0, 3);
                il.gravity = mine ? Gravity.START : Gravity.END;
                msgs.addView(bw, il);
                continue;
            }
            // The text and its relative time share one TextView, separated by a line break.
            TextView b = Ui.tv(act, m.text + "\n" + S.ago(m.at), 14,
                mine ? -1 : Ui.T, false);
            b.setBackground(Ui.box(mine ? Ui.P : -1, 14, mine ? 0 : Ui.B));
            b.setPadding(dp(12), dp(8), dp(12), dp(8));
            b.setMaxWidth(dp(280));
            LinearLayout.LayoutParams lp = Ui.mar(Ui.lp(-2, -2), 0, 3, 0, 3);
            lp.gravity = mine ? Gravity.START : Gravity.END;
            msgs.addView(b, lp);
        }
        // Scrolls to the end after each redraw so the newest message stays in view.
        act.scrollEnd();
    }

    /** Marks the thread read FOR ME (masked write of my own read field) so the
     *  inbox badge clears. */
    static void markRead(final Chat chat, final List<Msg> mlist, final MainAct act) {
        // An empty thread has nothing to mark read.
        if (mlist.isEmpty()) return;
        // Only my own read field is written, never the peer's.
        final String key = chat.isBuyer() ? "buyerReadAt" : "sellerReadAt";
        Msg last = mlist.get(mlist.size() - 1);
        // Skipped when my own message is last and nothing is new. When the peer's message is last,
        // the write happens on every call, including each poll that finds new messages.
        if (last.sender.equals(Auth.uid()) && !chat.hasNew()) return; // nothing new → no write
        Bg.run(new Bg.Work<Boolean>() {
            public Boolean run() throws Exception {
                long now = System.currentTimeMillis();
                Map<String, Object> p = new LinkedHashMap<>();
                p.put(key, now);
                Auth.patchMasked("chats/" + Fs.enc(chat.id), p, Arrays.asList(key));
                // Updates the local Chat, which may be the same object as the one in chats, before
                // recounting the badge on this background thread.
                if (chat.isBuyer()) chat.buyerReadAt = now; else chat.sellerReadAt = now;
                int n = 0;
                for (Chat x : chats) if (x.hasNew()) n++;
                unread = n;
                return true;
            }
        }, new Bg.Ok<Boolean>() {
            // Refreshes the badge on the UI thread; failures have no callback and are dropped.
            public void ok(Boolean x) { act.updateBadge(); }
        }, null);
    }

    /** Emoji panel toggled under the composer; picking one inserts THROUGH the
     *  input field so the normal Send button sends it. */
    static void emojiPicker(final MainAct act, final EditText input) {
        // A second tap hides the open panel.
        if (act.emoPanel.getVisibility() == View.VISIBLE) { act.emoPanel.setVisibility(View.GONE); return; }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the panel is not covered by it.
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        // The grid is rebuilt on each open.
        act.emoPanel.removeAllViews();
        GridLayout g = new GridLayout(act); g.setColumnCount(7);
        for (final String em : EMOJIS) {
            TextView e = Ui.tv(act, em, 26, Ui.T, false);
            e.setGravity(Gravity.CENTER); e.setPadding(dp(6), dp(8), dp(6), dp(8));
            e.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Math.max guards the -1 given when there is no selection, and min or max handles
                // a reversed selection; a selected range is replaced, otherwise the emoji is
                // inserted at the cursor.
                int a = Math.max(0, input.getSelectionStart()), b = Math.max(0, input.getSelectionEnd());
                input.getText().replace(Math.min(a, b), Math.max(a, b), em);
            } });
            // A weight of 1 on each column spreads the seven columns evenly across the width.
            g.addView(e, new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)));
        }
        ScrollView sv = new ScrollView(act); sv.addView(g, new FrameLayout.LayoutParams(-1, -2));
        act.emoPanel.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        act.emoPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Request code that onResult uses to recognise the image picker's result.
     */
    static final int RQ_CHATIMG = 41;

    static int dp(int v) { return Ui.dp(v); }

    /** Sends the image picked for the open chat once the picker returns. */
    static void onResult(final Screens screens, int rq, int code, Intent data) {
        // Other request codes, a cancelled pick, a missing uri, or no thread opened yet are all
        // ignored.
        if (rq != RQ_CHATIMG || code != android.app.Activity.RESULT_OK || data == null || data.getData() == null || snd == null) return;
        final Uri uri = data.getData();
        final ChatSender sn = snd; // snapshotted — a navigation can't redirect this image
        screens.toast("⏳ جاري تجهيز الصورة");
        Bg.run(new Bg.Work<String>() {
            public String run() throws Exception {
                // If the first encoding is over 250000 characters it is redone with smaller
                // arguments; a result still over 400000 fails and the toast below is shown.
                String j = Img.fromUri(screens.a.getContentResolver(), uri, 800, 60, false);
                if (j.length() > 250000) j = Img.fromUri(screens.a.getContentResolver(), uri, 600, 45, false);
                if (j.length() > 400000) throw new Exception("big");
                return j;
            }
        }, new Bg.Ok<String>() {
            public void ok(String img) { sn.send("", img); } // sends through the original thread
        }, new Bg.Fail() {
            public void err(Exception e) { screens.toast("تعذّر تجهيز الصورة"); }
        });
    }
}
