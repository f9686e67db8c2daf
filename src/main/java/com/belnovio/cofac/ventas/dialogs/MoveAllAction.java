/*
 * Icon-only button action for the split dialog that moves the whole selected source row into the
 * target table through moveSelectedToTarget. It starts disabled and re-evaluates its enabled state
 * each time the source table's selection settles.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Accion para mover toda la cantidad del producto seleccionado a la venta destino
 */
final class MoveAllAction extends DefaultAction {

    /**
     * Owner del dialogo
     */
    final SplitTicketDialog owner;

    /**
     * Constructor
     *
     * @param owner SplitTicketDialog
     */
    MoveAllAction(SplitTicketDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    @Override
    public void init() {
        putValue(NAME, "");
        putValue(SHORT_DESCRIPTION, "Mover toda la cantidad a la derecha");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/32x32/actions/go-last.png"));
        setEnabled(false);
        // Events fired while a selection is still being dragged are ignored, so checkEnabled runs
        // once per finished change; owner.sourceTable must already exist when init runs.
        owner.sourceTable.getSelectionModel().addListSelectionListener(l -> {
            if(!l.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only for exactly one selected row whose product has no subproduct JSON; no
        // selection or several selected rows disable it.
        if(owner.sourceTable.getSelectedRowCount() == 1) {
            final var selectedProduct = (ProductoVentaInfoSupportDto)owner.sourceTable.getSelectedPojo();
            return selectedProduct.getSubproductoJson() == null;
        }
        return false;
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(java.awt.event.ActionEvent)
     */
    @Override
    protected void doAction(final ActionEvent e) {
        owner.moveSelectedToTarget();
    }
}
