package com.belnovio.cofac.Con.cxc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toggling automatic export enables or disables its fields in ExportFormatPanel.
 */
class ReglaAccionListener implements ActionListener {

    final ExportFormatPanel exportFormatPanel;


    ReglaAccionListener(ExportFormatPanel exportFormatPanel) {
        this.exportFormatPanel = exportFormatPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        exportFormatPanel.updateExportState();
    }
}
