/*
 * Item listener that resets an AnnualPayrollPanel each time a new item is selected and shows any
 * failure in an error dialog.
 */
package com.belnovio.cofac.nomina.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JOptionPane;

    class ResetOnSelectListener implements ItemListener {
        
        final AnnualPayrollPanel controller;
        
        ResetOnSelectListener(AnnualPayrollPanel controller) {
            this.controller = controller;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // DESELECTED events are ignored, so one change resets only once. An exception's
            // message is shown, and nothing is printed or thrown again.
            if ( e.getStateChange() == ItemEvent.SELECTED ) {
                try {
                    this.controller.reset();                    
                } catch ( Exception ex ) {
                    JOptionPane.showMessageDialog(
                        controller.getParentComponent(), 
                            ex.getMessage(), "Error", 
                                JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
