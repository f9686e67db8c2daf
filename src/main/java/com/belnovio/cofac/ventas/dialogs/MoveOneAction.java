/*
 * Icon-only button action for the split dialog that moves a single unit of the selected source row
 * to the target table through moveOneToTarget. It starts disabled and is re-enabled from the
 * source table's selection events.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Accion para mover una sola unidad del producto seleccionado a la venta destino
 */
final class MoveOneAction extends DefaultAction {

    /**
     * Owner del dialogo
     */
    final SplitTicketDialog owner;

    /**
     * Constructor
     *
     * @param owner SplitTicketDialog
     */
    MoveOneAction(SplitTicketDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    @Override
    public void init() {
        putValue(NAME, "");
        putValue(SHORT_DESCRIPTION, "Mover un solo producto a la derecha");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/32x32/actions/go-next.png"));
        setEnabled(false);
        // Only settled selection changes are handled, so the enabled state is computed once per
        // change rather than for every intermediate drag event.
        owner.sourceTable.getSelectionModel().addListSelectionListener(l -> {
            if (!l.getValueIsAdjusting()){
                setEnabled(checkEnabled());
            }
        });
    }
    @Override
    protected boolean checkEnabled() {
        // Same rule as the move-all action: exactly one selected row, and its product must carry
        // no subproduct JSON.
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
        owner.moveOneToTarget();
    }
}
