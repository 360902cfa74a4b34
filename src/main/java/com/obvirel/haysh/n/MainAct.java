/*
 * Hosts the whole app in one activity. onCreate builds a fixed shell of a header, a scroll view
 * with pull-to-refresh, an ad banner slot, a five-button bottom nav and a chat composer. Every
 * screen is then drawn into the scroll view by render, which passes the current Nav to
 * Screens.show. Navigation is a back stack of Nav records: go pushes, tab clears and goBack pops.
 * The static keep fields carry that stack across a recreate caused by a dark/light change.
 * Alongside this, the activity refreshes the unread-chat badge and runs an in-app update flow:
 * read a version manifest, download the package into the cache directory, check it with updCheck,
 * then hand it to the system installer.
 */
package com.obvirel.haysh.n;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainAct extends Activity {
    /**
     * This build's version number. The manifest values, and the versionCode of a downloaded
     * package, must be strictly greater than this to count as newer.
     */
    static final int APPV = 131;
    /**
     * Base address of the update package. startUpd appends a "?t=" timestamp to it for every
     * download.
     */
    static final String APK_URL = "https://app.example/dl/app.bin";
    /**
     * Written only from the checkUpdate result callback as "version or min above APPV". It is
     * volatile so that reads on other threads see the latest value.
     */
    static volatile boolean outdated = false;   // the server lists a newer or required build
    LinearLayout root, header, navBar, bannerSlot;
    FrameLayout host, emoPanel; ScrollView sv; TextView title, backBtn, chatEmoBtn, chatImgBtn, chatSendBtn, badge; EditText chatIn; LinearLayout chatBar;
    Runnable badgeTick;
    TextView ptr;
    /**
     * Builds the content of each screen. It is created once in onCreate, after the shell's
     * dependencies are initialised.
     */
    Screens sc;
    /**
     * Screens left by go, oldest first. Each entry keeps the scroll offset it had when it was
     * left, so goBack can return there.
     */
    ArrayList<Nav> stack = new ArrayList<Nav>();
    /**
     * The screen being shown. Its screen field holds the id that render, refreshView and the touch
     * logic switch on.
     */
    Nav cur = new Nav("home", null);
    Chats.Chat chat;
    // filter state
    double fMax, fMin; boolean fPhotos, fTrusted;
    String fCat = "", fSub = "", fSort = "new", fCity = "", fCur = "", fCond = "", fQ = "", fSc = "";

    // where we are — survives a theme-change recreate
    static Nav keepCur; static ArrayList<Nav> keepStack; static Chats.Chat keepChat;
    /**
     * With the activity handling configuration changes itself, a system dark-mode switch arrives
     * here. The activity is recreated only when the wanted mode differs from the one the palette
     * was built with; the navigation state is parked in the static keep fields first, so onCreate
     * of the new instance can pick it up.
     */
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        if (Ui.wantDark(this) != Ui.dark) { keepCur = cur; keepStack = stack; keepChat = chat; recreate(); }
    }

    /**
     * Saves the chosen mode, then either recreates the activity, because the palette and framework
     * theme are fixed in onCreate, or simply redraws the current screen when the effective mode
     * did not change.
     */
    void setThemeMode(String m) {
        Store.put("themeMode", m);                                       // remember across restarts
        if (Ui.wantDark(this) != Ui.dark) { keepCur = cur; keepStack = stack; keepChat = chat; recreate(); }
        else render();
    }

    /**
     * Order matters here. Store and Ui.mode run before setTheme, and setTheme runs before
     * super.onCreate, so the framework theme matches the mode. buildShell must finish before
     * render, because render reads the nav arrays, backBtn, title and sv that buildShell creates.
     */
    @Override protected void onCreate(Bundle b) {
        Store.init(this);
        Ui.mode(this);
        // pick the framework theme that matches the mode so default system widgets match
        setTheme(Ui.dark ? android.R.style.Theme_Material_NoActionBar
                             : android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(b);
        // Restores the screen, stack and open chat saved before a theme recreate, then clears the
        // statics so a later normal launch starts at home.
        if (keepCur != null) { cur = keepCur; stack = keepStack; chat = keepChat; keepCur = null; keepStack = null; keepChat = null; }
        Ui.dens = getResources().getDisplayMetrics().density;
        Store.init(this); Auth.load(); S.init(); Ui.theme(S.effCity()); S.loadFavs(); Migrate.run(this); sc = new Screens(this);

        // status bar follows the palette
        getWindow().setStatusBarColor(Ui.P);

        buildShell();

        // ad link opens an ad
        Intent in = getIntent();
        // A deep link path of the form "/ad/<id>" opens that ad directly. The length check rejects
        // a bare "/ad/" with no id.
        Uri d = in == null ? null : in.getData();
        if (d != null && d.getPath() != null && d.getPath().startsWith("/ad/") && d.getPath().length() > 4)
            cur = new Nav("ad", S.sid(d.getPath().substring(4)));

        render();
        Account.checkStatus(this);
        Ads.start(this, bannerSlot);  // the in-app ad banner
        Notify.schedule(this);
        Notify.setUid(this);
        Ver.check(this);
        Fcm.start(this);
        // The notification permission is requested at most once per install on Android 13 and
        // later. The flag is stored before the request, so a denial is not asked again.
        if (Build.VERSION.SDK_INT >= 33 && !Store.getB("asked", false)) {
            Store.putB("asked", true);
            try { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7); } catch (Throwable ignored) {}
        }
        checkUpdate(true);                  // offer a newer published build

        // The badge and the follow-up notice only apply to a signed-in user. The notice is delayed
        // by 2500 so it does not compete with the first render.
        if (Auth.in()) { startBadge(); Bg.later(new Runnable(){public void run(){Account.waNotice(MainAct.this);}}, 2500); }  // unread-message dot, refreshed while idle
        // Loads the shared reference data after the first frame. The screen is redrawn only if it
        // is still home or cats, so other screens are not reset under the user.
        Bg.run(new Bg.Work<Boolean>() {
            public Boolean run() throws Exception { S.loadCats(); S.loadCities(); S.loadCCs(); Rate.loadTrusted(); Promo.load(); return true; }
        }, new Bg.Ok<Boolean>() { public void ok(Boolean b) { if (cur.screen.equals("cats") || cur.screen.equals("home")) render(); } }, null);
    }

    /**
     * Creates the view tree once, top to bottom: header, separator, content host, banner slot,
     * chat composer, emoji panel, nav bar. The order in which rows are added to root is their
     * vertical order on screen.
     */
    void buildShell() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); Ui.rtl(root); root.setBackgroundColor(Ui.BG);

        // The top padding of 10 here is rebuilt in the insets listener as 10 plus the status-bar
        // inset. The two values must stay in step.
        header = Ui.row(this); header.setBackgroundColor(Ui.P); header.setPadding(Ui.dp(8), Ui.dp(10), Ui.dp(8), Ui.dp(10));
        backBtn = Ui.tv(this, "›", 26, 0xFFFFFFFF, true);
        backBtn.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        backBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goBack(); } });
        header.addView(backBtn);
        title = Ui.tv(this, "سوق الريف", 18, 0xFFFFFFFF, true);
        header.addView(title, Ui.lpw(1));
        TextView themeBtn = Ui.tv(this, Ui.dark ? "☀️" : "🌙", 20, 0xFFFFFFFF, true);
        themeBtn.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        themeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setThemeMode(Ui.dark ? "light" : "dark"); } });
        // share the app
        TextView shareBtn = Ui.tv(this, "📤", 20, 0xFFFFFFFF, true);
        shareBtn.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        shareBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            sc.share("حمّل تطبيق سوق الريف للبيع والشراء في المنطقة:\nhttps://app.example/dl/app.apk");
        }});
        header.addView(shareBtn); header.addView(themeBtn);
        root.addView(header, Ui.lp(-1, -2));
        if (Demo.NEWD) { View divider = new View(this); divider.setBackgroundColor(Ui.INK); root.addView(divider, Ui.lp(-1, Ui.dp(2))); }

        // content host: scroll view + pull-to-refresh indicator above it
        host = new FrameLayout(this);
        ptr = Ui.tv(this, "↓ اسحب للتحديث", 13, Ui.M, false);
        ptr.setGravity(Gravity.CENTER); ptr.setVisibility(View.INVISIBLE);
        host.addView(ptr, new FrameLayout.LayoutParams(-1, Ui.dp(48), Gravity.TOP));
        // Pull-to-refresh is added on top of normal scrolling. y0 is the start Y of a possible
        // pull, or -1 when no pull can start. pulling marks that this view has taken the gesture.
        sv = new ScrollView(this) {
            float y0 = -1; boolean pulling = false;
            // New-ad and chat screens are excluded, so a downward drag there only scrolls.
            boolean allowed() { String s = cur.screen; return !s.equals("new") && !s.equals("chat"); }
            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                // A pull can only begin if the touch went down while the list was at its top.
                // Otherwise y0 is -1 and the MOVE branches below never match.
                if (e.getAction() == MotionEvent.ACTION_DOWN) { y0 = getScrollY() == 0 ? e.getY() : -1; pulling = false; }
                else if (e.getAction() == MotionEvent.ACTION_MOVE && y0 >= 0 && !pulling && (e.getY() - y0) < -Ui.dp(6)) { y0 = -1; } // scrolling list — let the ScrollView keep it
                else if (e.getAction() == MotionEvent.ACTION_MOVE && y0 >= 0 && !pulling && allowed() && getScrollY() == 0 && (e.getY() - y0) > Ui.dp(6)) { pulling = true; y0 = e.getY() - Ui.dp(6); return true; } // at top + pulling down → take it, no scroll jump
                // Returning true in the branch above steals the gesture from child views, so
                // buttons under the finger stop receiving it once a pull is recognised.
                return super.onInterceptTouchEvent(e);
            }
            @Override public boolean onTouchEvent(MotionEvent e) {
                // Repeats the start and threshold checks for touches that reach the ScrollView
                // itself, when no child consumed the DOWN event, so intercept was not involved.
                if (e.getAction() == MotionEvent.ACTION_DOWN && !pulling) { y0 = getScrollY() == 0 ? e.getY() : -1; }
                else if (e.getAction() == MotionEvent.ACTION_MOVE && y0 >= 0 && !pulling) {
                    if ((e.getY() - y0) < -Ui.dp(6)) y0 = -1;                                                 // scrolling up — treat as a scroll, not a pull
                    else if (allowed() && getScrollY() == 0 && (e.getY() - y0) > Ui.dp(6)) { pulling = true; y0 = e.getY() - Ui.dp(6); }
                }
                // The drag distance is halved and capped at Ui.dp(90). Because y0 was moved to
                // Ui.dp(6) above the point where the pull started, d starts at Ui.dp(3) and does
                // not jump. To reach the Ui.dp(60) release threshold, the finger must travel
                // Ui.dp(114) past the start of the pull.
                if (pulling) {
                    float d = Math.max(0, (e.getY() - y0) / 2f), max = Ui.dp(90);
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        d = Math.min(d, max); View c = getChildAt(0); if (c != null) c.setTranslationY(d);
                        ptr.setVisibility(View.VISIBLE); ptr.setText(d >= Ui.dp(60) ? "↑ أفلت للتحديث" : "↓ اسحب للتحديث");
                    } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Only a finger lift past the threshold refreshes. A CANCEL, or a lift
                        // short of Ui.dp(60), just springs the content back.
                        boolean fire = e.getAction() == MotionEvent.ACTION_UP && Math.min(d, max) >= Ui.dp(60);
                        View c = getChildAt(0); if (c != null) c.animate().translationY(0).setDuration(150).start();
                        ptr.setVisibility(View.INVISIBLE); pulling = false; y0 = -1;
                        if (fire) refreshView();
                    }
                    return true;
                }
                return super.onTouchEvent(e);
            }
        };
        // Lets the single content column fill the viewport, so short screens can still be pulled
        // from anywhere.
        sv.setFillViewport(true);
        host.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        // Weight 1 with zero height gives the host all vertical space left after the fixed-height
        // rows.
        root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));

        // in-app ad banner — a slot under the content, above the nav
        bannerSlot = Ui.col(this);
        root.addView(bannerSlot, Ui.mar(Ui.lp(-1, -2), 0, 6, 0, 12));

        // bottom nav — 5 buttons with icons; "أضف إعلان" is the centre one
        navBar = Ui.row(this); navBar.setGravity(Gravity.CENTER);
        // rounded bar — card-coloured with a rounded top
        GradientDrawable nbg = new GradientDrawable(); nbg.setColor(Ui.CARD);
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
        // Only the two top corners are rounded.
        float nr = Ui.dp(22); nbg.setCornerRadii(new float[]{nr, nr, nr, nr, 0, 0, 0, 0});
        nbg.setStroke(Ui.dp(Demo.NEWD ? 2 : 1), Ui.B); navBar.setBackground(nbg);
        navBar.setElevation(Ui.dp(8));
        navBar.setPadding(Ui.dp(6), Ui.dp(3), Ui.dp(6), Ui.dp(3));
        // (screen, label); the icons are drawn by NavIcon
        String[][] nav = {{"home", "الرئيسية"}, {"inbox", "الرسائل"}, {"new", "أضف إعلان"}, {"favs", "المفضلة"}, {"me", "حسابي"}};
        navBtns = new TextView[5]; navIc = new NavIcon[5]; navPill = new FrameLayout[5];
        for (int i = 0; i < 5; i++) {
            final String screen = nav[i][0];
            LinearLayout cell = Ui.col(this); cell.setGravity(Gravity.CENTER);
            // icon on a pill, label under it; the centre one has a filled pill
            final FrameLayout pill = new FrameLayout(this);
            final NavIcon ic = new NavIcon(this, i);
            // The centre button keeps a filled pill and a white icon in every state. render never
            // recolours its icon.
            if (i == 2) {
                pill.setBackground(Ui.box(Ui.O, 999, 0));
                pill.addView(ic, new FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26), Gravity.CENTER));
                ic.set(0xFFFFFFFF, true);
                cell.addView(pill, Ui.lp(Ui.dp(48), Ui.dp(34)));
            } else {
                pill.addView(ic, new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
                cell.addView(pill, Ui.lp(Ui.dp(56), Ui.dp(28)));
                // The unread badge lives only on the inbox pill. updateBadge returns early while
                // it has not been created yet.
                if (i == 1) {   // unread-message dot on Inbox
                    badge = Ui.tv(this, "", 10, 0xFFFFFFFF, true);
                    badge.setGravity(Gravity.CENTER); badge.setBackground(Ui.box(Ui.R, 999, 0));
                    badge.setMinWidth(Ui.dp(16)); badge.setPadding(Ui.dp(4), 0, Ui.dp(4), 0); badge.setVisibility(View.GONE);
                    pill.addView(badge, new FrameLayout.LayoutParams(-2, Ui.dp(16), Gravity.END | Gravity.TOP));
                    ((FrameLayout.LayoutParams) badge.getLayoutParams()).setMargins(Ui.dp(6), 0, Ui.dp(6), 0);
                }
            }
            TextView tx = Ui.tv(this, nav[i][1], 10, Ui.M, false);
            tx.setGravity(Gravity.CENTER); tx.setSingleLine(true);
            cell.addView(tx, Ui.mar(Ui.lp(-2, -2), 0, 1, 0, 0));
            // The centre button uses go, so "new" is pushed on the stack and back returns to the
            // prior screen. The other four use tab, which starts a fresh stack.
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (screen.equals("new")) go("new", null); else tab(screen); } });
            navBar.addView(cell, Ui.lpw(1));
            navBtns[i] = tx; navIc[i] = ic; navPill[i] = pill;
        }

        // chat composer — replaces the nav bar while a chat is open
        chatBar = Ui.row(this); chatBar.setBackgroundColor(Ui.CARD);
        chatBar.setPadding(Ui.dp(8), Ui.dp(6), Ui.dp(8), Ui.dp(6));
        chatIn = Ui.edit(this, "اكتب رسالة…", InputType.TYPE_CLASS_TEXT);
        // Caps a chat message at 800 characters while typing.
        chatIn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)});
        chatBar.addView(chatIn, Ui.lpw(1));
        chatEmoBtn = Ui.tv(this, "😊", 22, Ui.T, false);
        chatEmoBtn.setGravity(Gravity.CENTER);
        chatImgBtn = Ui.tv(this, "📷", 22, Ui.T, false);
        chatImgBtn.setGravity(Gravity.CENTER);
        chatBar.addView(chatEmoBtn, Ui.mar(Ui.lp(Ui.dp(40), Ui.dp(44)), 4, 0, 0, 0));
        chatBar.addView(chatImgBtn, Ui.mar(Ui.lp(Ui.dp(40), Ui.dp(44)), 0, 0, 0, 0));
        // the composer's send button
        chatSendBtn = Ui.tv(this, "➤", 22, 0xFFFFFFFF, true);
        chatSendBtn.setGravity(Gravity.CENTER);
        chatSendBtn.setBackground(Ui.box(Ui.P, 22, 0));
        chatBar.addView(chatSendBtn, Ui.mar(Ui.lp(Ui.dp(44), Ui.dp(44)), 6, 0, 0, 0));
        // Hidden until chatMode(true). When visible, it takes the nav bar's place in the layout.
        chatBar.setVisibility(View.GONE);
        root.addView(chatBar, Ui.lp(-1, -2));
        // emoji panel slot — sits between the text row and the (hidden) nav
        emoPanel = new FrameLayout(this); emoPanel.setBackgroundColor(Ui.CARD);
        emoPanel.setVisibility(View.GONE);
        root.addView(emoPanel, Ui.lp(-1, Ui.dp(260)));
        // tapping or focusing the input hides the emoji panel
        chatIn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { emoPanel.setVisibility(View.GONE); } });
        chatIn.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { if (f) emoPanel.setVisibility(View.GONE); } });
        root.addView(navBar, Ui.lp(-1, -2));
        setContentView(root);

        // pad for the system bars
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                // The bottom inset is applied to root, so the composer and the nav clear the
                // navigation bar. The top inset goes into the header's padding, so the header
                // colour runs under the status bar.
                root.setPadding(ins.getSystemWindowInsetLeft(), 0, ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
                header.setPadding(Ui.dp(8), Ui.dp(10) + ins.getSystemWindowInsetTop(), Ui.dp(8), Ui.dp(10));
                return ins;
            }
        });
        // Triggers the listener above right away instead of waiting for the next insets dispatch.
        root.requestApplyInsets();

        // On Android 13 and later, predictive back is routed into onBackPressed, so the
        // emoji-panel and stack handling below applies there too.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new OnBackInvokedCallback() { public void onBackInvoked() { onBackPressed(); } });
    }

    // ---- nav ----------------------------------------------------------------
    void go(String screen, String arg) {
        // Saves the scroll offset on the screen being left before pushing it. goBack restores that
        // offset.
        cur.scrollY = sv.getScrollY(); stack.add(cur); cur = new Nav(screen, arg); render();
    }
    void tab(String screen) {
        // reset the Me filter
        if (screen.equals("me")) Account.meFilter = "";
        // Clears the stack, so a tab switch leaves no history and the back button hides.
        stack.clear(); cur = new Nav(screen, null); render();
    }
    void goBack() {
        // With no history, back leads to home. On home itself this does nothing; onBackPressed
        // handles that case separately.
        if (stack.isEmpty()) { if (!cur.screen.equals("home")) tab("home"); return; }
        // render scrolls to 0, so the saved offset is restored after rendering: once when the view
        // posts its next frame, and again after 250 for content that lays out late.
        cur = stack.remove(stack.size() - 1); final int y = cur.scrollY; render();
        sv.post(new Runnable() { public void run() { sv.scrollTo(0, y); } });
        Bg.later(new Runnable(){public void run(){sv.scrollTo(0,y);}}, 250);  // again after a late layout pass
    }

    @Override public void onBackPressed() {
        if (emoPanel != null && emoPanel.getVisibility() == View.VISIBLE) { emoPanel.setVisibility(View.GONE); return; }   // close the open panel, don't navigate
        // Only at the root home screen does back go to the framework, which finishes the activity.
        // Every other state navigates inside the app.
        if (stack.isEmpty() && cur.screen.equals("home")) { super.onBackPressed(); }
        else goBack();
    }

    // pull-to-refresh: drop only this screen's cache so the reload is live,
    // then re-render it.
    void refreshView() {
        // Each screen maps to its own cache. For example, "seller" drops the entry for the seller
        // id in cur.arg, while "me" drops the signed-in user's entry. Screens not listed here are
        // simply redrawn.
        String s = cur.screen;
        if (s.equals("home") || s.equals("search") || s.equals("cats")) S.invalidateFeed();
        else if (s.equals("list")) S.catData.remove(cur.arg);
        else if (s.equals("seller") || s.equals("me")) S.selData.remove(s.equals("me") ? Auth.uid() : cur.arg);
        else if (s.equals("pharm")) S.pharm = null;
        else if (s.equals("ad")) S.cache.remove(cur.arg);
        Ui.toast(this, "جاري التحديث…");
        render();
    }

    void applyTheme() {
        // Reapplies the primary colour to the views that were coloured when the shell was built.
        getWindow().setStatusBarColor(Ui.P);
        if (header != null) header.setBackgroundColor(Ui.P);
        if (chatSendBtn != null) chatSendBtn.setBackground(Ui.box(Ui.P, 22, 0));
    }
    void render() {
        // colour the bottom nav around the current screen
        String[] ids = {"home", "inbox", "new", "favs", "me"};
        // Side buttons get the primary colour, a tinted pill and a bold label when active. The
        // centre pill is reset to its fixed fill on every pass.
        for (int i = 0; i < navBtns.length; i++) {
            boolean on = cur.screen.equals(ids[i]);
            navBtns[i].setTextColor(on ? Ui.P : Ui.M);
            navBtns[i].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            // side buttons: pill + coloured icon when active; the centre always keeps its filled pill
            if (i != 2) {
                navIc[i].set(on ? Ui.P : Ui.M, on);
                navPill[i].setBackground(on ? Ui.box(Ui.PL, 999, 0) : null);
            } else navPill[i].setBackground(Ui.box(Ui.O, 999, 0));
        }
        // Every render replaces the page, so any running chat poll is stopped here, and the chat
        // screen starts it again if needed.
        Chats.stopPoll();                           // the page is being torn down; a live-chat poll shouldn't keep ticking behind it
        if (!cur.screen.equals("chat")) chatMode(false);  // reveal the nav bar for any non-chat page
        backBtn.setVisibility(stack.isEmpty() ? View.GONE : View.VISIBLE);
        title.setText("سوق الريف");

        // A new column replaces the old page each time, so state held by the previous screen's
        // views is dropped. setMinimumHeight(1) keeps it measurable when a screen adds nothing.
        sv.removeAllViews();
        LinearLayout col = Ui.col(this); col.setMinimumHeight(1);
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        sv.scrollTo(0, 0);
        // Any failure while building a screen is caught and replaced with a placeholder, so the
        // shell stays usable and the user can go back.
        try { sc.show(cur, col); }
        catch (Throwable t) { col.removeAllViews(); col.addView(sc.empty("⚠️ تعذّر عرض الصفحة")); }
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Uri d = i == null ? null : i.getData();
        // A link arriving while the app is running replaces the whole history with that ad, unlike
        // the launch path, which keeps a restored stack.
        if (d != null && d.getPath() != null && d.getPath().startsWith("/ad/") && d.getPath().length() > 4) {
            stack.clear(); cur = new Nav("ad", S.sid(d.getPath().substring(4))); render();
        }
    }

    /**
     * Every activity result is forwarded to Screens, which started the request.
     */
    @Override protected void onActivityResult(int rc, int res, Intent d) { sc.onResult(rc, res, d); }
    /** A recreated activity starts its own badge timer, so this one's stops with it. */
    @Override protected void onDestroy() { super.onDestroy(); if (badgeTick != null) Bg.UI.removeCallbacks(badgeTick); }

    // whether the given screen is still the current one
    boolean still(Nav n) { return cur == n; }

    // ---- chat mode: composer swaps in for the nav bar --------------------------
    void chatMode(boolean on) { chatBar.setVisibility(on ? View.VISIBLE : View.GONE); if (!on) emoPanel.setVisibility(View.GONE); navBar.setVisibility(on ? View.GONE : View.VISIBLE); bannerSlot.setVisibility(on ? View.GONE : View.VISIBLE); }
    EditText chatInput() { return chatIn; }
    void chatSend(View.OnClickListener l) { chatSendBtn.setOnClickListener(l); }
    void chatEmo(View.OnClickListener l) { chatEmoBtn.setOnClickListener(l); }
    void chatImg(View.OnClickListener l) { chatImgBtn.setOnClickListener(l); }
    /**
     * Posted so it runs after the new messages are laid out. Otherwise the scroll would stop at
     * the old bottom.
     */
    void scrollEnd() { sv.post(new Runnable() { public void run() { sv.fullScroll(ScrollView.FOCUS_DOWN); } }); }

    /**
     * The count is capped for display: 5 shows "5", 120 shows "99+", and 0 hides the dot.
     */
    void updateBadge() { if (badge == null) return; badge.setVisibility(Chats.unread > 0 ? View.VISIBLE : View.GONE); badge.setText(Chats.unread > 99 ? "99+" : String.valueOf(Chats.unread)); }
    void startBadge() {
        // Guards against a second timer when this is called more than once.
        if (badgeTick != null) return;
        badgeTick = new Runnable() { public void run() {
            // Skipped while a chat is open, since that screen keeps its own poll. When the inbox
            // is showing, the list is redrawn with the fresh data.
            if (Auth.in() && !cur.screen.equals("chat"))
                Bg.run(new Bg.Work<Boolean>() {
                    public Boolean run() throws Exception { Chats.load(true); return true; } },
                    new Bg.Ok<Boolean>() { public void ok(Boolean b) { updateBadge(); if (cur.screen.equals("inbox")) render(); } }, null);
            // Reschedules itself with 20 * 60_000, after a first run at 4000. Once started, the
            // tick keeps repeating until onDestroy removes it.
            Bg.later(badgeTick, 20 * 60_000);
        } };
        Bg.later(badgeTick, 4000);
    }

    // ---- in-app update ---------------------------------------------------------
    boolean updBusy;
    // Pull the published version manifest and offer an update when a newer build
    // exists (versionCode > this build's APPV). A failed check is silent and, if it
    // was the start-of-session attempt, retried once after a short delay.
    void checkUpdate(final boolean retry) {
        if (Demo.ON) return;   // the demo build never self-updates
        Bg.run(new Bg.Work<String>() {
            public String run() throws Exception {
                HttpURLConnection c = (HttpURLConnection)new URL(Fs.url("https://app.example/version.txt")).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                return Fs.readAll(c.getInputStream());
            }
        }, new Bg.Ok<String>() { public void ok(String t) {
            // The manifest is plain text with lines such as "version: 140" and "min: 120". A
            // missing line reads as 0. With APPV 131, those values give an optional update. A min
            // of 135 would make it required.
            Matcher ver = Pattern.compile("(?m)^version:\\s*(\\d+)").matcher(t);
            Matcher min = Pattern.compile("(?m)^min:\\s*(\\d+)").matcher(t);
            // This local sv shadows the ScrollView field of the same name inside the callback.
            int sv = ver.find() ? Integer.parseInt(ver.group(1)) : 0, sm = min.find() ? Integer.parseInt(min.group(1)) : 0;
            outdated = sv > APPV || sm > APPV;
            if (sv > APPV || sm > APPV) showUpdate(sm > APPV);
        } }, new Bg.Fail() { public void err(Exception e) {
            if (retry) Bg.later(new Runnable() { public void run() { checkUpdate(false); } }, 8000);
        } });
    }
    /**
     * Both the finished file and the partial download live in this one cache subfolder. That keeps
     * the rename in startUpd on a single filesystem.
     */
    File updFile() { File d = new File(getCacheDir(), "update"); d.mkdirs(); return new File(d, "update.apk"); }
    // never hand a tampered/wrong APK to the installer: it must be this same
    // package and signed with this same key (null when it's safe to install)
    String updCheck(File f) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the package metadata and signatures from the archive itself. It returns null
            // when the file is not a readable package.
            PackageInfo a = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (a == null) return "ملف التحديث تالف";
            if (!getPackageName().equals(a.packageName)) return "ملف التحديث لتطبيق آخر";
            // Refuses a file that is not strictly newer than APPV, so a stale cached download is
            // never reinstalled.
            if (a.versionCode <= APPV) return "نسخة الملف ليست أحدث من نسختك";
            PackageInfo b = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (a.signatures == null || a.signatures.length == 0 || b.signatures == null
                    || !a.signatures[0].equals(b.signatures[0])) return "توقيع الملف لا يطابق التطبيق";
            return null;
        } catch (Exception e) { return "تعذّر فحص الملف"; }
    }
    void installUpd(File f) {
        try {
            // Android 8+ gates installing from an app behind a per-app permission
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "فعّل «السماح من هذا المصدر» ثم ارجع واضغط تحديث", Toast.LENGTH_LONG).show();
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {   // cache → content:// via our provider
                i.setDataAndType(Uri.parse("content://" + ShareProv.AUTH + "/update.apk"), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) { openSite(); }
    }
    void openSite() { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/"))); } catch (Exception e) {} }
    void startUpd(final boolean hard) {
        if (updBusy) return;
        final File f = updFile();
        // A cached file over 1,000,000 bytes that still passes updCheck is installed without
        // downloading again. A required update reopens its dialog behind the installer, so
        // cancelling the install cannot dismiss it.
        if (f.exists() && f.length() > 1_000_000 && updCheck(f) == null) { installUpd(f); if (hard) showUpdate(true); return; }   // already fetched & verified
        updBusy = true;
        LinearLayout col = Ui.col(this); col.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(8));
        final ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); pb.setMax(100);
        final TextView tx = Ui.tv(this, "جاري تحميل التحديث… 0%", 14, Ui.T, false);
        col.addView(tx); col.addView(pb, Ui.mar(Ui.lp(-1, -2), 0, 10, 0, 0));
        // Cannot be cancelled, so the download cannot be left running without its progress view.
        final AlertDialog dl = new AlertDialog.Builder(this, Ui.dlgTheme()).setTitle("تحديث سوق الريف").setView(col).setCancelable(false).create();
        dl.show();
        Bg.run(new Bg.Work<String>() {   // null = ready; else a reason
            public String run() throws Exception {
                HttpURLConnection c = (HttpURLConnection)new URL(Fs.url(APK_URL + "?t=" + System.currentTimeMillis())).openConnection();   // t= bypasses cached copies
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                if (c.getResponseCode() != 200) return "تعذّر الوصول لملف التحديث";
                // This is -1 when the server does not send a length. The progress then stays at
                // 0%, and the completeness check below is skipped.
                long len = c.getContentLength();
                // 60 MiB, which is 62,914,560 bytes. It is checked after every chunk, so a stream
                // past the cap is cut off and deleted.
                long cap = 60L * 1024 * 1024;                            // refuse an oversized download
                File tmp = new File(f.getParentFile(), "update.part");   // download here; promote only if complete
                InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(tmp);
                byte[] buf = new byte[32768]; int n; long read = 0; int pct = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n); read += n;
                    if (read > cap) { out.close(); in.close(); tmp.delete(); return "الملف كبير بشكل غير متوقع"; }
                    // The percentage is recomputed per 32 KB chunk, but the UI is updated only
                    // when the whole number changes, which is at most 101 times. For example,
                    // 2,500,000 of 5,000,000 bytes gives 50.
                    int p = len > 0 ? (int)(read * 100 / len) : 0;
                    if (p != pct) { pct = p; final int pp = p; runOnUiThread(new Runnable() { public void run() { pb.setProgress(pp); tx.setText("جاري تحميل التحديث… " + pp + "%"); } }); }
                }
                out.close(); in.close();
                // A transfer shorter than the advertised length is treated as interrupted and
                // removed rather than renamed.
                if (len > 0 && tmp.length() != len) { tmp.delete(); return "انقطع التحميل، حاول مجدداً"; }
                if (f.exists()) f.delete();
                if (!tmp.renameTo(f)) return "تعذّر حفظ الملف";          // only a fully-downloaded file is ever promoted
                String bad = updCheck(f); if (bad != null) { f.delete(); return bad; }   // a file that fails the check is discarded
                return null;
            }
        }, new Bg.Ok<String>() { public void ok(String err) {
            // Clears the busy flag and closes the progress dialog on every outcome. On failure,
            // the update dialog is shown again so the user can retry.
            updBusy = false; try { dl.dismiss(); } catch (Exception e) {}
            if (err == null) installUpd(f);
            else { Toast.makeText(MainAct.this, err, Toast.LENGTH_LONG).show(); showUpdate(hard); }
        } }, new Bg.Fail() { public void err(Exception e) {
            updBusy = false; try { dl.dismiss(); } catch (Exception e2) {}
            Toast.makeText(MainAct.this, "تعذّر تحميل التحديث، تأكد من الاتصال", Toast.LENGTH_LONG).show(); showUpdate(hard);
        } });
    }
    /**
     * A required update has no "later" button and cannot be cancelled, so the only ways out are
     * updating or opening the site.
     */
    void showUpdate(final boolean hard) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, Ui.dlgTheme())
            .setTitle(hard ? "تحديث مطلوب" : "يتوفر تحديث جديد")
            .setMessage(hard ? "هذه النسخة لم تعد مدعومة، حدّث التطبيق الآن (حوالي 5 ميغا)." : "نسخة أحدث من سوق الريف جاهزة (أمان وتحسينات). يتم التحميل والتثبيت من داخل التطبيق.")
            .setPositiveButton("تحديث الآن", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { startUpd(hard); } })
            .setNeutralButton("فتح الموقع", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { openSite(); } });
        if (hard) b.setCancelable(false); else b.setNegativeButton("لاحقاً", null);
        b.show();
    }

    /**
     * One screen on the back stack: screen is the screen id, arg its optional argument, and scrollY
     * the scroll offset saved by go.
     */
    static class Nav { String screen, arg; int scrollY;
        Nav(String screen, String arg) { this.screen = screen; this.arg = arg; } }
    // bottom nav
    TextView[] navBtns;                 // nav = home / inbox / new / favs / me
    NavIcon[] navIc; FrameLayout[] navPill;
}
