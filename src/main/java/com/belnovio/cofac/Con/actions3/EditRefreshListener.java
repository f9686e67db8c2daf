/*
 * Recomputes the enabled state of an EliminarRetencionPdfAction from its checkEnabled on every
 * property change, whichever property changed.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EditRefreshListener implements PropertyChangeListener {
    EditRefreshListener(EliminarRetencionPdfAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }

    final EliminarRetencionPdfAction owner;
}
