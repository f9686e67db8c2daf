/*
 * Collects a user's choice of cancelled payroll CFDI through a modal-style selection dialog. It
 * builds a seven-column table keyed to CfdiCanceladoNominaDto properties, including an amount
 * column formatted with FormatUtils.MillionFormat, and hands row colouring to
 * CanceledNominaColorer. The dialog is owned by the given window and filled with the stored
 * candidates. compute delegates to selectCancelledCfdi so the picker can run as a ComputeTask.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

/**
 * Asks the user to pick which previously cancelled payroll CFDI the new receipt replaces. Returns
 * the choice, or null.
 */
final class CancelledCfdiPicker extends ComputeTask {
  final Window owner;
  final List candidates;
  CancelledCfdiPicker(Window owner, List candidates) {
    this.owner = owner;
    this.candidates = candidates;
  }

  public CfdiCanceladoNominaDto selectCancelledCfdi() {
    PojoTable cfdisTable = new PojoTable(CfdiCanceladoNominaDto.class, new PojoColumn[]{
        new DefaultPojoColumn("empleadoNumero","No Empleado","Número de empleado"),
        new DefaultPojoColumn("personaNombre","Empleado","Nombre del empleado"),
        new DefaultPojoColumn("ingresoFolio","Folio","Folio Interno"),
        new DefaultPojoColumn("ingresoTotal","Importe","Monto total del CFDI", CellRendererFactory.of(FormatUtils.MillionFormat)),
        new DefaultPojoColumn("ingresoUuid","UUID","Folio Fiscal"),
        new DefaultPojoColumn("ingresoStatus","Status","Status actual del CFDI"),
        new DefaultPojoColumn("motivo","Motivo","Motivo de cancelacion")
    }, false, true);
    // Even with multi-row selection allowed, only the single pojo from getSelectedPojo is
    // returned.
    cfdisTable.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Only the table's preferred viewport is set here; the window's size comes from setSize on the
    // dialog below.
    cfdisTable.setPreferredScrollableViewportSize(new Dimension(100,50));
    final Color cancelledBackground = new Color(0xFF9999);
    final Color expiredBackgroud = new Color(0xCCFFCC);

    // The picker itself, the table and both colours go to CanceledNominaColorer, which decides how
    // each row is painted.
    cfdisTable.setCellColorer(new CanceledNominaColorer(this, cfdisTable, cancelledBackground, expiredBackgroud));
    PojoSelectDialog dlgCfdiCancelled = new PojoSelectDialog(owner, cfdisTable);

    dlgCfdiCancelled.setTitle("Seleccionar CFDI que está siendo Sustituido por el nuevo recibo");
    dlgCfdiCancelled.setFormTitle("Existen CFDI's Previamente Cancelados para el Empleado, Seleccionar a cual Sustituye");
    dlgCfdiCancelled.setFormDescription("Seleccione un solo CFDI");
    // The titles and description are set before buildLayout, which runs before the dialog is sized
    // and shown.
    dlgCfdiCancelled.buildLayout();
    dlgCfdiCancelled.setSize(800,450);
    // If showWithItems returns false the result is null. Otherwise the selection is cast, so every
    // candidate must be a CfdiCanceladoNominaDto.
    if (dlgCfdiCancelled.showWithItems(candidates)) {
      return (CfdiCanceladoNominaDto) dlgCfdiCancelled.getSelectedPojo();
    } else return null;
  }

  @Override
  public Object compute() {
    // Returns the selected dto or null as a plain Object, so ComputeTask callers must cast it
    // back.
    return selectCancelledCfdi();
  }
}
