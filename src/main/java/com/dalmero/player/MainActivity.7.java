package com.dalmero.player;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final int TEXT = StudioUi.TEXT, MUTED = StudioUi.MUTED, LIME = StudioUi.LIME;
    LibraryDb db;
    Source source;
    boolean ar;
    boolean detailCard;
    LinearLayout root;
    Runnable detailDeadline, detailSlow;
    static final int DETAIL_LIMIT_MS = 30000;
    LinearLayout detailEpisodeRows, detailButtonRow; ScrollView detailScroll; TextView detailPlot;
    Button detailResume, detailRestart, detailFavorite;
    LibraryDb.Item detailItem; JSONArray detailQueue; int detailEpisodeStart;
    String detailSeason, detailShownPosition;
    JSONArray episodeList = new JSONArray();
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService details = Executors.newSingleThreadExecutor();

    interface DetailsShown { void show(JSONObject data); }
    Api.Call detailCall;

    void loadDetails(LibraryDb.Item it, JSONObject cached, DetailsShown show, Runnable failed) {
        cancelDetails();
        Api.Call call = new Api.Call();
        detailCall = call;
        Source src = source; LibraryDb library = db; boolean series = it.kind.equals("series");
        ContentSync.foreground(call, true);
        // Every callback checks that its own call is still the current one, so a late deadline or
        // result from an earlier request is ignored instead of failing or redrawing a newer
        // screen.
        detailDeadline = () -> { if (detailCall != call) return; cancelDetails(); if (failed != null) failed.run(); };
        // If no result arrives within 30 seconds, the request is cancelled and the failure
        // callback runs once.
        ui.postDelayed(detailDeadline, DETAIL_LIMIT_MS);
        try { details.execute(() -> {
            JSONObject loaded = null; boolean ok = false; long stamp = 0;
            try {
                // The stamp is read before the network fetch and passed to saveDetails with the
                // new data; a failed read leaves it at 0.
                try { stamp = library.detailsStamp(it); } catch (RuntimeException ignored) { }
                JSONObject response = Api.object(src, series ? "get_series_info" : "get_vod_info",
                        series ? "series_id" : "vod_id", it.id, call);
                loaded = LibraryDb.compactDetails(it.kind, response);
                if (loaded != null) {
                    try { loaded = library.saveDetails(it, stamp, loaded, System.currentTimeMillis()); }
                    catch (RuntimeException ignored) { }
                } else if (series && cached == null) loaded = new JSONObject().put("episodes", new JSONObject());
                ok = true;
            } catch (Exception ignored) { } finally { ContentSync.foreground(call, false); }
            final JSONObject result = loaded; final boolean success = ok;
            runOnUiThread(() -> { if (detailCall != call) return; cancelDetails();
                if (!success) { if (failed != null) failed.run(); return; }
                // Show the result only when it differs from the cached copy, so an unchanged
                // refresh does not rebuild the screen the caller already drew from the cache.
                if (result != null && (cached == null || !result.toString().equals(cached.toString()))) show.show(result);
            });
        }); } catch (RejectedExecutionException ignored) { cancelDetails(); }
    }
    /**
     * Cancels the current request and removes both pending callbacks, so neither the deadline nor
     * the slow-load callback can fire later.
     */
    void cancelDetails() {
        if (detailCall != null) { detailCall.cancel(); ContentSync.foreground(detailCall, false); }
        detailCall = null; if (detailDeadline != null) ui.removeCallbacks(detailDeadline);
        if (detailSlow != null) ui.removeCallbacks(detailSlow); detailSlow = detailDeadline = null;
    }
    void showSeasons(LinearLayout body, LibraryDb.Item it, JSONObject data) {
        boolean patch = detailQueue != null;
        View focused = body.findFocus(), rootFocus = patch && focused == null && root != null ? root.findFocus() : null;
        Object focusTag = focused == null ? null : focused.getTag();
        String season = detailSeason; int episodeStart = detailEpisodeStart;
        int y = detailScroll == null ? 0 : detailScroll.getScrollY();
        // Focus moves to a view that survives the rebuild before the old rows are removed.
        if (focused != null && detailFavorite != null) detailFavorite.requestFocus();
        body.removeAllViews();
        body.addView(seasonsTitle());
        renderSeasons(body, it, data);
        // After a rebuild on the same season, the episode page that was open is shown again
        // instead of jumping back to the first page.
        if (patch && season != null && season.equals(detailSeason) && episodeStart > 0
                && detailQueue != null && episodeStart < detailQueue.length())
            renderEpisodePage(detailEpisodeRows, it, detailQueue, episodeStart);
        if (rootFocus != null && rootFocus.isAttachedToWindow()) rootFocus.requestFocus();
        if (focused == null) return;
        View target = focusTag == null ? null : body.findViewWithTag(focusTag);
        if (target == null) target = body.findViewWithTag("season:" + detailSeason);
        if (target != null) target.requestFocus();
        // The scroll position is restored in a post so that it runs after the new rows have been
        // laid out.
        if (patch && detailScroll != null) { int scrollY = y;
            detailScroll.post(() -> detailScroll.scrollTo(0, scrollY)); }
    }
    void detailButton(LinearLayout row, Button b, int index) {
        b.setTextSize(16); b.setMaxLines(1); b.setHorizontallyScrolling(false);
        b.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wide() ? -2 : -1, dp(48));
        if (detailCard) {
            lp.width = -1;
            lp.bottomMargin = dp(8);
        } else if (wide()) lp.setMarginEnd(dp(12));
        else { lp.bottomMargin = dp(8); b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); b.setPadding(dp(16), 0, dp(16), 0);
            b.setCompoundDrawablePadding(dp(12)); }
        row.addView(b, index, lp);
    }
    TextView seasonsTitle() {
        TextView title = groupTitle(t("Seasons & episodes", "المواسم والحلقات"));
        if (detailCard) title.setPadding(dp(4), dp(8), dp(4), dp(8));
        return title;
    }
    CharSequence seasonLabel(String season, int count) {
        String unit = t("Season ", "الموسم ") + season;
        // Arabic count forms: one, two, 3 to 10, and 11 or more.
        String episodes = ar ? (count == 1 ? "حلقة واحدة" : count == 2 ? "حلقتان" : count <= 10 ? count + " حلقات" : count + " حلقة")
                : count + (count == 1 ? " episode" : " episodes");
        SpannableStringBuilder out = new SpannableStringBuilder(unit);
        int start = out.length(); out.append("  |  ").append(episodes);
        // The spans cover only the separator and the count, so the season name keeps the button's
        // colour and size.
        out.setSpan(new ForegroundColorSpan(MUTED), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new AbsoluteSizeSpan(13, true), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    TextView groupTitle(String s) {
        TextView v = text(s, 17, TEXT); StudioUi.type(v, 17, 700, TEXT);
        v.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); v.setPadding(dp(4), dp(20), dp(4), dp(8)); return v;
    }
    static String time(long ms) {
        // Minutes are not wrapped into hours: 125000 ms gives "2:05", and 3725000 ms gives
        // "62:05".
        long s=ms/1000; return String.format(Locale.ROOT,"%d:%02d",s/60,s%60);
    }
    void showMoviePlot(LinearLayout body, JSONObject data) {
        if (detailPlot!=null) body.removeView(detailPlot); detailPlot=null;
        JSONObject info=data.optJSONObject("info"); if (info==null) return;
        String plot=info.optString("plot","").trim(); if (plot.isEmpty()) return;
        detailPlot=text(plot,wide()?16:14,MUTED); detailPlot.setPadding(0,dp(12),0,0);
        detailPlot.setLineSpacing(dp(3),1); detailPlot.setMaxLines(wide()?4:3);
        detailPlot.setEllipsize(TextUtils.TruncateAt.END); detailPlot.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        detailPlot.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); body.addView(detailPlot,new LinearLayout.LayoutParams(wide()?dp(640):-1,-2));
    }
    void updateSeriesResume(LibraryDb.Item it) {
        boolean hadFocus=detailResume!=null&&detailResume.hasFocus();
        if (detailResume!=null) detailButtonRow.removeView(detailResume);
        if (detailRestart!=null) detailButtonRow.removeView(detailRestart); detailRestart=null; detailResume=null;
        // saved[0] is the position and saved[1] the episode id. With no episode or no positive
        // position, no resume buttons are shown.
        String[] saved=db.progress(it); if (saved[1].isEmpty() || Long.parseLong(saved[0])<=0) return;
        for (int n=0;n<episodeList.length();n++) {
            JSONObject ep=episodeList.optJSONObject(n); if (ep==null||!ep.optString("id").equals(saved[1])) continue;
            // When the episode has no positive number, its 1-based place in the full list is shown
            // instead.
            int sequence=Episodes.number(ep); detailResume=button(t("Resume S ","استئناف م ")+ep.optString("season")+t(" - E "," - ح ")+(sequence>0?sequence:n+1), () -> playEpisode(it,ep,Long.parseLong(saved[0]),episodeList));
            Visuals.icon(detailResume,R.drawable.ic_play,20,LIME); detailResume.setCompoundDrawablePadding(dp(8)); detailButton(detailButtonRow,detailResume,0);
            detailRestart=button(t("Episode from beginning","الحلقة من البداية"), () -> playEpisode(it,ep,0,episodeList)); detailButton(detailButtonRow,detailRestart,1);
            if (hadFocus||(detailFavorite!=null&&detailFavorite.hasFocus())) detailResume.requestFocus(); break;
        }
    }

    void refreshDetailProgress() {
        if (detailItem.kind.equals("series")) { if (detailQueue!=null) refreshSeriesProgress(); }
        else if (detailItem.kind.equals("movies") && !db.progress(detailItem)[0].equals(detailShownPosition)) open(detailItem);
    }
    void refreshSeriesProgress() {
        int y=detailScroll==null?0:detailScroll.getScrollY(); View focused=getCurrentFocus();
        Object tag=focused==null?null:focused.getTag(); updateSeriesResume(detailItem);
        if (detailEpisodeRows!=null&&detailQueue!=null) {
            renderEpisodePage(detailEpisodeRows,detailItem,detailQueue,detailEpisodeStart);
            if (tag instanceof String) {View saved=detailEpisodeRows.findViewWithTag(tag); if (saved!=null) saved.requestFocus();}
        }
        if (detailFavorite!=null) { boolean favorite=db.favorite(detailItem); detailFavorite.setText(favorite?t("In favourites","في المفضلة"):t("Add to favourites","أضف للمفضلة")); Visuals.icon(detailFavorite,favorite?R.drawable.ic_heart_filled:R.drawable.ic_heart,20,LIME); }
        if (detailScroll!=null) {int scrollY=y; detailScroll.post(()->detailScroll.scrollTo(0,scrollY));}
    }

    void renderSeasons(LinearLayout body, LibraryDb.Item it, JSONObject data) {
        JSONObject episodes=data.optJSONObject("episodes");
        if (episodes==null||episodes.length()==0) {add(body,text(t("No episodes available","لا توجد حلقات متاحة"),18,MUTED));return;}
        ArrayList<String> keys=new ArrayList<>(); Iterator<String> it2=episodes.keys();
        while(it2.hasNext())keys.add(it2.next());
        // Season keys that are both integers sort numerically ("2" before "10"); otherwise they
        // fall back to string order.
        Collections.sort(keys,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ignored){return a.compareTo(b);}});
        try{episodeList=Episodes.all(episodes);}catch(Exception e){episodeList=new JSONArray();}
        updateSeriesResume(it);
        HorizontalScrollView tabScroll=new HorizontalScrollView(this); tabScroll.setHorizontalScrollBarEnabled(false); tabScroll.setClipToPadding(false);
        LinearLayout tabs=row(); tabScroll.addView(tabs); body.addView(tabScroll,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout episodePanel=col(); LinearLayout.LayoutParams panelLp=new LinearLayout.LayoutParams(-1,-2); panelLp.topMargin=dp(8); body.addView(episodePanel,panelLp);
        for(String season:keys){
            Button tab=button(t("Season ","الموسم ")+season, () -> {
                for(int n=0;n<tabs.getChildCount();n++)((Button)tabs.getChildAt(n)).setTextColor(TEXT);
                try{renderEpisodeRows(episodePanel,it,Episodes.ordered(episodes.optJSONArray(season),season));}catch(Exception err){episodePanel.removeAllViews();}
            });
            tab.setTag("season:"+season);
            tab.setOnClickListener(v -> {detailSeason=season;
                for(int n=0;n<tabs.getChildCount();n++){View item=tabs.getChildAt(n);item.setSelected(item==tab);((Button)item).setTextColor(item==tab?LIME:TEXT);}
                try{renderEpisodeRows(episodePanel,it,Episodes.ordered(episodes.optJSONArray(season),season));}catch(Exception err){episodePanel.removeAllViews();}
            });
            tab.setText(seasonLabel(season,episodes.optJSONArray(season)==null?0:episodes.optJSONArray(season).length())); tab.setBackground(StudioUi.navStates(this,22,false)); tab.setPadding(dp(16),0,dp(16),0); tab.setMinimumWidth(0); tab.setMinimumHeight(0); tab.setTextSize(15);
            LinearLayout.LayoutParams tabLp=new LinearLayout.LayoutParams(-2,dp(44)); tabLp.setMarginEnd(dp(4)); tabs.addView(tab,tabLp);
        }
        // The remembered season is reopened if it still exists, otherwise the first tab. A tab
        // always exists here because empty data returned earlier.
        View selectedTab = detailSeason == null ? null : tabs.findViewWithTag("season:" + detailSeason);
        (selectedTab != null ? selectedTab : tabs.getChildAt(0)).performClick();
    }
    void renderEpisodeRows(LinearLayout parent, LibraryDb.Item show, JSONArray episodes) { renderEpisodePage(parent, show, episodes, 0); }
    void renderEpisodePage(LinearLayout parent, LibraryDb.Item show, JSONArray episodes, int start) {
        // The current page is recorded so that progress refreshes and focus restores can redraw
        // it.
        detailEpisodeRows = parent; detailQueue = episodes; detailEpisodeStart = start;
        parent.removeAllViews(); if (episodes == null) return;
        Map<String,long[]> saved=db.episodeProgress(show); LinearLayout group=col();
        group.setBackground(StudioUi.group(this)); group.setPadding(dp(4), dp(4), dp(4), dp(4)); wide();
        parent.addView(group, new LinearLayout.LayoutParams(-1,-2));
        final int pageSize = 40;
        // Only 40 rows are built at a time; the buttons below move to the previous or next page.
        for (int i=start;i<Math.min(start+pageSize, episodes.length());i++) {
            JSONObject ep = episodes.optJSONObject(i);
            if (ep == null) continue;
            // Progress is {position, duration, watched}; an episode with no saved entry counts as
            // unstarted.
            long[] progress=saved.get(ep.optString("id")); if (progress==null) progress=new long[]{0,0,0};
            final long[] markedEpisode=progress;
            // A watched episode plays from the start; any other resumes at its saved position. The
            // whole series list is passed as the queue, not only this page.
            Button b=button(Episodes.title(ep,ar,i+1), () -> playEpisode(show,ep,markedEpisode[2]==1?0:markedEpisode[0],episodeList));
            b.setTag("episode:"+ep.optString("id"));
            b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); b.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); b.setTextSize(15); b.setMinimumHeight(0); b.setPadding(dp(12),0,dp(12),0); b.setBackground(StudioUi.navStates(this,10));
            // The badge width comes from the digit count of the total, so 120 episodes pad every
            // number to 3 digits.
            b.setCompoundDrawablesRelative(Visuals.numbered(this,String.valueOf(i+1),String.valueOf(episodes.length()).length(),Visuals.icon(this,R.drawable.ic_play,18,LIME),ar),null,null,null); b.setCompoundDrawablePadding(dp(12));
            LinearLayout ro=col();
            ro.addView(b,new LinearLayout.LayoutParams(-1,dp(48))); group.addView(ro,new LinearLayout.LayoutParams(-1,-2)); if (progress[0]>0||progress[2]==1) {
                // The bar runs from 0 to 1000. For example, position 30000 of 120000 gives 250. An
                // unwatched episode is capped at 999, and an unknown duration shows 1 so the bar
                // is still visible.
                ProgressBar progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progressBar.setMax(1000); progressBar.setProgress(progress[2]==1?1000:progress[1]>0?(int)Math.min(999,progress[0]*1000/progress[1]):1); progressBar.setProgressTintList(ColorStateList.valueOf(LIME));
                LinearLayout.LayoutParams barLp=new LinearLayout.LayoutParams(-1,dp(2)); barLp.setMargins(dp(12),0,dp(12),dp(4)); ro.addView(progressBar,barLp); }
        }
        LinearLayout nav=row(); LinearLayout.LayoutParams navLp=new LinearLayout.LayoutParams(-1,-2); navLp.topMargin=dp(8); parent.addView(nav,navLp);
        if(start>0){Button more=button(t("Previous episodes","الحلقات السابقة"),() -> {renderEpisodePage(parent,show,episodes,Math.max(0,start-pageSize));parent.getChildAt(0).requestFocus();});addBarButton(nav,more);}
        if(start+pageSize<episodes.length()){Button more=button(t("More episodes","حلقات أخرى"),() -> {renderEpisodePage(parent,show,episodes,start+pageSize);parent.getChildAt(0).requestFocus();});addBarButton(nav,more);} }
    /**
     * The container extension defaults to "mp4" when the episode has none.
     */
    void playEpisode(LibraryDb.Item series, JSONObject episode, long position, JSONArray queue) { play(series,episode.optString("id"),episode.optString("container_extension","mp4"),position,queue); }
}
