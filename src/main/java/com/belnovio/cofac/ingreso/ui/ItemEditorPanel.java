/*
 * Swing dialog for entering or editing one invoice line. It holds the SAT product and unit keys,
 * description, tax object, quantity, unit price, discount, a base and an amount per tax, comments
 * and, for ingreso and egreso vouchers, a third-party tab. loadItem fills the fields from a
 * PartidaIngresoDto, attaches recalculation listeners and shows the dialog. onConfirm validates
 * the entries, and collectItem writes them back, storing the taxes as JSON keyed by each tax's
 * unique name. Price, quantity and discount edits run recalcularDesglose or recalcularSinDesglose,
 * which fill every tax row and then the totals. Those calculations, the navigation chain and the
 * loaders all look tax rows up in impuestosByKey, so the tax panels must be built before any of
 * them runs.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.ui.ValueSelectorPanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.json.JSONObject;

public class ItemEditorPanel extends FormDialog {

    /**
     * Supplies the SAT product and unit lists and their by-key maps. It also provides the services
     * used to pick third parties and to query their fiscal addresses.
     */
    protected CatalogCache catalog;
    /**
     * Candidate third parties. It stays null unless the voucher type is ingreso or egreso, and
     * that null is what keeps the Tercero tab and terceroCheck from being created. selectTercero
     * appends newly picked people to it.
     */
    List<PersonaDto> personas;
    /**
     * Taxes offered for this line. Every loop over this list looks each entry up in impuestosByKey
     * by its unique name.
     */
    List<ImpuestoDto> impuestos;
    String tipoComprobante;
    /**
     * Initial state of the breakdown check box. The user can still toggle the box afterwards.
     */
    boolean desglosar;
    /**
     * modoEdicion and modoConsulta are only handed on to each TaxRowListener when the tax rows are
     * built.
     */
    boolean modoEdicion;
    boolean modoConsulta;

    JTabbedPane tabs;
    JCheckBox desglosarCheck;
    AutoCompletePanel<ProductoServicioSatDto> productoSatCombo;
    AutoCompletePanel<UnidadMedidaSatDto> unidadSatCombo;
    JTextField unidadInternaField;
    JTextField codigoField;
    JTextField descripcionField;
    ActionEventDisableableComboBox objetoImpuestoCombo;
    BigDecimalTextField cantidadField;
    DecimalTextField precioUnitarioField;
    BigDecimalTextField importeField;
    DecimalTextField descuentoField;
    BigDecimalTextField subtotalField;
    BigDecimalTextField trasladosField;
    BigDecimalTextField retencionesField;
    BigDecimalTextField totalField;
    JTextArea comentariosArea;
    /**
     * One tax row per unique tax name. amountField receives the tax base and rateField receives
     * the computed tax amount, never a percentage. values holds the one-cent candidate amounts
     * that pickTaxOption offers. Exempt traslado rows may have no rateField, which is why the code
     * checks it for null.
     */
    Map<String, TaxRowListener> impuestosByKey;
    JCheckBox terceroCheck;
    ValueSelectorPanel<PersonaDto> terceroCombo;
    JComboBox regimenFiscalCombo;
    JComboBox domicilioCombo;

    // Incremento de un centavo usado para generar los posibles importes de impuesto
    static BigDecimal paso = new BigDecimal(1).scaleByPowerOfTen(-2);
    /**
     * Half a cent, 0.005. It is subtracted from the base before applying the rate, to get the
     * lowest candidate tax amount.
     */
    static BigDecimal mitadPaso = paso.divide(new BigDecimal(2));
    /**
     * A tiny 0.000000000001 added before rounding up. It turns an exact product such as 100.00 ×
     * 0.16 = 16.00 into 16.00000000000016, which rounds up to 16.01, so the candidate list always
     * reaches one cent past an exact value.
     */
    static BigDecimal epsilon = new BigDecimal(1).scaleByPowerOfTen(-12);

    /**
     * Only stores the arguments; no component is built here. Titles and the required-field note
     * are set for the FormDialog frame.
     */
    public ItemEditorPanel(final Window window, final CatalogCache catalog, final List<PersonaDto> personas, final List<ImpuestoDto> impuestos, final String tipoComprobante, final boolean desglosar, final boolean modoEdicion, final boolean modoConsulta) {
        super(window);
        this.catalog = catalog;
        // personas is kept only for ingreso and egreso. For every other voucher type the field
        // stays null, and createContent then skips the Tercero tab.
        if ("ingreso".equals(tipoComprobante) || "egreso".equals(tipoComprobante)) {
            this.personas = personas;
        }
        this.impuestos = impuestos;
        this.tipoComprobante = tipoComprobante;
        this.desglosar = desglosar;
        this.modoEdicion = modoEdicion;
        this.modoConsulta = modoConsulta;
        this.setTitle("Partida");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        this.tabs = new JTabbedPane();
        this.tabs.addTab("Partida", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"), this.createItemTab(), "Capturar la información de la partida o concepto");
        // The Tercero tab exists only when the constructor kept personas. collectItem and
        // onConfirm test terceroCheck for null for the same reason.
        if (this.personas != null) {
            this.tabs.addTab("Tercero", ResourceUtils.getImage("com/famfamfam/silk/user.png"), this.createTerceroTab(), "Indicar información del tercero");
        }
        final JPanel pnlContent = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
        pnlContent.add(this.tabs, "wrap");
        pnlContent.add(this.createAcceptCancelPanel(), "grow 0, al center");
        return pnlContent;
    }

    protected JPanel createItemTab() {
        // Creates all line fields, both tax panels, the layout and the Enter-key chain. The order
        // matters: the tax panels fill impuestosByKey, and the navigation loops further down read
        // it.
        this.desglosarCheck = GuiUtils.createCheckBox("Desglosar precio antes de impuestos (el precio unitario que se escriba incluirá impuestos)");

        // The product picker lists clave and descripción columns over loadProductosSat's list, so
        // a subclass can narrow the list by overriding that method.
        this.productoSatCombo = new AutoCompletePanel<>(ProductoServicioSatDto.class, this.loadProductosSat(), new PojoColumn[]{new DefaultPojoColumn("clave", "Clave").setSize("100"), new DefaultPojoColumn("descripcion", "Descripción").setSize("500")}, new ProductTextFormatter(this));
        this.unidadSatCombo = new AutoCompletePanel<>(UnidadMedidaSatDto.class, this.catalog.getUnidadesMedida(), new PojoColumn[]{new DefaultPojoColumn("clave", "Clave").setSize("50"), new DefaultPojoColumn("nombre", "Nombre").setSize("150"), new DefaultPojoColumn("descripcion", "Descripción").setSize("500")}, new UnidadMedidaTextFormatter(this));
        this.unidadInternaField = GuiUtils.createTextField();
        this.codigoField = GuiUtils.createTextField();
        this.descripcionField = GuiUtils.createTextField();

        this.objetoImpuestoCombo = new ActionEventDisableableComboBox();

        this.cantidadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.precioUnitarioField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, null, 6);
        this.importeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.descuentoField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, null, 2);
        this.subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.trasladosField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.retencionesField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.comentariosArea = GuiUtils.createTextArea();
        final Font font = this.comentariosArea.getFont();
        this.comentariosArea.setFont(new Font("Monospaced", font.getStyle(), font.getSize()));

        // Each tax-object type is shown by its catalog key. onObjetoImpuestoChanged later compares
        // only the first two characters of the chosen text.
        TaxObjectType.listTaxObjectTypes().stream().forEach(od -> this.objetoImpuestoCombo.addItem(DescriptionCatalog.toKey(od)));
        new ComboBoxAutoCompletion(this.objetoImpuestoCombo);

        this.cantidadField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.precioUnitarioField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.importeField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.descuentoField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.subtotalField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.trasladosField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.retencionesField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.totalField.setHorizontalAlignment(SwingConstants.RIGHT);

        // Must exist before createTaxPanel runs, because that method registers every tax row here.
        this.impuestosByKey = new HashMap<>();
        final JPanel trasladosPanel = this.createTaxPanel("Traslado", this.impuestos);
        // Both panels receive the full tax list. createTaxPanel keeps only the taxes whose type
        // starts with the given prefix, Traslado or Retension.
        final JPanel retencionesPanel = this.createTaxPanel("Retension", this.impuestos);

        this.desglosarCheck.setSelected(this.desglosar);

        final LinkLabel linkLabel = new LinkLabel(Color.blue, Color.blue, Color.red);
        linkLabel.setBold(true);
        linkLabel.setUnderline(true);
        linkLabel.setText("Clave Prod/Serv SAT (*)");
        linkLabel.setToolTipText("Clic para abrir el buscador de productos/servicios del SAT");
        final JPanel pnlContent = new JPanel(new MigLayout("insets 10", "[]5[100!]40[120!]10[150!]10[325!][0,fill,grow]", "[][][][][][][][][][][grow][]"));
        this.decorateLayout(pnlContent);
        pnlContent.add(this.desglosarCheck, "skip 1, span, growx, wrap");

        pnlContent.add(linkLabel, "right");
        pnlContent.add(this.productoSatCombo, "span, growx, wrap");
        pnlContent.add(GuiUtils.createBoldLabel("Clave Unidad SAT (*)"), "right");
        pnlContent.add(this.unidadSatCombo, "span 3, growx, wrap");
        pnlContent.add(GuiUtils.createSimpleLabel("Código (No Identificación)"), "right");
        pnlContent.add(this.codigoField, "growx");
        pnlContent.add(GuiUtils.createSimpleLabel("Unidad (Interna)"), "right");
        pnlContent.add(this.unidadInternaField, "growx, wrap");
        pnlContent.add(GuiUtils.createBoldLabel("Descripción (*)"), "right");
        pnlContent.add(this.descripcionField, "span, growx, wrap");
        pnlContent.add(GuiUtils.createBoldLabel("Objeto Impuesto (*)"), "right");
        pnlContent.add(this.objetoImpuestoCombo, "span 3, growx, wrap");
        pnlContent.add(GuiUtils.createBoldLabel("Cantidad (*)"), "right");
        pnlContent.add(this.cantidadField, "growx");

        pnlContent.add(GuiUtils.createBoldLabel("Impuestos Trasladados"), "span 2, center");
        pnlContent.add(GuiUtils.createBoldLabel("Impuestos Retenidos"), "center, wrap");

        pnlContent.add(GuiUtils.createBoldLabel("Precio Unitario (*)"), "right");
        pnlContent.add(this.precioUnitarioField, "growx");

        pnlContent.add(trasladosPanel, "span 2, spany 7, grow");
        pnlContent.add(retencionesPanel, "spany 7, grow, wrap");
        pnlContent.add(GuiUtils.createBoldLabel("Importe (*)"), "right");
        pnlContent.add(GuiUtils.setReadOnly(this.importeField), "growx, wrap");

        pnlContent.add(GuiUtils.createSimpleLabel("Descuento"), "right");
        pnlContent.add(this.descuentoField, "growx, wrap");
        pnlContent.add(GuiUtils.createSimpleLabel("Subtotal"), "right");
        pnlContent.add(GuiUtils.setReadOnly(this.subtotalField), "growx, wrap");
        pnlContent.add(GuiUtils.createSimpleLabel("Traslados"), "right");
        pnlContent.add(GuiUtils.setReadOnly(this.trasladosField), "growx, wrap");
        pnlContent.add(GuiUtils.createSimpleLabel("Retenciones"), "right");
        pnlContent.add(GuiUtils.setReadOnly(this.retencionesField), "growx, wrap");
        pnlContent.add(GuiUtils.createSimpleLabel("Total"), "right");
        pnlContent.add(GuiUtils.setReadOnly(this.totalField), "growx, wrap");

        // Traslado and pago vouchers lock the tax object, price and discount fields. onConfirm
        // still demands a price of at least zero for traslado and exactly zero for pago.
        if ("traslado".equals(tipoComprobante) || "pago".equals(tipoComprobante)) {
            this.objetoImpuestoCombo.setEnabled(false);
            this.precioUnitarioField.setEnabled(false);
            this.descuentoField.setEnabled(false);
        }

        pnlContent.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        pnlContent.add(new JScrollPane(this.comentariosArea), "span, h 80, grow, wrap");
        this.decorateFooter(pnlContent);
        pnlContent.add(this.createAcceptCancelPanel(), "span, gaptop 15, center");

        this.addWindowListener(new WindowActivateAdapter(this));

        // Enter moves focus along a fixed chain: product search, unit search, code, internal unit,
        // description, the tax-object editor, quantity, price and then discount.
        this.bindEnterNavigation(this.productoSatCombo.getSearchField(), this.unidadSatCombo.getSearchField());
        this.bindEnterNavigation(this.unidadSatCombo.getSearchField(), this.codigoField);
        this.bindEnterNavigation(this.codigoField, this.unidadInternaField);
        this.bindEnterNavigation(this.unidadInternaField, this.descripcionField);
        this.bindEnterNavigation(this.descripcionField, this.objetoImpuestoCombo);
        this.bindEnterNavigation((JComponent) this.objetoImpuestoCombo.getEditor().getEditorComponent(), this.cantidadField);
        this.bindEnterNavigation(this.cantidadField, this.precioUnitarioField);
        this.bindEnterNavigation(this.precioUnitarioField, this.descuentoField);
        // focused carries the last linked component, so each tax base field is chained after the
        // previous one. All traslados come first, then all retenciones, each in the order of
        // impuestos, ending with comments and the accept button. Example: with IVA and an ISR
        // retención the chain runs discount → IVA base → ISR base → comments → accept.
        final MutableObject<java.awt.Component> focused = new MutableObject<>(this.descuentoField);
        this.impuestos.stream().filter(i -> CfdiReportUtils.isTrasladoType(i.getTipo())).forEach(i -> {
            final TaxRowListener impuestoAmount = this.impuestosByKey.get(i.getNombreUnico());
            this.bindEnterNavigation((JComponent) focused.getValue(), impuestoAmount.amountField);
            focused.setValue(impuestoAmount.amountField);
        });
        this.impuestos.stream().filter(i -> CfdiReportUtils.isRetencionType(i.getTipo())).forEach(i -> {
            final TaxRowListener impuestoAmount = this.impuestosByKey.get(i.getNombreUnico());
            this.bindEnterNavigation((JComponent) focused.getValue(), impuestoAmount.amountField);
            focused.setValue(impuestoAmount.amountField);
        });

        this.bindEnterNavigation((JComponent) focused.getValue(), this.comentariosArea);

        this.bindEnterNavigation(this.comentariosArea, this.getAcceptButton());

        linkLabel.addMouseListener(new EditCellClickListener(this));

        return pnlContent;
    }

    /**
     * Builds the third-party check box, person selector, régimen combo and address combo. It calls
     * onTerceroToggled once so that the enabled state of the controls matches the check box from
     * the start.
     */
    protected JPanel createTerceroTab() {
        this.terceroCheck = GuiUtils.createCheckBox("Habilitar Complemento de Por Cuenta de Terceros");
        // Each person is rendered as "RFC - name". selectTercero is handed to the selector as its
        // second argument.
        this.terceroCombo = new ValueSelectorPanel<>(term -> String.format("%s - %s", term.getRfc(), term.getNombre()), this::selectTercero);
        this.regimenFiscalCombo = GuiUtils.createComboBox();
        this.domicilioCombo = GuiUtils.createComboBox();

        final JPanel pnlTercero = new JPanel(new MigLayout("insets 10", "[]3[fill,grow]"));
        pnlTercero.add(this.terceroCheck, "span, al l, wrap");
        pnlTercero.add(GuiUtils.createBoldLabel("Nombre (*)"), "al r");
        pnlTercero.add(this.terceroCombo, "growx, wrap");
        pnlTercero.add(GuiUtils.createBoldLabel("Régimen Fiscal (*)"), "al r");
        pnlTercero.add(this.regimenFiscalCombo, "growx, wrap");
        pnlTercero.add(GuiUtils.createBoldLabel("Domicilio (*)"), "al r");
        pnlTercero.add(this.domicilioCombo, "growx");

        this.terceroCheck.addActionListener(event -> this.onTerceroToggled());
        // A change of the selected person, reported as property elemento, reloads the régimen and
        // address lists for that person.
        this.terceroCombo.addPropertyChangeListener("elemento", event -> this.refreshTerceroDetails());
        this.bindEnterNavigation(this.terceroCombo.getTextField(), this.regimenFiscalCombo);
        this.bindEnterNavigation(this.regimenFiscalCombo, this.domicilioCombo);
        this.bindEnterNavigation(this.domicilioCombo, this.getAcceptButton());

        this.onTerceroToggled();
        return pnlTercero;
    }

    /**
     * Runs on every toggle. It empties both detail combos, and clears the chosen person when the
     * box is unchecked. It then enables or disables the selector and both combos together. The
     * fired tercero property change has the inverse of the new state as its old value, for example
     * false → true when the box is checked.
     */
    private void onTerceroToggled() {
        this.regimenFiscalCombo.removeAllItems();
        this.domicilioCombo.removeAllItems();
        final boolean selected = this.terceroCheck.isSelected();
        if (!selected) {
            this.terceroCombo.setValue(null);
        }
        this.terceroCombo.setEnabled(selected);
        this.regimenFiscalCombo.setEnabled(selected);
        this.domicilioCombo.setEnabled(selected);
        this.firePropertyChange("tercero", !selected, selected);
    }

    /**
     * Rebuilds the régimen and address choices for the selected person; with no person both stay
     * empty. Régimenes come from the person's stored list. Addresses are queried by persona id,
     * ordered by street, exterior number and neighborhood, and each passes through
     * stripPathPrefixes before being wrapped as a named item.
     */
    private void refreshTerceroDetails() {
        final PersonaDto tercero = this.terceroCombo.getValue();
        this.regimenFiscalCombo.removeAllItems();
        this.domicilioCombo.removeAllItems();
        if (tercero != null) {
            final List<String> regimenes = FormUtils.splitPipeList(tercero.getRegimenesFiscales());
            final List<DomicilioFiscalDto> domicilios = this.catalog.getConfigService().findDomiciliosFiscales(CollectionUtils.toList(FilterFactory.eq("e.persona_id", tercero.getId())), CollectionUtils.toList(Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia"))).stream().peek(CfdiReportUtils::stripPathPrefixes).collect(Collectors.toList());
            regimenes.forEach(regimen -> this.regimenFiscalCombo.addItem(regimen));
            // A régimen is preselected only when exactly one exists. With two or more, the user
            // must choose, and onConfirm rejects an empty choice.
            this.regimenFiscalCombo.setSelectedItem(regimenes.size() == 1 ? regimenes.get(0) : null);
            int pred = -1;
            for (int i = 0; i < domicilios.size(); i++) {
                final DomicilioFiscalDto domicilio = domicilios.get(i);
                this.domicilioCombo.addItem(NamedObjectFactory.domicilioNamedObject(domicilio));
                if (domicilio.isPredeterminado()) {
                    pred = i;
                }
            }
            // The last address flagged as default wins, and -1 leaves nothing selected. Example:
            // addresses [A, B default, C] select B at index 1; with no default, nothing is
            // selected.
            this.domicilioCombo.setSelectedIndex(pred);
        }
    }

    /**
     * Opens the person picker sized 500 × 190. On acceptance it appends the chosen person to
     * personas unless an equal one is already there. The method returns null on every path.
     */
    private PersonaDto selectTercero() {
        final PersonaSelectDialog dialog = new PersonaSelectDialog(this, this.catalog.getCatalogService(), this.catalog.getConfigService(), this.catalog.getLookupService(), this.personas, true);
        dialog.setTitle("Seleccionar Tercero");
        dialog.setFormTitle("Seleccionar Tercero");
        dialog.setFormDescription("Seleccione el tercero");
        dialog.setSize(500, 190);
        if (dialog.showDialog()) {
            final PersonaDto nuevo = dialog.getSelectedPersona();
            if (!this.personas.contains(nuevo)) {
                this.personas.add(nuevo);
            }
        }
        return null;
    }

    /**
     * Overridable source of the product list; the default returns the whole catalog.
     */
    protected List<ProductoServicioSatDto> loadProductosSat() {
        return this.catalog.getProductosServicio();
    }

    /**
     * Empty hooks for subclasses. decorateLayout runs right after the item panel's layout is
     * created, and decorateFooter runs after the comments row and before the accept/cancel row.
     */
    protected void decorateLayout(final JPanel pnlContent) {
    }

    protected void decorateFooter(final JPanel pnlFooter) {
    }

    /**
     * Chooses where focus lands. It goes to the product search when no product is chosen,
     * otherwise to the unit price when breakdown is off, and otherwise to the accept button.
     */
    void onWindowActivated() {
        if (this.productoSatCombo.getValue() == null) {
            this.productoSatCombo.getSearchField().requestFocus();
        } else if (!this.desglosarCheck.isSelected()) {
            this.precioUnitarioField.requestFocus();
        } else {
            this.getAcceptButton().requestFocus();
        }
    }

    /**
     * Lays out one row per tax whose type starts with tipo, in a four-column grid: check box,
     * base, amount and picker button. Exempt traslados get only the check box and the base field.
     * Zero-percentage taxes get the amount field but no button. Only a positive percentage adds
     * the SelectImpuestoAction button, which leads to the candidate list. Registration is keyed by
     * unique name, so a later tax with the same name replaces the earlier entry.
     */
    private JPanel createTaxPanel(final String tipo, final List<ImpuestoDto> impuestos) {
        final JPanel taxPanel = new JPanel(new MigLayout("insets 0, wrap 4", "[]2[80!]2[80!]2[20!]"));
        taxPanel.add(GuiUtils.createSimpleLabel("Base"), "skip 1, al c");
        taxPanel.add(GuiUtils.createSimpleLabel("Impuesto"), "al c, wrap");

        for (final ImpuestoDto impuesto : impuestos) {
            if (impuesto.getTipo().startsWith(tipo)) {
                final TaxRowListener tal = new TaxRowListener(this, impuesto, this.modoConsulta, this.modoEdicion);
                this.impuestosByKey.put(impuesto.getNombreUnico(), tal);

                if (CfdiReportUtils.isTrasladoExento(impuesto.getTipo())) {
                    taxPanel.add(tal.checkBox);
                    taxPanel.add(tal.amountField, "growx, wrap");
                } else {
                    taxPanel.add(tal.checkBox);
                    taxPanel.add(tal.amountField, "growx");
                    if (NumericUtils.gt(impuesto.getPorcentaje(), NumericUtils.ZERO)) {
                        taxPanel.add(tal.rateField, "growx");
                        taxPanel.add(GuiUtils.createButton(new SelectImpuestoAction(this, tal)));
                    } else {
                        taxPanel.add(tal.rateField, "growx, wrap");
                    }
                }
            }
        }
        return taxPanel;
    }

    /**
     * Opens the SAT product/service catalog page in the system browser. A missing Desktop, a
     * missing browse action, or any failure while browsing is raised as a RuntimeException.
     */
    final void openSatCatalog() {
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        }
        final Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
        }
        try {
            desktop.browse(new URI("http://pys.sat.gob.mx/PyS/catPyS.aspx"));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles an edited unit price. With breakdown off it defers to recalcularSinDesglose. With
     * breakdown on, the typed price is taken as tax-inclusive for one unit. The code then searches
     * for a net base and cent-exact tax amounts so that base + traslados − retenciones equals the
     * typed price exactly.
     */
    private void recalcularDesglose() {
        BigDecimal cantidad = NumericUtils.safeBg(this.cantidadField.getValue());
        BigDecimal precio = NumericUtils.safeBg(this.precioUnitarioField.getValue());
        // A price with fewer than two decimals is rescaled and written back to the field; for
        // example 5 becomes 5.00.
        if (precio.scale() < 2) {
            precio = precio.setScale(2);
            this.precioUnitarioField.setValue(precio);
        }
        // Breakdown requires a quantity of exactly 1, a price other than zero and no discount.
        // Each violation throws with its own message.
        if (this.desglosarCheck.isSelected()) {
            if (NumericUtils.ne(cantidad, NumericUtils.ONE)) {
                throw new RuntimeException("La función para desglosar el precio antes de impuestos requiere que la cantidad sea 1");
            }
            if (NumericUtils.eqZero(precio)) {
                throw new RuntimeException("La función para desglosar el precio antes de impuestos requiere que el precio unitario sea mayor de 0");
            }
            if (NumericUtils.gtZero(NumericUtils.safeBg(this.descuentoField.getValue()))) {
                throw new RuntimeException("La función para desglosar el precio antes de impuestos requiere que el descuento sea 0");
            }
            // Sums the percentages of checked taxes whose type is exactly Traslado or Retension.
            // Any other type string adds to neither sum.
            BigDecimal invCantidadTraslados = NumericUtils.ZERO;
            BigDecimal invCantidadRetenciones = NumericUtils.ZERO;
            for (final ImpuestoDto impuesto : this.impuestos) {
                final TaxRowListener tal = this.impuestosByKey.get(impuesto.getNombreUnico());
                if (tal.checkBox.isSelected()) {
                    if ("Traslado".equals(impuesto.getTipo())) {
                        invCantidadTraslados = invCantidadTraslados.add(impuesto.getPorcentaje());
                    } else if ("Retension".equals(impuesto.getTipo())) {
                        invCantidadRetenciones = invCantidadRetenciones.add(impuesto.getPorcentaje());
                    }
                }
            }
            // With no percentage on either side there is nothing to strip out, so the ordinary
            // calculation runs instead.
            if (!NumericUtils.gtZero(invCantidadTraslados) && !NumericUtils.gtZero(invCantidadRetenciones)) {
                this.recalcularSinDesglose();
            } else {
                final BigDecimal factorTraslados = NumericUtils.bgDivide(invCantidadTraslados, NumericUtils.ONE_HUNDRED);
                final BigDecimal factorRetenciones = NumericUtils.bgDivide(invCantidadRetenciones, NumericUtils.ONE_HUNDRED);
                // Initial base estimate: price / (1 + traslado% − retención%), rounded to two
                // places. Example: 116.00 with 16% IVA gives 116 / 1.16 = 100.00. With 16% IVA and
                // a 10% ISR retención, 106.00 / 1.06 = 100.00.
                final BigDecimal importe = NumericUtils.bgRound(NumericUtils.bgDivide(precio, NumericUtils.ONE.add(factorTraslados).subtract(factorRetenciones)), 2);
                // Only checked rows that have a rateField take part in the search. Other checked
                // rows just receive the base further down.
                final List<ImpuestoDto> tbc = new ArrayList<>();
                for (final ImpuestoDto impuesto : this.impuestos) {
                    final TaxRowListener tal = this.impuestosByKey.get(impuesto.getNombreUnico());
                    if (tal.checkBox.isSelected() && tal.rateField != null) {
                        tbc.add(impuesto);
                    }
                }
                if (tbc.size() > 0) {
                    // Only the first entry, the rounded estimate, is read below as aBase.
                    final Iterator<BigDecimal> it = Arrays.asList(importe, importe.subtract(paso), importe.add(paso)).iterator();
                    if (it.hasNext()) {
                        final BigDecimal aBase = it.next();
                        final Map<String, List<BigDecimal>> options = new HashMap<>();
                        for (final ImpuestoDto impuesto2 : tbc) {
                            // For each tax, candidates run in one-cent steps. They start at (base
                            // − 0.005) × rate rounded down and end at (base + ε) × rate rounded
                            // up. Example: base 100.00 at 16% gives 15.9992 → 15.99 up to
                            // 16.00000000000016 → 16.01, so the candidates are 15.99, 16.00 and
                            // 16.01.
                            final BigDecimal impuestoPorcentaje = impuesto2.getPorcentaje().divide(NumericUtils.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                            BigDecimal min = aBase.subtract(mitadPaso).multiply(impuestoPorcentaje).setScale(2, RoundingMode.DOWN);
                            final BigDecimal max = aBase.add(epsilon).multiply(impuestoPorcentaje).setScale(2, RoundingMode.UP);
                            final List<BigDecimal> coptions = new ArrayList<>();
                            while (NumericUtils.lte(min, max)) {
                                coptions.add(min);
                                min = min.add(paso);
                            }
                            options.put(impuesto2.getNombreUnico(), coptions);
                        }
                        // Holds the chosen amount per tax in search order. buscarCombinacion fills
                        // it and removes entries when it backtracks.
                        final Map<String, BigDecimal> solution = new LinkedHashMap<>();
                        // Example: base 100.00, target 116.00, IVA options 15.99, 16.00 and 16.01.
                        // 115.99 fails and 116.00 matches, so IVA is set to 16.00.
                        if (!buscarCombinacion(0, aBase, aBase, precio, tbc, options, solution)) {
                            throw new RuntimeException("No se logró determinar una combinación de importe + impuestos igual al precio indicado");
                        }
                        BigDecimal ttraslados = NumericUtils.ZERO;
                        BigDecimal tretenciones = NumericUtils.ZERO;
                        // Writes the results back. Every checked row gets the base, and rows in
                        // the search also get their chosen amount and their candidate list for
                        // pickTaxOption. Unchecked rows are cleared, including their candidates.
                        for (final ImpuestoDto vimpuesto : this.impuestos) {
                            final TaxRowListener tal2 = this.impuestosByKey.get(vimpuesto.getNombreUnico());
                            if (tal2.checkBox.isSelected()) {
                                tal2.amountField.setValue(aBase);
                                if (tal2.rateField != null) {
                                    final BigDecimal going = solution.get(vimpuesto.getNombreUnico());
                                    if (CfdiReportUtils.isTrasladoType(vimpuesto.getTipo())) {
                                        ttraslados = ttraslados.add(going);
                                    } else {
                                        tretenciones = tretenciones.add(going);
                                    }
                                    tal2.rateField.setValue(going);
                                    tal2.values = options.get(vimpuesto.getNombreUnico());
                                }
                            } else {
                                tal2.amountField.setValue((BigDecimal) null);
                                if (tal2.rateField != null) {
                                    tal2.rateField.setValue((BigDecimal) null);
                                }
                                tal2.values = null;
                            }
                        }
                        // The price field is overwritten with the net base, so it now shows 100.00
                        // where 116.00 was typed. The total field shows the gross 116.00 again.
                        this.precioUnitarioField.setValue(aBase);
                        this.importeField.setValue(aBase);
                        this.subtotalField.setValue(aBase);
                        this.trasladosField.setValue(ttraslados);
                        this.retencionesField.setValue(tretenciones);
                        this.totalField.setValue(aBase.add(ttraslados).subtract(tretenciones));
                    }
                } else {
                    // Percentages exist but no checked row has a rateField. The typed price then
                    // becomes both subtotal and total with zero taxes, and importe and the tax
                    // rows keep their previous values.
                    this.subtotalField.setValue(precio);
                    this.trasladosField.setValue(NumericUtils.ZERO);
                    this.retencionesField.setValue(NumericUtils.ZERO);
                    this.totalField.setValue(precio);
                }
            }
        } else {
            this.recalcularSinDesglose();
        }

    }

    // Busca recursivamente un importe por impuesto tal que la base mas traslados menos retenciones iguale al precio
    private static boolean buscarCombinacion(final int i, final BigDecimal importe, final BigDecimal b, final BigDecimal target, final List<ImpuestoDto> tbc, final Map<String, List<BigDecimal>> options, final Map<String, BigDecimal> solution) {
        // Depth-first search over tbc in list order. At the end the running sum b must equal
        // target exactly. Each level tries its tax's candidates in ascending order, adding
        // traslados and subtracting any other type, and the first full match wins. The work is the
        // product of the list sizes; for example, three taxes with three candidates each reach at
        // most 27 leaves.
        if (i == tbc.size()) {
            return NumericUtils.eq(b, target);
        }
        final ImpuestoDto impuesto = tbc.get(i);
        final List<BigDecimal> coptions = options.get(impuesto.getNombreUnico());
        for (final BigDecimal cvalue : coptions) {
            solution.put(impuesto.getNombreUnico(), cvalue);
            if (buscarCombinacion(i + 1, importe, CfdiReportUtils.isTrasladoType(impuesto.getTipo()) ? b.add(cvalue) : b.subtract(cvalue), target, tbc, options, solution)) {
                return true;
            }
            // Dropping the entry after a failed candidate keeps solution limited to the current
            // path. A false result therefore leaves no entry for this tax.
            solution.remove(impuesto.getNombreUnico());
        }
        return false;
    }

    /**
     * Ordinary calculation: importe = round2(quantity × price), and base = importe −
     * round2(discount). Checked taxes with a positive percentage get the base, the rounded amount
     * and a one-cent candidate list. Checked zero-rate taxes get the base and a zero amount.
     * Unchecked rows are cleared. The method ends with updateTotals.
     */
    private void recalcularSinDesglose() {
        final BigDecimal importe = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.safeBg(this.cantidadField.getValue()), NumericUtils.safeBg(this.precioUnitarioField.getValue())));
        this.importeField.setValue(importe);
        final BigDecimal base = importe.subtract(CfdiReportUtils.round2(NumericUtils.safeBg(this.descuentoField.getValue())));
        for (final ImpuestoDto impuesto : this.impuestos) {
            final TaxRowListener tal = this.impuestosByKey.get(impuesto.getNombreUnico());
            if (tal.checkBox.isSelected()) {
                if (NumericUtils.gtZero(impuesto.getPorcentaje())) {
                    final BigDecimal impuestoPorcentaje = impuesto.getPorcentaje().divide(NumericUtils.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                    BigDecimal min = base.subtract(mitadPaso).multiply(impuestoPorcentaje).setScale(2, RoundingMode.DOWN);
                    final BigDecimal max = base.add(epsilon).multiply(impuestoPorcentaje).setScale(2, RoundingMode.UP);
                    final List<BigDecimal> coptions = new ArrayList<>();
                    while (NumericUtils.lte(min, max)) {
                        coptions.add(min);
                        min = min.add(paso);
                    }
                    // Example: base 90.00 at 16% shows an amount of 14.40, with candidates 14.39
                    // (from 14.3992 rounded down) to 14.41 (from 14.40000000000016 rounded up).
                    tal.amountField.setValue(base);
                    tal.rateField.setValue(CfdiReportUtils.round2(base.multiply(impuestoPorcentaje)));
                    tal.values = coptions;
                } else {
                    tal.amountField.setValue(base);
                    if (tal.rateField != null) {
                        tal.rateField.setValue(NumericUtils.ZERO);
                        tal.values = null;
                    }
                }
            } else {
                tal.amountField.setValue((BigDecimal) null);
                if (tal.rateField != null) {
                    tal.rateField.setValue((BigDecimal) null);
                    tal.values = null;
                }
            }
        }
        this.updateTotals();
    }

    /**
     * Sets subtotal = importe − discount. Traslados and retenciones are the sums of the amount
     * fields of checked rows of each kind that have a rateField, and total = subtotal + traslados
     * − retenciones. Example: importe 100.00, discount 10.00, IVA 14.40 and ISR 9.00 give subtotal
     * 90.00 and total 95.40.
     */
    final void updateTotals() {
        final BigDecimal subtotal = NumericUtils.safeBg(this.importeField.getValue()).subtract(NumericUtils.safeBg(this.descuentoField.getValue()));
        final BigDecimal trasladados = this.impuestosByKey.values().stream().filter(tr -> tr.checkBox.isSelected() && CfdiReportUtils.isTrasladoType(tr.impuesto.getTipo()) && tr.rateField != null).map(tr -> NumericUtils.safeBg(tr.rateField.getValue())).reduce(NumericUtils.ZERO, BigDecimal::add);
        final BigDecimal retenciones = this.impuestosByKey.values().stream().filter(tr -> tr.checkBox.isSelected() && CfdiReportUtils.isRetencionType(tr.impuesto.getTipo()) && tr.rateField != null).map(tr -> NumericUtils.safeBg(tr.rateField.getValue())).reduce(NumericUtils.ZERO, BigDecimal::add);
        final BigDecimal total = subtotal.add(trasladados).subtract(retenciones);
        this.subtotalField.setValue(subtotal);
        this.trasladosField.setValue(trasladados);
        this.retencionesField.setValue(retenciones);
        this.totalField.setValue(total);
    }

    /**
     * Compares the first two characters of the chosen item with the no-tax-object code. On a
     * match, every tax row is unchecked, emptied, stripped of its candidates and disabled. Any
     * other choice re-enables all rows and restores each base field's editability from
     * tal.editable, but re-checks nothing.
     */
    private void onObjetoImpuestoChanged() {
        final String objetoImpuesto = StringUtils.substring(this.objetoImpuestoCombo.getSelectedItem().toString(), 0, 2);
        if (TaxObjectType.noTaxObject.getName().equals(objetoImpuesto)) {
            for (final ImpuestoDto impuesto : this.impuestos) {
                final TaxRowListener tal = this.impuestosByKey.get(impuesto.getNombreUnico());
                tal.checkBox.setSelected(false);
                tal.amountField.setEditable(false);
                tal.checkBox.setEnabled(false);
                tal.amountField.setEnabled(false);
                if (tal.rateField != null) {
                    tal.rateField.setEnabled(false);
                }
                tal.amountField.setValue((BigDecimal) null);
                if (tal.rateField != null) {
                    tal.rateField.setValue(null);
                }
                tal.values = null;
            }
        } else {
            for (final ImpuestoDto impuesto : this.impuestos) {
                final TaxRowListener tal = this.impuestosByKey.get(impuesto.getNombreUnico());
                tal.checkBox.setEnabled(true);
                tal.amountField.setEditable(tal.editable);
                tal.amountField.setEnabled(true);
                if (tal.rateField != null) {
                    tal.rateField.setEnabled(true);
                }
            }
        }
    }

    /**
     * Lets the user replace a tax amount with one of its precomputed candidates, then refreshes
     * the totals. It throws while no candidates exist, for example before any calculation or after
     * a no-tax-object choice.
     */
    void pickTaxOption(final TaxRowListener tal) {
        if (tal.values == null || tal.values.size() == 0) {
            throw new RuntimeException("El impuesto no ha generado sus opciones, calcule/recalcule el impuesto");
        } else {
            final BigDecimal baseDefault = tal.amountField.getValue();
            // The pattern keeps as many fixed decimals as the base has, padded with optional
            // digits up to six. A base of scale 2 gives ###,###,##0.00####, so 14.4 is shown as
            // 14.40.
            final DecimalFormat formatWithDigits = new DecimalFormat("###,###,##0." + StringUtils.rightPad(StringUtils.repeat('0', baseDefault.scale()), 6, '#'));
            final ListSelectorDialog<BigDecimal> dialog = new ListSelectorDialog<>(this, tal.values, value -> formatWithDigits.format(value));
            dialog.setTitle(tal.impuesto.getDescripcion());
            dialog.setFormTitle("Posibles Valores de " + tal.impuesto.getNombreUnico() + " a Utilizar");
            dialog.setFormDescription("Seleccione el valor del impuesto a utilizar en el CFDI");
            if (dialog.showSelector()) {
                tal.rateField.setValue((Number) dialog.getSelected());
                this.updateTotals();
            }
        }
    }

    /**
     * Fills the form from item, attaches the listeners and shows the dialog, returning what
     * showDialog returns.
     */
    public boolean loadItem(final PartidaIngresoDto item, final boolean dialog) {
        this.buildLayout();
        // Product and unit are resolved by key through the catalog maps. A key missing from a map
        // passes null to select.
        if (item.getCodigoSat() != null) {
            this.productoSatCombo.select(this.catalog.getProductosServicioByClave().get(item.getCodigoSat()));
        }
        if (item.getUnidadSat() != null) {
            this.unidadSatCombo.select(this.catalog.getUnidadesMedidaByClave().get(item.getUnidadSat()));
        }
        this.codigoField.setText(item.getCodigo());
        this.unidadInternaField.setText(item.getUnidad());
        this.descripcionField.setText(item.getDescripcion());
        this.cantidadField.setValue(item.getCantidad());
        this.precioUnitarioField.setValue(item.getCostoUnitario());
        this.importeField.setValue(item.getImporte());
        this.descuentoField.setValue(item.getDescuento());

        // The combo's action listener is attached only at the end, so this selection is applied to
        // the tax rows by the explicit call that follows. It runs before the stored taxes are
        // loaded, because a no-tax-object choice would otherwise wipe them afterwards.
        this.objetoImpuestoCombo.setSelectedItem(item.getObjetoImpuesto());
        this.onObjetoImpuestoChanged();

        this.comentariosArea.setText(item.getComentarios());

        // Each stored tax whose key matches a registered row is checked and takes its base from b.
        // Its amount from v is restored only for a traslado or retención type t with a positive
        // base. Keys with no matching row are ignored.
        final JSONObject oimpuestos = VentaJsonUtils.parseJsonOrEmpty(item.getImpuestos());
        for (final String key : oimpuestos.keySet()) {
            final TaxRowListener tal = this.impuestosByKey.get(key);
            if (tal != null) {
                final JSONObject joi = oimpuestos.getJSONObject(key);
                tal.checkBox.setSelected(true);
                tal.amountField.setEditable(tal.editable);
                final BigDecimal impuestoBase = joi.optBigDecimal("b", NumericUtils.ZERO);
                tal.amountField.setValue(impuestoBase);
                if (CfdiReportUtils.isTrasladoOrRetension(joi.getString("t")) && NumericUtils.gtZero(impuestoBase)) {
                    tal.rateField.setValue(joi.optBigDecimal("v", NumericUtils.ZERO));
                }
            }
        }
        // A positive terceroId reselects the third party. The person is found by id in personas,
        // or left null if absent. The régimen and address lists are then reloaded, and the stored
        // régimen and the address with the matching id are selected.
        if (item.getTerceroId() > 0) {
            // setSelected fires no action event, so onTerceroToggled is called directly to enable
            // the controls.
            this.terceroCheck.setSelected(true);
            this.onTerceroToggled();
            this.terceroCombo.setValue(this.personas.stream().filter(el -> el.getId() == item.getTerceroId()).findAny().orElse(null));
            this.refreshTerceroDetails();
            this.regimenFiscalCombo.setSelectedItem(item.getTerceroRegimenFiscal());
            for (int i = 0; i < this.domicilioCombo.getItemCount(); i++) {
                final DomicilioFiscalDto domicilio = (DomicilioFiscalDto) ((NamedObject) this.domicilioCombo.getItemAt(i)).getObject();
                if (domicilio.getId() == item.getTerceroDomicilioId()) {
                    this.domicilioCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // Inside a dialog the price is recalculated as when it is typed. Otherwise totals are
        // refreshed only when the quantity is positive.
        if (dialog) {
            this.runSafely(this::recalcularDesglose);
        } else {
            if (NumericUtils.gtZero(item.getCantidad())) {
                this.updateTotals();
            }
        }

        // Listeners are added only after every field has been filled, so none of the values set
        // above reach them. Quantity and discount edits use the ordinary calculation. Price edits
        // go through recalcularDesglose, which falls back to the ordinary calculation when
        // breakdown is off.
        this.cantidadField.addUserInputListener(source -> this.runSafely(this::recalcularSinDesglose));

        this.precioUnitarioField.addUserInputListener(source -> this.runSafely(this::recalcularDesglose));
        this.descuentoField.addUserInputListener(source -> this.runSafely(this::recalcularSinDesglose));

        this.objetoImpuestoCombo.addActionListener(evt -> this.runSafely(this::onObjetoImpuestoChanged));

        return this.showDialog();
    }

    /**
     * Copies the form into item and returns the same object. It reads the product and unit values
     * directly and depends on onConfirm having resolved them from typed keys. Numeric fields pass
     * through safeBg, and text fields are trimmed.
     */
    public PartidaIngresoDto collectItem(final PartidaIngresoDto item) {
        item.setCodigoSat(this.productoSatCombo.getValue().getClave());
        item.setUnidadSat(this.unidadSatCombo.getValue().getClave());
        item.setUnidad(this.unidadInternaField.getText().trim());
        item.setCodigo(this.codigoField.getText().trim());
        item.setDescripcion(this.descripcionField.getText().trim());
        item.setCantidad(NumericUtils.safeBg(this.cantidadField.getValue()));
        item.setCostoUnitario(NumericUtils.safeBg(this.precioUnitarioField.getValue()));
        item.setImporte(NumericUtils.safeBg(this.importeField.getValue()));
        item.setDescuento(NumericUtils.safeBg(this.descuentoField.getValue()));
        item.setObjetoImpuesto((String) this.objetoImpuestoCombo.getSelectedItem());
        item.setImpuestos(this.buildImpuestosJson());
        item.setComentarios(this.comentariosArea.getText().trim());
        // A null terceroCheck, meaning the Tercero tab was never built, is treated like an
        // unchecked box. In that case the third-party id, name, régimen and address are reset.
        if (this.terceroCheck != null && this.terceroCheck.isSelected()) {
            final PersonaDto tercero = this.terceroCombo.getValue();
            item.setTerceroId(tercero.getId());
            item.setTerceroRfc(tercero.getRfc());
            item.setTerceroNombre(tercero.getNombre());
            item.setTerceroRegimenFiscal((String) this.regimenFiscalCombo.getSelectedItem());
            // The address is stored by the id of the selected named item.
            item.setTerceroDomicilioId(((NamedObject) this.domicilioCombo.getSelectedItem()).getId());
        } else {
            item.setTerceroId(0);
            item.setTerceroNombre(null);
            item.setTerceroRegimenFiscal(null);
            item.setTerceroDomicilioId(0);
        }
        return item;
    }

    /**
     * Serializes each checked tax under its unique name. The keys are b (base), s (siglas), pos
     * (position), por (percentage), t (type), l (local flag) and v (amount, read only for traslado
     * or retención types, otherwise 0). loadItem later reads b, t and v back.
     */
    private String buildImpuestosJson() {
        final JSONObject json = new JSONObject();
        for (final ImpuestoDto tax : this.impuestos) {
            final TaxRowListener tal = this.impuestosByKey.get(tax.getNombreUnico());
            if (!tal.checkBox.isSelected()) {
                continue;
            }
            final BigDecimal importe = NumericUtils.safeBg(tal.amountField.getValue());
            BigDecimal tasa = NumericUtils.ZERO;
            if (CfdiReportUtils.isTrasladoOrRetension(tax.getTipo())) {
                tasa = NumericUtils.safeBg(tal.rateField.getValue());
            }
            final JSONObject joi = new JSONObject();
            joi.put("b", importe);
            joi.put("s", tax.getSiglas());
            joi.put("pos", tax.getPosicion());
            joi.put("por", tax.getPorcentaje());
            joi.put("t", tax.getTipo());
            joi.put("l", tax.isLocal());
            joi.put("v", tasa);
            json.put(tax.getNombreUnico(), joi);
        }
        // Returns null rather than an empty object when no tax is checked.
        return json.length() > 0 ? json.toString() : null;
    }

    @Override
    public void onConfirm() {
        if (this.productoSatCombo.getValue() == null) {
            final String clave = this.productoSatCombo.getText();
            if (!this.catalog.getProductosServicioByClave().containsKey(clave)) {
                throw new RuntimeException("La clave del producto/servicio SAT es requerida");
            }
            this.productoSatCombo.select(this.catalog.getProductosServicioByClave().get(clave));
        }
        if (this.unidadSatCombo.getValue() == null) {
            final String clave = this.unidadSatCombo.getText();
            if (!this.catalog.getUnidadesMedidaByClave().containsKey(clave)) {
                throw new RuntimeException("La clave la unidad SAT es requerida");
            }
            this.unidadSatCombo.select(this.catalog.getUnidadesMedidaByClave().get(clave));
        }
        // The description must have 1 to 1000 characters after trimming.
        final int descripcionLen = StringUtils.trimToEmpty(this.descripcionField.getText()).length();
        if (descripcionLen == 0) {
            throw new RuntimeException("La descripción es requerida");
        } else if (descripcionLen > 1000) {
            throw new RuntimeException("Acorde a la guia de llenado del SAT la descripción no puede superar más de 1000 caracteres");
        }
        // The quantity must be strictly positive; zero, a negative value or an empty field all
        // fail.
        if (NumericUtils.lteZero(NumericUtils.safeBg(this.cantidadField.getValue()))) {
            throw new RuntimeException("La cantidad no puede ser negativa ni cero");
        }
        // Price rules depend on the voucher type: ingreso, egreso and nomina need a price above
        // zero, traslado needs at least zero, and pago needs exactly zero. Any other type has no
        // price check.
        final BigDecimal costoUnitario = NumericUtils.safeBg(this.precioUnitarioField.getValue());
        if (("ingreso".equals(this.tipoComprobante) || "egreso".equals(this.tipoComprobante) || "nomina".equals(this.tipoComprobante)) && NumericUtils.lteZero(costoUnitario)) {
            throw new RuntimeException("El precio unitario debe ser mayor que cero");
        }
        if ("traslado".equals(this.tipoComprobante) && NumericUtils.ltZero(costoUnitario)) {
            throw new RuntimeException("El precio unitario debe ser mayor o igual que cero");
        }
        if ("pago".equals(this.tipoComprobante) && NumericUtils.ne(costoUnitario, NumericUtils.ZERO)) {
            throw new RuntimeException("El precio unitario debe ser cero");
        }
        if (this.objetoImpuestoCombo.getSelectedItem() == null) {
            throw new RuntimeException("El objeto impuesto es inválido");
        }
        // The third-party fields are checked only when the tab exists and its box is ticked. A
        // person, a régimen and an address must then all be selected.
        if (this.terceroCheck != null && this.terceroCheck.isSelected()) {
            if (this.terceroCombo.getValue() == null) {
                throw new RuntimeException("El tercero es inválido");
            }
            if (this.regimenFiscalCombo.getSelectedItem() == null) {
                throw new RuntimeException("El régimen fiscal del tercero es inválido");
            }
            if (this.domicilioCombo.getSelectedItem() == null) {
                throw new RuntimeException("El domicilio fiscal del tercero es inválido");
            }
        }
    }
}
