/*
 * Drag-and-drop handler that links a CFDI payment row to a payment row. The dragged CFDI row is
 * wrapped in a PojoTransferable. A drop onto a row with an equal beneficiary records the link in
 * the record service, then copies the CFDI data onto the dropped object. Both objects are marked
 * associated, both tables are refreshed and the conciliado label is updated. LINK is the only
 * source action offered.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.PojoTable;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

class PaymentAssociationTransferHandler extends TransferHandler {
  final PagoConciliacionPanel owner;

  PaymentAssociationTransferHandler(PagoConciliacionPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public int getSourceActions(JComponent c) {
    return LINK;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    PojoTable cfdiTable = (PojoTable) c;
    // Returning null cancels the drag. This happens for a multi-row selection or an already
    // associated row, each reported in an error dialog.
    if (cfdiTable.getSelectedRowCount() > 1) {
      JOptionPane.showMessageDialog(owner.getWindow(), "Debe seleccionar solo un pago en CFDI para asociar", "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    if (((CobroPagoConciliador) cfdiTable.getSelectedPojo()).isAsociado()) {
      JOptionPane.showMessageDialog(owner.getWindow(), "El pago en CFDI seleccionado ya fué asociado", "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    return new PojoTransferable(owner, (CobroPagoConciliador) cfdiTable.getSelectedPojo());
  }

  @Override
  public boolean canImport(TransferHandler.TransferSupport support) {
    Transferable f = support.getTransferable();
    if (!f.isDataFlavorSupported(PagoConciliacionPanel.conciliadorFlavor)) {
      return false;
    }
    CobroPagoConciliador you = null;
    try {
      you = (CobroPagoConciliador) f.getTransferData(PagoConciliacionPanel.conciliadorFlavor);
      // Only dropped objects whose isLeft is true are accepted. A failure reading the transfer
      // data is shown to the user and refuses the drop.
      if (!you.isLeft()) {
        return false;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(owner.getWindow(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // Only rows with the same beneficiary can be associated
    PojoTable cfingTable = (PojoTable) support.getComponent();
    // The target row is found from the drop point, the same way importData finds it.
    int row = cfingTable.rowAtPoint(support.getDropLocation().getDropPoint());
    CobroPagoConciliador me = (CobroPagoConciliador) cfingTable.getPojoModel().getPojo(row);
    return you.getBeneficiario().equals(me.getBeneficiario());
  }

  @Override
  public boolean importData(TransferSupport support) {
    PojoTable cfingTable = (PojoTable) support.getComponent();
    int row = cfingTable.rowAtPoint(support.getDropLocation().getDropPoint());
    CobroPagoConciliador me = (CobroPagoConciliador) cfingTable.getPojoModel().getPojo(row);
    CobroPagoConciliador you;
    try {
      you = (CobroPagoConciliador) support.getTransferable().getTransferData(PagoConciliacionPanel.conciliadorFlavor);
      // The service call runs before any in-memory change. If it throws, the dialog is shown,
      // false is returned and neither object has been modified.
      owner.getRecordService().setCobroEstatus(you.getId(), me.getId());
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(owner.getWindow(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The dropped object takes the target's CFDI id, date, serie-folio, UUID and status, and the
    // target stores the dropped object's id, so each side references the other.
    you.setCfdiId(me.getCfdiId());
    you.setCfdiFecha(me.getCfdiFecha());
    you.setCfdiPagoSerieFolio(me.getCfdiPagoSerieFolio());
    you.setCfdiPagoUuid(me.getCfdiPagoUuid());
    you.setCfdiStatus(me.getCfdiStatus());
    you.setAsociado(true);
    me.setCobroPagoRealizadoId(you.getId());
    me.setAsociado(true);
    // Both table models receive the changed objects so their rows repaint before the conciliado
    // label is recalculated.
    owner.pagosTable.getPojoModel().updatePojo(you);
    owner.cfdiTable.getPojoModel().updatePojo(me);
    owner.updateConciliadoLabel();
    return true;
  }
}
