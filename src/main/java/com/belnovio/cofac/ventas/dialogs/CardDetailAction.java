/*
 * Action labelled Detalle that hands the card sales list it was built with to the owning
 * PaymentsPanel for display. It is enabled only when that list has entries.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Muestra las transacciones con tarjeta
 */
final class CardDetailAction extends DefaultAction {

    /**
     * Lista de los cobros con tarjeta
     */
    List<VentaDocumentoDtoSupport> cardSales;

    /**
     * owner del dialogo
     */
    final PaymentsPanel owner;

    /**
     * constructor
     *
     * @param owner PaymentsPanel
     * @param cardSales List<VentaDocumentoDtoSupport>
     */
    CardDetailAction(PaymentsPanel owner, List<VentaDocumentoDtoSupport> cardSales) {
        super(false);
        this.owner = owner;
        this.cardSales = cardSales;
        // init reads cardSales, so it runs only after both fields are assigned; the list must not
        // be null because init calls size on it.
        init();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    @Override
    public void init() {
        // The enabled state comes from the list size when init runs, and nothing in this class
        // recomputes it afterwards.
        setEnabled(cardSales.size() > 0);
        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Mostrar el listado de los cobros con tarjetas de débito");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(java.awt.event.ActionEvent)
     */
    @Override
    protected void doAction(final ActionEvent e) {
        // All display work happens in the panel; the same list given at construction is passed on
        // each time.
        owner.showCardSales(cardSales);
    }

}
