/*
 * Header component that is refreshed from an object through update.
 */
package com.belnovio.swing.table.model;

import javax.swing.JComponent;

public interface TableHeaderLabel {
    JComponent getComponent();

    void update(Object object);
}
