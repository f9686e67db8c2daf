package com.belnovio.cofac.Con.Catalogos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Calls ProductForm.editPackageItem on every property change it receives, whatever the property
 * name or values, so what triggers it depends only on how it is registered.
 */
class ReloadOnPropertyChangeListener implements PropertyChangeListener {

    final ProductForm parent;

    ReloadOnPropertyChangeListener(ProductForm parent) {
        this.parent = parent;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.parent.editPackageItem();
    }
}
