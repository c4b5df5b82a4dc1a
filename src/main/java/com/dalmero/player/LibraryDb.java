/*
 * Keeps a per-source SQLite cache of a media catalog, with kinds such as live, movies and series,
 * and its categories, alongside viewing state: favorites, watch history, per-episode progress, and
 * hidden titles and categories. It also keeps a bounded cache of compacted detail replies.
 * replace() swaps in one kind's catalog inside a transaction, and the listing queries filter
 * through visibleWhere(), which combines an optional child selection with the hidden rows. Viewing
 * tables are either the base tables or per-profile copies suffixed with a hash of the profile,
 * chosen by table(). logicalViewingState() flattens viewing rows into kind/id/field keys, which
 * mergeViewingChanges() uses with a last-synced baseline for a three-way merge.
 */
package com.dalmero.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance binds a single source database file, a single viewing scope and an optional child
 * selection fixed at construction. A different profile or selection needs a new instance.
 */
final class LibraryDb extends SQLiteOpenHelper {
    // Details retention cap. 200 rows or ~2 MB, least-recently-used
    // evicted, enforced in the same transaction that inserts a row.
    static final int DETAILS_MAX_ROWS = 200;
    static final int DETAILS_MAX_CHARS = 2000000;
    // Within this window a cached row matching the catalog stamp counts as fresh.
    static final long DETAILS_FRESH_MS = 12L * 60 * 60 * 1000;
    /**
     * Empty for the unscoped base tables, otherwise the 64-character lowercase hex SHA-256 of the
     * profile, which table() appends as a suffix.
     */
    private final String viewingScope;
    /**
     * Holds "kind:id" strings from the child constructor. Null means no restriction, while an
     * empty set makes nothing visible.
     */
    private Set<String> allowedItems;

