/*
 * Dialog that edits one line item: the SAT product and unit keys picked from the catalog cache,
 * code, description, quantity, unit price, derived amount, optional discount, comments, and
 * checkable transferred and retained taxes with their amounts. buildPanel creates every component
 * and the three tax maps, which the calculation and JSON methods then look up by each tax's unique
 * name. fillFromItem loads a stored line, including its taxes JSON, and can rerun the price
 * breakdown. validateInput enforces the capture rules per document type, and getTaxesJson writes
 * the checked taxes back in the shape fillFromItem reads.
 */
package com.belnovio.cofac.cartaporte.ui;

import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ONE_HUNDRED;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.accountpicker.LiquidationMailTask;
import com.belnovio.cofac.accountpicker.MoneyField;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.main.dialog.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Subclasses can replace the product list through getProducts and add rows through customizePanel
 * and customizeFooter.
 */
public class ItemDialog extends BaseDialog implements ActionListener {
    protected CatalogoCache catalogo;
    /**
     * Every offered tax; the calculations walk this whole list and look each entry up in
     * taxCheckBoxes, so each type must start with Traslado or Retension to have a box.
     */
    List<ImpuestoDto> taxes;
    /**
     * Document type: traslado and pago drop the discount row, and validateInput picks its unit
     * price rule from this value.
     */
    String tipo;
    boolean breakdownPrice;
    /**
     * Editability of the amount fields of non-local taxes; local taxes follow localTaxEditable
     * instead.
     */
    boolean remoteTaxEditable;
    boolean localTaxEditable;

    JCheckBox breakdownCheck;
    EntityChooserPanel<ProductoServicioSatDto> productTable;
    EntityChooserPanel<UnidadMedidaSatDto> unitTable;
    JTextField unitField;
    JTextField codeField;
    JTextField descriptionField;
    BigDecimalTextField quantityField;
    LiquidationMailTask unitPriceField;
    BigDecimalTextField amountField;
    MoneyField discountField;
    JTextArea commentsArea;
    /**
     * Keyed by unique tax name, with one box for every shown tax, exempt ones included.
     */
    Map<String, JCheckBox> taxCheckBoxes;
    /**
     * Reverse of taxCheckBoxes, so actionPerformed can find which tax a clicked box belongs to.
     */
    Map<JCheckBox, String> taxCheckNames;
    /**
     * Only taxes that CurrencyUtils.isExento rejects get an amount field here.
     */
    Map<String, MoneyField> taxAmountFields;

    /**
     * Only stores the settings; the components and maps are created later in buildPanel.
     */
    public ItemDialog(Window window, CatalogoCache catalogo, List<ImpuestoDto> taxes, String tipo, boolean breakdownPrice, boolean remoteTaxEditable, boolean localTaxEditable) {
        super(window);
        this.catalogo = catalogo;
        this.taxes = taxes;
        this.tipo = tipo;
        this.breakdownPrice = breakdownPrice;
        this.remoteTaxEditable = remoteTaxEditable;
        this.localTaxEditable = localTaxEditable;
        setTitle("Partida");
        addRequiredNote("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildPanel() {
        breakdownCheck = GuiUtils.createCheckBox("Desglosar precio antes de impuestos (el precio unitario que se escriba incluirá impuestos)");

        // Crear el selector de productos SAT
        productTable = new EntityChooserPanel<>(ProductoServicioSatDto.class, getProducts(), new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave").setSize("100"),
                new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
        }, new SatProductFormatter(this));

        // Crear el selector de unidades SAT
        unitTable = new EntityChooserPanel<>(UnidadMedidaSatDto.class, catalogo.getUnidadesMedida(), new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave").setSize("50"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
                new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
        }, new UnidadMedidaSatFormatter(this));

