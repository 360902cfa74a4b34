/*
 * Builds the app's look: a mutable static palette, a dp scale, and factory methods that return
 * styled, right-to-left views, backgrounds and dialogs. mode() picks light or dark surface colors
 * from the stored theme setting. theme() then loads a town's primary, accent and light colors and
 * adjusts them for dark mode and the Demo.NEWD style; it reads dark, CARD and INK, so mode() must
 * run first. Each factory reads the palette when it is called, so views built earlier keep their
 * old colors until rebuilt. Custom pieces include a drawn seal, a row that shrinks a name beside
 * fixed badges, a divider drawable, a bottom-sheet dialog and a timed auto-scroller.
 */
package com.obvirel.haysh.n;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

// Shared UI toolkit.
public class Ui {

    // Fixed green, red and white (the white carries no alpha).
    static final int G = 0xFF16A34A, R = 0xFFDC2626, W = 0x00FFFFFF;

    /**
     * Theme colors rewritten by theme(): primary, accent, light fill and light border; the initial
     * values match the first THEMES row.
     */
    static int P = 0xFF0F766E, O = 0xFFF97316, PL = 0xFFE0F2F1, PLB = 0xFF99F6E4;
    /**
     * Surface colors rewritten by mode(): screen background, text, muted text and borders; the
     * initial values are the light set.
     */
    static int BG = 0xFFF3F5F6, T = 0xFF1F2937, M = 0xFF6B7280, B = 0xFFE5E7EB;
    /**
     * CARD replaces Color.WHITE fills in box(), sticker() and btn() so white surfaces follow dark
     * mode; INK and SHADOW are the outline and hard-shadow colors of the Demo.NEWD style.
     */
    static int CARD = 0xFFFFFFFF, INK = 0xFF111111, SHADOW = 0xFF111111;
    static boolean dark = false;
    /**
     * Pixels per dp used by dp(); it stays 2 until something assigns it, so dp(10) is 20 px by
     * default.
     */
    static float dens = 2;

    /**
     * Ignores the context and reads the stored themeMode; only the exact value "dark" turns dark
     * mode on, and a missing value counts as light.
     */
    static boolean wantDark(Context c) {
        return Store.get("themeMode", "light").equals("dark");
    }

    /**
     * Call before theme(), whose dark-mode blending uses the CARD and INK chosen here.
     */
    static void mode(Context c) {
        dark = wantDark(c);
        if (dark) {
            BG = 0xFF0F1215;
            CARD = 0xFF1B2026;
            T = 0xFFE8EAED;
            M = 0xFF9AA4AF;
            B = 0xFF2E353D;
        } else {
            BG = 0xFFF3F5F6;
            CARD = 0xFFFFFFFF;
            T = 0xFF1F2937;
            M = 0xFF6B7280;
            B = 0xFFE5E7EB;
        }
        // INK and SHADOW are reset on every call so an earlier dark Demo.NEWD pass does not leave
        // light ink behind after switching to light.
        INK = 0xFF111111;
        SHADOW = 0xFF111111;
        // In the Demo.NEWD style the light surface turns white with black text and borders, while
        // the dark one gets lighter greys, light borders and light ink over a black shadow.
        if (Demo.NEWD && !dark) {
            BG = 0xFFFFFFFF; T = 0xFF111111; M = 0xFF555555; B = 0xFF111111;
        }
        if (Demo.NEWD && dark) {
            BG = 0xFF1E2126; CARD = 0xFF2B2F36; T = 0xFFF5F5F5; M = 0xFFB0B6BD; B = 0xFFE8EAED; INK = 0xFFE8EAED; SHADOW = 0xFF000000;
        }
    }

