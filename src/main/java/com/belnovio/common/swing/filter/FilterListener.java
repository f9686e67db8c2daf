/*
 * Callback run whenever a filter changes, to reapply filtering.
 */
package com.belnovio.common.swing.filter;

/**
 * Told when the user changes a filter, so the data can be filtered again.
 */
public interface FilterListener {
    void filterPerformed();
}