        unitField = GuiUtils.createTextField();
        codeField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();
        quantityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        unitPriceField = new LiquidationMailTask(null);
        amountField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        discountField = new MoneyField(FormatUtils.MillionFormatSixDigits, null, 2);
        commentsArea = GuiUtils.createTextArea();
        // Switches the comments to a monospaced face while keeping the current style and size.
        Font font = commentsArea.getFont();
        commentsArea.setFont(new Font(Font.MONOSPACED, font.getStyle(), font.getSize()));

        quantityField.setHorizontalAlignment(SwingConstants.RIGHT);
        unitPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        amountField.setHorizontalAlignment(SwingConstants.RIGHT);
        discountField.setHorizontalAlignment(SwingConstants.RIGHT);

        // The maps must exist before buildTaxPanel fills them just below.
        taxCheckBoxes = new HashMap<>();
        taxCheckNames = new HashMap<>();
        taxAmountFields = new HashMap<>();

        // A type cannot start with both prefixes, so each tax appears in at most one of the two
        // panels.
        JPanel transferTaxPanel = buildTaxPanel("Traslado", taxes);
        JPanel retainedTaxPanel = buildTaxPanel("Retension", taxes);

        breakdownCheck.setSelected(this.breakdownPrice);

        LinkLabel satKeyLink = new LinkLabel(Color.blue, Color.blue, Color.red);
        satKeyLink.setBold(true);
        satKeyLink.setUnderline(true);
        satKeyLink.setText("Clave Prod/Serv SAT (*)");
        satKeyLink.setToolTipText("Clic para abrir el buscador de productos/servicios del SAT");

