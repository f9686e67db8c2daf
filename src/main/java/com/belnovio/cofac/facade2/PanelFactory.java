package com.belnovio.cofac.facade2;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * Factoría de paneles.
 */
public interface PanelFactory {
    /**
     * Crea el panel.
     * @param errorCallback ventana padre
     * @return panel creado.
     */
    JPanel createPanel(final Window errorCallback);
}//PanelFactory