    /**
     * Uses the source from Vault.activeId with the empty profile, so it reads and writes the base
     * viewing tables and has no child selection.
     */
    LibraryDb(Context c) { this(c, Vault.activeId(c)); }
    LibraryDb(Context c, String sourceId) { this(c, sourceId, ""); }
    /**
     * Child-profile constructor: the scoped tables are set up by the three-argument constructor
     * first, then the selection is checked entry by entry. Any entry with another kind, or an id
     * outside 1 to 128 letters, digits, underscores or hyphens, throws. getJSONObject and
     * getString also throw on malformed entries, so a failed selection yields no instance at all.
     */
    LibraryDb(Context c, String sourceId, String profile, JSONArray allowed) throws Exception {
        this(c, sourceId, profile);
        if (allowed == null) throw new IllegalArgumentException("Missing child content selection");
        if (allowed.length() > ChildContentUi.LIMIT) throw new IllegalArgumentException("Child selection too large");
        allowedItems = new HashSet<>();
        for (int i = 0; i < allowed.length(); i++) {
            JSONObject o = allowed.getJSONObject(i);
            String kind = o.getString("kind");
            String id = o.getString("id");
            // allowedWhere() places these ids inside single-quoted SQL literals, so this pattern
            // keeps quote characters out of them.
            if (!Arrays.asList("live", "movies", "series").contains(kind) || !id.matches("[a-zA-Z0-9_-]{1,128}")) {
                throw new IllegalArgumentException("Invalid child selection");
            }
            // Duplicates collapse here, e.g. two entries for live 5 become the single key live:5.
            allowedItems.add(kind + ":" + id);
        }
    }
    /**
     * True for every item when no selection was given, otherwise only for exact kind:id members.
     */
    boolean allowed(String kind, String id) {
        return allowedItems == null || allowedItems.contains(kind + ":" + id);
    }
    /**
     * Builds a SQL condition on the alias m. "1" and "0" are SQLite true and false for the
     * unrestricted and empty cases. Otherwise kinds are visited in the fixed order live, movies,
     * series, and each kind with members yields one IN clause. For example {live:5, live:7,
     * series:9} gives ((m.kind='live' AND m.id IN ('5','7')) OR (m.kind='series' AND m.id IN
     * ('9'))). The order of ids within a list follows HashSet iteration.
     */
    String allowedWhere() {
        if (allowedItems == null) return "1";
        if (allowedItems.isEmpty()) return "0";
        StringBuilder out = new StringBuilder("(");
        String[] kinds = {"live", "movies", "series"};
        for (int k = 0; k < kinds.length; k++) {
            String kind = kinds[k];
            StringBuilder ids = new StringBuilder();
            for (String item : allowedItems) {
                if (item.startsWith(kind + ":")) {
                    if (ids.length() > 0) ids.append(',');
                    ids.append('\'').append(item.substring(kind.length() + 1)).append('\'');
                }
            }
            // Kinds with no selected ids add nothing, so no empty IN list is produced.
            if (ids.length() == 0) continue;
            // The builder starts as "(", so a length above 1 means a clause is already present and
            // a separator is needed.
            if (out.length() > 1) out.append(" OR ");
            out.append("(m.kind='").append(kind).append("' AND m.id IN (").append(ids).append("))");
        }
        return out.append(")").toString();
    }
    // Viewing state is isolated per profile in the otherwise shared per-source cache.
    LibraryDb(Context c, String sourceId, String profile) {
        // databaseName() runs inside the super call, so an invalid source id throws before the
        // helper exists. Schema version 4 here drives onCreate and onUpgrade.
        super(c, databaseName(sourceId), null, 4);
        // The profile may be empty, giving the unscoped base tables, or up to 80 letters, digits
        // and hyphens. Null or anything else throws.
        if (profile == null || !profile.matches("[a-zA-Z0-9-]{0,80}")) throw new IllegalArgumentException("Invalid viewing scope");
        String scopeHash = "";
        if (!profile.isEmpty()) {
            try {
                // Hashing maps any valid profile to exactly 64 hex characters, so table names keep
                // a fixed length and character set, e.g. saved_p_ followed by the digest. Every
                // conforming Java runtime provides SHA-256, so the checked exception is rethrown
                // unchecked.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(profile.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                // The & 0xff turns the signed byte into 0..255, so negative bytes print as two hex
                // digits. Locale.ROOT keeps the digits ASCII.
                for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                scopeHash = hex.toString();
            } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
        viewingScope = scopeHash;
        // Write-ahead logging lets readers run alongside a writer on the same file.
        setWriteAheadLoggingEnabled(true);
    }
    /**
     * Maps a base viewing table name to the one this instance uses. The media, categories,
     * memberships and details tables are never passed through here, so they stay shared across
     * profiles.
     */
    private String table(String base) {
        return viewingScope.isEmpty() ? base : base + "_p_" + viewingScope;
    }
    /**
     * Runs on every open, after any create or upgrade. Because the details table is created here
     * rather than in onCreate, databases at any schema version gain it without a version bump.
     * Profiles are only known at construction, so their tables are created lazily, with the same
     * columns as the base tables.
     */
    @Override public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS details(kind TEXT,id TEXT,stamp INTEGER,fetched INTEGER,used INTEGER,data TEXT,PRIMARY KEY(kind,id))");
        if (!viewingScope.isEmpty()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table("saved") + "(kind TEXT,id TEXT,favorite INTEGER DEFAULT 0,watched INTEGER DEFAULT 0,position INTEGER DEFAULT 0,episode TEXT DEFAULT '',PRIMARY KEY(kind,id))");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table("episode_progress") + "(kind TEXT,id TEXT,episode TEXT,position INTEGER DEFAULT 0,duration INTEGER DEFAULT 0,completed INTEGER DEFAULT 0,PRIMARY KEY(kind,id,episode))");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table("hidden") + "(kind TEXT,id TEXT,category INTEGER DEFAULT 0,name TEXT,PRIMARY KEY(kind,id,category))");
        }
    }
    /**
     * Accepts only letters, digits and hyphens, 1 to 64 long. The id legacy maps to the fixed name
     * library.db, and any other id such as abc maps to library-abc.db.
     */
    static String databaseName(String sourceId) {
        if (!sourceId.matches("[a-zA-Z0-9-]{1,64}")) throw new IllegalArgumentException("Invalid source ID");
        return sourceId.equals("legacy") ? "library.db" : "library-" + sourceId + ".db";
    }
    /**
     * Row shape shared by listings and lookups. key() gives the same kind:id form that the child
     * selection uses.
     */
    static final class Item {
        String kind, id, name, cat, image, ext;
        Item(String kind, String id, String name, String cat, String image, String ext) {
            this.kind = kind; this.id = id; this.name = name; this.cat = cat; this.image = image; this.ext = ext;
        }
        String key() { return kind + ":" + id; }
    }
    /**
     * A parsed details blob with the freshness verdict computed by details(). Stale data is still
     * returned, with fresh set to false.
     */
    static final class Details {
        final JSONObject data;
        final boolean fresh;
        Details(JSONObject data, boolean fresh) { this.data = data; this.fresh = fresh; }
    }
    /**
     * Thrown by replace() for an unusable row. reason is a short code, and row is the index within
     * whichever array, categoryRows or items, was being read. Because it is thrown inside the
     * transaction, the whole replacement rolls back.
     */
    static final class DataFailure extends IllegalArgumentException {
        final String reason; final int row;
        DataFailure(String reason, int row) { super(reason); this.reason = reason; this.row = row; }
    }
    /**
     * Creates the unscoped episode and hidden tables. IF NOT EXISTS lets onCreate and the version
     * 3 upgrade share this method.
     */
    void createViewingState(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS episode_progress(kind TEXT,id TEXT,episode TEXT,position INTEGER DEFAULT 0,duration INTEGER DEFAULT 0,completed INTEGER DEFAULT 0,PRIMARY KEY(kind,id,episode))");
        db.execSQL("CREATE TABLE IF NOT EXISTS hidden(kind TEXT,id TEXT,category INTEGER DEFAULT 0,name TEXT,PRIMARY KEY(kind,id,category))");
    }
    /**
     * Version 4 schema: a many-to-many membership table seeded from each media row's single
     * category, plus an empty catalog_revision table. Leaving catalog_revision empty makes
     * needsCategoryRefresh() report true for any kind with media until replace() runs for that
     * kind.
     */
    void createMemberships(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE media_categories(kind TEXT,id TEXT,category TEXT,PRIMARY KEY(kind,category,id))");
        db.execSQL("CREATE INDEX membership_item ON media_categories(kind,id,category)");
        db.execSQL("INSERT OR IGNORE INTO media_categories SELECT kind,id,category FROM media WHERE category<>''");
        db.execSQL("CREATE TABLE catalog_revision(kind TEXT PRIMARY KEY,version INTEGER)");
    }
    /**
     * The literal 4 matches the revision that replace() writes. An empty media table yields no
     * row, and so false.
     */
    boolean needsCategoryRefresh() {
        // True while any kind's media lacks the current catalog revision.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM media m WHERE NOT EXISTS(SELECT 1 FROM catalog_revision r "
                + "WHERE r.kind=m.kind AND r.version=4) LIMIT 1", null)) { return c.moveToFirst(); }
    }
    /**
     * A fresh install builds the full version 4 schema directly, so onUpgrade never runs for it.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        // No serverId column, the per-source database provides scoping.
        db.execSQL("CREATE TABLE media(kind TEXT,id TEXT,name TEXT,category TEXT,image TEXT,ext TEXT,added INTEGER DEFAULT 0, direct TEXT DEFAULT '',PRIMARY KEY(kind,id))");
        db.execSQL("CREATE TABLE categories(kind TEXT,id TEXT,name TEXT,PRIMARY KEY(kind,id))");
        db.execSQL("CREATE TABLE saved(kind TEXT,id TEXT,favorite INTEGER DEFAULT 0,watched INTEGER DEFAULT 0,position INTEGER DEFAULT 0,episode TEXT DEFAULT '',PRIMARY KEY(kind,id))");
        // media_category serves per-kind category lookups. media_added serves the newest-first
        // ordering used by the unfiltered and Added listings.
        db.execSQL("CREATE INDEX media_category ON media(kind,category)");
        db.execSQL("CREATE INDEX media_added ON media(kind,added DESC)");
        createViewingState(db); createMemberships(db);
    }
    /**
     * The blocks are cumulative: a version 1 database runs all three in order, while a version 3
     * database only gains memberships.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE media ADD COLUMN added INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE media ADD COLUMN direct TEXT DEFAULT ''");
            db.execSQL("CREATE INDEX media_added ON media(kind,added DESC)");
        }
        if (oldVersion < 3) {
            createViewingState(db);
            // Seeds per-episode progress from each saved row with a positive position, keyed by
            // that row's saved episode. OR IGNORE keeps any row already present for the same key.
            db.execSQL("INSERT OR IGNORE INTO episode_progress(kind,id,episode,position) "
                    + "SELECT kind,id,episode,position FROM saved WHERE position>0");
        }
        if (oldVersion < 4) createMemberships(db);
    }
    /**
     * Prefers added and falls back to last_modified when added is missing or not positive, then
     * normalises to seconds. Values above 100,000,000,000 are taken as milliseconds, e.g.
     * 1,700,000,000,000 becomes 1,700,000,000. Negative results clamp to 0, which the queries
     * treat as having no add time.
     */
    static long addedTime(JSONObject row) {
        long value = row.optLong("added", 0);
        if (value <= 0) value = row.optLong("last_modified", 0);
        if (value > 100000000000L) value /= 1000; // millisecond timestamps become seconds
        return Math.max(0, value);
    }
    /**
     * True when no media row has a positive add time, which includes an empty table.
     */
    boolean needsMetadata() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM media WHERE added>0", null)) {
            c.moveToFirst();
            return c.getInt(0) == 0;
        }
    }
    /**
     * Items outside the child selection raise an exception rather than returning an empty answer.
     * A missing row gives the empty string, the same as the column default.
     */
    String direct(Item item) {
        if (!allowed(item.kind, item.id)) throw new IllegalArgumentException("Content unavailable in this profile");
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT direct FROM media WHERE kind=? AND id=?", new String[]{item.kind, item.id})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }
    /**
     * Counts saved rows of a kind that still have a media row and pass visibleWhere(). For
     * favorites the flag must be 1, otherwise any positive watched time counts.
     */
    int savedCount(String kind, boolean favorites) {
        String condition = (favorites ? "s.favorite=1" : "s.watched>0") + " AND " + visibleWhere();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM media m JOIN "+table("saved")+" s ON m.kind=s.kind AND m.id=s.id WHERE m.kind=? AND " + condition,
                new String[]{kind})) { c.moveToFirst(); return c.getInt(0); }
    }
    int addedCount(String kind) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(30,COUNT(*)) FROM media m WHERE kind=? AND added>0 AND " + visibleWhere(),
                new String[]{kind})) { c.moveToFirst(); return c.getInt(0); }
    }
    /**
     * Replaces one kind's categories, media and memberships from provider arrays in a single
     * transaction; any exception, DataFailure included, rolls everything back. Incoming media are
     * staged in temp tables, then applied as update, insert and delete, so unchanged rows keep
     * their rowid.
     */
    void replace(String kind,JSONArray categoryRows,JSONArray items)throws Exception{
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{
            // Temp staging plus one NOT IN delete keeps remove plus insert in one transaction.
            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS sync_incoming(id TEXT PRIMARY KEY,name TEXT,"
                    +"category TEXT,image TEXT,ext TEXT,added INTEGER,direct TEXT)");
            // Temp tables persist on the connection, so leftover rows from an earlier run are
            // cleared before staging.
            db.execSQL("DELETE FROM sync_incoming");
            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS sync_memberships(id TEXT,category TEXT,"
                    +"PRIMARY KEY(category,id))");
            db.execSQL("DELETE FROM sync_memberships");
            HashSet<String> incomingCategories=new HashSet<>();
            for(int i=0;i<categoryRows.length();i++){
                JSONObject o=categoryRows.getJSONObject(i);
                String id=o.optString("category_id");
                if(id.isEmpty())throw new DataFailure("missing_category_id",i);
                incomingCategories.add(id);
                ContentValues cv=new ContentValues();cv.put("name",o.optString("category_name"));
                // Update runs first and insert only when nothing matched, so an existing category
                // keeps its rowid and therefore its place in categories(), which orders by rowid.
                if(db.update("categories",cv,"kind=? AND id=?",new String[]{kind,id})==0){
                    cv.put("kind",kind); cv.put("id",id); db.insertOrThrow("categories",null,cv);
                }
            }
            // Stale ids are collected before any delete, so the cursor is never read while its
            // table changes. An empty categoryRows removes every category of the kind.
            ArrayList<String> staleCategories=new ArrayList<>();
            try(Cursor c=db.rawQuery("SELECT id FROM categories WHERE kind=?",new String[]{kind})){
                while(c.moveToNext())if(!incomingCategories.contains(c.getString(0)))staleCategories.add(c.getString(0));
            }
            for(String id:staleCategories)db.delete("categories","kind=? AND id=?",new String[]{kind,id});
            for(int i=0;i<items.length();i++){
                JSONObject item=items.getJSONObject(i);
                // Series are keyed by series_id and every other kind by stream_id. Either way the
                // id must be digits only.
                String id=item.optString(kind.equals("series")?"series_id":"stream_id");
                if(id.isEmpty())throw new DataFailure("missing_media_id",i);
                if(!id.matches("[0-9]+"))throw new DataFailure("invalid_media_id",i);
                // A single leading dot is dropped, so .mkv becomes mkv.
                String ext=item.optString("container_extension","").replaceFirst("^\\.","");
                // Some providers return the literal string "null" when a field is
                // absent. That is not a real container extension, so fall back to
                // the protocol's normal default instead of storing the sentinel value.
                if(!ext.matches("[a-zA-Z0-9]+")||ext.equalsIgnoreCase("null"))
                    ext=kind.equals("live")?"ts":"mp4";
                ContentValues cv=new ContentValues();
                cv.put("id",id);
                cv.put("name",item.optString("name"));
                cv.put("category",item.optString("category_id"));
                cv.put("image",item.optString(kind.equals("series")?"cover":"stream_icon"));
                cv.put("ext",ext);
                cv.put("added",addedTime(item));
                cv.put("direct",item.optString("direct_source",""));
                // Staging keys on id with REPLACE, so a repeated id keeps the last row's values.
                // Its rowid, and hence its insert position, also moves to that later row.
                db.insertWithOnConflict("sync_incoming",null,cv,SQLiteDatabase.CONFLICT_REPLACE);
                // Memberships are the primary category_id plus any category_ids entries. The set
                // removes duplicates, and empty ids and the literal "null" are skipped. For
                // example, category_id 3 with category_ids [3, 8] yields 3 and 8.
                HashSet<String> categories=new HashSet<>();
                categories.add(item.optString("category_id",""));
                JSONArray extra=item.optJSONArray("category_ids");
                if(extra!=null)for(int j=0;j<extra.length();j++)categories.add(extra.optString(j));
                for(String category:categories){
                    if(category.isEmpty()||category.equals("null"))continue;
                    ContentValues link=new ContentValues();
                    link.put("id",id);
                    link.put("category",category);
                    db.insertWithOnConflict("sync_memberships",null,link,SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            // Builds one correlated subquery per field for the SET list and one IS NOT test per
            // field. IS NOT compares NULL like a value, so a change to or from NULL still counts
            // as a difference.
            String[] logicalFields={"name","category","image","ext","added","direct"};
            StringBuilder changes=new StringBuilder(),differs=new StringBuilder();
            for(String field:logicalFields){
                if(changes.length()>0){changes.append(",");differs.append(" OR ");}
                changes.append(field).append("=(SELECT i.").append(field)
                        .append(" FROM sync_incoming i WHERE i.id=media.id)");
                differs.append("media.").append(field).append(" IS NOT i.").append(field);
            }
            // Stable content retains rowid and therefore its existing first-seen
            // order. Appending a new item can never invalidate an unchanged item's position.
            db.execSQL("UPDATE media SET "+changes+" WHERE kind=? AND EXISTS("
                    +"SELECT 1 FROM sync_incoming i WHERE i.id=media.id AND ("+differs+"))",new Object[]{kind});
            // Only ids new to this kind are inserted, in staging order, so new rowids follow the
            // provider's order.
            db.execSQL("INSERT INTO media(kind,id,name,category,image,ext,added,direct) "
                    +"SELECT ?,i.id,i.name,i.category,i.image,i.ext,i.added,i.direct FROM sync_incoming i "
                    +"WHERE NOT EXISTS(SELECT 1 FROM media m WHERE m.kind=? AND m.id=i.id) ORDER BY i.rowid",
                    new Object[]{kind,kind});
            // Removes media of this kind that are absent from the reply. With an empty items
            // array, NOT IN an empty set is true for every row, so all of the kind's media are
            // removed.
            db.delete("media","kind=? AND id NOT IN(SELECT id FROM sync_incoming)",new String[]{kind});
            // Memberships hold no state of their own, so they are rebuilt wholesale rather than
            // diffed.
            db.delete("media_categories","kind=?",new String[]{kind});
            db.execSQL("INSERT INTO media_categories(kind,id,category) SELECT ?,id,category FROM sync_memberships",
                    new Object[]{kind});
            // A committed replacement makes this kind's categories current. Clearing
            // memberships first guarantees that a media item with no surviving
            // category cannot retain its previous category.
            db.execSQL("INSERT OR REPLACE INTO catalog_revision VALUES(?,4)",new Object[]{kind});
            // Emptying the staging tables before commit leaves them empty between runs.
            db.execSQL("DELETE FROM sync_incoming");
            db.execSQL("DELETE FROM sync_memberships");
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Counts only rows passing visibleWhere(), so hidden titles, titles in hidden categories and
     * anything outside the child selection are left out.
     */
    int visibleCount(String kind){
        try(Cursor c=getReadableDatabase().rawQuery(
            "SELECT COUNT(*) FROM media m WHERE m.kind=? AND "+visibleWhere(),new String[]{kind})){c.moveToFirst();return c.getInt(0);}
    }
    /**
     * With a child selection this returns the visible count; otherwise it returns the raw count of
     * the kind, which still includes hidden titles.
     */
    int count(String kind){
        if (allowedItems != null) return visibleCount(kind);
        try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM media WHERE kind=?",new String[]{kind})){c.moveToFirst();return c.getInt(0);}
    }
    /**
     * Returns {id, name, item count as text} for each non-hidden category, in rowid order. The
     * visibleWhere() condition sits in the LEFT JOIN's ON clause, so a category with no visible
     * items still appears with count 0. Under a child selection, HAVING drops such categories
     * instead.
     */
    List<String[]>categories(String kind){List<String[]>r=new ArrayList<>();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT c.id,c.name,COUNT(m.id) FROM categories c "
                +"LEFT JOIN media_categories mc ON c.kind=mc.kind AND c.id=mc.category "
                +"LEFT JOIN media m ON m.kind=mc.kind AND m.id=mc.id AND "+visibleWhere()
                +" WHERE c.kind=? AND NOT EXISTS(SELECT 1 FROM "+table("hidden")
                +" h WHERE h.kind=c.kind AND h.category=1 AND h.id=c.id) GROUP BY c.id,c.name"
                +(allowedItems == null ? "" : " HAVING COUNT(m.id)>0")+" ORDER BY c.rowid",new String[]{kind})){
                while(c.moveToNext())r.add(new String[]{c.getString(0),c.getString(1),c.getString(2)});}return r;}
    /**
     * Returns pages of 96 rows, with offset counted in rows.
     */
    List<Item>items(String kind,String category,String search,int offset){
        return items(kind,category,search,offset,96);
    }
    // Complete live list, without a row limit.
    List<Item>liveChannels(String category,String search){return items("live",category,search,0,-1);}
    private List<Item>items(String kind,String category,String search,int offset,int itemLimit){
        List<String>where=new ArrayList<>();List<String>args=new ArrayList<>();
        String condition=visibleWhere();
        if(!kind.isEmpty()){where.add(condition+" AND m.kind=?");args.add(kind);}
        else where.add(condition);
        if(FavoritesUi.favoriteScope(category))where.set(0,where.get(0)+" AND s.favorite=1");
        else if(category.equals("@recent"))where.set(0,where.get(0)+" AND s.watched>0");
        else if(category.equals("@added"))where.set(0,where.get(0)+" AND m.added>0");
        else if(!category.isEmpty()){
            where.set(0,where.get(0)+" AND EXISTS(SELECT 1 FROM media_categories mc "
                    +"WHERE mc.kind=m.kind AND mc.id=m.id AND mc.category=?)");
            args.add(category);
        }
        // LIKE wildcards in the search are escaped with backslash, and backslash itself is escaped
        // first so later escapes are not doubled. For example, 50%_off becomes %50\%\_off%.
        if(!search.isEmpty()){where.set(0,where.get(0)+" AND m.name LIKE ? ESCAPE '\\'");args.add("%"+search.replace("\\","\\\\").replace("%","\\%").replace("_","\\_")+"%");}
        List<Item>r=new ArrayList<>();
        // A negative itemLimit, as liveChannels passes, means no limit in SQLite. For @added the
        // limit shrinks with the offset, so at most 30 rows are reachable: offset 24 gives LIMIT 6
        // and offset 40 gives LIMIT 0. Negative offsets clamp to 0.
        StringBuilder sql=new StringBuilder("SELECT m.kind,m.id,m.name,m.category,m.image,m.ext FROM media m "
                +"LEFT JOIN "+table("saved")+" s ON s.kind=m.kind AND s.id=m.id WHERE ")
        .append(where.get(0)).append(" ORDER BY ")
        // Recent is ordered by watch time, Added and the unfiltered list by add
        // time, and every other category keeps its insertion order.
        .append(category.equals("@recent")?"s.watched DESC,m.id"
            :category.equals("@added")||category.isEmpty()?"m.added DESC,m.rowid DESC":"m.rowid")
        // Added is capped at 30 items in total.
        .append(" LIMIT ").append(category.equals("@added")?Math.max(0,30-offset):itemLimit)
        .append(" OFFSET ").append(Math.max(0,offset));
        try(Cursor c=getReadableDatabase().rawQuery(sql.toString(),args.toArray(new String[0]))){
            while(c.moveToNext())r.add(new Item(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5)));}return r;}
    /**
     * Returns null both for items outside the child selection and for missing rows. Hidden titles
     * are still found, since visibleWhere() is not applied here.
     */
    Item find(String kind,String id){if(!allowed(kind,id))return null;try(Cursor c=getReadableDatabase().rawQuery("SELECT kind,id,name,category,image,ext FROM media WHERE kind=? AND id=?",new String[]{kind,id})){
        return c.moveToFirst()?new Item(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5)):null;}}
    /**
     * False when the item has no saved row.
     */
    boolean favorite(Item i){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT favorite FROM "+table("saved")+" WHERE kind=? AND id=?",new String[]{i.kind,i.id})){
        return c.moveToFirst()&&c.getInt(0)==1;}}
    /**
     * ensure() creates the saved row first, so the update always has a row to change.
     */
    void favorite(Item i,boolean favorite){ensure(i);ContentValues cv=new ContentValues();cv.put("favorite",favorite?1:0);getWritableDatabase().update(table("saved"),cv,"kind=? AND id=?",new String[]{i.kind,i.id});}
    // Ids of the favorited items of one kind.
    Set<String>favoriteIds(String kind){
        Set<String>ids=new HashSet<>();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT id FROM "+table("saved")+" WHERE kind=? AND favorite=1",new String[]{kind})){
            while(c.moveToNext())ids.add(c.getString(0));
        }
        return ids;
    }
    // Bulk unfavourite, single transaction. Rows only lose the
    // favourite flag, never watch progress.
    void removeFavorites(String kind,Set<String>ids){
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{
            ContentValues cv=new ContentValues();cv.put("favorite",0);
            for(String id:ids)db.update(table("saved"),cv,"kind=? AND id=?",new String[]{kind,id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Inserts a saved row holding only kind and id, with column defaults elsewhere. IGNORE leaves
     * an existing row untouched.
     */
    void ensure(Item i){ContentValues cv=new ContentValues();cv.put("kind",i.kind);cv.put("id",i.id);
        getWritableDatabase().insertWithOnConflict(table("saved"),null,cv,SQLiteDatabase.CONFLICT_IGNORE);}
    // Records the latest position on the saved row and per episode.
    void progress(Item i,long position,String episode){progress(i,position,0,episode,false);}
    /**
     * Sets watched on the saved row to the current wall-clock time in milliseconds, along with the
     * episode and a position that is 0 when completed. The episode row keeps the real position and
     * duration, each clamped at 0, and replaces any earlier row for that episode. A null episode
     * is stored as the empty key used for non-episodic progress.
     */
    void progress(Item i,long position,long duration,String episode,boolean completed){
        if(episode==null)episode="";ensure(i);ContentValues cv=new ContentValues();
        cv.put("watched",System.currentTimeMillis());cv.put("position",completed?0:position);cv.put("episode",episode);
        getWritableDatabase().update(table("saved"),cv,"kind=? AND id=?",new String[]{i.kind,i.id});
        ContentValues ep=new ContentValues();ep.put("kind",i.kind);ep.put("id",i.id);
        ep.put("episode",episode);ep.put("position",Math.max(0,position));
        ep.put("duration",Math.max(0,duration));ep.put("completed",completed?1:0);
        getWritableDatabase().insertWithOnConflict(table("episode_progress"),null,ep,SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Returns {position, duration, completed} for one episode, or zeros when nothing is stored. A
     * null episode means the empty key.
     */
    long[]episodeProgress(Item item,String episode){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT position,duration,completed FROM "+table("episode_progress")+" WHERE kind=? AND id=? AND episode=?",
                new String[]{item.kind,item.id,episode==null?"":episode})){
        return c.moveToFirst()?new long[]{c.getLong(0),c.getLong(1),c.getLong(2)}:new long[]{0,0,0};}
    }
    /**
     * Maps each stored episode key of the item to the same three-value array.
     */
    Map<String,long[]>episodeProgress(Item item){
        Map<String,long[]>result=new HashMap<>();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT episode,position,duration,completed FROM "+table("episode_progress")+" WHERE kind=? AND id=?",
                new String[]{item.kind,item.id})){
            while(c.moveToNext())result.put(c.getString(0),new long[]{c.getLong(1),c.getLong(2),c.getLong(3)});
        }
        return result;
    }
    /**
     * Expects media aliased as m. A title is excluded by a hidden row with category 0 for its own
     * id, or with category 1 for any category it belongs to through media_categories, not only its
     * primary one.
     */
    String visibleWhere(){
        // Hidden titles and titles in hidden categories are excluded at query time,
        // in addition to the profile's allowed selection.
        return allowedWhere() + " AND NOT EXISTS(SELECT 1 FROM "+table("hidden")
                +" h WHERE h.kind=m.kind AND ((h.category=0 AND h.id=m.id)"
                +" OR (h.category=1 AND EXISTS(SELECT 1 FROM media_categories mc "
                +"WHERE mc.kind=m.kind AND mc.id=m.id AND mc.category=h.id))))";
    }
    /**
     * The category flag selects which of the two hidden keyspaces is touched, so a title and a
     * category with the same id never interfere. Hiding replaces any existing row and so refreshes
     * its name; unhiding deletes only the matching row.
     */
    void hide(String kind,String id,String name,boolean category,boolean hidden){
        // Hiding a category hides its titles through visibleWhere(), and clearing
        // the category row removes its complete effect at once.
        if(!hidden){
            getWritableDatabase().delete(table("hidden"),"kind=? AND id=? AND category=?",
                    new String[]{kind,id,category?"1":"0"});
            return;
        }
        ContentValues cv=new ContentValues();
        cv.put("kind",kind);cv.put("id",id);cv.put("name",name);cv.put("category",category?1:0);
        getWritableDatabase().insertWithOnConflict(table("hidden"),null,cv,SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Falls back to the id when there is no media row or its name is NULL.
     */
    String mediaName(String kind,String id){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT name FROM media WHERE kind=? AND id=?",new String[]{kind,id})){
            return c.moveToFirst()&&c.getString(0)!=null?c.getString(0):id;
        }
    }
    /**
     * Each row is {kind, id, name, category}, where category is "0" for a title and "1" for a
     * category, sorted by name.
     */
    List<String[]>hidden(){
        ArrayList<String[]>rows=new ArrayList<>();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT kind,id,name,category FROM "+table("hidden")+" ORDER BY name",null)){
            while(c.moveToNext())rows.add(new String[]{c.getString(0),c.getString(1),c.getString(2),c.getString(3)});
        }
        return rows;
    }
    /**
     * Returns position and episode as text from the saved row, or "0" and "" when there is none.
     */
    String[]progress(Item i){try(Cursor c=getReadableDatabase().rawQuery("SELECT position,episode FROM "+table("saved")+" WHERE kind=? AND id=?",new String[]{i.kind,i.id})){
        return c.moveToFirst()?new String[]{c.getString(0),c.getString(1)}:new String[]{"0",""};}}
    /**
     * Dumps the three scoped viewing tables as JSON arrays under their base names. Integer columns
     * become longs and everything else strings; a NULL column yields a null string, which
     * JSONObject.put drops from the row.
     */
    JSONObject viewingState()throws Exception{
        JSONObject out=new JSONObject();
        for(String baseTable:new String[]{"saved","episode_progress","hidden"}){
            JSONArray rows=new JSONArray();
            try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM "+table(baseTable),null)){
                while(c.moveToNext()){JSONObject row=new JSONObject();
                    for(int i=0;i<c.getColumnCount();i++)row.put(c.getColumnName(i),
                            c.getType(i)==Cursor.FIELD_TYPE_INTEGER
                                    ?c.getLong(i):c.getString(i));
                    rows.put(row);}
            }
            out.put(baseTable,rows);
        }
        return out;
    }
    // Viewing facts keyed as kind/id/field, independent of the raw table rows.
    JSONObject logicalViewingState()throws Exception{
        // Key forms are kind/id/favorite for every saved row, and kind/id/history only when
        // watched is positive. Episode rows give kind/id/progress or kind/id/episode:E, and hidden
        // titles give kind/id/hidden; hidden categories are not included. For example, a saved
        // live/5 row with favorite 1 and watched 0 yields only live/5/favorite = true.
        JSONObject out=new JSONObject();
        JSONObject raw=viewingState();
        JSONArray savedRows=raw.getJSONArray("saved"),progressRows=raw.getJSONArray("episode_progress");
        HashMap<String,JSONObject>progress=new HashMap<>();
        for(int i=0;i<savedRows.length();i++){
            JSONObject row=savedRows.getJSONObject(i);
            String base=row.getString("kind")+"/"+row.getString("id")+"/";
            out.put(base+"favorite",row.optInt("favorite")==1);
            if(row.optLong("watched")>0)out.put(base+"history",row.getLong("watched"));
        }
        for(int i=0;i<progressRows.length();i++){
            JSONObject row=progressRows.getJSONObject(i);
            String episode=row.optString("episode","");
            long position=row.optLong("position"),duration=row.optLong("duration");
            // Values beyond a week of runtime are treated as corrupt and skipped.
            if(position>604800000L||duration>604800000L)continue;
            progress.put(row.getString("kind")+"/"+row.getString("id")+"/"+episode,row);
            JSONObject logical=new JSONObject().put("position",position).put("duration",duration)
                    .put("episode",episode).put("completed",row.optInt("completed")==1);
            out.put(row.getString("kind")+"/"+row.getString("id")+"/"
                    +(episode.isEmpty()?"progress":"episode:"+episode),logical);
        }
        // For series, the generic progress key is rebuilt from the saved row's position and
        // current episode, taking duration and completion from that episode's row. It is written
        // only when such a row exists and the position lies within 0 to a week, and it overrides
        // any value from an empty-episode row.
        for(int i=0;i<savedRows.length();i++){
            JSONObject row=savedRows.getJSONObject(i);
            String episode=row.optString("episode","");
            if(!row.getString("kind").equals("series")||episode.isEmpty())continue;
            String base="series/"+row.getString("id")+"/";
            JSONObject p=progress.get(base+episode);
            long position=row.optLong("position");
            if(p==null||position<0||position>604800000L)continue;
            out.put(base+"progress",new JSONObject().put("position",position)
                    .put("duration",p.optLong("duration")).put("episode",episode)
                    .put("completed",p.optInt("completed")==1));
        }
        // Only hidden titles, category 0, become keys.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT kind,id FROM "+table("hidden")+" WHERE category=0",null)){
            while(c.moveToNext())out.put(c.getString(0)+"/"+c.getString(1)+"/hidden",true);
        }
        return out;
    }
    /**
     * Equality used for merge decisions. Null and JSONObject.NULL match each other; objects match
     * when they have the same keys with equal values, and arrays match element by element. Numbers
     * compare by double value, so Integer 5 and Long 5 match, while true and 1 do not.
     */
    static boolean sameViewingValue(Object left,Object right){
        if(left==null||left==JSONObject.NULL)return right==null||right==JSONObject.NULL;
        if(left instanceof JSONObject&&right instanceof JSONObject){
            JSONObject a=(JSONObject)left,b=(JSONObject)right;
            if(a.length()!=b.length())return false;
            Iterator<String>keys=a.keys();
            while(keys.hasNext()){String key=keys.next();if(!b.has(key)||!sameViewingValue(a.opt(key),b.opt(key)))return false;}
            return true;
        }
        if(left instanceof JSONArray&&right instanceof JSONArray){
            JSONArray a=(JSONArray)left,b=(JSONArray)right;
            if(a.length()!=b.length())return false;
            for(int i=0;i<a.length();i++)if(!sameViewingValue(a.opt(i),b.opt(i)))return false;
            return true;
        }
        if(left instanceof Number&&right instanceof Number)return Double.compare(((Number)left).doubleValue(),((Number)right).doubleValue())==0;
        return left.equals(right);
    }
    // Applies remote changes only to fields left unchanged locally since the last
    // synchronisation point. A field changed here as well keeps its local value.
    // Returns the new baseline.
    JSONObject mergeViewingChanges(JSONObject lastSynced,JSONArray remote)throws Exception{
        // Each change is copied, given its derived key and revision, and passed to
        // ViewingJournal.validate before the transaction opens. The remote array itself is not
        // modified by this step.
        for(int i=0;i<remote.length();i++){
            JSONObject change=new JSONObject(remote.getJSONObject(i).toString());
            change.put("key",change.getString("kind")+"/"+change.getString("id")+"/"+change.getString("field"))
                    .put("revision",change.optLong("revision"));
            ViewingJournal.validate(change);
        }
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{
            // current is the local state before any remote change, and is compared with lastSynced
            // per key to detect local edits.
            JSONObject current=logicalViewingState();
            HashMap<String,Long>incomingHistory=new HashMap<>();
            for(int i=0;i<remote.length();i++){
                JSONObject change=remote.getJSONObject(i);
                if(change.getString("field").equals("history")&&!change.isNull("value"))
                    incomingHistory.put(change.getString("kind")+"/"+change.getString("id"),change.getLong("value"));
            }
            for(int i=0;i<remote.length();i++){
                JSONObject change=remote.getJSONObject(i);
                String kind=change.getString("kind"),id=change.getString("id"),field=change.getString("field");
                String key=kind+"/"+id+"/"+field;
                // Three-way rule: a remote change applies only where the local value still equals
                // the baseline. For example, with a baseline favorite of true, a current value of
                // true and a remote value of false, the result is false; if the local value is
                // already false, the remote change is skipped.
                if(!sameViewingValue(lastSynced.opt(key),current.opt(key)))continue;
                // Hidden changes touch title rows only, labelled with the catalog name or, failing
                // that, the id.
                if(field.equals("hidden"))hide(kind,id,mediaName(kind,id),false,change.getBoolean("value"));
                else{
                    // Other fields go through the saved row, which ensure() creates if needed. cv
                    // collects that row's column updates, which are applied once at the end.
                    Item item=new Item(kind,id,"","","","");ensure(item);ContentValues cv=new ContentValues();
                    // A null history writes watched 0, which logicalViewingState() then reports as
                    // having no history key.
                    if(field.equals("favorite"))cv.put("favorite",change.getBoolean("value")?1:0);
                    else if(field.equals("history"))cv.put("watched",change.isNull("value")?0:change.getLong("value"));
                    else if(field.equals("progress")||field.startsWith("episode:")){
                        boolean genericProgress=field.equals("progress");
                        // Generic progress is tied to history, so it is skipped when history
                        // changed locally, even if progress itself did not.
                        boolean historyUnchanged=sameViewingValue(lastSynced.opt(kind+"/"+id+"/history"),current.opt(kind+"/"+id+"/history"));
                        if(genericProgress&&!historyUnchanged)continue; // History changed locally
                        String episode=field.startsWith("episode:")?field.substring(8):"";
                        // Deleting generic progress for a series leaves episode rows alone, since
                        // that value is derived from the saved row; only the saved position and
                        // episode are cleared.
                        if(change.isNull("value")){
                            if(!genericProgress||!kind.equals("series")) db.delete(table("episode_progress"),"kind=? AND id=? AND episode=?",
                                    new String[]{kind,id,episode});
                            if(genericProgress){cv.put("position",0);cv.put("episode","");}
                        }else{
                            JSONObject value=change.getJSONObject("value");
                            // The episode row uses the episode named inside the value, which for
                            // generic progress need not be the empty key.
                            String imported=value.getString("episode");
                            ContentValues ep=new ContentValues();
                            ep.put("kind",kind);ep.put("id",id);ep.put("episode",imported);
                            ep.put("position",value.getLong("position"));ep.put("duration",value.getLong("duration"));
                            ep.put("completed",value.getBoolean("completed")?1:0);
                            db.insertWithOnConflict(table("episode_progress"),null,ep,SQLiteDatabase.CONFLICT_REPLACE);
                            if(genericProgress){
                                // Completed progress stores a saved position of 0, matching
                                // progress().
                                cv.put("position",value.getBoolean("completed")?0:value.getLong("position"));
                                cv.put("episode",imported);
                            }
                        }
                    }
                    if(cv.size()>0)db.update(table("saved"),cv,"kind=? AND id=?",new String[]{kind,id});
                }
            }
            // updated is the state after all applied changes. base starts as a copy of lastSynced
            // and is brought forward from there.
            JSONObject updated=logicalViewingState(),base=new JSONObject(lastSynced.toString());
            // Forget baseline keys that disappeared while unchanged locally, and take
            // the merged value for every key that was unchanged locally.
            {
                Iterator<String>keys=lastSynced.keys();
                while(keys.hasNext()){String k=keys.next();if(!updated.has(k)&&sameViewingValue(lastSynced.opt(k),current.opt(k)))base.remove(k);}
            }
            {
                // Keys changed locally keep their old baseline value, so they still differ from
                // current at the next merge and remain local changes. Keys that are new locally
                // are absent from lastSynced, so they are not adopted.
                Iterator<String>keys=updated.keys();
                while(keys.hasNext()){String k=keys.next();if(sameViewingValue(lastSynced.opt(k),current.opt(k)))base.put(k,updated.get(k));}
            }
            db.setTransactionSuccessful();
            return base;
        }finally{db.endTransaction();}
    }
    /**
     * Empties the shared catalog, membership, revision and details tables, but only this scope's
     * viewing tables; other profiles' tables in the same file keep their rows.
     */
    void clear(){SQLiteDatabase d=getWritableDatabase();d.delete("media",null,null);d.delete("media_categories",null,null);d.delete("catalog_revision",null,null);
        d.delete(table("saved"),null,null);d.delete("categories",null,null);
        d.delete(table("episode_progress"),null,null);d.delete(table("hidden"),null,null);
        // No details stamp outlives the catalogue that defines it.
        d.delete("details",null,null);}
    /** A cached Details blob and whether it is fresh: its stamp matches the
     *  catalog's added time and it was fetched within DETAILS_FRESH_MS. */
    Details details(Item item,long now){
        String data;boolean fresh;
        // The LEFT JOIN keeps details whose media row is gone, and their stamp is then compared
        // with 0. Freshness also rejects a fetch time later than now, and any fetch 43,200,000 ms
        // or more old.
        try(Cursor c=getReadableDatabase().rawQuery(
                "SELECT d.data,d.fetched,d.stamp=IFNULL(m.added,0) FROM details d "
                +"LEFT JOIN media m ON m.kind=d.kind AND m.id=d.id "
                +"WHERE d.kind=? AND d.id=?",new String[]{item.kind,item.id})){
            // Returns null when nothing is cached for the item.
            if(!c.moveToFirst())return null;
            data=c.getString(0);
            long fetched=c.getLong(1);
            fresh=c.getInt(2)==1&&fetched<=now&&now-fetched<DETAILS_FRESH_MS;
        }
        // A successful parse moves the row to the front of saveDetails() eviction order. A corrupt
        // blob is left untouched.
        try{JSONObject parsed=new JSONObject(data);
            // Recency is touched on read.
            getWritableDatabase().execSQL(
                "UPDATE details SET used=? WHERE kind=? AND id=?",
                new Object[]{now,item.kind,item.id});
            return new Details(parsed,fresh);
        }catch(JSONException ignored){return null;}// A corrupt blob behaves as a miss.
    }
    /**
     * Returns the item's current add time, or 0 when it is not in the catalog. details() treats a
     * cached stamp as current only when it equals this value.
     */
    long detailsStamp(Item item){
        try(Cursor c=getReadableDatabase().rawQuery(
                "SELECT added FROM media WHERE kind=? AND id=?",
                new String[]{item.kind,item.id})){
            return c.moveToFirst()?c.getLong(0):0;
        }
    }
    /** Minimum data retained from a provider reply:
     *  series keeps only episode id, number, title, container; VOD keeps only
     *  info.plot. Everything else goes. */
    static JSONObject compactDetails(String kind,JSONObject reply)throws JSONException{
        // Seasons follow the reply's key order. Episodes without a numeric id are skipped, seasons
        // left empty are dropped, and a reply with no usable episode gives null.
        if(kind.equals("series")){
            JSONObject source=reply.optJSONObject("episodes"),out=new JSONObject();
            if(source==null)return null;
            Iterator<String> keys=source.keys();
            while(keys.hasNext()){
                String season=keys.next();
                JSONArray input=source.optJSONArray(season);
                JSONArray kept=new JSONArray();
                if(input==null)continue;
                for(int i=0;i<input.length();i++){
                    JSONObject episode=input.optJSONObject(i);
                    if(episode==null||!episode.optString("id").matches("[0-9]+"))continue;
                    JSONObject slim=new JSONObject().put("id",episode.optString("id"));
                    // Fields that are absent or JSON null are omitted rather than stored as null.
                    for(String field:new String[]{"episode_num","title","container_extension"})
                        if(episode.has(field)&&!episode.isNull(field))slim.put(field,episode.get(field));
                    kept.put(slim);
                }
                if(kept.length()>0)out.put(season,kept);
            }
            return out.length()==0?null:new JSONObject().put("episodes",out);
        }
        // Every non-series kind keeps only info.plot, and a missing info object gives null.
        JSONObject info=reply.optJSONObject("info");
        if(info==null)return null;
        // The server may omit the field, null it explicitly, or send an empty
        // one. All three become an empty plot.
        String plot=info.isNull("plot")?"":info.optString("plot","").trim();
        return new JSONObject().put("info",new JSONObject().put("plot",plot));
    }
    /** Stores one compacted blob and immediately re-applies both caps in the
     *  same transaction. An oversize payload returns the full reply and is
     *  not cached at all. */
    JSONObject saveDetails(Item item,long stamp,JSONObject full,long now)throws JSONException{
        // For non-series items, full must contain an info object; otherwise getJSONObject throws
        // and the transaction ends without writing.
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{
            // An empty plot is never written over a saved non-empty one.
            if(!item.kind.equals("series")
                    &&full.getJSONObject("info").optString("plot").isEmpty()){
                try(Cursor c=db.rawQuery("SELECT data FROM details WHERE kind=? AND id=?",
                        new String[]{item.kind,item.id})){
                    if(c.moveToFirst()){
                        JSONObject old=new JSONObject(c.getString(0));
                        JSONObject oldInfo=old.optJSONObject("info");
                        // The stored blob replaces the incoming one and is rewritten below with
                        // the new stamp and fetch time.
                        if(oldInfo!=null&&!oldInfo.optString("plot").isEmpty())full=old;
                    }
                }catch(JSONException corrupt){/* replace it below */}
            }
            String data=full.toString();
            // Blobs over 500,000 characters are returned without writing. This return skips
            // setTransactionSuccessful, and nothing has been written in the transaction yet.
            if(data.length()>500000)return full;
            ContentValues cv=new ContentValues();
            cv.put("kind",item.kind);cv.put("id",item.id);cv.put("stamp",stamp);
            cv.put("fetched",now);cv.put("used",now);cv.put("data",data);
            db.insertWithOnConflict("details",null,cv,SQLiteDatabase.CONFLICT_REPLACE);
            // Rows whose media left the catalogue are swept on every save.
            db.execSQL("DELETE FROM details WHERE NOT EXISTS(SELECT 1 FROM media m "
                    +"WHERE m.kind=details.kind AND m.id=details.id)");
            // Rows are walked from most recently used, keeping running totals. From the 201st row,
            // or once the total exceeds 2,000,000 characters, that row and every later one are
            // evicted, since both totals only grow. For example, four rows of 500,000 characters
            // reach exactly 2,000,000 and stay, while any fifth row is evicted.
            ArrayList<String[]>evict=new ArrayList<>();
            long chars=0;int rows=0;
            try(Cursor c=db.rawQuery("SELECT kind,id,LENGTH(data) FROM details ORDER BY used DESC",null)){
                while(c.moveToNext()){
                    rows++;chars+=c.getLong(2);
                    if(rows>DETAILS_MAX_ROWS||chars>DETAILS_MAX_CHARS)
                        evict.add(new String[]{c.getString(0),c.getString(1)});
                }
            }
            for(String[]key:evict)db.delete("details","kind=? AND id=?",key);
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
        // Returns the blob that was kept: the given one, or the earlier stored one when the new
        // plot was empty.
        return full;
    }
}
