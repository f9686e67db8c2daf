/*
 * Dialog that records one payment covering several received CFDIs (egresos). The constructor only
 * stores services and data. createContent queries bank accounts and the egresos' line items,
 * builds the form and two tables, and decodes the payment's per-CFDI tax JSON into table rows.
 * populate copies the PagoRealizadoDto into the fields, attaches change listeners and shows the
 * dialog through showAndWait. savePago validates the required fields, writes them and the
 * re-encoded tax JSON back into the same PagoRealizadoDto, and hands it to the payment service;
 * addCuenta and editCuenta refresh the issuing-account combo, and editImpuestos edits one CFDI's
 * tax row.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.util.DeducibleOptions;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MultiCfdiPaymentDialog extends BaseDialog {

    ConfigService configService;
    DataService dataService;
    /**
     * Service handed to BankAccountDialog and also used by savePago to persist the payment.
     */
    CrudFacade paymentService;

    /**
     * Fills the Aplica Para combo after a leading blank entry; the chosen value decides which
     * Deducible Por options reloadDeduciblePor offers.
     */
    List<String> aplicaOpciones;

    /**
     * Payment being edited: populate reads from it and savePago writes into this same instance. An
     * id of 0 marks a new payment, which changes both the subtitle and the service call in
     * savePago.
     */
    PagoRealizadoDto pago;
    /**
     * Candidate beneficiaries; with one or none the chooser is disabled, so the entry populate
     * selects stays fixed.
     */
    List<PersonaDto> beneficiarios;
    /**
     * CFDIs covered by the payment; their ids select the line items shown, and each id must be a
     * key in the payment's impuestosMxn JSON.
     */
    List<EgresoDto> egresos;
    /**
     * Tax lines keyed by egreso id, looked up by editImpuestos through a row's compId.
     */
    Map<Integer, List<CfdiImpuestoDto>> impuestosPorEgreso;

    EntityChooserPanel<PersonaDto> beneficiarioField;
    JTextField conceptoField;
    JComboBox aplicaParaCombo, deduciblePorCombo;
    DateField2 fechaPagoPicker;
    JComboBox formaPagoCombo;
    JTextField operacionField, monedaField;
    BigDecimalTextField tipoCambioField, montoField, montoMxnField;
    JComboBox cuentaEmisoraCombo;
    JTextField comentariosField;
    PojoTable impuestosTable, partidasTable;

    public MultiCfdiPaymentDialog(Window owner, ConfigService configService, DataService dataService, CrudFacade paymentService, List<String> aplicaOpciones, PagoRealizadoDto pago,
            List<PersonaDto> beneficiarios, List<EgresoDto> egresos, Map<Integer, List<CfdiImpuestoDto>> impuestosPorEgreso) {
        super(owner);
        this.configService = configService;
        this.dataService = dataService;
        this.paymentService = paymentService;
        this.aplicaOpciones = aplicaOpciones;
        this.pago = pago;
        this.beneficiarios = beneficiarios;
        this.egresos = egresos;
        this.impuestosPorEgreso = impuestosPorEgreso;
        setTitle("Realizar un solo pago de todos los CFDI's recibidos seleccionados");
        setHelpText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Only bank accounts with no persona_id are offered as issuing accounts, ordered by
        // account number.
        List<CuentaBancariaDto> cuentas = this.dataService.findCuentasBancarias(
                FilterFactory.toList(
                        FilterFactory.isNul("e.persona_id")),
                Order.toList(Order.asc("e.cuenta")), -1, -1);

        // Line items of every egreso, ordered by egreso id and then item id, so each CFDI's items
        // stay together in the lower table.
        List<PartidaEgresoDto> partidas = this.dataService.findPartidasEgreso(
                FilterFactory.toList(
                        FilterFactory.in("e.egreso_id", CollectionUtils.getIds(this.egresos))),
                Order.toList(
                        Order.asc("e.egreso_id"),
                        Order.asc("e.id")
                ), -1, -1
        );

        this.beneficiarioField = new EntityChooserPanel<>(PersonaDto.class, this.beneficiarios, new PojoColumn[]{
            new DefaultPojoColumn("rfc", "RFC").setSize("100"),
            new DefaultPojoColumn("nombre", "Nombre del Beneficiario").setSize("500")
        }, new PersonaTextFormatter(this));

        this.conceptoField = GuiUtils.createTextField();

        this.aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        this.deduciblePorCombo = GuiUtils.createAutocompletionComboBox();
        this.fechaPagoPicker = new DateField2();
        this.formaPagoCombo = GuiUtils.createComboBox();
        this.operacionField = GuiUtils.createTextField();
        this.monedaField = GuiUtils.createTextField();
        // These four fields are shown read-only and only filled from the payment; savePago never
        // reads moneda, tipo de cambio or either amount back.
        this.tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.montoMxnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.cuentaEmisoraCombo = GuiUtils.createComboBox();

        this.comentariosField = GuiUtils.createTextField();

        // Distribución de impuestos por CFDI, tomada del JSON guardado en el pago (clave: id del egreso)
        JSONObject json = new JSONObject(this.pago.getImpuestosMxn());
        List<DistribucionImpuestos> distribuciones = new ArrayList<>();
        for (EgresoDto egreso : this.egresos) {
            // getJSONObject throws a JSONException when the key is absent, so each egreso needs an
            // entry; egreso 15, for example, is read from key "15".
            JSONObject encodedImpuestos = json.getJSONObject(Integer.toString(egreso.getId()));
            DistribucionImpuestos impuestos = new DistribucionImpuestos();
            impuestos.setCompId(egreso.getId());
            impuestos.setSerieFolioUuid(CurrencyUtils.getSerieFolioUuid(egreso));
            // The subtotal is derived from the egreso's subtotal and descuento through
            // NumericUtils; the total is copied unchanged.
            impuestos.setSubtotal(NumericUtils.bgDel(egreso.getSubtotal(), NumericUtils.safeBg(egreso.getDescuento())));
            impuestos.setTotal(egreso.getTotal());
            // The remaining tax amounts come from this egreso's decoded JSON entry.
            ExtraJsonParser.fillImpuestos(encodedImpuestos, impuestos);
            distribuciones.add(impuestos);
        }

        // One row per egreso, in egresos order. These row objects are the working copy of the tax
        // split: editImpuestos changes them and savePago encodes them again.
        this.impuestosTable = new PojoTable(DistribucionImpuestos.class, new PojoColumn[]{
            new DefaultPojoColumn("serieFolioUuid", "Serie/Folio/UUID"),
            new DefaultPojoColumn("total", "Total", "Importe total pagado del CFDI", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseIsr", "B.ISR", "Base para ISR", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("ivaGral", "IVA", "IVA pagado a la tasa general", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaGral", "B.IVA Gral", "Base utilizada para calcular el IVA pagado", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaZfn", "B.IVA ZFN", "Base utilizada para calcular el IVA pagado en la zona fronteriza norte", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaCero", "B.IVA Cero", "Importe base que causa IVA a la tasa 0", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaExento", "B.IVA Exento", "Impore base exento de IVA", FormatUtils.MillionFormatSixDigits),
        }, false, false);
        this.impuestosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.impuestosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        this.impuestosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(distribuciones));
        JScrollPane impuestosPane = new JScrollPane(this.impuestosTable);
        // getParent is the scroll pane's viewport, which exists only once the table has been
        // wrapped in the JScrollPane above; painting it white fills the area below the rows.
        this.impuestosTable.getParent().setBackground(Color.white);

        this.partidasTable = new PojoTable(PartidaEgresoDto.class, new PojoColumn[]{
            new DefaultPojoColumn("codigo", "Código"),
            new DefaultPojoColumn("unidad", "Unidad"),
            new DefaultPojoColumn("descripcion", "Descripción"),
            new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("costoUnitario", "Precio", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("descuento", "Descuento", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("importe", "Importe", FormatUtils.MillionFormatSixDigits),}, false, false);
        this.partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.partidasTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        this.partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
        JScrollPane partidasPane = new JScrollPane(this.partidasTable);
        this.partidasTable.getParent().setBackground(Color.white);

        // Enabled only with more than one candidate, since zero or one leaves nothing to choose.
        this.beneficiarioField.setEnabled(this.beneficiarios.size() > 1);

        // The blank first entry means no choice; savePago turns it into null through trimToNull.
        this.aplicaParaCombo.addItem("");
        for (String opcion : this.aplicaOpciones) {
            this.aplicaParaCombo.addItem(opcion);
        }
        this.aplicaParaCombo.setSelectedIndex(0);

        // The items are the keys ConceptRegistry returns for each payment-form description.
        // savePago stores the selected key, so populate must find a stored value among these keys.
        CatalogConstants.getFormasPago().forEach(description -> this.formaPagoCombo.addItem(ConceptRegistry.keyOf(description)));
        new ComboBoxAutoCompletion(this.formaPagoCombo);

        // An id-0 entry stands for no issuing account. It matches the 0 that savePago stores and
        // the greater-than-0 test in populate.
        this.cuentaEmisoraCombo.addItem(new NamedObject(0, ""));
        for (CuentaBancariaDto cuenta : cuentas) {
            this.cuentaEmisoraCombo.addItem(new NamedObject(cuenta.getId(),
                    cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
        }

        // Beneficiary selection button above the tax table. This panel sits in the wide right
        // column and spans ten form rows.
        JPanel beneficiarioPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]2[fill,grow]"));
        beneficiarioPanel.add(GuiUtils.createButton(new SelectBeneficiarioAction(this)), "growx 0, al l, wrap");
        beneficiarioPanel.add(impuestosPane, "grow");

        JPanel cuentaEmisoraPanel = new JPanel(new MigLayout("insets 0", "[]2[]2[]"));
        cuentaEmisoraPanel.add(this.cuentaEmisoraCombo, "w 260!");
        cuentaEmisoraPanel.add(GuiUtils.createButton(new AddSourceAccountAction(this)));
        cuentaEmisoraPanel.add(GuiUtils.createButton(new EditSourceAccountAction(this)));

        // Four form columns (label, 150px field, label, 150px field) plus a growing 500px column.
        // The rows are eleven form rows, a growing 150px row for the line-item table, and a final
        // row for the buttons.
        JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[150!]10[]5[150!] 5 [500,fill,grow]",
                "[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[150,fill,grow]15[]"));
        mainPanel.add(GuiUtils.createBoldLabel("Beneficiario (*)"), "right");
        mainPanel.add(this.beneficiarioField, "span 3, growx");
        mainPanel.add(beneficiarioPanel, "spany 10, grow, wrap");

        mainPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        mainPanel.add(this.conceptoField, "span 3, growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        mainPanel.add(this.aplicaParaCombo, "span 2, growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("Deducible Por"), "right");
        mainPanel.add(this.deduciblePorCombo, "span 3, growx, wrap");

        mainPanel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
        mainPanel.add(this.fechaPagoPicker, "growx, wrap");

        mainPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        mainPanel.add(this.formaPagoCombo, "span 3, growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("No de Operación"), "right");
        mainPanel.add(this.operacionField, "growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
        mainPanel.add(GuiUtils.setReadOnly(this.montoField), "growx");

        mainPanel.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
        mainPanel.add(GuiUtils.setReadOnly(this.monedaField), "growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
        mainPanel.add(GuiUtils.setReadOnly(this.montoMxnField), "growx");

        mainPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        mainPanel.add(GuiUtils.setReadOnly(this.tipoCambioField), "growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right");
        mainPanel.add(cuentaEmisoraPanel, "span, growx, wrap");

        mainPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        mainPanel.add(this.comentariosField, "span, growx, wrap");

        mainPanel.add(partidasPane, "span, grow, wrap 15");
        mainPanel.add(createActionPanel(), "span, center");

        addWindowListener(new WindowCloseListener(this));

        // Links each input to the next in form order; combos are linked through their editor
        // components, and the chain ends at getFocusTarget().
        linkFields(this.beneficiarioField.getTextComponent(), this.conceptoField);
        linkFields(this.conceptoField, this.aplicaParaCombo);
        linkFields((JComponent) this.aplicaParaCombo.getEditor().getEditorComponent(), this.deduciblePorCombo);
        linkFields((JComponent) this.deduciblePorCombo.getEditor().getEditorComponent(), this.fechaPagoPicker);
        linkFields(this.fechaPagoPicker, this.formaPagoCombo);
        linkFields((JComponent) this.formaPagoCombo.getEditor().getEditorComponent(), this.operacionField);
        linkFields(this.operacionField, this.monedaField);
        linkFields(this.monedaField, this.tipoCambioField);
        linkFields(this.tipoCambioField, this.montoField);
        linkFields(this.montoField, this.comentariosField);
        linkFields(this.comentariosField, getFocusTarget());

        // The header labels start with zero sums and are handed, together with this dialog, to the
        // selection listeners registered below.
        LabelWithValueHeaderLabel impuestosHeaderLabel
                = new LabelWithValueHeaderLabel("Sumas:",
                        "Base ISR=0, IVA=0, Base IVA Gral=0, Base IVA Cero=0, Base IVA Exento=0");
        this.impuestosTable.addHeaderLabel(impuestosHeaderLabel);
        this.impuestosTable.getSelectionModel().addListSelectionListener(
                new DistribucionSelectionListener(this, impuestosHeaderLabel));

        LabelWithValueHeaderLabel partidasHeaderLabel
                = new LabelWithValueHeaderLabel("Sumas:", "Subtotal=0, Total=0");
        this.partidasTable.addHeaderLabel(partidasHeaderLabel);
        this.partidasTable.getSelectionModel().addListSelectionListener(
                new PartidasSelectionListener(this, partidasHeaderLabel));

        return mainPanel;
    }

    /**
     * The subtitle reads "Nuevo" for id 0 and "Modificar" otherwise, followed by the name, for
     * example "Nuevo pago para: " plus the beneficiary's name. With no beneficiary it asks for
     * one.
     */
    final void updateTitle() {
        PersonaDto beneficiario = this.beneficiarioField.getSelected();
        if (beneficiario != null) {
            setSubtitle((this.pago.getId() == 0 ? "Nuevo" : "Modificar")
                    + " pago para: " + beneficiario.getNombre());
        } else {
            setSubtitle("Seleccione Beneficiario");
        }
    }

    /**
     * Rebuilds the Deducible Por list: a leading blank always, plus the DeducibleOptions entries
     * for a non-blank Aplica Para. Any previous selection is lost, so callers must reselect
     * afterwards, as populate does.
     */
    private void reloadDeduciblePor() {
        this.deduciblePorCombo.removeAllItems();
        this.deduciblePorCombo.addItem("");
        String aplicaPara = StringUtils.stripToNull((String) this.aplicaParaCombo.getSelectedItem());
        if (aplicaPara != null) {
            DeducibleOptions.fillExpenseDeductionOptions(aplicaPara, this.deduciblePorCombo);
        }
    }

    final void focusBeneficiario() {
        this.beneficiarioField.getTextComponent().requestFocus();
    }

    /**
     * Aplica Para is set first, then reloadDeduciblePor runs, then Deducible Por is set, so the
     * stored deducible value already exists in the combo when it is selected.
     */
    public boolean populate() {
        resetFields();
        // The loop never breaks, so the last item matching beneficiarioId wins; if none matches,
        // select receives null.
        if (this.pago.getBeneficiarioId() > 0) {
            PersonaDto selected = null;
            for (PersonaDto devuelto : this.beneficiarioField.getItems()) {
                if (devuelto.getId() == this.pago.getBeneficiarioId()) {
                    selected = devuelto;
                }
            }
            this.beneficiarioField.select(selected);
        }
        updateTitle();
        this.conceptoField.setText(this.pago.getConcepto());
        this.aplicaParaCombo.setSelectedItem(this.pago.getAplicaPara());
        reloadDeduciblePor();
        this.deduciblePorCombo.setSelectedItem(this.pago.getDeducible());
        this.fechaPagoPicker.setFecha(this.pago.getFechaPago());
        this.formaPagoCombo.setSelectedItem(this.pago.getFormaPago());
        // A stored forma de pago that is not among the keys leaves index -1, so the first key is
        // selected instead.
        if (this.formaPagoCombo.getSelectedIndex() == -1) {
            this.formaPagoCombo.setSelectedIndex(0);
        }
        this.operacionField.setText(this.pago.getNumeroOperacion());
        this.monedaField.setText(this.pago.getMoneda());
        this.tipoCambioField.setValue(this.pago.getTipoCambio());
        this.montoField.setValue(this.pago.getMonto());
        this.montoMxnField.setValue(this.pago.getMontoMxn());
        // Only ids above 0 are searched. The first combo item with the same id is selected, and
        // with no match the current selection stays.
        if (this.pago.getCuentaEmisorId() > 0) {
            for (int i = 0; i < this.cuentaEmisoraCombo.getItemCount(); i++) {
                NamedObject item = (NamedObject) this.cuentaEmisoraCombo.getItemAt(i);
                if (this.pago.getCuentaEmisorId() == item.getId()) {
                    this.cuentaEmisoraCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        this.comentariosField.setText(this.pago.getComentarios());
        // Listeners are attached only after every field holds the payment's values, so filling the
        // fields above triggers none of them. The beneficiary listener is added only when there
        // are candidates.
        if (this.beneficiarioField.getItems().size() > 0) {
            this.beneficiarioField.addPropertyChangeListener("elemento", new PersonaChangeListener(this));
        }
        // An ItemListener fires for both the deselected and the selected item, so each change runs
        // reloadDeduciblePor twice and clears Deducible Por each time.
        this.aplicaParaCombo.addItemListener(e -> reloadDeduciblePor());
        this.impuestosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ImpuestosDoubleClickListener(this));
        return showAndWait();
    }

    /**
     * Checks run before any setter, in the order beneficiario, concepto, fecha de pago, forma de
     * pago. The first failure throws a RuntimeException with its message and leaves the payment
     * unchanged.
     */
    @Override
    public void savePago() {
        PersonaDto beneficiario = this.beneficiarioField.getSelected();
        if (beneficiario == null) {
            throw new RuntimeException("El beneficiario es requerido");
        }
        String concepto = StringUtils.trimToNull(this.conceptoField.getText());
        if (concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        String aplicaPara = StringUtils.trimToNull((String) this.aplicaParaCombo.getSelectedItem());
        String deducible = StringUtils.trimToNull((String) this.deduciblePorCombo.getSelectedItem());
        Date fechaPago = this.fechaPagoPicker.getFecha();
        if (fechaPago == null) {
            throw new RuntimeException("La fecha de pago es requerida");
        }
        String formaPago = (String) this.formaPagoCombo.getSelectedItem();
        if (formaPago == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
        // The operation number is stored exactly as typed, without the trimming that concepto and
        // comentarios get.
        String operacion = this.operacionField.getText();
        NamedObject cuentaEmisora = (NamedObject) this.cuentaEmisoraCombo.getSelectedItem();
        // Rebuilds the tax JSON from every table row, not only the selected ones, using the same
        // id-string keys that createContent reads; the row for egreso 15 becomes key "15".
        JSONObject json = new JSONObject();
        for (int i = 0; i < this.impuestosTable.getRowCount(); i++) {
            DistribucionImpuestos distribucion = (DistribucionImpuestos) this.impuestosTable.getPojoModel().getPojo(i);
            json.put(Integer.toString(distribucion.getCompId()), distribucion.getJson());
        }
        this.pago.setBeneficiarioId(beneficiario.getId());
        this.pago.setConcepto(concepto);
        this.pago.setAplicaPara(aplicaPara);
        this.pago.setDeducible(deducible);
        this.pago.setFechaPago(fechaPago);
        this.pago.setFormaPago(formaPago);
        this.pago.setNumeroOperacion(operacion);
        // No selection stores 0, and the blank first item also yields 0 through its id.
        this.pago.setCuentaEmisorId(cuentaEmisora != null ? cuentaEmisora.getId() : 0);
        this.pago.setComentarios(StringUtils.trimToNull(this.comentariosField.getText()));
        this.pago.setImpuestosMxn(json.toString());
        // For a new payment (id 0), the int returned by the service's deletePagoByIds, which also
        // receives the egreso ids, becomes the payment's id. An existing payment is passed to
        // cancelPago.
        if (this.pago.getId() == 0) {
            this.pago.setId(this.paymentService.deletePagoByIds(this.pago, CollectionUtils.getIds(this.egresos)));
        } else {
            this.paymentService.cancelPago(this.pago);
        }
    }

    /**
     * Opens BankAccountDialog on a new empty account. On confirmation the account is re-read by
     * the id the dialog returns, so its label uses the stored bank name and number; it is then
     * appended and selected as the last item.
     */
    final void addCuenta() {
        List sucursales = this.configService.getCuentas();
        BankAccountDialog dialog = new BankAccountDialog(this, this.configService, this.paymentService,
                Collections.EMPTY_LIST, sucursales);
        dialog.setSubtitle("Agregar Cuenta del Contribuyente");
        if (dialog.openForAccount(new CuentaBancariaDto(), false)) {
            int id = dialog.getAccountId();
            CuentaBancariaDto cuenta = this.dataService.findCuentaBancaria(
                    FilterBuilder.filterById(id));
            this.cuentaEmisoraCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre()
                    + "/" + cuenta.getCuenta(), cuenta));
            this.cuentaEmisoraCombo.setSelectedIndex(this.cuentaEmisoraCombo.getItemCount() - 1);
        }
    }

    final void editCuenta() {
        // Uses the account object held by the selected NamedObject; after the dialog it is re-read
        // by its id.
        CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject) this.cuentaEmisoraCombo.getSelectedItem()).getObject();
        List sucursales = this.configService.getCuentas();
        BankAccountDialog dialog = new BankAccountDialog(this, this.configService, this.paymentService,
                Collections.EMPTY_LIST, sucursales);
        dialog.setSubtitle("Modificar Cuenta del Contribuyente");
        if (dialog.openForAccount(cuenta, false)) {
            cuenta = this.dataService.findCuentaBancaria(
                    FilterBuilder.filterById(cuenta.getId()));
            NamedObject item = new NamedObject(cuenta.getId(), cuenta.getBancoNombre()
                    + "/" + cuenta.getCuenta(), cuenta);
            // The refreshed item replaces the old one at the same index, which keeps the order. It
            // is reselected because removing the selected item moves the selection.
            int index = this.cuentaEmisoraCombo.getSelectedIndex();
            this.cuentaEmisoraCombo.removeItemAt(index);
            this.cuentaEmisoraCombo.insertItemAt(item, index);
            this.cuentaEmisoraCombo.setSelectedIndex(index);
        }
    }

    final void editImpuestos() {
        // Works on the selected row; its compId, the egreso id, picks the tax lines passed to
        // ImpuestosDialog.
        DistribucionImpuestos distribucion = (DistribucionImpuestos) this.impuestosTable.getSelectedPojo();
        List<CfdiImpuestoDto> impuestos = this.impuestosPorEgreso.get(distribucion.getCompId());
        ImpuestosDialog dialog = new ImpuestosDialog(this, impuestos);
        dialog.setTitle("Importe Impuestos");
        dialog.setSubtitle("CFDI Recibido: " + distribucion.getSerieFolioUuid());
        // Only on confirmation: the dialog's result is parsed into the same row object, the row is
        // redrawn and the selection cleared, so savePago later encodes the edited values.
        if (dialog.showFor(distribucion)) {
            ExtraJsonParser.fillImpuestos(dialog.getResultado(), distribucion);
            this.impuestosTable.getPojoModel().updatePojo(distribucion);
            this.impuestosTable.clearSelection();
        }
    }

}
