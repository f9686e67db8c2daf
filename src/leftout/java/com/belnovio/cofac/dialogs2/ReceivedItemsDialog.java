/*
 * A modal view of PartidaEgresoDto rows in a multi-select, sortable table. buildContent lays out a
 * single JGoodies form column: the table in a growing first row, a 10dlu gap, and the buttons
 * centred in the third row. A header label starts at "0", and a SelectionTotalListener, given this
 * dialog and that label, is attached to the table's selection model. showItems resets the dialog,
 * fills the table from the given list and blocks in openModal, whose result it does not return.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ReceivedItemsDialog extends BaseDialog {

  PojoTable table;

  /**
   * Creates a new instance.
   *
   * @param masterFrame the master frame
   */
  public ReceivedItemsDialog(Window masterFrame) {
    super(masterFrame);
    setTitle("Partidas de Comprobantes Recibidos");
    setHeading("Partidas de Comprobantes Recibidos");
  }

  @Override
  protected JComponent buildContent() {
    // One column at least 600dlu wide; the rows are the table at 150dlu that grows, a fixed 10dlu
    // spacer, and the button bar at preferred height.
    FormLayout f1 = new FormLayout(
      "600dlu:grow",
      "150dlu:grow, 10dlu, p");
    PanelBuilder builder = new PanelBuilder(f1);
    CellConstraints cc = new CellConstraints();
    // add some borders
    builder.setDefaultDialogBorder();
    PojoColumn columns[] = new PojoColumn[]{
      new DefaultPojoColumn("status", "Status", "Status del CFDI"),
      new DefaultPojoColumn("personaNombre", "Proveedor", "Nombre del Proveedor"),
      new DefaultPojoColumn("personaRfc", "RFC", "RFC del Proveedor"),
      new DefaultPojoColumn("fechaExpedicion", "Expedición", "Fecha de Expedición", FormatUtils.FullDateTimeSecsFormat),
      new DefaultPojoColumn("serie", "Serie", "Serie del comprobante"),
      new DefaultPojoColumn("folio", "Folio", "Folio del comprobante"),
      new DefaultPojoColumn("uuid", "UUID", "Folio Fiscal del UUID"),
      new DefaultPojoColumn("codigo", "Código", "Número de identificación"),
      new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits),
      new DefaultPojoColumn("unidad", "Unidad"),
      new DefaultPojoColumn("descripcion", "Descripción"),
      new DefaultPojoColumn("costoUnitario", "Precio", "Precio Unitario", FormatUtils.MillionFormatSixDigits),
      new DefaultPojoColumn("descuento", "Descuento", "Descuento", FormatUtils.MillionFormatSixDigits),
      new DefaultPojoColumn("importe", "Importe", "Importe total", FormatUtils.MillionFormatSixDigits),};
    table = new PojoTable(PartidaEgresoDto.class, columns, false, true);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setPreferredScrollableViewportSize(new Dimension(50, 120));
    table.setSortingType(PojoTable.SORTING_ENABLED);
    table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
    LabelWithValueHeaderLabel tableTotal = new LabelWithValueHeaderLabel("Importe:", "0");
    table.addHeaderLabel(tableTotal);
    table.getSelectionModel().addListSelectionListener(new SelectionTotalListener(this, tableTotal));

    JScrollPane scroll = new JScrollPane(table);

    builder.add(scroll, cc.xy(1, 1, "f, f"));

    // add the OK/Cancel buttons
    builder.add(buildButtons(), cc.xy(1, 3, "c, c"));

    // This works only because the scroll pane has already made its viewport the table's parent.
    table.getParent().setBackground(Color.white);
    return builder.getPanel();
  }

  /**
   * Shows the given items.
   *
   * @param counter number of selected comprobantes
   * @param items partidas
   */
  public void showItems(int counter, List<PartidaEgresoDto> items) {
    reset();
    // counter is shown as given and is not checked against items; 3 comprobantes with 2 partidas
    // each read "3 comprobantes seleccionados" above 6 rows.
    setDescription(counter + " comprobantes seleccionados");
    // Each call replaces the whole data source, so rows from an earlier showItems do not remain.
    table.getPojoModel().setDataSource(new LocalListPojoDataSource(items));
    openModal();
  }
}
