package com.belnovio.cofac.Con.payroll;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PeriodComboChangeListener implements PropertyChangeListener {

    final ReloadableDialog owner;

    PeriodComboChangeListener(ReloadableDialog dialog) {
        owner = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.reload();
    }
}
