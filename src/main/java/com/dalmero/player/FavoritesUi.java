/*
 * Gathers every item id of one library type and category by paging through LibraryDb.items with an
 * empty third argument, moving the offset forward by each page's size. favoriteScope recognizes
 * the "@favorites" category marker.
 */
package com.dalmero.player;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FavoritesUi {
    private FavoritesUi() {}

    static boolean favoriteScope(String category) { return "@favorites".equals(category); }

    static Set<String> selectionIds(LibraryDb database, String type, String category) {
        Set<String> selected = new HashSet<>();
        for (int offset = 0; ; ) {
            // The loop ends only on a page shorter than 96 rows, so an empty category costs a
            // single call.
            List<LibraryDb.Item> page = database.items(type, category, "", offset);
            for (LibraryDb.Item item : page) selected.add(item.id);
            // A short page means the last one was reached.
            if (page.size() < 96) break;
            offset += page.size();
        }
        return selected;
    }
}
