/*
 * Declares how one catalogue is titled, parsed row by row, indexed by key, compared against stored
 * entries, and saved, singly or in bulk.
 */
package com.belnovio.cofac.catalog;

import java.util.List;
import java.util.Map;

public interface SatCatalog<T>  {

    default boolean isCacheable() {
        return false;
    }

    String getTitle();

    String getTableName();

    int getRowCount();

    T parseRow(String[] row);

    default void saveAll(List<T> itemList) {
    }

    Map<String, T> loadIndex();

    String keyOf(T item);

    boolean isChanged(T databaseItem, T satItem);

    void save(T item);

}