        // Aquí empieza la definicion de los paneles
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]50[180!]20[180!][60,fill,grow]", "[][][][][][][][][][][grow][]"));
        // Runs before any row is added, so rows added by a subclass come first.
        customizePanel(panel);

        panel.add(breakdownCheck, "skip 1, span, growx, wrap");

        panel.add(satKeyLink, "right");
        panel.add(productTable, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Clave Unidad SAT (*)"), "right");
        panel.add(unitTable, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Unidad"), "right");
        panel.add(unitField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Código"), "right");
        panel.add(codeField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "right");
        panel.add(descriptionField, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Cantidad (*)"), "right");
        panel.add(quantityField, "growx");

        panel.add(GuiUtils.createBoldLabel("Impuestos Trasladados"), "center");
        panel.add(GuiUtils.createBoldLabel("Impuestos Retenidos"), "center, wrap");

        // Document types other than traslado and pago get a discount row, so the tax panels span
        // three rows here instead of two.
        if (!"traslado".equals(tipo) && !"pago".equals(tipo)) {
            panel.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "right");
            panel.add(unitPriceField, "growx");
            panel.add(transferTaxPanel, "spany 3, grow");
            panel.add(retainedTaxPanel, "spany 3, grow, wrap");
            panel.add(GuiUtils.createBoldLabel("Importe (*)"), "right");
            panel.add(GuiUtils.setReadOnly(amountField), "growx, wrap");
            panel.add(GuiUtils.createSimpleLabel("Descuento"), "right");
            panel.add(discountField, "growx, wrap");
        } else {
            panel.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "right");
            panel.add(unitPriceField, "growx");
            panel.add(transferTaxPanel, "spany 2, grow");
            panel.add(retainedTaxPanel, "spany 2, grow, wrap");
            panel.add(GuiUtils.createBoldLabel("Importe (*)"), "right");
            panel.add(GuiUtils.setReadOnly(amountField), "growx, wrap");
            // For traslado and pago the discount field is never placed on the panel and stays
            // disabled, which keeps its value out of user input.
            discountField.setEnabled(false);
        }

        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panel.add(new JScrollPane(commentsArea), "span, h 80, grow, wrap");

        customizeFooter(panel);

        panel.add(buildButtonPanel(), "span, gaptop 15, center");

        addWindowListener(new WindowActivationHandler(this));

        // Focus is chained in capture order from the SAT product chooser through the comments to
        // the accept button.
        linkFocus(productTable.getFocusComponent(), unitTable.getFocusComponent());
        linkFocus(unitTable.getFocusComponent(), unitField);
        linkFocus(unitField, codeField);
        linkFocus(codeField, descriptionField);

        linkFocus(descriptionField, quantityField);
        linkFocus(quantityField, unitPriceField);
        linkFocus(unitPriceField, discountField);
        linkFocus(discountField, commentsArea);
        linkFocus(commentsArea, getAcceptButton());

        satKeyLink.addMouseListener(new TableClickAdapter(this));

        // El mismo listener observa la cantidad y el descuento
        UserInputUpdater m = new UserInputUpdater(this);
        quantityField.addUserInputListener(m);
        unitPriceField.addUserInputListener(new UserInputRelay(this));
        discountField.addUserInputListener(m);
        return panel;
    }

    /**
     * Read once while buildPanel builds the product chooser; a subclass may return a narrower
     * list.
     */
    protected List<ProductoServicioSatDto> getProducts() {
        return catalogo.getProductosServicio();
    }

    /**
     * Empty hook, called right after the main panel is created.
     */
    protected void customizePanel(JPanel panel) {

    }

    /**
     * Empty hook, called after the comments row and before the button row.
     */
    protected void customizeFooter(JPanel panel) {

    }

    // Coloca el foco según lo que falte capturar
    private void focusNextField() {
        // With the product set and breakdown off the unit price is next to capture; with breakdown
        // on, focus jumps straight to the accept button.
        if (productTable.getSelected() == null) {
            productTable.getFocusComponent().requestFocus();
        } else if (!breakdownCheck.isSelected()) {
            unitPriceField.requestFocus();
        } else {
            getAcceptButton().requestFocus();
        }
    }

    /**
     * The parameter hides the tipo field, so here it holds the prefix Traslado or Retension; each
     * matching tax gets a box, registered in both name maps.
     */
    private JPanel buildTaxPanel(String tipo, List<ImpuestoDto> list) {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[]2[80!]"));
        for (ImpuestoDto dto : list) {
            if (dto.getTipo().startsWith(tipo)) {
                JCheckBox box = new JCheckBox(dto.getNombreUnico());
                taxCheckBoxes.put(dto.getNombreUnico(), box);
                taxCheckNames.put(box, dto.getNombreUnico());
                if (CurrencyUtils.isExento(dto.getTipo())) {
                    // Exempt taxes get no amount field and no listener, so toggling them changes
                    // no value on screen.
                    panel.add(box, "wrap");
                } else {
                    MoneyField campo = new MoneyField(FormatUtils.MillionFormat, null, null, 2);
                    taxAmountFields.put(dto.getNombreUnico(), campo);
                    panel.add(box);
                    panel.add(campo, "growx");
                    // Editability is set once here regardless of the box; actionPerformed
                    // recomputes it on every toggle.
                    campo.setEditable(dto.isLocal() ? localTaxEditable : remoteTaxEditable);
                    // Only non-exempt boxes get this dialog as listener, which is what lets
                    // actionPerformed assume an amount field exists.
                    box.addActionListener(this);
                }
            }
        }
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JCheckBox source = (JCheckBox) event.getSource();
        String nombre = taxCheckNames.get(source);
        MoneyField campo = taxAmountFields.get(nombre);
        // get() relies on the name belonging to taxes, which holds because every box was built
        // from that same list.
        ImpuestoDto dto = taxes.stream().filter(dto1 -> dto1.getNombreUnico().equals(nombre)).findFirst().get();
        if (source.isSelected()) {
            // Checking fills the amount with bgAmountOfPercent of the base bgDel derives from
            // amount and discount, rounded to money; unchecking clears it.
            campo.setValue(CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(NumericUtils.bgDel(getAmount(), getDiscount()), dto.getPorcentaje())));
        } else {
            campo.setValue((BigDecimal) null);
        }
        // An unchecked tax is never editable; a checked one follows the local or remote flag of
        // its ImpuestoDto.
        campo.setEditable(source.isSelected() && (dto.isLocal() ? localTaxEditable : remoteTaxEditable));
    }

    /**
     * Opens the SAT product catalog page in the default browser; a missing Desktop, missing browse
     * support or any failure of browse is raised as a RuntimeException.
     */
    private void openSatCatalog() {
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        } else {
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
            } else {
                try {
                    desktop.browse(new URI("http://pys.sat.gob.mx/PyS/catPyS.aspx"));
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }
            }
        }
    }

    /**
     * Used when the typed price includes taxes: it backs out the pre-tax unit price from the
     * checked rates and rewrites the amount and the tax fields. Without the box checked, a
     * positive quantity and a positive price, it only recomputes the amount.
     */
    private void recalculateUnitPrice() {
        BigDecimal cantidad = getQuantity();
        BigDecimal precio = getUnitPrice();
        if (breakdownCheck.isSelected() && NumericUtils.gtZero(cantidad) && NumericUtils.gtZero(precio)) {
            BigDecimal sumaTraslados = ZERO;
            BigDecimal sumaRetenciones = ZERO;
            // Only types exactly equal to Traslado or Retension add to the sums; other types
            // sharing those prefixes are shown but ignored here.
            for (ImpuestoDto dto : taxes) {
                if (taxCheckBoxes.get(dto.getNombreUnico()).isSelected()) {
                    if ("Traslado".equals(dto.getTipo())) {
                        sumaTraslados = bgAdd(sumaTraslados, dto.getPorcentaje());
                    } else if ("Retension".equals(dto.getTipo())) {
                        sumaRetenciones = bgAdd(sumaRetenciones, dto.getPorcentaje());
                    }
                }
            }
            // No positive rate to remove, so the typed price is kept as it is and only the amount
            // is recomputed.
            if (!NumericUtils.gtZero(sumaTraslados) && !NumericUtils.gtZero(sumaRetenciones)) {
                recalculateAmount();
            } else {
                // Percentages become rates, e.g. a checked 16 percent transfer and a 4 percent
                // retention give 0.16 and 0.04, which are combined with ONE into the divisor of
                // the typed price.
                BigDecimal tasaTraslados = NumericUtils.bgDivide(sumaTraslados, ONE_HUNDRED);
                BigDecimal tasaRetenciones = NumericUtils.bgDivide(sumaRetenciones, ONE_HUNDRED);
                // Rounded to the field's own scale before the amount is derived, so the amount
                // matches the price actually shown times quantity.
                BigDecimal precioUnitario = NumericUtils.bgRound(
                        NumericUtils.bgDivide(precio, NumericUtils.bgDel(NumericUtils.bgAdd(ONE, tasaTraslados), tasaRetenciones)),
                        unitPriceField.getScale());
                BigDecimal importe = CurrencyUtils.roundMoney(NumericUtils.bgMuliply(precioUnitario, cantidad));
                // Replaces the typed tax-inclusive price with the pre-tax one, so the field no
                // longer holds what the user entered.
                unitPriceField.setValue(precioUnitario);
                amountField.setValue(importe);

                // Unlike recalculateAmount, the base comes from CurrencyUtils.baseAfterDiscount
                // and the fields of unchecked taxes are left as they were.
                BigDecimal base = CurrencyUtils.baseAfterDiscount(importe, getDiscount());
                for (ImpuestoDto dto : taxes) {
                    if (CurrencyUtils.hasImporte(dto.getTipo()) && taxCheckBoxes.get(dto.getNombreUnico()).isSelected()) {
                        BigDecimal impuesto = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(base, dto.getPorcentaje()));
                        taxAmountFields.get(dto.getNombreUnico()).setValue(impuesto);
                    }
                }
            }
        } else {
            recalculateAmount();
        }
    }

    /**
     * Amount is quantity times unit price rounded to money; every tax that has an amount is then
     * recomputed on the base bgDel derives from amount and discount if checked, or cleared if not.
     */
    private void recalculateAmount() {
        BigDecimal importe = CurrencyUtils.roundMoney(NumericUtils.bgMuliply(getQuantity(), getUnitPrice()));
        amountField.setValue(importe);
        BigDecimal base = NumericUtils.bgDel(importe, safeBg(discountField.getValue()));
        for (ImpuestoDto dto : taxes) {
            if (CurrencyUtils.hasImporte(dto.getTipo())) {
                if (taxCheckBoxes.get(dto.getNombreUnico()).isSelected()) {
                    BigDecimal impuesto = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(base, dto.getPorcentaje()));
                    taxAmountFields.get(dto.getNombreUnico()).setValue(impuesto);
                } else {
                    taxAmountFields.get(dto.getNombreUnico()).setValue((BigDecimal) null);
                }
            }
        }
    }

    /**
     * Loads a stored line into the fields and returns isDataValid(); with recalcular true it
     * reruns recalculateUnitPrice, which backs taxes out of the price only when breakdownCheck is
     * checked.
     */
    public boolean fillFromItem(PartidaIngresoDto dto, boolean recalcular) {
        clearFields();
        if (dto.getCodigoSat() != null) {
            // A stored key absent from the catalog map passes null to select.
            productTable.select(catalogo.getProductosPorClave().get(dto.getCodigoSat()));
        }
        if (dto.getUnidadSat() != null) {
            unitTable.select(catalogo.getUnidadesPorClave().get(dto.getUnidadSat()));
        }
        codeField.setText(dto.getCodigo());
        unitField.setText(dto.getUnidad());
        descriptionField.setText(dto.getDescripcion());
        quantityField.setValue(dto.getCantidad());
        unitPriceField.setValue(dto.getCostoUnitario());
        amountField.setValue(dto.getImporte());
        discountField.setValue(dto.getDescuento());         // Aqui se actualiza el descuento
        commentsArea.setText(dto.getComentarios());
        // A blank or null impuestos string loads as an empty object, so no box gets checked here.
        JSONObject json = isNotBlank(dto.getImpuestos()) ? new JSONObject(dto.getImpuestos()) : new JSONObject();
        // Keys are unique tax names as written by getTaxesJson; names with no box in this dialog
        // are skipped.
        for (String s : json.keySet()) {
            JCheckBox box = taxCheckBoxes.get(s);
            if (box != null) {
                // setSelected fires no ActionEvent, so actionPerformed does not replace the stored
                // amount loaded just below.
                box.setSelected(true);
                JSONObject jsonObject = json.getJSONObject(s);
                if (CurrencyUtils.hasImporte(jsonObject.getString("t"))) {
                    MoneyField campo = taxAmountFields.get(s);
                    // Editability comes from the stored l flag, while the stored t type decides
                    // whether an amount is loaded; a missing v loads as ZERO.
                    campo.setEditable(jsonObject.getBoolean("l") ? localTaxEditable : remoteTaxEditable);
                    campo.setValue(jsonObject.optBigDecimal("v", ZERO));
                }
            }
        }
        if (recalcular) {
            recalculateUnitPrice();
        }
        // A line that already has a non-blank code keeps that code read-only.
        if (trimToNull(dto.getCodigo()) != null) {
            GuiUtils.setReadOnly(codeField);
        }
        return isDataValid();
    }

    /**
     * Requires a selected product, which validateInput ensures before this is read.
     */
    public String getProductKey() {
        return productTable.getSelected().getClave();
    }

    /**
     * Requires a selected unit, which validateInput ensures as well.
     */
    public String getUnitKey() {
        return unitTable.getSelected().getClave();
    }

    public String getUnitText() {
        return unitField.getText().trim();
    }

    public String getCode() {
        return codeField.getText().trim();
    }

    public String getDescription() {
        return descriptionField.getText().trim();
    }

    public BigDecimal getQuantity() {
        return NumericUtils.safeBg((BigDecimal) quantityField.getValue());
    }

    public BigDecimal getUnitPrice() {
        return NumericUtils.safeBg(unitPriceField.getValue());
    }

    public BigDecimal getAmount() {
        return NumericUtils.safeBg((BigDecimal) amountField.getValue());
    }

    public BigDecimal getDiscount() {
        return NumericUtils.safeBg(discountField.getValue());
    }

    public String getComments() {
        return commentsArea.getText().trim();
    }

    /**
     * Serializes each checked tax under its unique name with its base b, siglas s, position pos,
     * percentage por, type t, local flag l and amount v; returns null when no box is checked.
     */
    public String getTaxesJson() {
        JSONObject json = new JSONObject();
        BigDecimal base = NumericUtils.bgDel(getAmount(), getDiscount());
        for (ImpuestoDto dto : taxes) {
            if (taxCheckBoxes.get(dto.getNombreUnico()).isSelected()) {
                // Exempt taxes keep ZERO as their stored amount.
                BigDecimal monto = NumericUtils.ZERO;
                if (CurrencyUtils.hasImporte(dto.getTipo())) {
                    monto = taxAmountFields.get(dto.getNombreUnico()).getValue();
                    BigDecimal impuesto = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(base, dto.getPorcentaje()));
                    // When the field still holds the computed tax, base is replaced via
                    // baseFromTax, and that new base is also used for every later tax in the loop;
                    // an edited amount leaves base unchanged.
                    if (NumericUtils.eq(monto, impuesto)) {
                        // El impuesto coincide con el esperado, no está alterado
                        base = CurrencyUtils.baseFromTax(monto, dto.getPorcentaje(), base, "");
                    }
                }
                JSONObject impuestoJson = new JSONObject();
                impuestoJson.put("b", base);
                impuestoJson.put("s", dto.getSiglas());
                impuestoJson.put("pos", dto.getPosicion());
                impuestoJson.put("por", dto.getPorcentaje());
                impuestoJson.put("t", dto.getTipo());
                impuestoJson.put("l", dto.isLocal());
                impuestoJson.put("v", monto);
                json.put(dto.getNombreUnico(), impuestoJson);
            }
        }

        return json.length() > 0 ? json.toString() : null;
    }

    /**
     * Throws a RuntimeException for the first rule that fails; a chooser with no selection is
     * accepted when its typed text is an exact catalog key, and that entry is then selected.
     */
    @Override
    public void validateInput() {
        if (productTable.getSelected() == null) {
            String s = productTable.getText();
            if (catalogo.getProductosPorClave().containsKey(s)) {
                productTable.select(catalogo.getProductosPorClave().get(s));
            } else {
                throw new RuntimeException("La clave del producto/servicio SAT es requerida");
            }
        }
        if (unitTable.getSelected() == null) {
            String s = unitTable.getText();
            if (catalogo.getUnidadesPorClave().containsKey(s)) {
                unitTable.select(catalogo.getUnidadesPorClave().get(s));
            } else {
                throw new RuntimeException("La clave la unidad SAT es requerida");
            }
        }
        if (getDescription().length() == 0) {
            throw new RuntimeException("La descripción es requerida");
        }
        // Quantity must be positive for every document type.
        if (NumericUtils.lteZero(getQuantity())) {
            throw new RuntimeException("La cantidad no puede ser negativa ni cero");
        }
        // Price rule by type: ingreso, egreso and nomina need a positive price, traslado allows
        // zero, and pago requires exactly zero; any other type gets no price check.
        if (("ingreso".equals(tipo) || "egreso".equals(tipo) || "nomina".equals(tipo))
            && NumericUtils.lteZero(getUnitPrice())) {
            throw new RuntimeException("El precio unitario debe ser mayor que cero");
        }
        if ("traslado".equals(tipo) && NumericUtils.ltZero(getUnitPrice())) {
            throw new RuntimeException("El precio unitario debe ser mayor o igual que cero");
        }
        if ("pago".equals(tipo) && ne(getUnitPrice(), ZERO)) {
            throw new RuntimeException("El precio unitario debe ser cero");
        }
    }
}
