/*
 * Drag-and-drop handler for IssuedPaymentReconciliation that links a dragged CobroPagoConciliador
 * to the row it is dropped on. createTransferable checks the source selection and wraps the item.
 * canImport accepts only left-side items dropped on a row with the same beneficiary. importData
 * records the link through the service, then updates both items and both table models. The local
 * objects change only after the service call succeeds, so a failed call leaves the tables as they
 * were.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.PojoTable;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

///////////////////////////////////////////////////////////////////////////////
class AsociarTransferHandler extends TransferHandler
{
    final IssuedPaymentReconciliation owner;

    ///////////////////////////////////////////////////////////////////////////
    AsociarTransferHandler(IssuedPaymentReconciliation owner)
    {
        this.owner = owner;
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int getSourceActions(JComponent c)
    {
        // Only the LINK action is offered, so this handler never moves or copies rows out of the
        // source table.
        return LINK;
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected Transferable createTransferable(JComponent c)
    {
        PojoTable table = (PojoTable) c;
        // Returning null cancels the drag, so a multi-row selection gets an error dialog instead
        // of a transfer.
        if (table.getSelectedRowCount() > 1)
        {
            JOptionPane.showMessageDialog(owner.getParentWindow(),
                                          "Debe seleccionar solo un pago en CFDI para asociar", "Error",
                                          JOptionPane.ERROR_MESSAGE);
            return null;
        }
        Object value = table.getSelectedPojo();
        CobroPagoConciliador conciliador = (CobroPagoConciliador) value;
        // An item that is already associated is rejected with a dialog, and no drag starts.
        if (conciliador.isAsociado())
        {
            JOptionPane.showMessageDialog(owner.getParentWindow(), "El pago en CFDI seleccionado ya fué asociado",
                                          "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return new ConciliadorTransferable(owner, conciliador);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean canImport(TransferSupport support)
    {
        Transferable transferable = support.getTransferable();
        if (transferable.isDataFlavorSupported(IssuedPaymentReconciliation.conciliadorFlavor))
        {
            Object transferData = null;
            CobroPagoConciliador cobroPagoConciliador;
            try
            {
                transferData = transferable.getTransferData(IssuedPaymentReconciliation.conciliadorFlavor);
                cobroPagoConciliador = (CobroPagoConciliador) transferData;
                // Items whose isLeft is false are refused, whatever the drop row.
                if (!cobroPagoConciliador.isLeft())
                    return false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(owner.getParentWindow(), e.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            PojoTable table = (PojoTable) support.getComponent();
            // The target is the model row under the current drop point, and the drop is accepted
            // only when that row's beneficiary equals the beneficiary of the dragged item.
            int cobroRow = table.rowAtPoint(support.getDropLocation().getDropPoint());
            CobroPagoConciliador conciliador = (CobroPagoConciliador) table.getPojoModel().getPojo(cobroRow);
            if (!cobroPagoConciliador.getBeneficiario().equals(conciliador.getBeneficiario()))
            {
                return false;
            } else
            {
                return true;
            }
        } else
        {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean importData(TransferSupport support)
    {
        PojoTable table = (PojoTable) support.getComponent();
        int cobroRow = table.rowAtPoint(support.getDropLocation().getDropPoint());
        CobroPagoConciliador conciliador = (CobroPagoConciliador) table.getPojoModel().getPojo(cobroRow);
        Object transferData = null;
        CobroPagoConciliador cobroPagoConciliador;
        try
        {
            // The service link is made first; on any failure the error is shown, false is
            // returned, and neither the items nor the table models are touched.
            transferData = support.getTransferable().getTransferData(IssuedPaymentReconciliation.conciliadorFlavor);
            cobroPagoConciliador = (CobroPagoConciliador) transferData;
            owner.getService().asociarCobroPago(cobroPagoConciliador.getId(), conciliador.getId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(owner.getParentWindow(), e.getMessage(), "Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The dragged item takes the target's CFDI id, date, serie/folio, UUID and status, and the
        // target records the dragged item's id, so both rows show the link after updatePojo.
        cobroPagoConciliador.setCfdiId(conciliador.getCfdiId());
        cobroPagoConciliador.setCfdiFecha(conciliador.getCfdiFecha());
        cobroPagoConciliador.setCfdiPagoSerieFolio(conciliador.getCfdiPagoSerieFolio());
        cobroPagoConciliador.setCfdiPagoUuid(conciliador.getCfdiPagoUuid());
        cobroPagoConciliador.setCfdiStatus(conciliador.getCfdiStatus());
        cobroPagoConciliador.setAsociado(true);
        conciliador.setCobroPagoRealizadoId(cobroPagoConciliador.getId());
        conciliador.setAsociado(true);
        owner.cobrosTable.getPojoModel().updatePojo(cobroPagoConciliador);
        owner.emitidosTable.getPojoModel().updatePojo(conciliador);
        // The summary is refreshed last so that it reflects both updated rows.
        owner.refreshSummary();
        return true;
    }
}
