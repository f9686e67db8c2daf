/*
 * Read-only dialog that lists a quotation's line items in a sortable table with one close button.
 * loadItems is the entry point: it builds the layout, puts the quotation label in the description,
 * loads the items and shows the dialog. A selection listener receives the "Total:" header label,
 * which starts at "0", so the header can follow the selected rows.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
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

public class CotizacionPartidasDialog extends FormDialog {

  PojoTable table;

  public CotizacionPartidasDialog(Window owner) {
    super(owner);
    setTitle("Partidas de Comprobantes Recibidos");
    setFormTitle("Partidas de Comprobantes Recibidos");
  }

  @Override
  protected JComponent createContent() {
    // One column, at least 600dlu wide and able to grow; rows are the table (150dlu, grows), a
    // 10dlu gap, then the button bar.
    FormLayout layout = new FormLayout("600dlu:grow", "150dlu:grow, 10dlu, p");
    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();
    builder.setDefaultDialogBorder();
    PojoColumn[] pcs = { //
        new DefaultPojoColumn("unidad", "Unidad", "Unidad de medida del producto o servicio"), //
        new DefaultPojoColumn("codigo", "Código", "Código del producto o servicio"), //
        new DefaultPojoColumn("descripcion", "Descripcion"), //
        new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), //
        new DefaultPojoColumn("precio", "Precio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), //
        new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), //
        new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), //
        new DefaultPojoColumn("total", "Total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), //
        new DefaultPojoColumn("comentarios", "Comentarios"), //
    };
    table = new PojoTable(PartidaCotizacionDto.class, pcs, false, true);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    table.setPreferredScrollableViewportSize(new Dimension(50, 120));
    table.setSortingType(PojoTable.SORTING_ENABLED);
    // Sorting is done in the table model over the rows it already holds.
    table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);

    LabelWithValueHeaderLabel totalLabel = new LabelWithValueHeaderLabel("Total:", "0");
    table.addHeaderLabel(totalLabel);
    // The listener gets this dialog and the header label.
    table.getSelectionModel().addListSelectionListener(new TotalSelectionListener(this, totalLabel));

    builder.add(new JScrollPane(table), cc.xy(1, 1, CellConstraints.FILL, CellConstraints.FILL));
    builder.add(createCloseOnlyPanel(), cc.xy(1, 3, CellConstraints.CENTER, CellConstraints.CENTER));
    // Must come after the table is added to the JScrollPane, whose viewport is then its parent.
    table.getParent().setBackground(Color.white);

    return builder.getPanel();
  }

  public void loadItems(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas) {
    // Runs first because table is only assigned in createContent and stays null until the content
    // exists.
    buildLayout();
    setFormDescription(String.format("Cotización: %s", CfdiReportUtils.cotizacionLabel(cotizacion)));
    // The list is given to the table as its data source, so whatever it holds is displayed.
    table.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
    showDialog();
  }

}
