/*
 * Shows a modal form for one invoice line item: SAT product and unit pickers, identification and
 * description text, tax object, quantity, unit price, discount, one row per configured tax, and
 * read-only totals. createContent builds every widget and registers the taxRows map, keyed by each
 * tax's unique name; every later method reads rows from that map, so it must run first.
 * fillFromDto loads a stored item into the widgets, optionally recomputes amounts, and shows the
 * dialog. The public getters and buildImpuestosJson read the edited values back, and validateInput
 * checks them against the catalog lookups and the price rules for the agreement type. Quantity,
 * price and discount edits feed back into amount, tax bases and totals through the recalculation
 * methods.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.gui.dialog.BaseDialog;
import com.belnovio.cofac.widgets.ConceptDetailFormField;
import com.belnovio.cofac.widgets.DiscountField;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.json.JSONObject;

/**
 * Diálogo de partida. 
 */
public class InvoiceItemDialog extends BaseDialog {
  /**
   * Catalog source for SAT products and units, used both to fill the pickers and to resolve typed
   * keys by clave.
   */
  protected CatalogoCache parent;
  List<ImpuestoDto> taxes;
  /**
   * Agreement type. "traslado" and "pago" hide the discount and totals rows, and together with
   * "ingreso", "egreso" and "nomina" it picks the unit price rule in validateInput.
   */
  String acuerdo;
  /**
   * Initial state of the checkbox meaning the typed unit price already includes taxes.
   */
  boolean taxIncluded;
  /**
   * Passed to every ImpuestoRow along with editableTaxes.
   */
  boolean editable;
  boolean editableTaxes;
  JCheckBox taxIncludedBox;
  EntityChooserPanel<ProductoServicioSatDto> productoSatPicker;
  EntityChooserPanel<UnidadMedidaSatDto> unidadSatPicker;
  JTextField internalUnitField;
  JTextField identificationField;
  JTextField descriptionField;
  ActionEventDisableableComboBox taxObjectCombo;
  BigDecimalTextField quantityField;
  ConceptDetailFormField unitPriceField;
  BigDecimalTextField amountField;
  DiscountField discountField;
  BigDecimalTextField subtotalField;
  BigDecimalTextField transferTotalField;
  BigDecimalTextField withholdingTotalField;
  BigDecimalTextField totalField;
  JTextArea commentsArea;
  /**
   * One row per tax whose type starts with "Traslado" or "Retension", keyed by unique name. If two
   * taxes share a name, the later row replaces the earlier one in the map, but both stay in the
   * panel.
   */
  Map<String, ImpuestoRow> taxRows;

  /**
   * Only stores the arguments and sets title and instructions; widgets are created later in
   * createContent.
   */
  public InvoiceItemDialog(Window owner, CatalogoCache parent, List<ImpuestoDto> taxes, String acuerdo, boolean taxIncluded, boolean editable, boolean editableTaxes) {
    super(owner);
    this.parent = parent;
    this.taxes = taxes;
    this.acuerdo = acuerdo;
    this.taxIncluded = taxIncluded;
    this.editable = editable;
    this.editableTaxes = editableTaxes;
    setTitle("Partida");
    setInstructions("Los campos con asterisco (*) son obligatorios");
  }

  /**
   * Sobre-escribir para hacer ajustes al contenedor antes de agregar los campos.
   *
   * @param container
   */
  protected void decorateLayout(JPanel container) {
  }

  /**
   * Sobre-escribir para agregar contenido después de los comentarios.
   *
   * @param container
   */
  protected void decorateFooter(JPanel container) {
  }

