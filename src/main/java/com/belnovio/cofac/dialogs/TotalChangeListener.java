/*
 * Property change listener that calls CfdiSearchDialog.confirm on every event, whatever property
 * changed and whatever its values.
 */
package com.belnovio.cofac.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TotalChangeListener implements PropertyChangeListener {

    final CfdiSearchDialog dialog;

    TotalChangeListener(CfdiSearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        dialog.confirm();
    }
}
