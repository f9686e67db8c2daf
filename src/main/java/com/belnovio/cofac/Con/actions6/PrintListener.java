/*
 * Action listener holding a PayrollSettingsPanel; every action event it receives calls the owner's
 * addLocalTax directly.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrintListener implements ActionListener{

    final PayrollSettingsPanel owner;

    PrintListener(PayrollSettingsPanel owner){
        this.owner  =  owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
       owner.addLocalTax();
    }
}
