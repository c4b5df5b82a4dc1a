/*
 * Turns per-season episode JSON into one playback order, and derives episode numbers, labels and
 * next-episode links from that order. all walks the season keys in numeric order and passes each
 * season's array through ordered. ordered keeps only entries with an all-digit id, drops repeated
 * ids, and copies each kept entry with its season key stored under "season". number supplies the
 * sort key. displayNumber, automaticSuccessor and title read the added "season" field, so they
 * expect entries built by ordered or all.
 */
package com.dalmero.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Episodes {
    /**
     * A positive episode_num wins; otherwise the digits after E in a case-insensitive
     * S<digits>E<digits> match in the title are used, e.g. "Show s02e07" gives 7. An episode_num
     * of 0 or below falls through to the title, and -1 means no number was found.
     */
    static int number(JSONObject episode) {
        int explicit = episode.optInt("episode_num", -1);
        if (explicit > 0) return explicit;
        Matcher matcher = Pattern
            .compile("(?i)S\\d+E(\\d+)")
            .matcher(episode.optString("title"));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    static JSONArray ordered(JSONArray raw, String season) throws Exception {
        ArrayList<JSONObject> episodes = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (raw != null) {
            for (int index = 0; index < raw.length(); index++) {
                JSONObject episode = raw.optJSONObject(index);
                if (episode == null || !episode.optString("id").matches("[0-9]+")) continue;
                if (!seen.add(episode.optString("id"))) continue;
                // Parsing the serialized text gives a fresh object, so adding "season" does not
                // alter the caller's array entries.
                JSONObject stored = new JSONObject(episode.toString());
                stored.put("season", season);
                episodes.add(stored);
            }
        }
        // exact stays true only if every episode has a positive number that no other episode in
        // this season shares.
        boolean exact = true;
        HashSet<Integer> numbers = new HashSet<>();
        for (JSONObject episode : episodes) {
            if (number(episode) <= 0 || !numbers.add(number(episode))) exact = false;
        }
        // The list is sorted only when exact holds; a single missing or repeated number, e.g. 1,
        // 3, 3, keeps the source order for the whole season.
        if (exact) Collections.sort(episodes, (a, b) -> Integer.compare(number(a), number(b)));
        JSONArray result = new JSONArray();
        for (JSONObject episode : episodes) result.put(episode);
        return result;
    }

    static JSONArray all(JSONObject bySeason) throws Exception {
        ArrayList<String> seasons = new ArrayList<>();
        Iterator<String> keys = bySeason.keys();
        while (keys.hasNext()) seasons.add(keys.next());
        // Non-numeric season keys map to Integer.MAX_VALUE and sort after all numeric ones; ties
        // keep the order the keys() iterator gave.
        Collections.sort(seasons, (a, b) -> Integer.compare(season(a), season(b)));
        JSONArray result = new JSONArray();
        for (String season : seasons) {
            JSONArray episodes = ordered(bySeason.optJSONArray(season), season);
            for (int index = 0; index < episodes.length(); index++) result.put(episodes.get(index));
        }
        return result;
    }

    /**
     * Any key that does not parse as an int becomes Integer.MAX_VALUE, which all sorts last and
     * automaticSuccessor treats as an unusable current season.
     */
    static int season(String value) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return Integer.MAX_VALUE; }
    }

    static int displayNumber(JSONArray ordered, String episodeId) {
        JSONObject selected = null;
        for (int index = 0; index < ordered.length(); index++) {
            JSONObject episode = ordered.optJSONObject(index);
            if (episode != null && episode.optString("id").equals(episodeId)) { selected = episode; break; }
        }
        // -1 means the id is not in the list.
        if (selected == null) return -1;
        if (number(selected) > 0) return number(selected);
        // Without a usable number, the label is the 1-based position among entries of the same
        // season, e.g. the third "2" entry gives 3.
        int fallback = 0;
        for (int index = 0; index < ordered.length(); index++) {
            JSONObject episode = ordered.optJSONObject(index);
            if (episode != null && episode.optString("season").equals(selected.optString("season"))) {
                fallback += 1;
                if (episode.optString("id").equals(episodeId)) return fallback;
            }
        }
        return -1;
    }

    static boolean automaticSuccessor(JSONObject current, JSONObject candidate) {
        int currentNumber = number(current), candidateNumber = number(candidate);
        int currentSeason = season(current.optString("season")), candidateSeason = season(candidate.optString("season"));
        // Needs positive episode numbers on both sides and a positive, numeric current season.
        if (currentNumber <= 0 || candidateNumber <= 0 || currentSeason <= 0 || currentSeason == Integer.MAX_VALUE) return false;
        // A candidate follows if it is the next number in the same season, or episode 1 of the
        // next season, e.g. S1E10 is followed by S2E1 whatever S1's last number was.
        return (currentSeason == candidateSeason && candidateNumber == currentNumber + 1)
            || (candidateSeason == currentSeason + 1 && candidateNumber == 1);
    }

    static String title(JSONObject episode, boolean arabic, int fallback) {
        String title = episode.optString("title", "").trim();
        // A blank title or the literal text "null" counts as missing.
        if (!title.isEmpty() && !title.equals("null")) return title;
        // The generated label uses the episode number when one exists, otherwise the caller's
        // fallback, e.g. "Episode 4" or the Arabic prefix when arabic is set.
        return (arabic ? "الحلقة " : "Episode ") + (number(episode) > 0 ? number(episode) : fallback);
    }
}
