/*
 * Builds the settings screen in code and redraws it from scratch each time the user moves between
 * sections. open() picks a menu list on narrow screens or the first section on wide ones. show()
 * draws the side rail or back link and a heading, then hands off to one of five section builders.
 * Every builder and helper writes into the shared `content` column, which menu() and show()
 * replace on each call. Background work goes to activity.work or activity.queries and comes back
 * through runOnUiThread. On return it is dropped when activity.generation has changed or the
 * target view is no longer attached, so stale results never land on a newer screen.
 */
package com.dalmero.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class SettingsPanel {
    final MainActivity activity;
    /**
     * The column that add(), action(), backLink(), about() and preference() without a parent write
     * into. It is replaced on every menu() or show() call, so these helpers only work after one of
     * those has run.
     */
    LinearLayout content;
    /**
     * Set only by sourceActions(). rename() later writes the new name into sourceTitle, and
     * renderAccount() restyles sourceStatus, which it checks for null first.
     */
    TextView sourceTitle, sourceStatus;
    /**
     * The source whose detail page is open. The Use, Rename, Edit and Remove buttons read this
     * field at click time instead of capturing the parameter, so after a rename they act on the
     * renamed Source object.
     */
    Source displayedSource;
    /**
     * Tag put on the "Sync now" button so afterSync() can find it again with findViewWithTag after
     * show(1) has rebuilt every view.
     */
    static final String SYNC_NOW = "sync-now";
    SettingsPanel(MainActivity activity) {
        this.activity = activity;
    }
    /**
     * Hands both the English and the Arabic wording to the activity, which returns the string to
     * display.
     */
    String t(String english, String arabic) {
        return activity.t(english, arabic);
    }
    /**
     * Appends a view to the current content column through the activity's own add helper.
     */
    void add(View view) {
        activity.add(content, view);
    }
    /**
     * Adds a wrap-content button labelled in the current language straight onto the content
     * column.
     */
    void action(String english, String arabic, Runnable click) {
        compact(content, t(english, arabic), click);
    }
    /**
     * Adds a button sized to its text, with 4 dp margins on every side and aligned to the start
     * edge. The button is returned so callers can relabel or disable it afterwards, as
     * sourceActions() does with the Use button.
     */
    Button compact(LinearLayout column, String title, Runnable click) {
        LinearLayout.LayoutParams parameters =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(
                activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        parameters.gravity = Gravity.START;
        Button button = activity.button(title, click);
        column.addView(button, parameters);
        return button;
    }
    /**
     * Builds a title line. The size is passed through to StudioUi.type with weight 700, and the
     * text is aligned to the view start so it follows the layout direction.
     */
    TextView heading(String value, int size) {
        TextView result = activity.text(value, size, MainActivity.TEXT);
        StudioUi.type(result, size, 700, MainActivity.TEXT);
        result.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return result;
    }
    /**
     * Builds a padded column on the SURFACE background with a 17-size heading. The description
     * line is added only when it is non-empty. about() calls this with two empty strings and then
     * removes every child, keeping only the padding and background.
     */
    LinearLayout card(String title, String description) {
        LinearLayout result = activity.col();
        result.setPadding(
                activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        result.setBackground(activity.bg(MainActivity.SURFACE));
        TextView caption = heading(title, 17);
        caption.setPadding(0, 0, 0, activity.dp(4));
        result.addView(caption, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!description.isEmpty()) {
            TextView detail = activity.text(
                    description, 14, MainActivity.MUTED);
            detail.setPadding(0, activity.dp(4), 0, activity.dp(4));
            result.addView(detail, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return result;
    }

    /**
     * Same as the four-argument form, with no status text on the heading.
     */
    LinearLayout group(
            LinearLayout column, String title, String note) {
        return group(column, title, note, "");
    }

    /**
     * Adds an optional heading row and an optional note to `column`, then adds and returns a new
     * column with the group background for the caller to fill with rows. With an empty title and
     * note, only that background column is added. preference() relies on this to give a lone row
     * its own group.
     */
    LinearLayout group(LinearLayout column, String title,
            String note, String status) {
        if (!title.isEmpty()) {
            LinearLayout heading = activity.row();
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setPadding(activity.dp(4), activity.dp(20),
                    activity.dp(4), activity.dp(8));
            TextView caption = activity.text(title, 17, MainActivity.TEXT);
            StudioUi.type(caption, 17, 700, MainActivity.TEXT);
            caption.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            caption.setPadding(0, 0, 0, 0);
            // A width of 0 with weight 1 makes the caption take all leftover width, which pushes
            // the status text to the end edge of the heading.
            heading.addView(caption, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!status.isEmpty()) {
                TextView fact = activity.text(status, 14, MainActivity.MUTED);
                fact.setPadding(activity.dp(8), 0, 0, 0);
                // The status stays on one line, so a long value such as a date never wraps under
                // the caption.
                fact.setSingleLine(true);
                heading.addView(fact, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            column.addView(heading, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (!note.isEmpty()) {
            TextView detail = activity.text(note, 14, MainActivity.MUTED);
            detail.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            detail.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(8));
            column.addView(detail, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The returned container; callers add rows to it rather than to `column`.
        LinearLayout rows = activity.col();
        rows.setBackground(StudioUi.group(activity));
        rows.setPadding(activity.dp(4), activity.dp(4),
                activity.dp(4), activity.dp(4));
        column.addView(rows, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return rows;
    }

    /**
     * Adds a full-width button with a row icon at the fixed StudioUi.ROW_HEIGHT in dp. `click` may
     * be null: syncGroup() passes null and sets its own listener afterwards.
     */
    Button actionRow(LinearLayout column,
            String title, int icon, Runnable click) {
        Button button = activity.button(title, click);
        StudioUi.row(button, icon);
        column.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(StudioUi.ROW_HEIGHT)));
        return button;
    }
    /**
     * Puts a preference row on the content column, where the other overload wraps it in its own
     * group.
     */
    LinearLayout preference(String title, String value, Runnable click) {
        return preference(content, title, value, click);
    }
    /**
     * Builds a clickable row with the title at the start and the current value plus a chevron at
     * the end. The child order matters: playback() and account() update the value later by casting
     * getChildAt(1) to TextView, so the label must stay child 0 and the value child 1.
     */
    LinearLayout preference(LinearLayout parent,
            String title, String value, Runnable click) {
        LinearLayout row = activity.row();
        row.setPadding(activity.dp(16), activity.dp(8),
                activity.dp(16), activity.dp(8));
        TextView label = activity.text(title, 16, MainActivity.TEXT);
        label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        TextView current = activity.text(value, 14, MainActivity.MUTED);
        current.setSingleLine(true);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // The chevron drawable is ic_back when activity.ar is set and ic_arrow otherwise.
        current.setCompoundDrawablesRelative(null, null,
                Visuals.icon(activity, activity.ar ? R.drawable.ic_back : R.drawable.ic_arrow,
                        16, MainActivity.MUTED), null);
        current.setCompoundDrawablePadding(activity.dp(8));
        row.addView(label, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(current);
        row.setMinimumHeight(activity.dp(StudioUi.ROW_HEIGHT));
        row.setFocusable(true);
        // Rows accept focus in touch mode only when activity.tv is set. Everywhere else a tap
        // clicks them straight away instead of focusing them first.
        row.setFocusableInTouchMode(activity.tv);
        row.setClickable(true);
        activity.identify(row);
        // The spoken description joins title and value. Callers that change the value later must
        // also reset this description, as playback() and account() do.
        row.setContentDescription(title + ": " + value);
        row.setBackground(StudioUi.navStates(activity, 10));
        row.setOnClickListener(view -> click.run());
        // Rows placed directly on content get a fresh untitled group so they still sit on the
        // group background. Rows given another parent are added to it as they are.
        if (parent == content) {
            LinearLayout rows = group(content, "", "");
            rows.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            parent.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }
    /**
     * Section titles in the order used by ICONS and by the index switch at the end of show(). The
     * three must stay in step: 0 sources, 1 account, 2 library and player, 3 app, 4 about.
     */
    String[] names() {
        return new String[] {
                t("Sources", "مصادر المشاهدة"),
                t("My account", "حسابي"),
                t("Library & player", "المكتبة والمشغّل"),
                t("App", "التطبيق"),
                t("About", "حول التطبيق")
        };
    }
    /**
     * One icon per entry of names(), matched by index.
     */
    static final int[] ICONS = {
            R.drawable.ic_tv, R.drawable.ic_user, R.drawable.ic_play,
            R.drawable.ic_settings, R.drawable.ic_info
    };

    /**
     * Adds a two-column split to content and returns {primary, secondary}. On wide screens both
     * columns have width 0 and weight 1, so each gets half, and the second has a 16 dp start
     * margin. Otherwise they stack vertically at full width, with the secondary below the primary.
     */
    LinearLayout[] columns() {
        boolean wide = activity.wide();
        LinearLayout split = wide ? activity.row() : activity.col();
        split.setGravity(Gravity.TOP);
        content.addView(split, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout primary = activity.col();
        LinearLayout secondary = activity.col();
        LinearLayout.LayoutParams primaryParameters = wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams secondaryParameters = wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if (wide) secondaryParameters.setMarginStart(activity.dp(16));
        split.addView(primary, primaryParameters);
        split.addView(secondary, secondaryParameters);
        return new LinearLayout[] {primary, secondary};
    }

    /**
     * Wide screens open straight onto the first section with the rail beside it. Narrow screens
     * start at the section list.
     */
    void open() {
        if (activity.wide()) show(0);
        else menu();
    }

    /**
     * Draws the narrow-screen section list. settingsSection -1 marks "menu shown", which stops
     * afterSync() from redrawing over it.
     */
    void menu() {
        activity.page = "settings";
        activity.settingsSection = -1;
        activity.shell(t("Settings", "الإعدادات"), true);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        activity.body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        content = activity.col();
        content.setPadding(0, 0, 0, activity.dp(16));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // group() has already added the list to content, so its LinearLayout params exist and can
        // be cast to set the top margin.
        LinearLayout list = group(content, "", "");
        ((LinearLayout.LayoutParams) list.getLayoutParams()).topMargin = activity.dp(8);
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            final int section = i;
            actionRow(list, names[i], ICONS[i], () -> show(section));
        }
        // names() always yields five entries, so child 0 exists and takes the initial focus.
        list.getChildAt(0).requestFocus();
    }

    /**
     * Draws one settings section. On wide screens a 212 dp scrolling rail of all sections sits
     * beside a weighted content scroll. On narrow screens a back link to menu() sits above the
     * content. The section number is stored on the activity so afterSync() can tell whether this
     * section is still showing.
     */
    void show(int section) {
        activity.page = "settings";
        activity.settingsSection = section;
        activity.shell(t("Settings", "الإعدادات"), true);
        boolean wide = activity.wide();
        LinearLayout layout = wide ? activity.row() : activity.col();
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (wide) layoutParameters.topMargin = activity.dp(16);
        activity.body.addView(layout, layoutParameters);
        LinearLayout rail = activity.col();
        // The rail column is always created but attached only on wide screens, and only wide
        // screens add buttons to it.
        if (wide) {
            ScrollView railScroll = new ScrollView(activity);
            railScroll.setVerticalScrollBarEnabled(false);
            railScroll.addView(rail);
            layout.addView(railScroll, new LinearLayout.LayoutParams(
                    activity.dp(212), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // On narrow screens a height of 0 with weight 1 lets the scroll fill the space left in the
        // vertical layout.
        layout.addView(scroll, wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = activity.col();
        content.setPaddingRelative(wide ? activity.dp(24) : 0, 0, 0, activity.dp(16));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String[] names = names();
        Button selected = null;
        // On narrow screens the back link is the focus target, because no rail buttons exist.
        if (!wide) {
            selected = backLink(t("Settings", "الإعدادات"),
                    t("Back to settings", "رجوع للإعدادات"), this::menu);
        }
        // The loop condition includes `wide`, so on narrow screens no rail buttons are built at
        // all.
        for (int i = 0; wide && i < names.length; i++) {
            final int index = i;
            Button button = activity.button(names[i], () -> show(index));
            button.setSelected(i == section);
            if (wide) {
                StudioUi.row(button, ICONS[i]);
                button.setCompoundDrawablesRelative(Visuals.icon(activity, ICONS[i], 20,
                        i == section ? MainActivity.LIME : MainActivity.MUTED), null, null, null);
                button.setTextSize(StudioUi.RAIL);
                button.setMinimumHeight(activity.dp(48));
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        -1, activity.dp(48));
                param.bottomMargin = activity.dp(2);
                rail.addView(button, param);
            }
            // The current section's rail button gets the LIME text and becomes the focus target.
            if (i == section) { button.setTextColor(MainActivity.LIME); selected = button; }
        }
        // Focus goes to the rail button or back link, and activity.headerDown is pointed at the
        // same view so that callback focuses it again.
        if (selected != null) {
            selected.requestFocus();
            final Button current = selected;
            activity.headerDown = current::requestFocus;
        }
        // The heading is sized with StudioUi.SETTINGS_TITLE and has a 4 dp top pad only on wide
        // screens.
        TextView title = heading(names[section], StudioUi.SETTINGS_TITLE);
        title.setPadding(activity.dp(4), activity.dp(wide ? 4 : 0), 0, 0);
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Sections 0 to 3 pick their builder. Every other index falls to about(), though
        // names[section] above already requires an index from 0 to 4.
        if (section == 0) sources();
        else if (section == 1) account();
        else if (section == 2) libraryAndPlayer();
        else if (section == 3) app();
        else about();
    }

    /**
     * Adds a start-aligned, 44 dp high LIME link to content. `target` is the visible label and
     * `description` the spoken one. The leading icon is ic_arrow when activity.ar is set and
     * ic_back otherwise.
     */
    Button backLink(String target, String description, Runnable click) {
        Button link = activity.button(target, click);
        StudioUi.button(link);
        link.setBackground(StudioUi.navStates(activity, 10, false));
        link.setTextSize(15);
        link.setTextColor(MainActivity.LIME);
        link.setPadding(activity.dp(8), 0, activity.dp(12), 0);
        link.setCompoundDrawablePadding(activity.dp(4));
        link.setCompoundDrawablesRelative(Visuals.icon(activity,
                activity.ar ? R.drawable.ic_arrow : R.drawable.ic_back, 18, MainActivity.LIME),
                null, null, null);
        link.setContentDescription(description);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44));
        param.gravity = Gravity.START;
        content.addView(link, param);
        return link;
    }

    /**
     * Lists each stored source in the first column and an "Add source" action in the second.
     */
    void sources() {
        LinearLayout[] columns = columns();
        LinearLayout list = group(columns[0],
                t("Your sources", "مصادرك"), "");
        try {
            // If Vault.sources throws, an info message is shown and any rows already added stay on
            // screen.
            for (Source source : Vault.sources(activity)) {
                // The value reads "In use" only for the source whose id matches activity.source.
                LinearLayout sourceRow = preference(list, source.name,
                        activity.source != null && activity.source.id.equals(source.id)
                                ? t("In use", "قيد الاستخدام")
                                : t("Details", "البيانات"),
                        () -> sourceActions(source));
                // Returning from a detail page lands focus on the row of the source that was
                // opened, because sourceActions() saved its id. The post delays the request until
                // the row is in the window.
                if (source.id.equals(activity.settingsSourceId))
                    sourceRow.post(sourceRow::requestFocus);
            }
        } catch (Exception e) {
            activity.info(t("Sources could not be opened. Your data is kept.",
                    "تعذّر فتح المصادر. بياناتك محفوظة."));
        }
        // The placeholder shows both when no sources exist and when loading failed before the
        // first row.
        if (list.getChildCount() == 0) {
            TextView empty = activity.text(
                    t("No sources yet", "لا توجد مصادر بعد"), 16, MainActivity.MUTED);
            empty.setPadding(activity.dp(16), activity.dp(12),
                    activity.dp(16), activity.dp(12));
            list.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout newSource =
                group(columns[1], t("New source", "مصدر جديد"), "");
        // login(null) starts the add-source flow, while Edit on the detail page passes the
        // existing source.
        actionRow(newSource, t("Add source", "إضافة مصدر"),
                R.drawable.ic_plus, () -> activity.login(null));
    }

    /**
     * Replaces the current section's content with one source's detail page, keeping the rail and
     * scroll from show(). activity.page becomes "source-detail" and the id is saved so the list
     * can refocus this source later. The status pill starts as "Unavailable" and is then filled
     * from the playlist type, from cached account data, or by a background fetch.
     */
    void sourceActions(Source source) {
        activity.settingsSourceId = source.id;
        activity.page = "source-detail";
        displayedSource = source;
        content.removeAllViews();
        Button back = backLink(t("Back to sources", "العودة للمصادر"),
                t("Back to sources", "العودة للمصادر"), () -> show(0));
        LinearLayout titleRow = activity.row();
        TextView title = heading(source.name, StudioUi.SETTINGS_TITLE);
        title.setPadding(0, 0, 0, 0);
        sourceTitle = title;
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sourceStatus = activity.text(t("Unavailable", "غير متاح"), 14, MainActivity.MUTED);
        sourceStatus.setPadding(activity.dp(12), activity.dp(4),
                activity.dp(12), activity.dp(4));
        sourceStatus.setSingleLine(true);
        sourceStatus.setMaxWidth(activity.dp(160));
        sourceStatus.setEllipsize(TextUtils.TruncateAt.END);
        sourceStatus.setBackground(StudioUi.surface(
                activity, Color.rgb(44, 48, 45), false));
        sourceStatus.setContentDescription(
                t("Status: unavailable", "الحالة: غير متاحة"));
        LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLayout.setMarginStart(activity.dp(12));
        titleRow.addView(sourceStatus, statusLayout);
        titleRow.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        LinearLayout.LayoutParams titleParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParameters.gravity = Gravity.START;
        titleParameters.setMargins(0, activity.dp(4), 0, activity.dp(12));
        content.addView(titleRow, titleParameters);
        // Playlist sources get a "Playlist" card; every other source gets the subscription card.
        LinearLayout sourceCard = card(source.isPlaylist()
                ? t("Playlist", "قائمة التشغيل")
                : t("Source subscription", "بيانات اشتراك المصدر"), "");
        // Holds the account fields or the notes. loadAccount() and renderAccount() clear and
        // refill it.
        LinearLayout accountCard = activity.col();
        sourceCard.addView(accountCard, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(sourceCard);
        StudioActions bar = new StudioActions(activity);
        Button useButton = compact(bar, t("Use source", "استخدام المصدر"),
                () -> select(displayedSource));
        Button renameButton = compact(bar, t("Rename", "إعادة تسمية"),
                () -> rename(displayedSource));
        compact(bar, t("Edit", "تعديل"), () -> activity.login(displayedSource));
        compact(bar, t("Remove", "حذف"), () -> remove(displayedSource));
        // Cache key for this source's account data, for example id "a1" gives "a1:subscription".
        // The same key is used by metadata.peek below and by loadAccount().
        String cacheKey = source.id + ":subscription";
        // The refresh action depends on the type. Playlists are re-synced through
        // refreshPlaylist(); other sources re-fetch account details into accountCard.
        compact(bar, source.isPlaylist()
                ? t("Refresh playlist", "تحديث القائمة")
                : t("Refresh details", "تحديث البيانات"), () -> {
            if (source.isPlaylist()) refreshPlaylist(source);
            else loadAccount(source, accountCard, cacheKey);
        });
        // On narrow screens every action button is stretched to full width, so they stack as a
        // column of full rows.
        if (!activity.wide()) {
            for (int i = 0; i < bar.getChildCount(); i++)
                ((LinearLayout.LayoutParams) bar.getChildAt(i).getLayoutParams()).width =
                        ViewGroup.LayoutParams.MATCH_PARENT;
        }
        add(bar);
        // The active source's Use button is disabled and relabelled. The Rename button then takes
        // its place as the first button given to connectAbove.
        boolean active = activity.source != null && activity.source.id.equals(source.id);
        if (active) {
            useButton.setText(t("Current source", "المصدر الحالي"));
            useButton.setEnabled(false);
        }
        bar.connectAbove(back, active ? renameButton : useButton);
        // Cached account data is shown at once without a fetch. Only when nothing is cached does
        // the page show "Loading…" and start loadAccount().
        JSONObject cached = activity.metadata.peek(cacheKey);
        if (source.isPlaylist()) {
            // The pill shows whether the playlist is an M3U file or an M3U link, depending on
            // Source.M3U_FILE.
            sourceStatus.setText(Source.M3U_FILE.equals(source.type)
                    ? t("M3U file", "ملف M3U")
                    : t("M3U link", "رابط M3U"));
            sourceStatus.setContentDescription(sourceStatus.getText());
            activity.add(accountCard,
                    activity.text(t(
                            "Channels and logos are supplied by your provider. No programme guide is loaded.",
                            "القنوات والشعارات من مزوّدك. لا يتم تحميل جدول برامج."),
                            15, MainActivity.MUTED));
            if (Source.M3U_FILE.equals(source.type)) activity.add(accountCard,
                    activity.text(t(
                            "If the file moves or this source is restored on another device, use Edit to select it again.",
                            "لو الملف اتنقل أو استعدت المصدر على جهاز آخر، استخدم تعديل لاختياره من جديد."),
                            14, MainActivity.MUTED));
        } else if (cached != null) renderAccount(accountCard, cached);
        else {
            activity.add(accountCard, activity.text(
                    t("Loading…", "جارٍ التحميل…"), 15, MainActivity.MUTED));
            loadAccount(source, accountCard, cacheKey);
        }
        // Child 0 is the back link, so the page opens focused on it.
        content.getChildAt(0).requestFocus();
    }

    /**
     * Opens a dialog to rename a source, limited to 80 characters. The Save listener is attached
     * after show() through getButton. Android's default dialog button listener dismisses the
     * dialog, and this way an empty name keeps it open with an error.
     */
    void rename(Source source) {
        LinearLayout form = activity.col();
        form.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        EditText input = activity.field(form,
                t("Source name", "اسم المصدر"), source.name, false);
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // The field's layout direction follows activity.ar, while text direction follows the first
        // strong character typed.
        input.setLayoutDirection(activity.ar ? LinearLayout.LAYOUT_DIRECTION_RTL
                : LinearLayout.LAYOUT_DIRECTION_LTR);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        input.setSelectAllOnFocus(true);
        AlertDialog dialog = new StudioDialog(activity).setTitle(
                t("Rename source", "إعادة تسمية المصدر"))
                .setView(form)
                .setPositiveButton(t("Save", "حفظ"), null)
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            // A name of only spaces counts as empty because it is checked after trim().
            if (value.isEmpty()) {
                input.setError(t("Enter a name", "اكتب اسمًا للمصدر"));
                input.requestFocus();
                return;
            }
            try {
                // When the renamed source is the active one, activity.source is swapped too so
                // other screens see the new name.
                Source renamed = Vault.rename(activity, source.id, input.getText().toString());
                if (activity.source != null && activity.source.id.equals(renamed.id))
                    activity.source = renamed;
                displayedSource = renamed;
                sourceTitle.setText(renamed.name);
                StudioUi.type(sourceTitle, StudioUi.SETTINGS_TITLE, 700, MainActivity.TEXT);
                // The dialog stays open on failure, showing an error on the field.
                dialog.dismiss();
            } catch (Exception e) {
                input.setError(t("Could not save the name", "تعذّر حفظ الاسم"));
            }
        });
        input.requestFocus();
    }

    /**
     * Fetches account details on activity.work, stores them in metadata under cacheKey with the
     * revision read before the fetch, then renders them on the UI thread. Both success and failure
     * are ignored once the generation has changed or `area` has left the window.
     */
    void loadAccount(Source source, LinearLayout area, String cacheKey) {
        int page = activity.generation, revision = activity.metadata.revision();
        activity.work.execute(() -> {
            try {
                JSONObject fetched = SourceAccount.read(source);
                activity.metadata.put(cacheKey, fetched, revision);
                activity.runOnUiThread(() -> {
                    if (page != activity.generation || !area.isAttachedToWindow())
                        return;
                    renderAccount(area, fetched);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (page != activity.generation || !area.isAttachedToWindow())
                        return;
                    // A JSONObject tag means renderAccount() has already shown data here. A failed
                    // refresh then keeps that data and only shows an info message; otherwise the
                    // "Loading…" text is replaced by an unavailable notice.
                    if (area.getTag() instanceof JSONObject) {
                        activity.info(t("Could not refresh details",
                                "تعذّر تحديث البيانات"));
                    } else {
                        area.removeAllViews();
                        activity.add(area, activity.text(
                                t("Details unavailable. Try refreshing.",
                                        "البيانات غير متاحة. جرّب التحديث."),
                                15, MainActivity.MUTED));
                    }
                });
            }
        });
    }

    /**
     * Re-syncs a playlist source on activity.work by calling ContentSync.perform(activity, source,
     * true, false). Any exception counts as failure. The result message is shown only if the
     * generation is unchanged.
     */
    void refreshPlaylist(Source source) {
        int page = activity.generation;
        activity.work.execute(() -> {
            boolean ok = false;
            try {
                ContentSync.perform(activity, source, true, false);
                ok = true;
            } catch (Exception ignored) {}
            boolean success = ok;
            activity.runOnUiThread(() -> {
                if (page != activity.generation) return;
                activity.info(success
                        ? t("Playlist updated", "تم تحديث القائمة")
                        : t("Update failed. Previous channels are kept. Check the link or re-select the file.",
                        "تعذّر التحديث. القنوات السابقة محفوظة. راجع الرابط أو أعد اختيار الملف."));
            });
        });
    }

    /**
     * Fills `area` with account fields and restyles the status pill. The tag marks the area as
     * holding rendered data, which loadAccount() checks on failure. The pill gets LIME text and a
     * different surface colour only when SourceAccount.active is true.
     */
    void renderAccount(LinearLayout area, JSONObject account) {
        area.removeAllViews();
        area.setTag(account);
        if (sourceStatus != null) {
            sourceStatus.setText(SourceAccount.value(account, "status", activity.ar));
            StudioUi.type(sourceStatus, 14, 500,
                    SourceAccount.active(account) ? MainActivity.LIME : MainActivity.MUTED);
            sourceStatus.setBackground(StudioUi.surface(activity, SourceAccount.active(account)
                    ? Color.rgb(37, 57, 31) : Color.rgb(44, 48, 45), false));
            sourceStatus.setContentDescription(
                    t("Status: ", "الحالة: ") + sourceStatus.getText());
        }
        // Each entry holds the account key, the English label and the Arabic label, in that order.
        String[][] fields = {
                {"username", "Username", "اسم المستخدم"},
                {"is_trial", "Subscription", "نوع الاشتراك"},
                {"created_at", "Created", "تاريخ الإنشاء"},
                {"exp_date", "Expires", "تاريخ الانتهاء"},
                {"active_cons", "Active connections", "الاتصالات النشطة"},
                {"max_connections", "Connection limit", "الاتصالات المسموح بها"}
        };
        LinearLayout wrap = null;
        for (int i = 0; i < fields.length; i++) {
            String[] field = fields[i];
            // Wide screens start a new row at even indexes, giving three rows of two cells (0+1,
            // 2+3, 4+5). Narrow screens start a row for every field, giving six rows. Index 0
            // always starts a row, so wrap is set before first use.
            if (!activity.wide() || i % 2 == 0) {
                wrap = activity.row();
                area.addView(wrap, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout cell = activity.col();
            cell.setPadding(activity.dp(8), activity.dp(5),
                    activity.dp(8), activity.dp(5));
            TextView label = activity.text(t(field[1], field[2]),
                    14, MainActivity.MUTED);
            TextView value = activity.text(
                    SourceAccount.value(account, field[0], activity.ar),
                    16, MainActivity.TEXT);
            for (TextView text : new TextView[] {label, value}) {
                text.setPadding(0, 0, 0, 0);
                text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                text.setGravity(Gravity.START);
                // Values take their direction from their first strong character, so a Latin
                // username stays left to right inside Arabic text.
                text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                cell.addView(text, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            wrap.addView(cell, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
    /**
     * Makes a source active in this order: Vault.select, the in-memory source, clearing the demo
     * flag in preferences, swapping the database, going home, scheduling sync, and refreshing only
     * if ContentSync reports an update due now. Any exception shows one message; steps already
     * done are not undone.
     */
    void select(Source source) {
        try {
            Vault.select(activity, source.id);
            activity.source = source;
            activity.demo = false;
            activity.getPreferences(android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("demo", false).apply();
            activity.replaceDatabase(source.id);
            activity.home();
            ContentSync.schedule(activity);
            if (ContentSync.due(activity, System.currentTimeMillis()))
                activity.refreshContent(false);
        } catch (Exception e) {
            activity.info(t("Could not switch source", "تعذّر تبديل المصدر"));
        }
    }
    /**
     * Confirms and then removes a source along with its local database. Removal is refused while
     * ContentSync is running.
     */
    void remove(Source source) {
        new StudioDialog(activity)
                .setMessage(t("Remove ", "حذف ") + source.name + t("?", "؟") + "\n"
                        + t("Its favourites and history will be removed from this device.",
                        "ستُحذف المفضلة وسجل المشاهدة الخاصان به من هذا الجهاز."))
                .setPositiveButton(t("Remove", "حذف"), (dialog, item) -> {
                    if (ContentSync.running()) {
                        activity.info(t("Wait for the update to finish",
                                "انتظر انتهاء التحديث"));
                        return;
                    }
                    try {
                        Vault.remove(activity, source.id);
                        // If the removed source was active, the next stored source is loaded. The
                        // database switches to it, or to "legacy" when none remain.
                        if (activity.source != null
                                && activity.source.id.equals(source.id)) {
                            activity.source = Vault.load(activity);
                            activity.replaceDatabase(activity.source == null
                                    ? "legacy" : activity.source.id);
                        }
                        // The database file is deleted on the queries executor. Afterwards, with
                        // no source left the content-sync state is cleared and the login screen
                        // opens; otherwise the sources list is redrawn.
                        activity.queries.execute(() -> {
                            activity.deleteDatabase(
                                    LibraryDb.databaseName(source.id));
                            activity.runOnUiThread(() -> {
                                if (activity.source == null) {
                                    ContentSync.clear(activity);
                                    activity.login();
                                }
                                else show(0);
                            });
                        });
                    } catch (Exception e) {
                        activity.info(t("Could not remove source",
                                "تعذّر حذف المصدر"));
                    }
                })
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .show();
    }

    /**
     * Adds the playback preferences, both stored in the "player" preferences file. The one-element
     * arrays let each click handler reach the row that the same preference() call returns.
     */
    void playback(LinearLayout left) {
        LinearLayout playback = group(left,
                t("Playback", "التشغيل"), "");
        boolean autoNext = activity.getSharedPreferences("player",
                        android.content.Context.MODE_PRIVATE)
                .getBoolean("auto_next", true);
        LinearLayout[] row = new LinearLayout[1];
        row[0] = preference(playback, t("Auto next episode",
                        "الحلقة التالية تلقائيًا"),
                t(autoNext ? "On" : "Off",
                        autoNext ? "مفعّل" : "متوقف"),
                () -> {
            // The handler re-reads the stored flag, which defaults to true, instead of using the
            // value captured when the row was built. Repeated taps therefore toggle correctly.
            boolean next = !activity.getSharedPreferences("player",
                            android.content.Context.MODE_PRIVATE)
                    .getBoolean("auto_next", true);
            activity.getSharedPreferences("player",
                            android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("auto_next", next).apply();
            String value = t(next ? "On" : "Off", next ? "مفعّل" : "متوقف");
            ((TextView) row[0].getChildAt(1)).setText(value);
            row[0].setContentDescription(
                    t("Auto next episode", "الحلقة التالية تلقائيًا")
                            + ": " + value);
        });
        // The aspect value indexes aspectNames. For display it is clamped to 0..2, so a stored 5
        // shows "Stretch" and -1 shows "Fit".
        int currentAspect = activity.getSharedPreferences("player", android.content.Context.MODE_PRIVATE)
                .getInt("aspect", 0);
        String[] aspectNames = {t("Fit", "احتواء"),
                t("Fill (crop)", "ملء مع قص"), t("Stretch", "تمديد")};
        LinearLayout[] aspectRow = new LinearLayout[1];
        aspectRow[0] = preference(playback, t("Default aspect ratio", "نسبة العرض الافتراضية"),
                aspectNames[Math.max(0, Math.min(2, currentAspect))], () ->
                        new StudioDialog(activity).setTitle(t("Aspect ratio", "نسبة العرض"))
                                .setItems(aspectNames, (dialog, which) -> {
                                    // `which` is the picked index from 0 to 2 and is stored as is.
                                    activity.getSharedPreferences("player", android.content.Context.MODE_PRIVATE)
                                            .edit().putInt("aspect", which).apply();
                                    ((TextView) aspectRow[0].getChildAt(1)).setText(aspectNames[which]);
                                    aspectRow[0].setContentDescription(
                                            t("Default aspect ratio", "نسبة العرض الافتراضية")
                                            + ": " + aspectNames[which]);
                                    aspectRow[0].requestFocus();
                                }).show());
    }

    /**
     * Builds the library group, with last-update time, refresh, update details and hidden items,
     * in the left column and the playback group in the right.
     */
    void libraryAndPlayer() {
        LinearLayout[] columns = columns();
        long lastSuccess = ContentSync.lastSuccess(activity);
        LinearLayout library = group(columns[0],
                t("Library", "المكتبة"), "",
                lastSuccess > 0 ? lastUpdate() : "");
        // The refresh button is kept on the activity and must exist before updateRefreshStatus()
        // runs a few lines below.
        activity.settingsRefreshButton = actionRow(library,
                t("Refresh now", "تحديث الآن"), R.drawable.ic_refresh,
                () -> activity.refreshContent(true));
        actionRow(library, t("Update details", "تفاصيل التحديث"), R.drawable.ic_info,
                () -> new StudioDialog(activity).setTitle(t("Update details", "تفاصيل التحديث"))
                        .setMessage(Diagnostics.details(ContentSync.diagnostics(activity), activity.ar))
                        .setPositiveButton(t("OK", "موافق"), null).show());
        activity.updateRefreshStatus();
        actionRow(library, t("Hidden items", "العناصر المخفية"),
                R.drawable.ic_eye_off, this::hidden);
        playback(columns[1]);
    }

    /**
     * Builds the account and family groups and the sync group, then links focus between the
     * columns. The plan label first shows the remembered value.
     */
    void account() {
        LinearLayout[] columns = columns();
        LinearLayout mine = group(columns[0], t("Account", "الحساب"), "");
        final LinearLayout[] row = new LinearLayout[1];
        row[0] = preference(mine, t("Account details", "بيانات الحساب"),
                ProfileAccess.planLabel(activity), () -> new AccountUi(activity).show());
        int page = activity.generation;
        // Refreshes the plan in the background. It stops quietly if the stored session has no
        // token, and every error is ignored, leaving the remembered label on screen. The plan is
        // read with the owner taken from the stored session, saved through AccountVault and
        // ProfileAccess, and the row updates only if the same screen is still showing.
        activity.work.execute(() -> {
            try {
                JSONObject session = AccountVault.read(activity);
                String token = session.optString("token");
                if (token.isEmpty()) return;
                JSONObject fetched = AccountClient.account(token);
                PlanPolicy.Plan plan = PlanPolicy.Plan.read(fetched.getJSONObject("plan"),
                        session.getJSONObject("account").getString("owner"));
                AccountVault.refresh(activity, token, fetched);
                ProfileAccess.remember(plan);
                activity.runOnUiThread(() -> {
                    if (page != activity.generation || !row[0].isAttachedToWindow()) return;
                    String planLabel = ProfileAccess.planLabel(activity);
                    ((TextView) row[0].getChildAt(1)).setText(planLabel);
                    row[0].setContentDescription(t("Account details", "بيانات الحساب")
                            + ": " + planLabel);
                });
            } catch (Exception ignored) {
            }
        });
        LinearLayout family = group(columns[0], t("Family", "الأسرة"), "");
        preference(family, t("Family profiles", "ملفات الأسرة"), "",
                () -> new ProfilesUi(activity).show());
        preference(family, t("Parental PIN", "الرقم السري للوالد"),
                t("Four digits", "4 أرقام"),
                () -> new PinRecoveryUi(activity).show(null,
                        proof -> activity.info(t("PIN saved", "اتحفظ الرقم السري"))));
        // linkColumns() collects the focusables present when it runs, so it must come after both
        // columns are filled.
        syncGroup(columns[1]);
        linkColumns(columns[0], columns[1]);
    }

    /**
     * On wide screens, links the i-th focusable of each column to the one at the same position in
     * the other column for left and right key moves. Positions past the end of the shorter column
     * go to its last view: with 3 on the left and 2 on the right, left view 2 goes to right view
     * 1. When activity.ar is set, the key assignments are swapped.
     */
    void linkColumns(LinearLayout left, LinearLayout right) {
        if (!activity.wide()) return;
        ArrayList<View> leftViews = new ArrayList<>();
        ArrayList<View> rightViews = new ArrayList<>();
        left.addFocusables(leftViews, View.FOCUS_FORWARD);
        right.addFocusables(rightViews, View.FOCUS_FORWARD);
        if (leftViews.isEmpty() || rightViews.isEmpty()) return;
        for (int i = 0; i < rightViews.size(); i++) {
            int target = leftViews.get(Math.min(i, leftViews.size() - 1)).getId();
            if (activity.ar) rightViews.get(i).setNextFocusRightId(target);
            else rightViews.get(i).setNextFocusLeftId(target);
        }
        for (int i = 0; i < leftViews.size(); i++) {
            int target = rightViews.get(Math.min(i, rightViews.size() - 1)).getId();
            if (activity.ar) leftViews.get(i).setNextFocusLeftId(target);
            else leftViews.get(i).setNextFocusRightId(target);
        }
    }

    /**
     * Adds the sync group using the "viewing-sync-status" preferences. The heading shows the last
     * success only when last_ok is above 0.
     */
    void syncGroup(LinearLayout right) {
        SharedPreferences status = activity.getSharedPreferences(
                "viewing-sync-status", android.content.Context.MODE_PRIVATE);
        long lastSuccess = status.getLong("last_ok", 0);
        LinearLayout sync = group(right, t("Sync", "المزامنة"), "",
                lastSuccess > 0 ? t("Last sync: ", "آخر مزامنة: ") + when(lastSuccess) : "");
        preference(sync, t("Sync status", "حالة المزامنة"),
                syncSummary(status), this::syncDetails);
        // The label reflects whether a sync was already running when the page was drawn. The
        // listener is attached afterwards so it can relabel this same button.
        Button trigger = actionRow(sync, ViewingSync.running()
                        ? t("Syncing…", "جارٍ المزامنة…")
                        : t("Sync now", "مزامنة الآن"),
                R.drawable.ic_refresh, null);
        trigger.setTag(SYNC_NOW);
        trigger.setOnClickListener(view -> {
            // Clicks do nothing in demo mode or while a sync is running.
            if (activity.demo || ViewingSync.running()) return;
            ViewingSync.full(activity);
            trigger.setText(t("Syncing…", "جارٍ المزامنة…"));
            afterSync(null);
        });
    }

    /**
     * Polls every 400 ms until ViewingSync stops running. It then redraws the account section so
     * the sync status is current, refocuses the sync button and runs `action`. If the generation
     * changed, the page is no longer "settings", or section 1 is no longer shown, the redraw and
     * `action` are both skipped.
     */
    void afterSync(Runnable action) {
        int page = activity.generation;
        activity.ui.postDelayed(new Runnable() {
            @Override public void run() {
                if (ViewingSync.running()) {
                    activity.ui.postDelayed(this, 400);
                    return;
                }
                if (page != activity.generation
                        || !"settings".equals(activity.page)
                        || activity.settingsSection != 1) return;
                show(1);
                View trigger = activity.body.findViewWithTag(SYNC_NOW);
                if (trigger != null) trigger.requestFocus();
                if (action != null) action.run();
            }
        }, 400);
    }

    /**
     * Asks before a full sync from the account. After ViewingSync.reset finishes, a stored error
     * of "reset_blocked" produces a message that nothing was cleared.
     */
    void confirmReset() {
        new StudioDialog(activity)
                .setTitle(t("Sync again from account?",
                        "المزامنة من الحساب من جديد؟"))
                .setMessage(t("Use this only if this device shows something different from your "
                                + "account. Changes made here are sent first; favourites, recently watched, "
                                + "progress, groups and hidden titles on this device then match your account. "
                                + "If a change cannot be sent, nothing is cleared.",
                        "استخدمها بس لو الجهاز ده بيعرض حاجة مختلفة عن حسابك. "
                                + "التغييرات اللي على الجهاز هتتبعت الأول، وبعدين المفضلة وآخر المشاهدة "
                                + "والتقدم والمجموعات والعناصر المخفية هتطابق حسابك. لو تغيير ما وصلش، مش هيتمسح أي حاجة."))
                .setNegativeButton(t("Cancel", "إلغاء"), null)
                .setPositiveButton(t("Sync", "مزامنة"), (dialog, which) -> {
                    // The confirmation is ignored in demo mode or while a sync is already running.
                    if (activity.demo || ViewingSync.running()) return;
                    ViewingSync.reset(activity);
                    afterSync(() -> {
                        if ("reset_blocked".equals(
                                activity.getSharedPreferences("viewing-sync-status",
                                        android.content.Context.MODE_PRIVATE).getString("error", "")))
                            activity.info(t(
                                    "Nothing was cleared: some changes have not reached "
                                            + "your account yet. Try again when the connection is back.",
                                    "ما اتمسحش أي حاجة: فيه تغييرات لسه ما وصلتش لحسابك. "
                                            + "جرّب تاني لما الاتصال يرجع."));
                    });
                })
                .show();
    }

    /**
     * Turns the stored sync state into a short label. For example state "ok" with pending 3 gives
     * "3 waiting", and pending 0 gives "Up to date". A missing or unknown state gives "Not yet".
     */
    String syncSummary(SharedPreferences status) {
        int pending = status.getInt("pending", 0);
        switch (status.getString("state", "")) {
            case "ok":
                return pending > 0
                        ? pending + t(" waiting", " في الانتظار")
                        : t("Up to date", "محدّثة");
            case "pro_required":
                return t("Needs Pro", "تحتاج Pro");
            case "unlinked":
                return t("Not linked", "غير مرتبط");
            case "no_source":
                return t("No linked source", "لا يوجد مصدر مرتبط");
            case "error":
                return t("Error", "خطأ");
            default:
                return t("Not yet", "لم تتم بعد");
        }
    }

    /**
     * Shows a multi-line summary of profile, source, state, timestamps, pending count and the last
     * error, with a button that leads to confirmReset().
     */
    void syncDetails() {
        SharedPreferences status = activity.getSharedPreferences(
                "viewing-sync-status", android.content.Context.MODE_PRIVATE);
        StringBuilder details = new StringBuilder();
        // The profile reads "Primary" unless a selected non-primary profile has a name. Errors
        // while reading it are ignored.
        String profile = t("Primary", "الأساسي");
        try {
            JSONObject selected = ProfileAccess.selected(activity);
            if (selected != null && !selected.optBoolean("primary"))
                profile = selected.optString("name", profile);
        } catch (Exception ignored) {}
        details.append(t("Profile: ", "الملف: ")).append(profile);
        if (activity.source != null)
            details.append('\n')
                    .append(t("Source: ", "المصدر: "))
                    .append(activity.source.name);
        details.append('\n').append(t("State: ", "الحالة: "))
                .append(syncSummary(status));
        long lastSuccess = status.getLong("last_ok", 0);
        long lastTry = status.getLong("checked", 0);
        // Zero timestamps mean never and are shown as a dash.
        details.append('\n')
                .append(t("Last successful sync: ", "آخر مزامنة ناجحة: "))
                .append(lastSuccess > 0 ? when(lastSuccess) : "—");
        details.append('\n').append(t("Last attempt: ", "آخر محاولة: "))
                .append(lastTry > 0 ? when(lastTry) : "—");
        details.append('\n')
                .append(t("Waiting to send: ", "في انتظار الإرسال: "))
                .append(status.getInt("pending", 0));
        String error = status.getString("error", "");
        // The error line appears only when an error string is stored, and it carries the time from
        // error_at.
        if (!error.isEmpty()) {
            details.append('\n').append(t("Last error: ", "آخر خطأ: "))
                    .append("⁦").append(error).append("⁩")
                    .append(" · ").append(when(status.getLong("error_at", 0)));
        }
        new StudioDialog(activity)
                .setTitle(t("Sync status", "حالة المزامنة"))
                .setMessage(details.toString())
                .setNeutralButton(t("Sync again from account", "المزامنة من الحساب من جديد"),
                        (dialog, item) -> confirmReset())
                .setPositiveButton(t("OK", "موافق"), null)
                .show();
    }

    /**
     * Formats a time as year-month-day and hour:minute with Locale.US, so digits and layout do not
     * depend on the app language. The result is wrapped in the same marker characters placed
     * around the version and the error text.
     */
    String when(long milliseconds) {
        return "⁦" + new java.text.SimpleDateFormat(
                "yyyy-MM-dd · HH:mm", java.util.Locale.US)
                .format(new java.util.Date(milliseconds)) + "⁩";
    }
    /**
     * Returns the last content-update time in the same fixed format but with wider spacing around
     * the dot, or a short prompt when no update has succeeded yet.
     */
    String lastUpdate() {
        long last = ContentSync.lastSuccess(activity);
        return last > 0
                ? t("Last update: ", "آخر تحديث: ") + "⁦"
                        + new SimpleDateFormat("yyyy-MM-dd   ·   HH:mm", Locale.US).format(new Date(last))
                        + "⁩"
                : t("Refresh channels, movies and series from your source.",
                        "حدّث القنوات والأفلام والمسلسلات من مصدرك.");
    }
    /**
     * Lists hidden library items by their name in column 2. Picking one calls db.hide with false,
     * passing column 3 as true only when it equals "1". Sync is pushed unless in demo mode, and
     * the list reopens, so items can be restored one after another until "No hidden items"
     * appears.
     */
    void hidden() {
        List<String[]> rows = activity.db.hidden();
        if (rows.isEmpty()) {
            activity.info(t("No hidden items", "لا توجد عناصر مخفية"));
            return;
        }
        String[] names = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++)
            names[i] = rows.get(i)[2];
        new StudioDialog(activity)
                .setTitle(t("Select to show again", "اختر عنصرًا لإظهاره"))
                .setItems(names, (dialog, item) -> {
            String[] row = rows.get(item);
            activity.db.hide(row[0], row[1], row[2],
                    row[3].equals("1"), false);
            if (!activity.demo) ViewingSync.push(activity);
            hidden();
        }).setNegativeButton(t("Close", "إغلاق"), null).show();
    }
    /**
     * Only the left column of the split is used. The right one is added but stays empty.
     */
    void app() {
        LinearLayout left = columns()[0];
        LinearLayout language = group(left, t("Language", "اللغة"), "");
        // The row label is fixed in both languages so it stays readable whichever language is
        // active.
        preference(language, "Language / اللغة",
                activity.ar ? "العربية" : "English", () -> {
            // The language is flipped, saved under "ar", and section 3 is redrawn so every label
            // is built again in the new language.
            activity.ar = !activity.ar;
            activity.getPreferences(android.content.Context.MODE_PRIVATE).edit().putBoolean("ar", activity.ar).apply();
            show(3);
        });
        LinearLayout updates = group(left, t("App updates", "تحديث التطبيق"),
                t("Installed version ", "الإصدار المثبّت ") + "⁦" + BuildConfig.VERSION_NAME + "⁩");
        actionRow(updates, t("Check for update", "البحث عن تحديث"),
                R.drawable.ic_refresh, () -> Updater.check(activity, activity.ar));
    }

    /**
     * Draws the about card: logo, description, separator, operator line and two contact facts.
     * card() supplies only the surface and padding; its own heading is removed.
     */
    void about() {
        LinearLayout identity = card("", "");
        identity.removeAllViews();
        identity.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        LinearLayout.LayoutParams identityParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        identityParameters.topMargin = activity.dp(12);
        content.addView(identity, identityParameters);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(activity.brandLogo());
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setContentDescription("IPTV Avocado");
        LinearLayout.LayoutParams logoParameters = new LinearLayout.LayoutParams(
                activity.dp(activity.wide() ? 200 : 160), activity.dp(44));
        logoParameters.gravity = Gravity.START;
        logoParameters.setMargins(0, activity.dp(4), 0, activity.dp(12));
        identity.addView(logo, logoParameters);
        TextView description = activity.text(
                t("iptv Avocado plays the sources you add. It includes no channels, content or IPTV subscription. Simple, fast and light.",
                "iptv Avocado مشغّل لمصادر المشاهدة التي تضيفها. لا يشمل قنوات أو محتوى أو اشتراك IPTV. سهل وسريع وخفيف."),
                16, MainActivity.TEXT);
        description.setPadding(0, 0, 0, 0);
        // The description direction is set from activity.ar instead of being inferred, because the
        // text mixes a Latin product name with the surrounding language.
        description.setTextDirection(activity.ar ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        description.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        description.setLineSpacing(activity.dp(3), 1);
        identity.addView(description, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View separator = new View(activity);
        separator.setBackgroundColor(0xFF334036);
        LinearLayout.LayoutParams separatorParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1));
        separatorParameters.setMargins(0, activity.dp(12), 0, activity.dp(4));
        identity.addView(separator, separatorParameters);
        TextView operator = activity.text(
                t("Operated by Sample Works Limited · England and Wales · 12345678",
                "تدير التطبيق شركة Sample Works Limited المسجّلة في إنجلترا وويلز برقم 12345678."),
                14,
                MainActivity.MUTED);
        operator.setPadding(0, activity.dp(8), 0, activity.dp(4));
        operator.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        identity.addView(operator, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fact(identity, R.drawable.ic_globe, t("Website", "الموقع الإلكتروني"), "player.example");
        fact(identity, R.drawable.ic_user, t("Support email", "بريد الدعم"), "support@player.example");
    }

    /**
     * Adds a non-focusable label and value row. The label carries a small icon. The value is
     * forced left to right, end-aligned, single-line and ellipsized, so addresses read correctly
     * in Arabic layouts. The whole row is announced as "label: value".
     */
    void fact(LinearLayout column, int icon, String label, String value) {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(40));
        row.setFocusable(false);
        TextView key = activity.text(label, 14, MainActivity.MUTED);
        key.setPadding(0, 0, activity.dp(12), 0);
        key.setCompoundDrawablesRelative(
                Visuals.icon(activity, icon, 16, MainActivity.MUTED), null, null, null);
        key.setCompoundDrawablePadding(activity.dp(8));
        key.setSingleLine(true);
        row.addView(key, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView valueText = activity.text(value, 16, MainActivity.TEXT);
        valueText.setPadding(0, 0, 0, 0);
        valueText.setTextDirection(View.TEXT_DIRECTION_LTR);
        valueText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        valueText.setSingleLine(true);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(valueText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setContentDescription(label + ": " + value);
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        column.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
