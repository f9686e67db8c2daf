package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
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

/**
 * Muestra las partidas indicadas en el cuadro de diálogo.
 */
public class PartidasCotizacionDialog extends BaseDialog {

  PojoTable partidasTable;

  /**
   * Crea una nueva instancia de esta clase.
   */
  public PartidasCotizacionDialog(Window owner) {
    super(owner);
    setTitle("Partidas de Comprobantes Recibidos");
    setHeaderTitle("Partidas de Comprobantes Recibidos");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JComponent buildContent() {
    // One growing column and three rows: the table at row 1, a 10dlu gap, and the button bar at
    // row 3, matching the cell constraints below.
    FormLayout layout = new FormLayout("600dlu:grow", "150dlu:grow, 10dlu, p");
    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();
    builder.setDefaultDialogBorder();
    // configurar la tabla de partidas
    partidasTable = new PojoTable(PartidaCotizacionDto.class,
      new PojoColumn[]{
        new DefaultPojoColumn("unidad", "Unidad", "Unidad de medida del producto o servicio"),
        new DefaultPojoColumn("codigo", "Código", "Código del producto o servicio"),
        new DefaultPojoColumn("descripcion", "Descripcion"),
        new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("precio", "Precio", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("importe", "Importe", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("descuento", "Descuento", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("total", "Total", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("comentarios", "Comentarios"),
      }, false, true);
    // Multiple selection lets the header total cover several partidas at once.
    partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    partidasTable.setPreferredScrollableViewportSize(new Dimension(50, 120));
    partidasTable.setSortingType(PojoTable.SORTING_ENABLED);
    // Sorting is done inside the model on the loaded list rather than by a data source query.
    partidasTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
    // agregar una etiqueta con el importe
    LabelWithValueHeaderLabel headerTotal = new LabelWithValueHeaderLabel("Total:", "0");
    // The label starts at "0" and is refreshed by the selection listener, so it follows the
    // selected rows.
    partidasTable.addHeaderLabel(headerTotal);
    // actualizar la etiqueta cuando cambie la seleccion de registros
    partidasTable.getSelectionModel().addListSelectionListener(new TotalUpdateListener(this, headerTotal));
    // cargar el panel
    builder.add(new JScrollPane(partidasTable), cc.xy(1, 1, "f, f"));
    builder.add(createButtonBar(), cc.xy(1, 3, "c, c"));
    // The table's parent is the scroll pane viewport only after the table has been wrapped above;
    // called earlier, getParent would return null.
    partidasTable.getParent().setBackground(Color.white);
    return builder.getPanel();
  }

  /**
   * Carga todos los datos proporcionados para facilitar al usuario su consulta.
   *
   * @param cotizacion Cotización de la cual se consultarán las partidas.
   * @param partidas   Partidas a visualizar.
   */
  public void loadPartidas(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas) {
    // partidasTable is only assigned in buildContent, so the dialog must be initialised before the
    // partidas are loaded.
    initDialog();
    // cargar la informacion de la cotizacion
    setHeaderDescription(String.format("Cotización: %s", CurrencyUtils.describeCotizacion(cotizacion)));
    // cargar las partidas
    partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
    showDialog();
  }
}
