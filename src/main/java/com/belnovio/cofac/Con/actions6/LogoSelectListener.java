/*
 * An action listener that ignores the event's details and only asks a TaxRegimePanel to refresh
 * its fields.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards any action event to the owner's updateActEmpresarialFields.
 */
class LogoSelectListener implements ActionListener{

    /**
     * Fixed at construction and used on every event.
     */
    final TaxRegimePanel owner;
    LogoSelectListener(TaxRegimePanel owner){
        this.owner  =  owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        owner.updateActEmpresarialFields();
    }
}
