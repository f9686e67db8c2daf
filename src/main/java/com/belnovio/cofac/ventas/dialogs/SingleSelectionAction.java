package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

/**
 * Implementa la lógica de una acción que es activa cuando la venta ya ha sido seleccionada y existe un único elemento
 * seleccionado en la tabla de productos.
 */
abstract class SingleSelectionAction extends DefaultAction {
    final ExchangeReturnDialog salesPanel;

    SingleSelectionAction(final ExchangeReturnDialog jsalesPanel) {
        super();
        this.salesPanel = jsalesPanel;
    }

    /**
     * Computes the initial state, then recomputes it whenever the dialog's "venta" property
     * changes or a selection change finishes; adjusting events during a drag are skipped.
     */
    @Override
    public void init() {
        setEnabled(checkEnabled());
        this.salesPanel.addPropertyChangeListener("venta", (evt) -> {
            setEnabled(checkEnabled());
        });
        this.salesPanel.productosTable.getSelectionModel().addListSelectionListener((e) -> {
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    /**
     * Determina si la acción está habilitada.
     */
    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the action.
        return salesPanel.venta != null && salesPanel.productosTable.getSelectedRowCount() == 1;
    }
}