    /**
     * Blends each RGB channel w of the way from color from to color to, drops both alphas and
     * returns an opaque color; mix(0xFF000000, 0xFFFFFFFF, 0.25f) gives channels round(63.75) =
     * 64, so 0xFF404040.
     */
    static int mix(int from, int to, float w) {
        int r = Math.round(Color.red(from) * (1 - w) + Color.red(to) * w), g = Math.round(Color.green(from) * (1 - w) + Color.green(to) * w), b = Math.round(Color.blue(from) * (1 - w) + Color.blue(to) * w);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Rounds to the nearest pixel, so with dens 2 a call of dp(0.8f) gives round(1.6) = 2.
     */
    static int dp(float v) {
        return Math.round(v * dens);
    }

    /**
     * Expects six hex digits of RGB and ORs in full alpha, so "0F766E" becomes 0xFF0F766E; non-hex
     * text throws NumberFormatException.
     */
    static int hex(String s) {
        return 0xFF000000 | Integer.parseInt(s, 16);
    }

    /**
     * Each row holds a town name followed by primary, accent, light fill and light border as RGB
     * hex, the order theme() assigns to P, O, PL and PLB.
     */
    static final String[][] THEMES = {
            {"حيش", "0F766E", "F97316", "E0F2F1", "99F6E4"}, // teal + orange
            {"كفر سجنة", "1D4ED8", "B45309", "DBEAFE", "93C5FD"}, // royal blue + copper
            {"كفرنبل", "B45309", "0F766E", "FEF3C7", "FCD34D"}, // amber + deep teal
            {"معرة النعمان", "7C3AED", "BE185D", "EDE9FE", "C4B5FD"}, // purple + magenta
            {"حاس", "BE123C", "1D4ED8", "FFE4E6", "FDA4AF"}, // rose + cobalt
            {"بابولين", "15803D", "9A3412", "DCFCE7", "86EFAC"}, // forest + burnt orange
            {"موقة", "0E7490", "A21CAF", "CFFAFE", "67E8F9"}, // cyan + fuchsia
            {"خان شيخون", "9A3412", "0E7490", "FFEDD5", "FDBA74"}, // terracotta + turquoise
            {"معرة حرمة", "4D7C0F", "7C3AED", "ECFCCB", "BEF264"}, // olive + indigo
            {"كفروما", "A21CAF", "15803D", "FAE8FF", "F0ABFC"}, // magenta + mint green
            {"التح", "0369A1", "BE123C", "E0F2FE", "7DD3FC"}, // steel blue + ruby
            {"الهبيط", "475569", "B45309", "E2E8F0", "CBD5E1"}, // slate + warm amber
    };

    // Extra palettes for towns not listed above. Picked deterministic from the name string
    // so the same town always maps to the same colors.
    static final String[][] SPARE = {
            {"B91C1C", "0F766E", "FEE2E2", "FCA5A5"}, // crimson + teal
            {"4338CA", "B45309", "E0E7FF", "A5B4FC"}, // indigo + copper
            {"047857", "9D174D", "D1FAE5", "6EE7B7"}, // emerald + rosy wine
            {"C2410C", "1D4ED8", "FFEDD5", "FDBA74"}, // burnt sienna + blue
            {"1E40AF", "A16207", "DBEAFE", "93C5FD"}, // navy + saffron
            {"86198F", "0F766E", "FAE8FF", "F0ABFC"}, // plum + green
            {"854D0E", "0369A1", "FEF9C3", "FDE047"}, // deep gold + sky blue
            {"115E59", "BE123C", "CCFBF1", "5EEAD4"}, // deep jade + crimson
    };

    // The four base colors for a town: its listed palette, a spare one picked by name,
    // or the first palette when no town (or "other") is given.
    static String[] themeFor(String town) {
        // Exact string match against listed names comes first; a null town never matches here
        // because equals(null) is false, so it falls through to the check below.
        for (String[] t : THEMES) {
            if (t[0].equals(town)) {
                return new String[]{t[1], t[2], t[3], t[4]};
            }
        }
        if (town == null || town.length() == 0 || town.equals("أخرى")) {
            String[] fb = THEMES[0];
            return new String[]{fb[1], fb[2], fb[3], fb[4]};
        }
        // The index depends only on the name's hashCode, so a town keeps its spare palette across
        // runs; this SPARE row is returned directly rather than copied.
        return SPARE[Math.abs(town.hashCode()) % SPARE.length];
    }

    /**
     * Loads a town's palette into P, O, PL and PLB, then adapts it to the mode already set by
     * mode().
     */
    static void theme(String town) {
        String[] t = themeFor(town);
        P = hex(t[0]);
        O = hex(t[1]);
        PL = hex(t[2]);
        PLB = hex(t[3]);
        if (Demo.NEWD) {
            // Fixed accent; the light fill and border are derived from the primary color.
            O = 0xFFF3DC92;
            // In dark mode the primary is lightened first, then the fill is darkened from that
            // lightened value, and the border reuses the ink color.
            if (dark) {
                P = mix(P, 0xFFFFFFFF, 0.25f);
                PL = mix(P, 0xFF000000, 0.55f);
                PLB = INK;
            } else {
                // Fill sits 86% toward white; for teal 0xFF0F766E the channels become
                // round(221.4), round(235.82) and round(234.7), giving 0xFFDDECEB.
                PL = mix(P, 0xFFFFFFFF, 0.86f);
                PLB = 0xFF111111;
            }
            // Returning here skips the dark-mode blending below, which applies only to the older
            // style.
            return;
        }
        if (dark) {
            // Dark mode: brighten the theme so the buttons/borders glow on the dark surface.
            // Border blends the color toward the dark card rather than pure black.
            int pd = P;
            P = mix(pd, 0xFFFFFFFF, 0.22f);
            O = mix(O, 0xFFFFFFFF, 0.10f);
            PL = mix(pd, CARD, 0.78f);
            PLB = mix(pd, CARD, 0.55f);
        }
    }

    // Round every corner of a view (crops its background, shadows, and children).
    static void clip(View v, float rdp) {
        // The outline is recomputed from the view's current size whenever the framework asks, so
        // the rounding follows later resizes.
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(rdp));
            }
        });
        v.setClipToOutline(true);
    }

    /**
     * Radii are snapped: up to 8 becomes 999 dp, giving pill ends since the drawable caps the
     * radius at half the shorter side; up to 12 becomes 20 and up to 18 becomes 24, while 30 stays
     * 30.
     */
    static GradientDrawable box(int fill, int radiusDp, int strokeColor) {
        GradientDrawable bg = new GradientDrawable();
        float r = radiusDp;
        if (radiusDp <= 8) r = 999;
        else if (radiusDp <= 12) r = 20;
        else if (radiusDp <= 18) r = 24;
        // A Color.WHITE fill is replaced by CARD, so white boxes turn dark in dark mode.
        bg.setColor(fill == Color.WHITE ? CARD : fill);
        bg.setCornerRadius(dp(r));
        // A stroke color of 0 means no border; in the Demo.NEWD style any border becomes 2 dp of
        // INK, whatever color was passed.
        if (strokeColor != 0) {
            if (Demo.NEWD) bg.setStroke(dp(2), INK);
            else bg.setStroke(dp(1), strokeColor);
        }
        return bg;
    }

    // Demo: a hard ink drop-shadow offset behind a filled, ink-bordered shape (squishy stickers).
    static Drawable sticker(int fill, float radiusDp) {
        // White maps to CARD as in box(), but the radius is used as given, not snapped.
        int body = fill == Color.WHITE ? CARD : fill;
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(SHADOW); shadow.setCornerRadius(dp(radiusDp));
        GradientDrawable face = new GradientDrawable();
        face.setColor(body); face.setCornerRadius(dp(radiusDp));
        face.setStroke(dp(2), INK);
        // Layers draw in order: the shadow, inset 4 dp from left and top, sits under the face,
        // inset 4 dp from right and bottom, so a 4 dp ink band shows along the right and bottom
        // edges.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{shadow, face});
        ld.setLayerInset(0, dp(4), dp(4), 0, 0);
        ld.setLayerInset(1, 0, 0, dp(4), dp(4));
        return ld;
    }

    static void rtl(View v) {
        v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Text size is in sp; ANY_RTL runs the text right to left when it holds any strong
     * right-to-left character, and START gravity aligns it to that reading edge.
     */
    static TextView tv(Context context, String text, int sp, int color, boolean bold) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextDirection(TextView.TEXT_DIRECTION_ANY_RTL);
        t.setGravity(Gravity.START);
        return t;
    }

    static LinearLayout col(Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        rtl(l);
        return l;
    }

    /**
     * Horizontal row whose first child sits at the right edge, with children centered vertically.
     */
    static LinearLayout row(Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        rtl(l);
        return l;
    }

    /**
     * Takes pixels or the MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants, so callers convert
     * sizes with dp() themselves, as addTrusted does.
     */
    static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    // A LayoutParams shorthand (width 0, wrap, given weight).
    static LinearLayout.LayoutParams lpw(float weight) {
        // Zero width with a weight hands out leftover width in proportion to the weights when the
        // parent is a horizontal LinearLayout.
        return new LinearLayout.LayoutParams(0, -2, weight);
    }

    // Chain .setMargins onto a LayoutParams and return it.
    static LinearLayout.LayoutParams mar(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
        // Margins are given in dp and converted here, unlike the sizes passed to lp().
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    /**
     * Starts as a pill box bordered with B only when the fill is white; Demo.NEWD swaps in a
     * sticker and adds 4 dp of padding right and bottom, matching the shadow band, so the text
     * stays centered on the face.
     */
    static TextView btn(Context context, String text, int fill, int textColor, View.OnClickListener l) {
        TextView t = tv(context, text, 15, textColor, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(20), dp(12), dp(20), dp(12));
        t.setMinHeight(dp(48));
        t.setBackground(box(fill, 8, fill == Color.WHITE ? B : 0));
        if (Demo.NEWD) {
            t.setBackground(sticker(fill == Color.WHITE ? CARD : fill, 14));
            t.setPadding(dp(20), dp(12), dp(24), dp(16));
        }
        t.setOnClickListener(l);
        return t;
    }

    /**
     * A picked chip gets the primary fill and white text; an unpicked one gets the card fill,
     * normal text color and a B border, both pill-shaped.
     */
    static TextView chip(Context context, String text, boolean picked, View.OnClickListener l) {
        TextView t = tv(context, text, 13, picked ? Color.WHITE : T, false);
        t.setPadding(dp(14), dp(7), dp(14), dp(7));
        t.setGravity(Gravity.CENTER);
        t.setBackground(box(picked ? P : Color.WHITE, 8, picked ? P : B));
        t.setOnClickListener(l);
        return t;
    }

    /**
     * More than one line gives a top-aligned multi-line field with 20 dp corners and sentence
     * capitalization; otherwise a single-line pill at least 46 dp tall, padded 18 dp at the sides
     * to clear the rounded ends.
     */
    static EditText edit(Context context, String hint, int lines) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setTextSize(15);
        e.setTextColor(T);
        e.setTextDirection(TextView.TEXT_DIRECTION_ANY_RTL);
        e.setGravity(Gravity.START | (lines > 1 ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        e.setPadding(dp(lines > 1 ? 14 : 18), dp(10), dp(lines > 1 ? 14 : 18), dp(10));
        e.setBackground(box(Color.WHITE, lines > 1 ? 12 : 8, B));
        if (lines > 1) {
            e.setMinLines(lines);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            e.setSingleLine(true);
            e.setMinHeight(dp(46));
        }
        return e;
    }

    // A vertical gap of the given height between stacked sections.
    static View space(Context context, int heightDp) {
        // Width is a fixed 1 px; only the height matters inside a vertical column.
        View v = new View(context);
        v.setLayoutParams(lp(1, dp(heightDp)));
        return v;
    }

    /**
     * Full-width 1 dp rule in the border color read at creation time.
     */
    static View line(Context context) {
        View v = new View(context);
        v.setBackgroundColor(B);
        v.setLayoutParams(lp(-1, dp(1)));
        return v;
    }

    static TextView label(Context context, String text) {
        TextView t = tv(context, text, 13, M, true);
        t.setPadding(0, dp(10), 0, dp(4));
        return t;
    }

    // Pages a horizontal strip back and forth on a timer; pauses while it is being touched
    // and stops once the strip is detached.
    static void autoScroll(HorizontalScrollView hs) {
        // The tick is posted to the main looper because it reads and scrolls views.
        Handler h = new Handler(Looper.getMainLooper());
        // Single-element arrays let the runnable and listeners share mutable direction and hold
        // flags, since captured locals must be effectively final.
        int[] dir = {1};
        boolean[] hold = {false};
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // While a finger is down the tick only re-checks every 1.4 seconds instead of
                // scrolling.
                if (hold[0]) {
                    h.postDelayed(this, 1400);
                    return;
                }
                View strip = hs.getChildAt(0);
                // With no child the tick returns without rescheduling, ending the loop.
                if (strip == null) return;
                // target is the largest scroll offset; zero or less means the strip fits, so
                // nothing scrolls but the polling continues.
                int target = strip.getWidth() - hs.getWidth();
                if (target > 0) {
                    // Each move is three quarters of the visible width, but at least 120 dp.
                    int step = Math.max(hs.getWidth() * 3 / 4, dp(120));
                    int next = hs.getScrollX() + dir[0] * step;
                    // Trace with a 1000 px strip in a 400 px view: target 600, step 300; from 0 it
                    // goes to 300, then next reaches 600, so it scrolls to the end and turns back,
                    // then 300, then 0, where direction flips forward.
                    if (next >= target) {
                        dir[0] = -1;
                    } else {
                        target = next;
                    }
                    if (target <= 0) {
                        dir[0] = 1;
                        target = 0;
                    }
                    hs.smoothScrollTo(target, 0);
                }
                h.postDelayed(this, 2600);
            }
        };
        // Returning false leaves the touch to the scroll view, so manual dragging still works
        // while the flag pauses the timer.
        hs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    hold[0] = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    hold[0] = false;
                }
                return false;
            }
        });
        // Only detaching is handled; a re-attached strip does not restart the timer unless
        // autoScroll is called again.
        hs.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                h.removeCallbacks(tick);
            }
        });
        // The first move waits one full 2.6-second interval.
        h.postDelayed(tick, 2600);
    }

    /**
     * Draws a scalloped badge: a center circle plus ten overlapping bump circles spaced 36 degrees
     * apart at 92% of the radius, with a white check mark stroked on top; every size scales with
     * the smaller side.
     */
    static class Seal extends View {
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Seal(Context context) {
            super(context);
            // Colors are fixed and do not follow the palette.
            fillPaint.setColor(0xFF1D9BF0);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), s = Math.min(w, h);
            float cx = w / 2, cy = h / 2;
            float radius = s * 0.36f, bump = s * 0.17f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            for (int i = 0; i < 10; i++) {
                // For i from 0 to 9 the angle steps through 0, 36, 72 and so on up to 324 degrees.
                double a = Math.PI * i / 5;
                canvas.drawCircle(cx + (float) Math.cos(a) * radius * 0.92f,
                        cy + (float) Math.sin(a) * radius * 0.92f, bump, fillPaint);
            }
            // Stroke width is 10% of the smaller side, set on each draw so it tracks size changes.
            strokePaint.setStrokeWidth(s * 0.1f);
            Path p = new Path();
            p.moveTo(cx - s * 0.2f, cy + s * 0.01f);
            p.lineTo(cx - s * 0.06f, cy + s * 0.15f);
            p.lineTo(cx + s * 0.22f, cy - s * 0.14f);
            canvas.drawPath(p, strokePaint);
        }
    }

    // "Trusted" seal plus a badge with the given text, appended to a row.
    static void addTrusted(LinearLayout l, Context context, String textValue) {
        // lp takes pixels, so the 20 dp seal size is converted here while mar converts its 4 dp
        // side margins.
        l.addView(new Seal(context),
                mar(lp(dp(20), dp(20)), 4, 0, 4, 0));
        TextView t = tv(context, textValue, 11, 0xFF1D9BF0, true);
        t.setPadding(dp(8), dp(1), dp(8), dp(1));
        t.setSingleLine(true);
        // With no ellipsis the badge text is never cut; TrustRow measures it at full width and
        // shrinks the name instead.
        t.setEllipsize(null);
        // Radius 20 is above box()'s snap thresholds, so the corners stay 20 dp.
        t.setBackground(box(0xFFE8F3FF, 20, 0xFFBCDCFF));
        l.addView(t);
    }

    /**
     * Expects the name as child 0 and badge views after it, each with margin-capable layout
     * params; trustRow adds them in that order.
     */
    static class TrustRow extends LinearLayout {
        TrustRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            Ui.rtl(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int trustWidth = 0, trustHeight = 0;
            int n = getChildCount();
            // Children from index 1 on are measured with no width limit, and their widths plus
            // horizontal margins are summed.
            for (int i = 1; i < n; i++) {
                View child = getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, p.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, p.height));
                trustWidth += child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                trustHeight = Math.max(trustHeight, child.getMeasuredHeight());
            }
            View name = getChildAt(0);
            // The name gets at most the width left over: with 300 px available, a 40 px seal with
            // 8 px side margins and a 120 px badge make trustWidth 176, so the name is capped at
            // 124 px; an unbounded parent leaves it unbounded.
            int nameWidthSpec = mode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, width - trustWidth), MeasureSpec.AT_MOST);
            name.measure(nameWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int contentHeight = Math.max(trustHeight, name.getMeasuredHeight());
            int contentWidth = trustWidth + name.getMeasuredWidth();
            // An exact width is honored; otherwise the row reports the sum of its parts, and its
            // height is the tallest child.
            setMeasuredDimension(mode == MeasureSpec.EXACTLY ? width : contentWidth, contentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            int totalWidth = right - left;
            int totalHeight = bottom - top;
            // The cursor starts at the start edge, the right side in RTL, and moves toward the end
            // past each child's width and margins.
            int cursor = rtl ? totalWidth - getPaddingRight() : getPaddingLeft();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                // Each child is centered vertically in the row's full height.
                int y = (totalHeight - h) / 2;
                // Continuing the 300 px RTL example: the name occupies 176 to 300, the seal goes
                // to 128 to 168 leaving the cursor at 120, and the badge fills 0 to 120.
                if (rtl) {
                    int r = cursor - p.rightMargin;
                    child.layout(r - w, y, r, y + h);
                    cursor = r - (w + p.leftMargin);
                } else {
                    int l = cursor + p.leftMargin;
                    child.layout(l, y, l + w, y + h);
                    cursor = l + (w + p.rightMargin);
                }
            }
        }
    }

    // Card-colored background with an optional inset divider line along the bottom.
    static class Div extends Drawable {
        /**
         * Colors are captured at construction, so a Div made before a mode change keeps the old
         * card and line colors.
         */
        final boolean line;
        final Paint fillPaint = new Paint(), linePaint = new Paint();

        Div(boolean dividerLine) {
            line = dividerLine;
            fillPaint.setColor(CARD);
            // The divider uses its own greys picked by dark rather than the palette's B.
            linePaint.setColor(dark ? 0xFF2E353D : 0xFFE2E5E9);
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            c.drawRect(b, fillPaint);
            // The line runs along the very bottom, inset 12 dp from both sides, and is max(1,
            // dp(0.8)) px thick, so it never drops to zero at low density.
            if (line)
                c.drawRect(b.left + dp(12), b.bottom - Math.max(1, dp(0.8f)), b.right - dp(12), b.bottom, linePaint);
        }

        /**
         * Alpha and color filters are ignored.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        /**
         * Reported as opaque because draw fills the whole bounds with CARD, which is fully opaque
         * in every palette set here.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    // Bottom sheet dialog over a dimmed scrim; tapping the scrim dismisses it.
    static Dialog sheet(Activity activity, View content) {
        // The translucent, title-less theme leaves the dimming and positioning to the scrim below.
        Dialog d = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        LinearLayout scrim = new LinearLayout(activity);
        scrim.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity pushes the sheet to the lower edge, and the 0x88-alpha black dims the
        // screen behind it.
        scrim.setGravity(Gravity.BOTTOM);
        rtl(scrim);
        scrim.setBackgroundColor(0x88000000);
        scrim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });

        ScrollView sv = new ScrollView(activity);
        LinearLayout sheetBox = col(activity);
        // Radius 18 snaps to 24 dp in box(), and the white fill becomes CARD.
        sheetBox.setBackground(box(Color.WHITE, 18, 0));
        int hp = dp(16); sheetBox.setPadding(hp, dp(14), hp, dp(18));
        // An empty click listener consumes taps on the sheet so they do not fall through to the
        // scrim and dismiss it.
        sheetBox.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { /* block pass-through */ } });
        sheetBox.addView(content);
        sv.addView(sheetBox);
        sv.setFillViewport(false);
        // Wrap-content height keeps the sheet only as tall as its content, scrolling once that
        // exceeds the screen.
        scrim.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        d.setContentView(scrim);
        Window win = d.getWindow();
        // The window fills the screen so the scrim covers all of it.
        win.setLayout(-1, -1);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the bottom-aligned sheet
        // rises above it.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | (noKb ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN : 0));
        // Focusing the scrim keeps any field in the content from taking focus; clearing noKb
        // limits the effect to this one sheet.
        if (noKb) { scrim.setFocusable(true); scrim.setFocusableInTouchMode(true); scrim.requestFocus(); noKb = false; }
        d.show();
        return d;
    }
    // When set, the next sheet opens with no keyboard and no focused field; reset after use.
    static boolean noKb = false;

    // A row holding the name, ellipsized so the trusted seal and badge always fit beside it.
    static LinearLayout trustRow(Context context, TextView name, String textValue) {
        // The name goes in first because TrustRow treats child 0 as the part that shrinks.
        TrustRow row = new TrustRow(context);
        // Single line with end ellipsis makes the name show a trailing ellipsis when TrustRow caps
        // its width.
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, lp(-2, -2));
        addTrusted(row, context, textValue);
        return row;
    }

    static void toast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks the light or dark Material alert theme from the dark flag set by the last mode() call.
     */
    static int dlgTheme() {
        return dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert;
    }
}
