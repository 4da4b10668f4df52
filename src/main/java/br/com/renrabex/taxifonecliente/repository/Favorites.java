/*
 * Holds the user's favorite addresses in one lazily created list, with no duplicate entries by
 * equals.
 */
package br.com.renrabex.taxifonecliente.repository;

import br.com.renrabex.taxifonecliente.model.FavoriteAddress;

import java.util.ArrayList;
import java.util.List;

public class Favorites {
    private List<FavoriteAddress> list;

    public void addFavorite(FavoriteAddress favoriteAddress) {
        if (list == null) {
            list = new ArrayList<>();
        }

        // Removing an equal entry before appending moves a re-added favorite to the end instead of
        // storing it twice.
        if (list.contains(favoriteAddress)) {
            list.remove(favoriteAddress);
        }

        list.add(favoriteAddress);
    }

    public void removeFavorite(FavoriteAddress favoriteAddress) {
        if (list != null) {
            list.remove(favoriteAddress);
        }
    }

    /**
     * Creates the list on first use and returns the same live list, not a copy.
     */
    public List<FavoriteAddress> getRecords() {
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }
}
