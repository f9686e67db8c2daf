/*
 * Lets the user split one goods item's total quantity among origin and destination location pairs,
 * shown as rows in a table. createContent seeds the table from the goods' existing quantity list
 * and fills three read-only fields: total, distributed (the sum of the rows) and remaining (total
 * minus distributed). addQuantity, editQuantity and removeQuantity each change the table and then
 * call updateTotals, so the fields always follow the rows. Callers call isAccepted to show the
 * dialog, then read the rows back through getQuantities.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;

public class CartaPorteQuantitiesDialog2 extends FormDialog {

  /**
   * Locations passed to each QuantityDialog; origin and destination are stored by their
   * identifier, not as objects.
   */
  List<CartaPorte20UbicacionExtra> locations;
  /**
   * Goods item whose getCantidad is the fixed total; its quantity list is only read here to seed
   * the table.
   */
  CartaPorte20MercanciaExtra goods;
  BigDecimalTextField totalQuantityField;
  BigDecimalTextField distributedQuantityField;
  BigDecimalTextField remainingQuantityField;
  /**
   * Rows are CartaPorte20MercanciaCantidadExtra objects with origin, destination and amount.
   */
  PojoTable quantitiesTable;

  public CartaPorteQuantitiesDialog2(Window owner, List<CartaPorte20UbicacionExtra> locations,
      CartaPorte20MercanciaExtra goods) {
    super(owner);
    this.locations = locations;
    this.goods = goods;
    setTitle("Cantidades para " + goods.getDescripcion());
    setFormTitle("Indicar la distribución de cantidades cuando hay mas de un origen o destino");
    setFormDescription("Los campos con asterisco (*) son requeridos");
  }

  @Override
  protected JComponent createContent() {
    totalQuantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    distributedQuantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    remainingQuantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

    quantitiesTable = new PojoTable(CartaPorte20MercanciaCantidadExtra.class, new PojoColumn[] { //
        new DefaultPojoColumn("origen", "Origen", "Ubicación origen"), //
        new DefaultPojoColumn("destino", "Destino", "Ubicación destino"), //
        new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), //
    }, false, true);
    quantitiesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    quantitiesTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
    // When the goods have no quantity list yet, the table starts from a new empty list.
    quantitiesTable.getPojoModel()
        .setDataSource(new LocalListPojoDataSource(ObjectUtils.firstNonNull(goods.getCantidades(), new ArrayList<>())));
    var quantitiesScroll = new JScrollPane(quantitiesTable);
    // Must follow the JScrollPane construction: only then is the table's parent the viewport,
    // which is painted white behind short tables.
    quantitiesTable.getParent().setBackground(Color.white);

    totalQuantityField.setValue(goods.getCantidad());
    distributedQuantityField.setValue(NumericUtils.ZERO);
    remainingQuantityField.setValue(goods.getCantidad());
    // Recomputes the totals for preloaded rows; for example a total of 10 with rows of 4 and 3
    // shows 7 distributed and 3 remaining.
    if (goods.getCantidades() != null && goods.getCantidades().size() > 0) {
      var distibuido = goods.getCantidades().stream()//
          .map(i -> i.getCantidad())//
          .reduce(NumericUtils.ZERO, (a, b) -> CfdiReportUtils.sumAmounts(a, b));

      distributedQuantityField.setValue(distibuido);
      remainingQuantityField.setValue(CfdiReportUtils.subtractAmounts(goods.getCantidad(), distibuido));
    }

    JPanel menubarPanel = new JPanel(new MigLayout("insets 10"));
    menubarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddQuantityAction(this))));
    menubarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
    menubarPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new QuitarCobroAction(this))));

    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!] 20 []5[100!] 20 []5[100!]",
        "[]3[]3[200!]15[]"));
    panel.add(GuiUtils.createSimpleLabel("Cantidad Total"));
    panel.add(GuiUtils.setReadOnly(totalQuantityField), "growx");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Distribuida"));
    panel.add(GuiUtils.setReadOnly(distributedQuantityField), "growx");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Por Distribuir"));
    panel.add(GuiUtils.setReadOnly(remainingQuantityField), "growx, wrap");
    panel.add(menubarPanel, "span, al l, wrap");
    panel.add(quantitiesScroll, "span, grow, wrap");
    panel.add(createAcceptCancelPanel(), "span, growx 0, gaptop 15, al c");

    // The totals fields are read-only, so Enter on any of them goes straight to the accept button.
    bindEnterNavigation(totalQuantityField, getAcceptButton());
    bindEnterNavigation(distributedQuantityField, getAcceptButton());
    bindEnterNavigation(remainingQuantityField, getAcceptButton());
    return panel;
  }

  /**
   * Builds and shows the form; the result is what showDialog returns.
   */
  public boolean isAccepted() {
    return showDialog();
  }

  /**
   * Reads the current table rows, including any added, edited or removed in this dialog.
   */
  public List<CartaPorte20MercanciaCantidadExtra> getQuantities() {
    return CfdiReportUtils.pojoTableRows(quantitiesTable);
  }

  /**
   * Sums every row's amount from zero and subtracts the sum from the goods total; each table
   * change has to be followed by this call.
   */
  private void updateTotals() {
    var distibuido = CfdiReportUtils.pojoTableRows(quantitiesTable).stream()//
        .map(i -> i.getCantidad())//
        .reduce(NumericUtils.ZERO, (a, b) -> CfdiReportUtils.sumAmounts(a, b));
    distributedQuantityField.setValue(distibuido);
    remainingQuantityField.setValue(CfdiReportUtils.subtractAmounts(goods.getCantidad(), distibuido));
  }

  final void addQuantity() {
    // The current remaining amount is handed to QuantityDialog for a new row.
    var dlg = new QuantityDialog(this, locations, (BigDecimal) remainingQuantityField.getValue());
    // A null argument opens the sub-dialog for a new row; nothing changes unless it returns true.
    if (dlg.loadExtra(null)) {
      var extra = new CartaPorte20MercanciaCantidadExtra();
      extra.setOrigen(dlg.getOrigin().getIdentificador());
      extra.setDestino(dlg.getDestination().getIdentificador());
      extra.setCantidad(dlg.getQuantity());
      quantitiesTable.getPojoModel().insertPojo(extra);
      updateTotals();
    }
  }

  final void editQuantity() {
    var idx = quantitiesTable.getSelectedRow();
    var extra = (CartaPorte20MercanciaCantidadExtra) quantitiesTable.getPojoModel().getPojo(idx);
    // The row being edited still counts in the distributed total, so its own amount is added back:
    // remaining 3 with a row of 4 passes 7.
    var remainingQuantity = CfdiReportUtils.sumAmounts((BigDecimal) remainingQuantityField.getValue(),
        extra.getCantidad());
    var dlg = new QuantityDialog(this, locations, remainingQuantity);
    if (dlg.loadExtra(extra)) {
      extra.setOrigen(dlg.getOrigin().getIdentificador());
      extra.setDestino(dlg.getDestination().getIdentificador());
      extra.setCantidad(dlg.getQuantity());
      // The same object is put back at its row index so the table shows the new values.
      quantitiesTable.getPojoModel().replacePojo(extra, idx);
      updateTotals();
    }
  }

  final void removeQuantity() {
    // Several rows can go at once because the table allows multiple interval selection.
    SwingHelper.deleteSelectedRows(quantitiesTable);
    updateTotals();
  }

}
