/*
 * Links a payment to a CFDI payment row by drag and drop. createTransferable wraps the one
 * selected, unassociated row in a ReconciliationTransferable; canImport accepts it only when it
 * carries pagoConciliadorFlavor, comes from the left table and shares the beneficiario of the row
 * under the drop point; importData asks the panel to confirm, stores the link through the record
 * service, then updates both rows locally and has the panel recompute its reconciled state.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.PojoTable;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

/**
 * Drag and drop linking on the CFDI de pago table of ConciliacionRecibidosPanel: a CFDI row is
 * dragged out, and a payment row dropped here is linked to the CFDI row under the drop point.
 */
class AsociacionTransferHandler extends TransferHandler {
  final ConciliacionRecibidosPanel panel;

  AsociacionTransferHandler(ConciliacionRecibidosPanel panel) {
    this.panel = panel;
  }

  @Override
  public int getSourceActions(JComponent comp) {
    // Only LINK is offered as a source action.
    return TransferHandler.LINK;
  }

  @Override
  protected Transferable createTransferable(JComponent comp) {
    PojoTable table = (PojoTable) comp;
    // Returning null after the message means no drag starts.
    if (table.getSelectedRowCount() > 1) {
      JOptionPane.showMessageDialog(panel.getWindow(), "Debe seleccionar solo un pago para asociar",
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    if (((CobroPagoConciliador) table.getSelectedPojo()).isAsociado()) {
      JOptionPane.showMessageDialog(panel.getWindow(), "El pago del CFDI seleccionado ya fué asociado",
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    return new ReconciliationTransferable(panel, (CobroPagoConciliador) table.getSelectedPojo());
  }

  @Override
  public boolean canImport(TransferSupport support) {
    Transferable transferable = support.getTransferable();
    if (!transferable.isDataFlavorSupported(ConciliacionRecibidosPanel.pagoConciliadorFlavor)) {
      return false;
    }
    CobroPagoConciliador transferData;
    try {
      // Any failure reading the data shows its message and refuses the drop.
      transferData = (CobroPagoConciliador) transferable
          .getTransferData(ConciliacionRecibidosPanel.pagoConciliadorFlavor);
      // Only payment rows (left table) are dropped on a CFDI row.
      if (!transferData.isLeft()) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(panel.getWindow(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The target is the row under the pointer, not the selected row, so the check follows the
    // pointer as Swing calls canImport during the drag.
    PojoTable component = (PojoTable) support.getComponent();
    Point dropPoint = support.getDropLocation().getDropPoint();
    CobroPagoConciliador selected = (CobroPagoConciliador) component.getPojoModel().getPojo(
        component.rowAtPoint(dropPoint));
    return selected.getBeneficiario().equals(transferData.getBeneficiario());
  }

  @Override
  public boolean importData(TransferSupport support) {
    PojoTable component = (PojoTable) support.getComponent();
    Point dropPoint = support.getDropLocation().getDropPoint();
    CobroPagoConciliador cfdiPago = (CobroPagoConciliador) component.getPojoModel().getPojo(
        component.rowAtPoint(dropPoint));
    CobroPagoConciliador realizado;
    try {
      realizado = (CobroPagoConciliador) support.getTransferable().getTransferData(
          ConciliacionRecibidosPanel.pagoConciliadorFlavor);
      // Declining the confirmation returns before anything is stored.
      if (!panel.confirmarAsociacion(realizado, cfdiPago)) {
        return false;
      }
      // The service call precedes every local change, so if it throws both rows are left as they
      // were.
      panel.getRecordService().setPagoEstatus(realizado.getId(), cfdiPago.getId());
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(panel.getWindow(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The payment row copies the CFDI's id, date, serie-folio, UUID and status so it shows them
    // without a reload.
    realizado.setCfdiId(cfdiPago.getCfdiId());
    realizado.setCfdiFecha(cfdiPago.getCfdiFecha());
    realizado.setCfdiPagoSerieFolio(cfdiPago.getCfdiPagoSerieFolio());
    realizado.setCfdiPagoUuid(cfdiPago.getCfdiPagoUuid());
    realizado.setCfdiStatus(cfdiPago.getCfdiStatus());
    realizado.setAsociado(true);
    // The CFDI row records the payment id, so each side points at the other.
    cfdiPago.setCobroPagoRealizadoId(realizado.getId());
    cfdiPago.setAsociado(true);
    panel.tablaPagosRealizados.getPojoModel().updatePojo(realizado);
    panel.tablaCfdiPago.getPojoModel().updatePojo(cfdiPago);
    panel.actualizarConciliado();
    return true;
  }
}
