package com.dalmero.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    static final int BG = StudioUi.BG, SURFACE = StudioUi.SURFACE, TEXT = StudioUi.TEXT, MUTED = StudioUi.MUTED, LIME = StudioUi.LIME;

    LibraryDb db;
    Source source;
    final MetadataCache metadata = new MetadataCache();
    boolean demo, tv, ar;
    int generation = 0;
    LinearLayout root, body;
    GridView grid;
    String kind = "", category = "", page = "home";
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout headerControls, homeSections;
    Runnable headerDown;
    Button refreshButton, settingsRefreshButton, sourceBackButton, sourceTypeButton;
    TextView refreshTime;
    boolean refreshFailed, sourceKeyboardVisible;
    Source editingSource;
    int pendingPoster = -1, lastPoster = 0;

    void sourceLink(View view, View top, View bottom, View first, View second) {
        // Each view's id is read right below, so every view passed in is given an id before the
        // focus links are set.
        for (View point : new View[]{view, top, bottom, first, second}) identify(point);
        view.setNextFocusUpId(top.getId());
        view.setNextFocusDownId(bottom.getId());
        // The neighbours arrive in reading order, so in the Arabic layout they are swapped to keep
        // D-pad left moving to the view that is visually on the left.
        view.setNextFocusLeftId((ar ? second : first).getId());
        view.setNextFocusRightId((ar ? first : second).getId());
        if (view instanceof EditText) view.setOnKeyListener(this::sourceFieldKey);
    }

    private boolean sourceFieldKey(View view, int code, KeyEvent event) {
        if (tv && event.hasNoModifiers()) {
            // While the soft keyboard is open, arrow keys are swallowed so focus cannot leave the
            // field being typed into.
            if (sourceKeyboardVisible && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) return true;
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // The keyboard opens only on a key release that was not cancelled, so one press
                // opens it once. The matching key-down is still consumed below.
                if (!sourceKeyboardVisible && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    InputMethodManager imm = getSystemService(InputMethodManager.class);
                    if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                return true;
            }
        }
        return sideways(view, code, event);
    }

    boolean sideways(View view, int code, KeyEvent event) {
        // Only left and right are handled here. Every other key returns false so normal handling
        // continues.
        if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT
                    ? view.getNextFocusLeftId() : view.getNextFocusRightId();
            // A missing link or a view that is not under root leaves focus where it is.
            View target = direction == View.NO_ID ? null : root.findViewById(direction);
            if (target != null && target != view) target.requestFocus();
        }
        // Left and right are consumed on both down and up, even when no neighbour exists, so an
        // EditText never moves its cursor in response to them.
        return true;
    }

    void sourceImeOptions(EditText field, int action) {
        field.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | action | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    void sourceEditorAction(EditText field, int action, View target) {
        sourceImeOptions(field, action);
        field.setOnEditorActionListener((view, id, event) -> {
            // On TV only the configured IME action with no key event moves focus, so a hardware
            // Enter does not skip the field. Elsewhere any action moves focus while the field
            // still has it. Returning true always suppresses the default IME handling.
            if (view.hasFocus() && (!tv || id == action && event == null)) target.requestFocus();
            return true;
        });
    }

    void sourceActions(LinearLayout form, Button accent) {
        LinearLayout actions = row();
        actions.addView(accent, new LinearLayout.LayoutParams(0, dp(48), 1));
        add(form, actions);
    }

    String sourceTitle(Source current) {
        return current == null ? t("Add viewing source", "إضافة مصدر مشاهدة")
                : t("Edit viewing source", "تعديل مصدر المشاهدة");
    }

    void sourceFormHeading(LinearLayout form, Source current, String kind) {
        sourceBackButton = button(t("Cancel", "إلغاء"), () -> {
            if (tv && source == null && current == null) welcome();
            else settings();
        });
        headerPill(sourceBackButton, R.drawable.ic_close);
        LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(-2, dp(44));
        cancel.setMarginStart(dp(4));
        headerControls.addView(sourceBackButton, 0, cancel);
        TextView heading = text(sourceTitle(current), 26, TEXT);
        StudioUi.type(heading, 26, 700, TEXT);
        heading.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.bottomMargin = dp(16);
        form.addView(heading, headingParams);

        sourceTypeButton = button("m3u_url".equals(kind) ? t("M3U link", "رابط M3U")
                : "m3u_file".equals(kind) ? t("M3U file", "ملف M3U") : "Xtream",
                () -> new StudioDialog(this).setTitle(t("Source type", "نوع المصدر"))
                        .setItems(new String[]{"Xtream", t("M3U link", "رابط M3U"), t("M3U file", "ملف M3U")},
                                (d, index) -> {
                                    // The current source is passed on only when its type matches
                                    // the chosen one, so switching type opens a blank form. Index
                                    // 2 selects the file variant.
                                    if (index == 0) login(current != null && !current.isPlaylist() ? current : null);
                                    else loginPlaylist(current != null && current.isPlaylist() ? current : null, index == 2);
                                })
                        .show());
        sourceTypeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        sourceTypeButton.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        sourceTypeButton.setCompoundDrawablesRelative(null, null,
                Visuals.icon(this, R.drawable.ic_down, 16, LIME), null);
    }

    void sourceGrid(LinearLayout form, LinearLayout grid, Button connect) {
        if (wide()) {
            LinearLayout split = row();
            split.setGravity(Gravity.BOTTOM);
            // The 567:234 weights give the field grid about 71% of the free width and the connect
            // button about 29%, with 24dp between them.
            split.addView(grid, new LinearLayout.LayoutParams(0, -2, 567));
            LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(0, dp(48), 234);
            action.setMarginStart(dp(24));
            split.addView(connect, action);
            form.addView(split);
        } else {
            // On narrow screens each row is stacked vertically. Every cell's params are replaced
            // with full width, a height of 48dp and an 8dp gap above every cell but the first,
            // which drops the weight and start margin set by gridCell.
            for (int r = 0; r < grid.getChildCount(); r++) {
                LinearLayout cells = (LinearLayout) grid.getChildAt(r);
                cells.setOrientation(LinearLayout.VERTICAL);
                for (int c = 0; c < cells.getChildCount(); c++) {
                    LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(-1, dp(48));
                    if (c > 0) cell.topMargin = dp(8);
                    cells.getChildAt(c).setLayoutParams(cell);
                }
            }
            form.addView(grid);
            sourceActions(form, connect);
        }
    }

    LinearLayout gridRow(LinearLayout grid) {
        LinearLayout row = row();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (grid.getChildCount() > 0) params.topMargin = dp(8);
        grid.addView(row, params);
        return row;
    }

    void gridCell(LinearLayout cells, View view) {
        // A view can have only one parent, and adding an attached view would throw, so it is
        // detached first.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        if (cells.getChildCount() > 0) params.setMarginStart(dp(8));
        cells.addView(view, params);
    }

    EditText gridField(LinearLayout cells, String hint, String value, boolean password) {
        EditText input = field(cells, hint, value, password);
        // The cell added is the field's parent wrapper, not the EditText itself.
        gridCell(cells, (View) input.getParent());
        return input;
    }

    void restoreConnectLabel(Source current, Button connect) {
        // When editingSource is null, current must not be null, because its isPlaylist is read.
        connect.setText(editingSource != null ? t("Save source", "حفظ المصدر")
                : t(current.isPlaylist() ? "Import playlist" : "Connect",
                current.isPlaylist() ? "استيراد القائمة" : "اتصال"));
    }

    void confirmHttp(Runnable continueAction) {
        new StudioDialog(this)
                .setMessage(t("This source uses unencrypted HTTP. Continue?", "هذا المصدر يستخدم HTTP غير المشفّر. هل تريد المتابعة؟"))
                .setPositiveButton(t("Continue", "متابعة"), (d, w) -> continueAction.run())
                .setNegativeButton(t("Cancel", "إلغاء"), null).show();
    }

    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the poll already posted.
     */
    final Runnable syncRefreshLabels = this::updateRefreshStatus;

    void refreshContent(boolean manual) {
        // In demo mode no request is made. Only the success time is stamped as now.
        if (demo) {
            getSharedPreferences("content-sync", MODE_PRIVATE).edit()
                    .putLong("last-success", System.currentTimeMillis()).apply();
            updateRefreshStatus();
            if (manual) Toast.makeText(this, t("Updated", "تم التحديث"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (source == null) return;
        ContentSync.request(this, manual, success -> {
            // The callback can arrive after the activity is finishing or destroyed, and then the
            // UI is left alone.
            if (isFinishing() || isDestroyed()) return;
            refreshFailed = !success;
            // Cached metadata is dropped only after a successful sync. A failure keeps the current
            // content.
            if (success) metadata.clear();
            if (page.equals("home")) home();
            else {
                updateRefreshStatus();
                if (success && page.equals("catalog")) {
                    loadCategories(generation, kind, false);
                    // Grid focus is restored to the last poster only if the grid had focus. -1
                    // means no focus restore.
                    pendingPoster = grid.hasFocus() ? lastPoster : -1;
                    loadGrid(true);
                }
            }
            if (manual) Toast.makeText(this, success
                    ? (ContentSync.lastResult(this) == 3
                    ? t("Updated", "تم التحديث")
                    : t("Some content could not update", "تعذّر تحديث بعض المحتوى"))
                    : t("Couldn't refresh. Your content is kept.", "تعذّر التحديث، والمحتوى الحالي محفوظ"),
                    Toast.LENGTH_SHORT).show();
        });
        // The labels are updated right away instead of waiting for the callback.
        updateRefreshStatus();
    }

    void updateRefreshStatus() {
        // The pending poll is removed before a new one is posted, so at most one is queued.
        // Polling repeats every 750 ms only while a sync runs and a refresh button exists.
        ui.removeCallbacks(syncRefreshLabels);
        boolean running = ContentSync.running();
        if (running && (settingsRefreshButton != null || refreshButton != null)) {
            ui.postDelayed(syncRefreshLabels, 750);
        }
        if (settingsRefreshButton != null) {
            // Clicks are disabled while a sync runs so the button cannot start a second request.
            settingsRefreshButton.setClickable(!running);
            settingsRefreshButton.setText(running ? t("Refreshing…", "جارٍ التحديث…")
                    : refreshFailed ? t("Retry", "إعادة المحاولة")
                    : t("Refresh now", "تحديث الآن"));
        }
        if (refreshButton == null || refreshTime == null) return;
        refreshButton.setClickable(!running);
        refreshButton.setText(running ? t("Refreshing…", "جارٍ التحديث…")
                : refreshFailed ? t("Retry", "إعادة المحاولة")
                : t("Refresh content", "تحديث المحتوى"));
        Visuals.typography(refreshButton, true);
        long last = ContentSync.lastSuccess(this);
        // The value is clamped at 0 in case the clock is earlier than the stored time. For
        // example, 125 minutes shows "2 h ago", and 3000 minutes shows "2 d ago" because 1440 is
        // minutes per day.
        long minutes = Math.max(0, (System.currentTimeMillis() - last) / 60000);
        // A stored value of 0 means no sync has ever succeeded.
        String ago = last == 0 ? t("Not yet", "لم يحدث بعد")
                : minutes == 0 ? t("Just now", "الآن")
                : minutes < 60 ? t(minutes + " min ago", "منذ " + minutes + " دقيقة")
                : minutes < 1440 ? t(minutes / 60 + " h ago", "منذ " + (minutes / 60) + " ساعة")
                : t(minutes / 1440 + " d ago", "منذ " + (minutes / 1440) + " يوم");
        refreshTime.setText(t("Last update: ", "آخر تحديث: ") + ago);
        Visuals.typography(refreshTime, false);
    }

    void home() {
        // A locked profile shows the lock screen, and none of the page is built.
        if (ProfileAccess.locked(this)) {
            new ProfilesUi(this).locked();
            return;
        }
        page = "home";
        if (!demo) Updater.checkAutomatic(this, ar);
        if (!demo) ViewingSync.pull(this, 300_000);
        kind = "";
        category = "";
        shell(getString(R.string.app_name) + (demo ? t(" · Demo", " · تجريبي") : ""), false);
        boolean wide = wide();
        LinearLayout home = col();
        if (wide) body.addView(home, new LinearLayout.LayoutParams(-1, 0, 1));
        else {
            ScrollView shortScroll = new ScrollView(this);
            shortScroll.setFillViewport(true);
            shortScroll.setVerticalScrollBarEnabled(false);
            shortScroll.addView(home);
            body.addView(shortScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        if (wide) home.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        TextView greeting = text(t("What would you like to watch?", "تحب تتفرّج على إيه؟"), wide ? 32 : 26, TEXT);
        StudioUi.type(greeting, wide ? 32 : 26, 700, TEXT);
        greeting.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        greeting.setPadding(dp(4), dp(wide ? 0 : 8), dp(4), dp(16));
        home.addView(greeting, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout shortcuts = wide ? row() : col();
        homeSections = shortcuts;
        if (wide) {
            // Padding is not clipped, so cards scaled to 1.03 on focus are not cut off at the row
            // edges.
            shortcuts.setClipToPadding(false);
            // The side gap is 0.5% of the screen width, rounded up, and never less than 6dp. For
            // example, 960dp gives ceil(4.8) = 5, so the gap is 6dp, and 1600dp gives 8dp.
            int dynamicGap = dp(Math.max(6, (float) Math.ceil(getResources()
                    .getConfiguration().screenWidthDp * 0.005f)));
            shortcuts.setPadding(dynamicGap, dp(4), dynamicGap, dp(4));
        }
        // Remembers the last focused card so focus can return to it from the header or the refresh row.
        View[] lastSection = new View[1];
        home.addView(shortcuts, wide ? new LinearLayout.LayoutParams(-1, dp(198))
                : new LinearLayout.LayoutParams(-1, 0, 1));
        int index = 0;
        for (String key : new String[]{"live", "movies", "series"}) {
            LinearLayout card = col();
            card.setPadding(dp(22), dp(20), dp(22), dp(20));
            card.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            card.setBackground(StudioUi.states(this, SURFACE));
            card.setFocusable(true);
            // Cards take focus in touch mode only on TV.
            card.setFocusableInTouchMode(tv);
            card.setClickable(true);
            identify(card);
            int count = db.visibleCount(key);
            String unit = t(key.equals("live") ? "channels" : key.equals("movies") ? "movies" : "series",
                    key.equals("live") ? "قناة" : key.equals("movies") ? "فيلم" : "مسلسل");
            card.setContentDescription(label(key) + " " + count);
            ImageView marker = new ImageView(this);
            marker.setImageDrawable(Visuals.icon(this, icon(key), 32, LIME));
            marker.setScaleType(ImageView.ScaleType.CENTER);
            marker.setBackground(StudioUi.rounded(this, BG, 28, 0));
            card.addView(marker, new LinearLayout.LayoutParams(dp(56), dp(56)));
            TextView title = text(label(key), 28, TEXT);
            StudioUi.type(title, 28, 700, TEXT);
            title.setPadding(0, dp(16), 0, dp(6));
            card.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView detail = text(count + " " + unit, 15, MUTED);
            detail.setPadding(0, 0, 0, 0);
            card.addView(detail, new LinearLayout.LayoutParams(-1, -2));
            card.setOnClickListener(v -> catalog(key, ""));
            card.setOnFocusChangeListener((v, focused) -> {
                // The running animation is cancelled first so quick focus changes do not stack
                // scale animations.
                v.animate().cancel();
                v.animate().scaleX(focused ? 1.03f : 1f).scaleY(focused ? 1.03f : 1f)
                        .setDuration(120).start();
                if (focused) lastSection[0] = v;
            });
            card.setOnKeyListener((v, code, event) -> {
                // On wide layouts, down from any card jumps to the refresh button, which is
                // assigned later in this method before any key can arrive.
                if (!wide() || code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) refreshButton.requestFocus();
                return true;
            });
            LinearLayout.LayoutParams cardParams = wide
                    ? new LinearLayout.LayoutParams(0, -1, 1)
                    : new LinearLayout.LayoutParams(-1, 0, 1);
            if (wide) {
                if (index++ > 0) cardParams.setMarginStart(dp(16));
            } else {
                card.setMinimumHeight(dp(116));
                if (index++ > 0) cardParams.topMargin = dp(12);
            }
            shortcuts.addView(card, cardParams);
        }
        // The top spacer has weight 1 and this one 1.4, so on wide screens the cards sit slightly
        // above the vertical centre.
        if (wide) home.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1.4f));
        LinearLayout refreshRow = row();
        refreshRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        refreshButton = button(t("Refresh content", "تحديث المحتوى"), () -> refreshContent(true));
        Visuals.icon(refreshButton, R.drawable.ic_refresh, 20, LIME);
        refreshButton.setPadding(dp(16), 0, dp(20), 0);
        refreshButton.setTextSize(16);
        TextPaint refreshPaint = refreshButton.getPaint();
        float refreshLabel = 0;
        for (String refreshState : new String[]{
                t("Refresh content", "تحديث المحتوى"),
                t("Refreshing…", "جارٍ التحديث…"),
                t("Retry", "إعادة المحاولة")}) {
            refreshLabel = Math.max(refreshLabel, refreshPaint.measureText(refreshState));
        }
        // The minimum width fits the widest of the three labels, plus padding, the 20dp icon,
        // drawable padding and 4dp of slack, so the button does not resize when its text changes.
        refreshButton.setMinWidth((int) Math.ceil(refreshLabel)
                + refreshButton.getPaddingStart() + refreshButton.getPaddingEnd()
                + dp(20) + refreshButton.getCompoundDrawablePadding() + dp(4));
        refreshRow.addView(refreshButton, new LinearLayout.LayoutParams(-2, dp(48)));
        refreshTime = text("", 14, MUTED);
        refreshTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        refreshTime.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        refreshTime.setPaddingRelative(dp(12), 0, 0, 0);
        refreshRow.addView(refreshTime, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-1, -2);
        refreshParams.topMargin = dp(16);
        home.addView(refreshRow, refreshParams);
        // The first card is the default target, so the header can move focus down before any card
        // has been focused.
        lastSection[0] = shortcuts.getChildAt(0);
        // headerDown is rebuilt on every home() so it points at this page's cards.
        headerDown = () -> lastSection[0].requestFocus();
        refreshButton.setOnKeyListener((v, code, event) -> {
            if (!wide() || code != KeyEvent.KEYCODE_DPAD_UP) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) lastSection[0].requestFocus();
            return true;
        });
        updateRefreshStatus();
        shortcuts.getChildAt(0).requestFocus();
    }

}