  /**
   * Builds the widgets, lays them out in a MigLayout grid, wires the focus order and the
   * listeners, and returns the panel. The decorateLayout and decorateFooter hooks run before the
   * first field and after the comments area.
   */
  @Override
  protected JComponent createContent() {
    taxIncludedBox = GuiUtils.createCheckBox("Desglosar precio antes de impuestos (el precio unitario que se escriba incluirá impuestos)");
    productoSatPicker = new EntityChooserPanel<>(ProductoServicioSatDto.class,
      loadProductoSatList(),
      new PojoColumn[]{
        new DefaultPojoColumn("clave", "Clave").setSize("100"),
        new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
      },
      new ProductoSatTextRenderer(this)
    );
    unidadSatPicker = new EntityChooserPanel<>(UnidadMedidaSatDto.class,
      parent.getUnidadesMedida(),
      new PojoColumn[]{
        new DefaultPojoColumn("clave", "Clave").setSize("50"),
        new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
        new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
      },
      new UnidadMedidaSatTextRenderer(this)
    );
    internalUnitField = GuiUtils.createTextField();
    identificationField = GuiUtils.createTextField();
    descriptionField = GuiUtils.createTextField();
    taxObjectCombo = new ActionEventDisableableComboBox();
    // Quantity allows six decimals, while amount and total fields allow two.
    quantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    unitPriceField = new ConceptDetailFormField(null);
    amountField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    discountField = new DiscountField(FormatUtils.MillionFormatSixDigits, null, 2);
    subtotalField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    transferTotalField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    withholdingTotalField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    totalField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    commentsArea = GuiUtils.createTextArea();
    Font font = commentsArea.getFont();
    // Switches the comments area to a monospaced family but keeps its style and size.
    commentsArea.setFont(new Font(Font.MONOSPACED, font.getStyle(), font.getSize()));
    // The combo items are the registry keys built from each ObjetoImpuesto description.
    // updateTaxRowsEnabled relies on the first two characters of the selected item.
    ObjetoImpuesto.descriptions().stream().forEach(description -> taxObjectCombo.addItem(ConceptRegistry.keyOf(description)));
    new ComboBoxAutoCompletion(taxObjectCombo);
    quantityField.setHorizontalAlignment(JTextField.RIGHT);
    unitPriceField.setHorizontalAlignment(JTextField.RIGHT);
    amountField.setHorizontalAlignment(JTextField.RIGHT);
    discountField.setHorizontalAlignment(JTextField.RIGHT);
    subtotalField.setHorizontalAlignment(JTextField.RIGHT);
    transferTotalField.setHorizontalAlignment(JTextField.RIGHT);
    withholdingTotalField.setHorizontalAlignment(JTextField.RIGHT);
    totalField.setHorizontalAlignment(JTextField.RIGHT);
    // Created before both buildTaxPanel calls, because each call stores its rows here.
    taxRows = new HashMap<>();
    JPanel transUi = buildTaxPanel("Traslado", taxes);
    JPanel withUi = buildTaxPanel("Retension", taxes);
    // Set after construction, so the constructor value shows the first time the dialog appears.
    taxIncludedBox.setSelected(taxIncluded);
    LinkLabel satLabel = new LinkLabel(Color.blue, Color.blue, Color.red);
    satLabel.setBold(true);
    satLabel.setUnderline(true);
    satLabel.setText("Clave Prod/Serv SAT (*)");
    satLabel.setToolTipText("Clic para abrir el buscador de productos/servicios del SAT");
    // Columns: label, a fixed 100 column for the left fields, two tax columns of 120 and 130, a
    // 230 column, and a filler that grows.
    JPanel container = new JPanel(new MigLayout(
      "insets 10",
      "[]5[100!]40[120!]10[130!]10[230!][0,fill,grow]",
      "[][][][][][][][][][][grow][]"));
    decorateLayout(container);
    container.add(taxIncludedBox, "skip 1, span, growx, wrap");
    container.add(satLabel, "right");
    container.add(productoSatPicker, "span, growx, wrap");
    container.add(GuiUtils.createBoldLabel("Clave Unidad SAT (*)"), "right");
    container.add(unidadSatPicker, "span 3, growx, wrap");
    container.add(GuiUtils.createSimpleLabel("Código (No Identificación)"), "right");
    container.add(identificationField, "growx");
    container.add(GuiUtils.createSimpleLabel("Unidad (Interna)"), "right");
    container.add(internalUnitField, "growx, wrap");
    container.add(GuiUtils.createBoldLabel("Descripción (*)"), "right");
    container.add(descriptionField, "span, growx, wrap");
    container.add(GuiUtils.createBoldLabel("Objeto Impuesto (*)"), "right");
    container.add(taxObjectCombo, "span 3, growx, wrap");
    container.add(GuiUtils.createBoldLabel("Cantidad (*)"), "right");
    container.add(quantityField, "growx");
    container.add(GuiUtils.createBoldLabel("Impuestos Trasladados"), "span 2, center");
    container.add(GuiUtils.createBoldLabel("Impuestos Retenidos"), "center, wrap");
    // For "traslado" and "pago" the tax panels span only two rows and the discount field is
    // disabled and not added. The other agreement types add discount, subtotal, transfer,
    // withholding and total rows, so the panels span seven rows.
    if ("traslado".equals(acuerdo) || "pago".equals(acuerdo)) {
      container.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "right");
      container.add(unitPriceField, "growx");
      container.add(transUi, "span 2, spany 2, grow");
      container.add(withUi, "spany 2, grow, wrap");
      container.add(GuiUtils.createBoldLabel("Importe (*)"), "right");
      container.add(GuiUtils.setReadOnly(amountField), "growx, wrap");
      discountField.setEnabled(false);
    } else {
      container.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "right");
      container.add(unitPriceField, "growx");
      container.add(transUi, "span 2, spany 7, grow");
      container.add(withUi, "spany 7, grow, wrap");
      container.add(GuiUtils.createBoldLabel("Importe (*)"), "right");
      container.add(GuiUtils.setReadOnly(amountField), "growx, wrap");
      container.add(GuiUtils.createSimpleLabel("Descuento"), "right");
      container.add(discountField, "growx, wrap");
      container.add(GuiUtils.createSimpleLabel("Subtotal"), "right");
      container.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");
      container.add(GuiUtils.createSimpleLabel("Traslados"), "right");
      container.add(GuiUtils.setReadOnly(transferTotalField), "growx, wrap");
      container.add(GuiUtils.createSimpleLabel("Retenciones"), "right");
      container.add(GuiUtils.setReadOnly(withholdingTotalField), "growx, wrap");
      container.add(GuiUtils.createSimpleLabel("Total"), "right");
      container.add(GuiUtils.setReadOnly(totalField), "growx, wrap");
    }
    container.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
    container.add(new JScrollPane(commentsArea), "span, h 80, grow, wrap");
    decorateFooter(container);
    container.add(createButtonPanel(), "span, gaptop 15, center");
    // Both branches add the same price and amount rows; amount is always read-only because the
    // recalculation methods set it.
    addWindowListener(new DistribucionController(this));
    // Orden de navegación del foco entre los campos
    linkFocus(productoSatPicker.getTextField(), unidadSatPicker.getTextField());
    linkFocus(unidadSatPicker.getTextField(), identificationField);
    linkFocus(identificationField, internalUnitField);
    linkFocus(internalUnitField, descriptionField);
    linkFocus(descriptionField, taxObjectCombo);
    linkFocus(taxObjectCombo, quantityField);
    linkFocus(quantityField, unitPriceField);
    linkFocus(unitPriceField, discountField);
    // A mutable holder is needed because the lambdas below cannot reassign a local. It carries the
    // last linked component so each tax amount field chains to the next: transfers first, then
    // withholdings, then the comments area.
    MutableObject<JComponent> cursor = new MutableObject<>(discountField);
    taxes.stream().filter(dto -> CurrencyUtils.isTransfer(dto.getTipo())).forEach(dto -> {
      // Assumes each transfer or withholding tax has a row registered by buildTaxPanel under its
      // unique name.
      ImpuestoRow row = taxRows.get(dto.getNombreUnico());
      linkFocus(cursor.getValue(), row.amountField);
      cursor.setValue(row.amountField);
    });
    taxes.stream().filter(dto -> CurrencyUtils.isWithholding(dto.getTipo())).forEach(dto -> {
      ImpuestoRow row = taxRows.get(dto.getNombreUnico());
      linkFocus(cursor.getValue(), row.amountField);
      cursor.setValue(row.amountField);
    });
    // With no taxes the cursor is still the discount field, so discount links straight to
    // comments.
    linkFocus(cursor.getValue(), commentsArea);
    linkFocus(commentsArea, getAcceptButton());
    satLabel.addMouseListener(new ClickListener(this));
    // Quantity and discount share one update listener. The unit price field is wired through a
    // separate forwarder, and a tax object change re-enables or clears the tax rows.
    PartidaDialogUpdateListener om = new PartidaDialogUpdateListener(this);
    quantityField.addUserInputListener(om);
    unitPriceField.addValueListener(new UserInputForwarder(this));
    discountField.addValueListener(om);
    taxObjectCombo.addActionListener(event -> updateTaxRowsEnabled());
    return container;
  }

  /**
   * Catálogo de productos/servicios del SAT que se ofrece para elegir.
   *
   * @return
   */
  protected List<ProductoServicioSatDto> loadProductoSatList() {
    // Hook for subclasses to offer a different product list; by default it is the full cache list.
    return parent.getProductosServicio();
  }

  /**
   * Moves focus to the product picker if nothing is selected. Otherwise it goes to the unit price
   * when the tax-included box is clear, and to the accept button when it is checked.
   */
  private void focusNextInvalidField() {
    if (productoSatPicker.getSelected() == null) {
      productoSatPicker.getTextField().requestFocus();
    } else if (!taxIncludedBox.isSelected()) {
      unitPriceField.requestFocus();
    } else {
      getAcceptButton().requestFocus();
    }
  }

  /**
   * Construye el panel con los impuestos cuyo tipo empieza con el criterio dado.
   *
   * @param criteria
   * @param taxes
   *
   * @return
   */
  private JPanel buildTaxPanel(String criteria, List<ImpuestoDto> taxes) {
    // Three columns: checkbox label, base amount (80) and tax amount (80). The header row skips
    // the checkbox column.
    JPanel container = new JPanel(new MigLayout(
      "insets 0, wrap 3",
      "[]2[80!]2[80!]"
    ));
    container.add(GuiUtils.createSimpleLabel("Base"), "skip 1, al c");
    container.add(GuiUtils.createSimpleLabel("Impuesto"), "al c");
    for (ImpuestoDto impuesto : taxes) {
      // A prefix match, so type values such as "Traslado" and "Retension" fall into separate
      // panels by the criteria argument.
      if (impuesto.getTipo().startsWith(criteria)) {
        ImpuestoRow row = new ImpuestoRow(this, impuesto, editableTaxes, editable);
        taxRows.put(impuesto.getNombreUnico(), row);
        // Base-only taxes fill two cells and wrap at once, leaving the tax column empty. Other
        // taxes fill all three cells and "wrap 3" starts the next row.
        if (CurrencyUtils.isBaseOnly(impuesto.getTipo())) {
          container.add(row.checkBox);
          container.add(row.amountField, "growx, wrap");
        } else {
          container.add(row.checkBox);
          container.add(row.amountField, "growx");
          container.add(row.percentField, "growx");
        }
      }
    }
    return container;
  }

  /**
   * Abrir en explorador el catálogo de productos y servicios del SAT.
   */
  private void openSatCatalog() {
    // Throws instead of failing silently, both when the Desktop API is missing and when browsing
    // is not supported. Any URI or browse failure is wrapped in a RuntimeException.
    if (!Desktop.isDesktopSupported()) {
      throw new RuntimeException("La clase Desktop no es soportada");
    }
    Desktop desktop = Desktop.getDesktop();
    if (!desktop.isSupported(Desktop.Action.BROWSE)) {
      throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
    }
    try {
      desktop.browse(new URI("http://pys.sat.gob.mx/PyS/catPyS.aspx"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Recalcula los importes; si el precio unitario incluye impuestos, primero lo desglosa.
   */
  private void recalculateAmounts() {
    // Only when the price includes taxes and both quantity and price are positive does the price
    // get split out; every other case goes to recalculateUnitPrice.
    BigDecimal qty = getCantidad();
    BigDecimal unitPrice = getPrecioUnitario();
    if (taxIncludedBox.isSelected() && NumericUtils.gtZero(qty) && NumericUtils.gtZero(unitPrice)) {
      BigDecimal trasladoPercent = NumericUtils.ZERO;
      BigDecimal retencionPercent = NumericUtils.ZERO;
      // Rates are summed only for selected taxes whose type equals exactly "Traslado" or
      // "Retension", unlike the prefix match in buildTaxPanel.
      for (ImpuestoDto tax : taxes) {
        if (taxRows.get(tax.getNombreUnico()).checkBox.isSelected()) {
          if ("Traslado".equals(tax.getTipo())) {
            trasladoPercent = NumericUtils.bgAdd(trasladoPercent, tax.getPorcentaje());
          } else if ("Retension".equals(tax.getTipo())) {
            retencionPercent = NumericUtils.bgAdd(retencionPercent, tax.getPorcentaje());
          }
        }
      }
      // When no selected tax has a positive rate there is nothing to remove, so the plain
      // calculation runs instead.
      if (NumericUtils.gtZero(trasladoPercent) || NumericUtils.gtZero(retencionPercent)) {
        BigDecimal tRate = NumericUtils.bgDivide(trasladoPercent, NumericUtils.ONE_HUNDRED);
        BigDecimal rRate = NumericUtils.bgDivide(retencionPercent, NumericUtils.ONE_HUNDRED);
        // precio sin impuestos = precio / (1 + tasa traslados - tasa retenciones)
        BigDecimal baseUnitPrice = NumericUtils.bgRound(NumericUtils.bgDivide(unitPrice, NumericUtils.bgDel(NumericUtils.bgAdd(NumericUtils.ONE, tRate), rRate)), unitPriceField.getScale());
        // Quantity 2 at 100.00 gives amount 200.00, rounded by CurrencyUtils.
        BigDecimal newAmount = CurrencyUtils.round(NumericUtils.bgMuliply(baseUnitPrice, qty));
        // The price field is overwritten with the pre-tax value, so the field now shows the price
        // without taxes.
        unitPriceField.setDecimalValue(baseUnitPrice);
        amountField.setValue(newAmount);
        // Tax base is amount minus discount. Only selected rows of types that carry a tax amount
        // get it here; other rows keep their values.
        BigDecimal taxBase = CurrencyUtils.subtract(newAmount, getDescuento());
        for (ImpuestoDto tax : taxes) {
          if (CurrencyUtils.hasTaxAmount(tax.getTipo())) {
            ImpuestoRow row = taxRows.get(tax.getNombreUnico());
            if (row.checkBox.isSelected()) {
              row.setAmount(taxBase, true);
            }
          }
        }
        updateTotals();
      } else {
        recalculateUnitPrice();
      }
    } else {
      recalculateUnitPrice();
    }
  }

  /**
   * Calcula el importe (cantidad por precio unitario) y la base de cada impuesto seleccionado.
   */
  private void recalculateUnitPrice() {
    // Example: quantity 3 at 10.50 gives 31.50. With a discount of 1.50, each selected row gets
    // base 30.00.
    BigDecimal newAmount = CurrencyUtils.round(NumericUtils.bgMuliply(getCantidad(), getPrecioUnitario()));
    amountField.setValue(newAmount);
    BigDecimal taxBase = NumericUtils.bgDel(newAmount, NumericUtils.safeBg(discountField.getDecimalValue()));
    for (ImpuestoDto tax : taxes) {
      ImpuestoRow row = taxRows.get(tax.getNombreUnico());
      // Unlike recalculateAmounts, every row is touched: unselected rows get a null base.
      row.setAmount(row.checkBox.isSelected() ? taxBase : null, true);
    }
    updateTotals();
  }

  /**
   * Actualiza subtotal, traslados, retenciones y total.
   */
  private void updateTotals() {
    // Subtotal is amount minus discount. Total is subtotal plus transfers minus withholdings, e.g.
    // 200 - 0 + 32 - 20 = 212.
    BigDecimal subtotal = NumericUtils.bgDel(getImporte(), getDescuento());
    BigDecimal traslados;
    BigDecimal retenciones;
    // Sums the tax amount field of each selected transfer row; base-only rows have no such field
    // and are skipped. A null value counts as zero.
    traslados = taxRows.values().stream()
      .filter(row -> row.checkBox.isSelected() && CurrencyUtils.isTransfer(row.impuesto.getTipo()) && row.percentField != null)
      .map(row -> NumericUtils.safeBg((BigDecimal) row.percentField.getValue()))
      .reduce(NumericUtils.ZERO, (acc, value) -> CurrencyUtils.add(acc, value));
    retenciones = taxRows.values().stream()
      .filter(row -> row.checkBox.isSelected() && CurrencyUtils.isWithholding(row.impuesto.getTipo()) && row.percentField != null)
      .map(row -> NumericUtils.safeBg((BigDecimal) row.percentField.getValue()))
      .reduce(NumericUtils.ZERO, (acc, value) -> CurrencyUtils.add(acc, value));
    BigDecimal total = CurrencyUtils.subtract(CurrencyUtils.add(subtotal, traslados), retenciones);
    subtotalField.setValue(subtotal);
    transferTotalField.setValue(traslados);
    withholdingTotalField.setValue(retenciones);
    totalField.setValue(total);
  }

  /**
   * Habilita los impuestos solo cuando el objeto impuesto seleccionado lo permite.
   */
  private void updateTaxRowsEnabled() {
    // Compares only the first two characters of the selected item with the subject-to-tax name.
    // Any other value disables and clears every tax row.
    String taxObject = StringUtils.substring(taxObjectCombo.getSelectedItem().toString(), 0, 2);
    if (ObjetoImpuesto.SUJETO_A_IMPUESTO.getName().equals(taxObject)) {
      for (ImpuestoDto tax : taxes) {
        ImpuestoRow row = taxRows.get(tax.getNombreUnico());
        row.checkBox.setEnabled(true);
        row.amountField.setEnabled(true);
        if (row.percentField != null) {
          row.percentField.setEnabled(true);
        }
        // Rows marked as selected by default get a zero base with the subject-to-tax choice, and
        // other rows keep their values.
        if (row.defaultSelected) {
          row.setAmount(NumericUtils.ZERO, true);
        }
      }
    } else {
      for (ImpuestoDto tax : taxes) {
        ImpuestoRow row = taxRows.get(tax.getNombreUnico());
        // Unchecking, locking the base and clearing the amount ensures buildImpuestosJson emits no
        // taxes for non-subject items.
        row.checkBox.setSelected(false);
        row.amountField.setEditable(false);
        row.checkBox.setEnabled(false);
        row.amountField.setEnabled(false);
        if (row.percentField != null) {
          row.percentField.setEnabled(false);
        }
        row.setAmount(null, true);
      }
    }
  }

  /**
   * Carga la partida en el diálogo y lo muestra.
   *
   * @return
   */
  public boolean fillFromDto(PartidaIngresoDto dto, boolean filter) {
    // Combo events are suspended while values load, and updateTaxRowsEnabled is called once by
    // hand instead. It must run before the tax JSON is applied, because its non-subject branch
    // clears every row and would wipe the loaded taxes.
    initialize();
    taxObjectCombo.setEventEnabled(false);
    if (dto.getCodigoSat() != null) {
      // A clave missing from the catalog map yields null, which is passed to select as is.
      productoSatPicker.select(parent.getProductosPorClave().get(dto.getCodigoSat()));
    }
    if (dto.getUnidadSat() != null) {
      unidadSatPicker.select(parent.getUnidadesPorClave().get(dto.getUnidadSat()));
    }
    identificationField.setText(dto.getCodigo());
    internalUnitField.setText(dto.getUnidad());
    descriptionField.setText(dto.getDescripcion());
    quantityField.setValue(dto.getCantidad());
    unitPriceField.setDecimalValue(dto.getCostoUnitario());
    amountField.setValue(dto.getImporte());
    discountField.setDecimalValue(dto.getDescuento());
    taxObjectCombo.setSelectedItem(dto.getObjetoImpuesto());
    updateTaxRowsEnabled();
    commentsArea.setText(dto.getComentarios());
    // Each key is a tax unique name, holding "b" (base), "t" (type) and "v" (tax amount). Names
    // with no matching row are ignored, and a missing "b" or "v" becomes zero.
    JSONObject taxesDto = ExtraJsonParser.parse(dto.getImpuestos());
    for (String name : taxesDto.keySet()) {
      ImpuestoRow row = taxRows.get(name);
      if (row != null) {
        JSONObject properties = taxesDto.getJSONObject(name);
        row.checkBox.setSelected(true);
        // The base stays editable only for rows selected by default.
        row.amountField.setEditable(row.defaultSelected);
        row.setAmount(properties.optBigDecimal("b", NumericUtils.ZERO), false);
        if (CurrencyUtils.hasTaxAmount(properties.getString("t"))) {
          row.percentField.setValue(properties.optBigDecimal("v", NumericUtils.ZERO));
        }
      }
    }
    // When filter is set, amounts are recomputed from the loaded quantity and price. If the
    // tax-included box is checked, this also splits taxes out of the loaded price.
    if (filter) {
      recalculateAmounts();
    }
    // A stored item with a non-blank code keeps that code read-only.
    if (StringUtils.trimToNull(dto.getCodigo()) != null) {
      GuiUtils.setReadOnly(identificationField);
    }
    taxObjectCombo.setEventEnabled(true);
    // Returns the result of showDialog after all values are in place and combo events are back on.
    return showDialog();
  }

  //
  // Getters
  //

  public String getProductoSatClave() {
    // Requires a selection; validateInput resolves a typed clave to a selection before this is
    // read.
    return productoSatPicker.getSelected().getClave();
  }

  public String getUnidadSatClave() {
    return unidadSatPicker.getSelected().getClave();
  }

  public String getInternalUnit() {
    return internalUnitField.getText().trim();
  }

  public String getIdentificacion() {
    return identificationField.getText().trim();
  }

  public String getDescripcion() {
    return descriptionField.getText().trim();
  }

  public BigDecimal getCantidad() {
    // Null numeric fields read as zero, so the calculations never see null quantity, price, amount
    // or discount.
    return NumericUtils.safeBg((BigDecimal) quantityField.getValue());
  }

  public BigDecimal getPrecioUnitario() {
    return NumericUtils.safeBg(unitPriceField.getDecimalValue());
  }

  public BigDecimal getImporte() {
    return NumericUtils.safeBg((BigDecimal) amountField.getValue());
  }

  public BigDecimal getDescuento() {
    return NumericUtils.safeBg(discountField.getDecimalValue());
  }

  public String getObjetoImpuesto() {
    // Returns the selected combo item as is, which is a registry key string, or null when nothing
    // is selected.
    return (String) taxObjectCombo.getSelectedItem();
  }

  public String getComentarios() {
    return commentsArea.getText().trim();
  }

  /**
   * Impuestos seleccionados como JSON, o null si no hay ninguno.
   *
   * @return
   */
  public String buildImpuestosJson() {
    // Iterates taxes in configuration order and skips unchecked rows; a shared unique name means
    // the later tax replaces the earlier key.
    JSONObject root = new JSONObject();
    for (ImpuestoDto tax : taxes) {
      ImpuestoRow row = taxRows.get(tax.getNombreUnico());
      if (!row.checkBox.isSelected()) {
        continue;
      }
      BigDecimal base = row.amountField.getDecimalValue();
      BigDecimal value = NumericUtils.ZERO;
      // Only types that carry a tax amount read the amount field; base-only taxes store zero for
      // "v".
      if (CurrencyUtils.hasTaxAmount(tax.getTipo())) {
        value = NumericUtils.safeBg((BigDecimal) row.percentField.getValue());
      }
      JSONObject imp = new JSONObject();
      imp.put("b", base);
      imp.put("s", tax.getSiglas());
      imp.put("pos", tax.getPosicion());
      imp.put("por", tax.getPorcentaje());
      imp.put("t", tax.getTipo());
      imp.put("l", tax.isLocal());
      imp.put("v", value);
      root.put(tax.getNombreUnico(), imp);
    }
    // No selected taxes yields null instead of an empty object.
    return root.length() > 0 ? root.toString() : null;
  }

  @Override
  public void validateInput() {
    // A picker with no selection is not yet an error: the typed text is looked up as a clave and
    // selected if found, so getProductoSatClave can then be called.
    if (productoSatPicker.getSelected() == null) {
      String productClave = productoSatPicker.getText();
      if (!parent.getProductosPorClave().containsKey(productClave)) {
        throw new RuntimeException("La clave del producto/servicio SAT es requerida");
      }
      productoSatPicker.select(parent.getProductosPorClave().get(productClave));
    }
    if (unidadSatPicker.getSelected() == null) {
      String unidadClave = unidadSatPicker.getText();
      if (!parent.getUnidadesPorClave().containsKey(unidadClave)) {
        throw new RuntimeException("La clave la unidad SAT es requerida");
      }
      unidadSatPicker.select(parent.getUnidadesPorClave().get(unidadClave));
    }
    // Description is checked after trimming: it must have between 1 and 1000 characters.
    if (getDescripcion().length() == 0) {
      throw new RuntimeException("La descripción es requerida");
    }
    if (getDescripcion().length() > 1000) {
      throw new RuntimeException("Acorde a la guia de llenado del SAT la descripción no puede superar más de 1000 caracteres");
    }
    // Quantity must be strictly positive; zero and negatives are rejected for every agreement
    // type.
    if (NumericUtils.lteZero(getCantidad())) {
      throw new RuntimeException("La cantidad no puede ser negativa ni cero");
    }
    // Unit price must be above zero for "ingreso", "egreso" and "nomina", may be zero for
    // "traslado", and must be exactly zero for "pago". The tax object null check runs only when
    // none of these price checks fails.
    if (("ingreso".equals(acuerdo) || "egreso".equals(acuerdo) || "nomina".equals(acuerdo)) && NumericUtils.lteZero(getPrecioUnitario())) {
      throw new RuntimeException("El precio unitario debe ser mayor que cero");
    } else if ("traslado".equals(acuerdo) && NumericUtils.ltZero(getPrecioUnitario())) {
      throw new RuntimeException("El precio unitario debe ser mayor o igual que cero");
    } else if ("pago".equals(acuerdo) && NumericUtils.ne(getPrecioUnitario(), NumericUtils.ZERO)) {
      throw new RuntimeException("El precio unitario debe ser cero");
    } else if (getObjetoImpuesto() == null) {
      throw new RuntimeException("El objeto impuesto es inválido");
    }
  }


}
