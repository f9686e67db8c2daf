/*
 * Looks up display text by key.
 */
package com.belnovio.swing.table.model;

public interface PojoTableMessages {
    String getMessage(String key);
}
