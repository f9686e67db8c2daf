/*
 * Handles drag and drop for associating rows in ConciliacionRecibidosPanel. A drag carries one
 * CobroPagoConciliador row under pagoConciliadorFlavor. A drop is accepted only when the
 * transferred row is not flagged isLeft and its beneficiario equals that of the row under the drop
 * point. On drop, the panel asks the user to confirm and the link is stored with setPagoEstatus.
 * Then the CFDI fields are copied onto the target row, both rows are marked associated, both
 * tables are refreshed and the panel's conciliated summary is recomputed.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.PojoTable;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

class AssociationTransferHandler extends TransferHandler {

  final ConciliacionRecibidosPanel panel;

  AssociationTransferHandler(ConciliacionRecibidosPanel panel) {
    this.panel = panel;
  }

  @Override
  public int getSourceActions(JComponent comp) {
    // Only LINK is offered, because the gesture relates two existing rows rather than copying or
    // moving one.
    return TransferHandler.LINK;
  }

  @Override
  protected Transferable createTransferable(JComponent comp) {
    PojoTable table = (PojoTable) comp;
    if (table.getSelectedRowCount() > 1) {
      JOptionPane.showMessageDialog(panel.getWindow(),
                                    "Debe seleccionar solo un pago para asociar", "Error",
                                    JOptionPane.ERROR_MESSAGE);
      // Returning null cancels the drag before it starts, after the user has been told why.
      return null;
    }
    if (((CobroPagoConciliador) table.getSelectedPojo()).isAsociado()) {
      JOptionPane.showMessageDialog(panel.getWindow(),
                                    "El pago realizado seleccionado ya fué asociado", "Error",
                                    JOptionPane.ERROR_MESSAGE);
      return null;
    }
    return new ReconciliationTransferable(panel,
                                          (CobroPagoConciliador) table.getSelectedPojo());
  }

  @Override
  public boolean canImport(TransferSupport support) {
    //Cuando se quiere soltar
    //Verificar si podremos aceptar el Transferable
    Transferable transferable = support.getTransferable();
    if (!transferable.isDataFlavorSupported(
        ConciliacionRecibidosPanel.pagoConciliadorFlavor)) {
      return false;
    }
    CobroPagoConciliador transferData = null;
    // Reading the transfer data can throw. Any failure is reported in a dialog and the drop is
    // refused.
    try {
      transferData = (CobroPagoConciliador) transferable
          .getTransferData(ConciliacionRecibidosPanel.pagoConciliadorFlavor);
      if (transferData.isLeft()) {
        return false;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(panel.getWindow(), e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    //Continuar la verificación.
    PojoTable component = (PojoTable) support.getComponent();
    Point dropPoint = support.getDropLocation().getDropPoint();
    int row = component.rowAtPoint(dropPoint);
    // The pojo under the drop point is compared with the dragged one by beneficiario. Only equal
    // beneficiarios make the drop acceptable.
    CobroPagoConciliador selected = (CobroPagoConciliador) component.getPojoModel().getPojo(
        row);
    //Solo se acepta si el beneficiario coincide
    return selected.getBeneficiario().equals(transferData.getBeneficiario());
  }

  @Override
  public boolean importData(TransferSupport support) {
    //Aqui se procesa el Import
    //Obtener la fila donde se soltó el objeto
    PojoTable component = (PojoTable) support.getComponent();
    Point dropPoint = support.getDropLocation().getDropPoint();
    int row = component.rowAtPoint(dropPoint);
    CobroPagoConciliador pago = (CobroPagoConciliador) component.getPojoModel().getPojo(
        row);
    //Obtener el pago que se movía
    CobroPagoConciliador cobro = null;
    try {
      cobro = (CobroPagoConciliador) support.getTransferable().getTransferData(
          ConciliacionRecibidosPanel.pagoConciliadorFlavor);
      // If the user declines, the method returns before anything is stored, so neither the rows
      // nor the saved status change.
      if (!panel.confirmarAsociacion(pago, cobro)) {
        return false;
      }
      //Asociar los pagos
      panel.getRecordService().setPagoEstatus(pago.getId(), cobro.getId());
    }
    catch (Exception e) {
      // A failure here, including one thrown by setPagoEstatus, returns before the in-memory rows
      // below are modified, so the tables keep showing the previous state.
      e.printStackTrace();
      JOptionPane.showMessageDialog(panel.getWindow(), e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    //Actualizar ambas listas
    pago.setCfdiId(cobro.getCfdiId());
    pago.setCfdiFecha(cobro.getCfdiFecha());
    pago.setCfdiPagoSerieFolio(cobro.getCfdiPagoSerieFolio());
    pago.setCfdiPagoUuid(cobro.getCfdiPagoUuid());
    pago.setCfdiStatus(cobro.getCfdiStatus());
    pago.setAsociado(true);
    cobro.setCobroPagoRealizadoId(pago.getId());
    cobro.setAsociado(true);
    // updatePojo refreshes each changed row in its own table. actualizarConciliado then recomputes
    // the panel's conciliated summary from the new flags.
    panel.tablaPagosRealizados.getPojoModel().updatePojo(pago);
    panel.tablaCfdiPago.getPojoModel().updatePojo(cobro);
    panel.actualizarConciliado();
    return true;
  }
}
