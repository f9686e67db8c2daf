/*
 * Links rows of two tables of CobroPagoConciliador objects by drag and drop. Dragging a single row
 * that is not yet associated produces a PojoTransferable. Dropping it on a row with the same
 * beneficiary records the association once the user confirms and the record service stores it.
 * Both DTOs are then updated in memory, both table models are refreshed and the owner's reconciled
 * label is recomputed. Every failure shows an error dialog and cancels the transfer by returning
 * null or false.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.PojoTable;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

class AsociarCobroTransferHandler extends TransferHandler {
    final PagoConciliacionPanel owner;

    AsociarCobroTransferHandler(PagoConciliacionPanel owner) {
        this.owner = owner;
    }

    /**
     * Only LINK is offered, so the drag never copies or moves rows.
     */
    public int getSourceActions(JComponent c) {
        return LINK;
    }

    protected Transferable createTransferable(JComponent c) {
        final PojoTable table = (PojoTable) c;
        // Returning null stops the drag. A selection of several rows is refused here, before
        // getSelectedPojo is read.
        if (table.getSelectedRowCount() > 1) {
            JOptionPane.showMessageDialog(owner.getWindow(),
                    "Debe seleccionar solo un cobro para asociar",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        final CobroPagoConciliador conciliador = (CobroPagoConciliador) table.getSelectedPojo();
        // A row that is already associated is refused, so it is not linked a second time.
        if (conciliador.isAsociado()) {
            JOptionPane.showMessageDialog(owner.getWindow(),
                    "El cobro realizado seleccionado ya fué asociado",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return new PojoTransferable(owner, (CobroPagoConciliador) table.getSelectedPojo());
    }

    public boolean canImport(TransferSupport support) {
        final Transferable transferable = support.getTransferable();
        if (!transferable.isDataFlavorSupported(PagoConciliacionPanel.conciliadorFlavor)) {
            return false;
        }
        CobroPagoConciliador dto = null;
        try {
            dto = (CobroPagoConciliador) transferable.getTransferData(PagoConciliacionPanel.conciliadorFlavor);
            // Payloads whose isLeft is true are rejected as drop data.
            if (dto.isLeft()) {
                return false;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(owner.getWindow(),
                    e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        final PojoTable table = (PojoTable) support.getComponent();
        // The target row is found from the drop point, and the drop is accepted only when that
        // row's beneficiary equals the dragged row's. For example, dragging a row for beneficiary
        // X over a row for Y shows no drop.
        final int row = table.rowAtPoint(support.getDropLocation().getDropPoint());
        final CobroPagoConciliador realizado = (CobroPagoConciliador) table.getPojoModel().getPojo(row);
        return realizado.getBeneficiario().equals(dto.getBeneficiario());
    }

    public boolean importData(TransferSupport support) {
        final PojoTable table = (PojoTable) support.getComponent();
        final int row = table.rowAtPoint(support.getDropLocation().getDropPoint());
        final CobroPagoConciliador realizado = (CobroPagoConciliador) table.getPojoModel().getPojo(row);
        final Transferable transferable = support.getTransferable();
        CobroPagoConciliador cfdi = null;
        try {
            final Object transferData = transferable.getTransferData(PagoConciliacionPanel.conciliadorFlavor);
            cfdi = (CobroPagoConciliador) transferData;
            // If the user declines the confirmation, nothing is stored and the tables stay
            // unchanged.
            if (!PagoConciliacionPanel.confirmAssociation(owner, realizado, cfdi)) {
                return false;
            }
            // The association is persisted first. An exception returns early, so the in-memory
            // copies below change only after this call succeeds.
            owner.getRecordService().setCobroEstatus(realizado.getId(), cfdi.getId());
        } catch (final Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(owner.getWindow(),
                    e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Copies the dragged row's CFDI fields onto the drop target and cross-links the ids, so
        // both rows show as associated without a reload.
        realizado.setCfdiId(cfdi.getCfdiId());
        realizado.setCfdiFecha(cfdi.getCfdiFecha());
        realizado.setCfdiPagoSerieFolio(cfdi.getCfdiPagoSerieFolio());
        realizado.setCfdiPagoUuid(cfdi.getCfdiPagoUuid());
        realizado.setCfdiStatus(cfdi.getCfdiStatus());
        realizado.setAsociado(true);
        cfdi.setCobroPagoRealizadoId(realizado.getId());
        cfdi.setAsociado(true);
        // Both models must be told of the change so their rows repaint; the reconciled label is
        // then recomputed from the new state.
        owner.pagosTable.getPojoModel().updatePojo(realizado);
        owner.cfdiTable.getPojoModel().updatePojo(cfdi);
        owner.updateConciliadoLabel();
        return true;
    }
}
