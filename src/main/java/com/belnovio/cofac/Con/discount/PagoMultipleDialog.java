/*
 * Form dialog that records one payment against several received CFDIs (egresos) and keeps a tax
 * distribution per egreso. createContent builds the fields and two tables: one row per egreso
 * rebuilt from the pago's stored tax JSON, and the egresos' line items. loadPago then copies the
 * pago into the fields and shows the dialog modally. onConfirm validates the fields and writes
 * them, plus the table's tax rows, back into the same pago before saving. The account and tax
 * actions call agregarCuenta, editarCuenta and editarImpuestos, which share the cuentaEmisoraCombo
 * entries and the impuestosTable rows with onConfirm.
 */
package com.belnovio.cofac.Con.discount;

import static com.belnovio.common.util.CollectionUtils.getIds;
import static com.belnovio.common.util.CollectionUtils.toList;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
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

/**
 * Registers one payment that covers several received CFDIs (egresos), with a tax distribution for
 * each one. The payment side of RealizarCobroDialog.
 */
public class PagoMultipleDialog extends FormDialog {

    /**
     * Supplies the list of active currencies for the bank-account dialog and is passed on to that
     * dialog.
     */
    DataAccess cuentaService;
    /**
     * Used to query source accounts and egreso line items, and to re-read an account after it is
     * added or edited.
     */
    CatalogoDao cuentaDao;
    /**
     * Saves the pago in onConfirm and is handed to the bank-account dialog.
     */
    RecordService pagoService;

    String emisorRfc;
    List<String> aplicaParaOpciones;
    /**
     * Edited in place: loadPago reads it into the fields and onConfirm writes the fields back into
     * it. An id of 0 marks a pago not yet saved.
     */
    PagoRealizadoDto pago;
    List<PersonaDto> beneficiarios;
    /**
     * Each egreso gives one row of the tax table, and the egresos' ids select the line items and
     * are passed when a new pago is saved.
     */
    List<EgresoDto> egresos;
    /**
     * CFDI taxes keyed by egreso id. editarImpuestos looks up the selected row's entry here by its
     * compId.
     */
    Map<Integer, List<CfdiImpuestoDto>> cfdiImpuestos;

    AutoCompletePanel<PersonaDto> beneficiarioCombo;
    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox deducibleCombo;
    DateTimePanel2 fechaPagoField;
    JComboBox formaPagoCombo;
    JTextField operacionField;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField montoField;
    BigDecimalTextField montoMxnField;
    JTextField monedaField;
    /**
     * Holds NamedObject entries. Index 0 is the blank entry with id 0, and every other entry
     * carries its CuentaBancariaDto as the object.
     */
    JComboBox cuentaEmisoraCombo;
    JTextField comentariosField;

    /**
     * Rows are DistribucionImpuestos objects. editarImpuestos edits them in place, and onConfirm
     * serialises them back into the pago.
     */
    PojoTable impuestosTable;
    PojoTable partidasTable;

    public PagoMultipleDialog(final Window parent, DataAccess cuentaService, CatalogoDao cuentaDao, RecordService pagoService,
            String emisorRfc, List<String> aplicaParaOpciones, PagoRealizadoDto pago, List<PersonaDto> beneficiarios,
            List<EgresoDto> egresos, Map<Integer, List<CfdiImpuestoDto>> cfdiImpuestos)
    {
        super(parent);
        this.cuentaService = cuentaService;
        this.cuentaDao = cuentaDao;
        this.pagoService = pagoService;
        this.emisorRfc = emisorRfc;
        this.aplicaParaOpciones = aplicaParaOpciones;
        this.pago = pago;
        this.beneficiarios = beneficiarios;
        this.egresos = egresos;
        this.cfdiImpuestos = cfdiImpuestos;
        this.setTitle("Realizar un solo pago de todos los CFDI's recibidos seleccionados");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {

        // Source accounts are the bank accounts with no persona_id, ordered by account number.
        List cuentasEmisor = cuentaDao.findCuentasBancarias(toList(FilterFactory.isNull("e.persona_id")), toList(Order.asc("e.cuenta")), -1, -1);
        // Line items of every listed egreso, ordered by egreso then by id.
        List partidasEgresos = cuentaDao.findPartidasEgresoLista(toList(FilterFactory.in("e.egreso_id", getIds(egresos))), toList(Order.asc("e.egreso_id"), Order.asc("e.id")), -1, -1);

        beneficiarioCombo = new AutoCompletePanel<PersonaDto>(PersonaDto.class, this.beneficiarios,
                new PojoColumn[]{
                    new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                    new DefaultPojoColumn("nombre", "Nombre del Beneficiario")
                    .setSize("500")
                },
                new PersonaNameLabelFormatter(this));

        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        deducibleCombo = GuiUtils.createAutocompletionComboBox();
        fechaPagoField = new DateTimePanel2();
        formaPagoCombo = GuiUtils.createComboBox();
        operacionField = GuiUtils.createTextField();
        monedaField = GuiUtils.createTextField();
        tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoMxnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        cuentaEmisoraCombo = GuiUtils.createComboBox();
        comentariosField = GuiUtils.createTextField();

        // The stored JSON holds one object per egreso, keyed by the egreso id as a decimal string.
        final JSONObject impuestosJson = new JSONObject(this.pago.getImpuestosMxn());
        List<DistribucionImpuestos> impuestosDxt = new ArrayList<>();
        for(EgresoDto e: this.egresos) {
            final JSONObject json = impuestosJson.getJSONObject(Integer.toString(e.getId()));
            DistribucionImpuestos dimp = new DistribucionImpuestos();
            dimp.setCompId(e.getId());
            dimp.setSerieFolioUuid(CfdiReportUtils.egresoLabel(e));
            // The row's subtotal is the egreso subtotal with its discount taken off, as computed
            // by subtractAmounts.
            dimp.setSubtotal(CfdiReportUtils.subtractAmounts(e.getSubtotal(), e.getDescuento()));
            dimp.setTotal(e.getTotal());
            // The row's tax amounts come from that egreso's stored entry. onConfirm later writes
            // them back under the same key with getJson.
            VentaJsonUtils.fillImpuestos(json, dimp);
            impuestosDxt.add(dimp);
        }

        impuestosTable = new PojoTable(DistribucionImpuestos.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("serieFolioUuid", "Serie/Folio/UUID"),
                    new DefaultPojoColumn("total", "Total", "Importe total pagado del CFDI", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIsr", "B.ISR", "Base para ISR", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("ivaGral", "IVA", "IVA pagado a la tasa general", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseNetaIvaGral", "B.IVA Gral", "Base utilizada para calcular el IVA pagado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseNetaIvaZfn", "B.IVA ZFN", "Base utilizada para calcular el IVA pagado en la zona fronteriza norte", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseNetaIvaCero", "B.IVA Cero", "Importe base que causa IVA a la tasa 0", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseNetaIvaExento", "B.IVA Exento", "Importe base exento de IVA", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                },
                false, false);
        impuestosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        impuestosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // The table shows the impuestosDxt objects themselves, so changes made to a row's pojo are
        // what onConfirm reads back.
        impuestosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(impuestosDxt));
        final JScrollPane impuestosTableScroller = new JScrollPane(impuestosTable);
        // getParent is the scroll pane's viewport, which exists only once the table is wrapped.
        // Moving this call above the JScrollPane creation would make the parent null.
        impuestosTable.getParent().setBackground(Color.white);

        partidasTable = new PojoTable(PartidaEgresoDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("codigo", "Código"),
                    new DefaultPojoColumn("unidad", "Unidad"),
                    new DefaultPojoColumn("descripcion", "Descripción"),
                    new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("costoUnitario", "Precio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                },
                false, false);
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // The line items are display only. Nothing in this dialog writes them back.
        partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidasEgresos));
        final JScrollPane partidasTableScroller = new JScrollPane(partidasTable);
        partidasTable.getParent().setBackground(Color.white);

        // With a single beneficiary there is nothing to choose, so the selector is disabled.
        beneficiarioCombo.setEnabled(this.beneficiarios.size() > 1);
        // A blank first entry lets "Aplica Para" stay empty. onConfirm trims it to null, and
        // reloadDeducibles then offers only the blank deducible.
        aplicaParaCombo.addItem("");
        for(String s: this.aplicaParaOpciones) {
            aplicaParaCombo.addItem(s);
        }
        aplicaParaCombo.setSelectedIndex(0);

        // Entries are catalog keys. onConfirm stores the selected string as the pago's forma de
        // pago.
        PaymentFormCatalog.listPaymentForms().forEach(fp -> formaPagoCombo.addItem(DescriptionCatalog.toKey(fp)));
        // The ComboBoxAutoCompletion instance is not kept. It is created only for its effect on
        // formaPagoCombo.
        new ComboBoxAutoCompletion(formaPagoCombo);

        // Index 0 is a blank entry with id 0: no source account.
        cuentaEmisoraCombo.addItem(new NamedObject(0, ""));
        for (Object o: cuentasEmisor) {
            final CuentaBancariaDto cb = (CuentaBancariaDto)o;
            // The label is bank name and account joined by a slash. The DTO is attached so
            // editarCuenta can reopen it, and agregarCuenta and editarCuenta build their entries
            // the same way.
            cuentaEmisoraCombo.addItem(new NamedObject(cb.getId(), cb.getBancoNombre() + "/" + cb.getCuenta(), cb));
        }

        final JPanel impuestosPanel = new JPanel(new MigLayout("insets 0","[fill,grow]","[]2[fill,grow]"));
        // EditTaxesAction is given this dialog, and editarImpuestos edits the selected row of this
        // table.
        impuestosPanel.add(GuiUtils.createButton(new EditTaxesAction(this)), "growx 0, al l, wrap");
        impuestosPanel.add(impuestosTableScroller, "grow");

        final JPanel cuentasPanel = new JPanel(new MigLayout("insets 0","[]2[]2[]"));
        cuentasPanel.add(cuentaEmisoraCombo, "w 260!");
        cuentasPanel.add(GuiUtils.createButton(new AddSourceAccountButtonAction(this)));
        cuentasPanel.add(GuiUtils.createButton(new ModificarCuentaAction(this)));

        final JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[150!]10[]5[150!] 5 [500,fill,grow]", "[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[150,fill,grow]15[]"));

        formPanel.add(GuiUtils.createBoldLabel("Beneficiario (*)"), "right");
        formPanel.add(beneficiarioCombo, "span 3, growx");
        // The tax panel sits in the fifth column and spans ten rows, so it lies beside the form
        // fields instead of below them.
        formPanel.add(impuestosPanel, "spany 10, grow, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        formPanel.add(conceptoField, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        // This field spans two columns while the other combos span three, so it is narrower.
        formPanel.add(aplicaParaCombo, "span 2, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Deducible Por"), "right");
        formPanel.add(deducibleCombo, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
        formPanel.add(fechaPagoField, "growx, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        formPanel.add(formaPagoCombo, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("No de Operación"), "right");
        formPanel.add(operacionField, "growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
        // Amount, currency and exchange-rate fields are display only.
        formPanel.add(GuiUtils.setReadOnly(this.montoField), "growx");

        formPanel.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
        formPanel.add(GuiUtils.setReadOnly(this.monedaField), "growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
        formPanel.add(GuiUtils.setReadOnly(this.montoMxnField), "growx");

        formPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        formPanel.add(GuiUtils.setReadOnly(this.tipoCambioField), "growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right");
        formPanel.add(cuentasPanel, "span, growx, wrap");
        formPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        formPanel.add(this.comentariosField, "span, growx, wrap");

        formPanel.add(partidasTableScroller, "span, grow, wrap 15");

        formPanel.add(this.createAcceptCancelPanel(), "span, center");

        this.addWindowListener(new ParentActivatedHandler2(this));

        // Enter moves focus along this chain, ending on the accept button. Editable combos are
        // bound through their editor component because that text field is what receives the key.
        bindEnterNavigation(beneficiarioCombo.getSearchField(), conceptoField);
        bindEnterNavigation(conceptoField, aplicaParaCombo);
        bindEnterNavigation((JComponent)aplicaParaCombo.getEditor().getEditorComponent(), deducibleCombo);
        bindEnterNavigation((JComponent)deducibleCombo.getEditor().getEditorComponent(), fechaPagoField);
        bindEnterNavigation(fechaPagoField, formaPagoCombo);
        bindEnterNavigation((JComponent)formaPagoCombo.getEditor().getEditorComponent(), operacionField);
        bindEnterNavigation(operacionField, monedaField);
        bindEnterNavigation(monedaField, tipoCambioField);
        bindEnterNavigation(tipoCambioField, montoField);
        bindEnterNavigation(montoField, comentariosField);
        bindEnterNavigation(comentariosField, this.getAcceptButton());

        // The header starts at zero. The listener receives this label and is triggered by changes
        // to the table's selection.
        final LabelWithValueHeaderLabel impuestosLabel = new LabelWithValueHeaderLabel("Sumas:", "B.ISR=0, IVA=0, B.IVA Gral=0, B.IVA Cero=0, B.IVA Exento=0");
        impuestosTable.addHeaderLabel(impuestosLabel);
        impuestosTable.getSelectionModel().addListSelectionListener(new DistributionSummaryListener(this, impuestosLabel));

        final LabelWithValueHeaderLabel partidasLabel = new LabelWithValueHeaderLabel("Sumas:", "Importe=0");
        partidasTable.addHeaderLabel(partidasLabel);
        // The line-item header works the same way, with its own listener and the "Importe" sum.
        partidasTable.getSelectionModel().addListSelectionListener(new SelectionTotalListener(this, partidasLabel));

        return formPanel;
    }

    /**
     * A pago with id 0 is new; any other id means it is being modified.
     */
    final void updateTitle() {
        // Example: with id 0 and a beneficiary named Ana, the title reads "Nuevo pago para: Ana".
        PersonaDto beneficiario = beneficiarioCombo.getValue();
        if(beneficiario != null) {
            this.setFormTitle((this.pago.getId() == 0? "Nuevo":"Modificar") + " pago para: " + beneficiario.getNombre());
        } else {
            this.setFormTitle("Seleccione Beneficiario");
        }
    }

    /**
     * Rebuilds the deducible choices from the current "Aplica Para" value, starting with a blank
     * entry.
     */
    private void reloadDeducibles() {
        // Removing every item and re-adding the blank one leaves the blank entry selected, because
        // the first item added to an empty combo becomes the selection.
        this.deducibleCombo.removeAllItems();
        this.deducibleCombo.addItem("");
        // stripToNull turns the blank entry into null, so no deduction types are looked up for it.
        String aplicaPara = StringUtils.stripToNull((String)this.aplicaParaCombo.getSelectedItem());
        if(aplicaPara != null) {
            TaxUtils.fillDeductionTypeItems(this.emisorRfc, aplicaPara, this.deducibleCombo);
        }
    }

    final void focusBeneficiario() {
        beneficiarioCombo.getSearchField().requestFocus();
    }

    /**
     * Builds the form, copies the pago into the fields, then shows the dialog modally and returns
     * its result. Listeners are attached after the fields are filled, so loading doesn't fire them.
     */
    public boolean loadPago() {
        // The fields are created during layout, so every field access below depends on this call
        // coming first.
        buildLayout();
        if(this.pago.getBeneficiarioId() > 0) {
            PersonaDto beneficiario = null;
            // The loop keeps the last match. If no beneficiary has the stored id, select is called
            // with null.
            for(PersonaDto p: this.beneficiarioCombo.getItems()) {
                if(p.getId() == this.pago.getBeneficiarioId()) {
                    beneficiario = p;
                }
            }
            this.beneficiarioCombo.select(beneficiario);
        }
        this.updateTitle();

        this.conceptoField.setText(this.pago.getConcepto());
        // aplicaPara must be set before reloadDeducibles, and the deducible only after it, because
        // the deducible choices depend on the aplicaPara value.
        this.aplicaParaCombo.setSelectedItem(this.pago.getAplicaPara());
        this.reloadDeducibles();
        this.deducibleCombo.setSelectedItem(this.pago.getDeducible());
        this.fechaPagoField.setDateTime(this.pago.getFechaPago());
        this.formaPagoCombo.setSelectedItem(this.pago.getFormaPago());
        // If the stored forma de pago is not one of the catalog keys, for example null on a new
        // pago, the first form is chosen.
        if(formaPagoCombo.getSelectedIndex() == -1) {
            formaPagoCombo.setSelectedIndex(0);
        }
        this.operacionField.setText(this.pago.getNumeroOperacion());
        this.monedaField.setText(this.pago.getMoneda());
        this.tipoCambioField.setValue(this.pago.getTipoCambio());
        this.montoField.setValue(this.pago.getMonto());
        this.montoMxnField.setValue(this.pago.getMontoMxn());
        // With id 0 or an id not in the list, the combo stays on the blank entry that was selected
        // when it was filled.
        if(this.pago.getCuentaEmisorId() > 0) {
            for(int i=0; i<this.cuentaEmisoraCombo.getItemCount(); i++) {
                NamedObject no = (NamedObject)this.cuentaEmisoraCombo.getItemAt(i);
                if(this.pago.getCuentaEmisorId() == no.getId()) {
                    this.cuentaEmisoraCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        this.comentariosField.setText(this.pago.getComentarios());

        if(this.beneficiarioCombo.getItems().size() > 0) {
            beneficiarioCombo.addPropertyChangeListener("elemento", new SourceAccountChangeListener(this));
        }
        // A combo change fires a deselect and a select event. Each event rebuilds the list, which
        // returns the deducible to the blank entry.
        this.aplicaParaCombo.addItemListener(e -> reloadDeducibles());
        // Double clicks on the tax table go to a listener built with this dialog.
        this.impuestosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new SourceComboChangeListener(this));
        // The returned boolean is the dialog's result from showDialog.
        return showDialog();
    }

    /**
     * Every required field is checked before the pago is modified, so a failed check leaves it
     * untouched.
     */
    @Override
    public void onConfirm() {
        PersonaDto beneficiario = this.beneficiarioCombo.getValue();
        if(beneficiario == null) {
            throw new RuntimeException("El beneficiario es requerido");
        }
        // Concepto is trimmed, so a value of only spaces counts as missing. Aplica Para and
        // Deducible are optional and end up null when blank.
        String concepto = StringUtils.trimToNull(this.conceptoField.getText());
        if(concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        String aplicaPara = StringUtils.trimToNull((String)this.aplicaParaCombo.getSelectedItem());
        String deducible = StringUtils.trimToNull((String)this.deducibleCombo.getSelectedItem());
        Date fechaPago = this.fechaPagoField.getDateTime();
        if(fechaPago == null) {
            throw new RuntimeException("La fecha de pago es requerida");
        }
        // formaPago is null only when the combo has no selection, because loadPago falls back to
        // index 0.
        String formaPago = (String)this.formaPagoCombo.getSelectedItem();
        if(formaPago == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
        // The operation number is stored exactly as typed, without trimming.
        String numOperacion = this.operacionField.getText();
        NamedObject cuentaEmisora = (NamedObject)this.cuentaEmisoraCombo.getSelectedItem();
        // Rebuilds the tax JSON from the table, one entry per CFDI keyed by its id as a string.
        final JSONObject impuestosJson = new JSONObject();
        for (int i = 0; i < this.impuestosTable.getRowCount(); i++) {
            final DistribucionImpuestos dist = (DistribucionImpuestos)this.impuestosTable.getPojoModel().getPojo(i);
            // Uses the same layout that createContent parses. Example: the row with compId 57 is
            // stored under the key "57", so reopening the pago finds it.
            impuestosJson.put(Integer.toString(dist.getCompId()), dist.getJson());
        }

        this.pago.setBeneficiarioId(beneficiario.getId());
        this.pago.setConcepto(concepto);
        this.pago.setAplicaPara(aplicaPara);
        this.pago.setDeducible(deducible);
        this.pago.setFechaPago(fechaPago);
        this.pago.setFormaPago(formaPago);
        this.pago.setNumeroOperacion(numOperacion);
        // The blank entry has id 0, so choosing it clears the source account, just like having no
        // selection.
        this.pago.setCuentaEmisorId(cuentaEmisora != null? cuentaEmisora.getId(): 0);
        this.pago.setComentarios(StringUtils.trimToNull(this.comentariosField.getText()));
        this.pago.setImpuestosMxn(impuestosJson.toString());
        // A new pago is created for all listed egresos; an existing one is modified.
        if(this.pago.getId() == 0) {
            // The id returned by the service is stored, so pago.getId() is no longer 0 after the
            // first save.
            this.pago.setId(this.pagoService.updatePagoIds(this.pago, getIds(this.egresos)));
        } else {
            this.pagoService.cancelPago(this.pago);
        }
    }

    /**
     * Opens the account dialog for a new source account; on success it is re-read, appended and
     * selected.
     */
    final void agregarCuenta() {
        List monedas = this.cuentaService.listMonedasActivas();
        final BankAccountDialog dlg = BankAccountDialog.createSimple(this, this.cuentaService, this.cuentaDao, this.pagoService, monedas);
        dlg.setFormTitle("Agregar Cuenta del Contribuyente");
        // The new account is re-read by the id the dialog reports, so the entry shows the bank
        // name and account as stored.
        if(dlg.showForCuenta(new CuentaBancariaDto())) {
            final CuentaBancariaDto cb = this.cuentaDao.findCuentaBancaria(FilterBuilders.byId(dlg.getCuentaBancariaId()));
            cuentaEmisoraCombo.addItem(new NamedObject(cb.getId(), cb.getBancoNombre() + "/" + cb.getCuenta(), cb));
            // The account is appended after the sorted entries and selected at once, which also
            // re-enables the edit action.
            cuentaEmisoraCombo.setSelectedIndex(cuentaEmisoraCombo.getItemCount() - 1);
        }
    }

    /**
     * Edits the selected source account and replaces its entry, at the same index, with the
     * reloaded data.
     */
    final void editarCuenta() {
        // This cast relies on the selection being an account entry, which ModificarCuentaAction
        // ensures by staying disabled for the blank entry.
        final CuentaBancariaDto tmp = (CuentaBancariaDto)((NamedObject)this.cuentaEmisoraCombo.getSelectedItem()).getObject();
        List monedas = this.cuentaService.listMonedasActivas();
        final BankAccountDialog dlg = BankAccountDialog.createSimple(this, this.cuentaService, this.cuentaDao, this.pagoService, monedas);
        dlg.setFormTitle("Modificar Cuenta del Contribuyente");
        if(dlg.showForCuenta(tmp)) {
            final CuentaBancariaDto cb = this.cuentaDao.findCuentaBancaria(FilterBuilders.byId(tmp.getId()));
            int idx = cuentaEmisoraCombo.getSelectedIndex();
            // Removing the entry changes the combo's selection, so the selection is set back to
            // the same index after the reloaded entry is inserted there.
            this.cuentaEmisoraCombo.removeItemAt(idx);
            this.cuentaEmisoraCombo.insertItemAt(new NamedObject(cb.getId(), cb.getBancoNombre() + "/" + cb.getCuenta(), cb), idx);
            this.cuentaEmisoraCombo.setSelectedIndex(idx);
        }
    }

    /**
     * Edits the taxes of the selected row with the CFDI taxes stored under its compId (the egreso
     * id).
     */
    final void editarImpuestos() {
        // A row must be selected. Its compId is the egreso id that createContent stored, which is
        // also the key into cfdiImpuestos.
        final DistribucionImpuestos selectedPojo = (DistribucionImpuestos)this.impuestosTable.getSelectedPojo();
        final List cfdiImpuestosList = (List)this.cfdiImpuestos.get(selectedPojo.getCompId());
        final TaxBaseComparisonDialog dlg = new TaxBaseComparisonDialog(this, cfdiImpuestosList);
        dlg.setTitle("Importe Impuestos");
        dlg.setFormTitle("CFDI Recibido: " + selectedPojo.getSerieFolioUuid());
        if(dlg.loadImpuestos(selectedPojo)) {
            // The edited amounts are written into the same pojo the table shows, so onConfirm
            // picks them up. updatePojo then redraws the row.
            VentaJsonUtils.fillImpuestos(dlg.toJson(), selectedPojo);
            this.impuestosTable.getPojoModel().updatePojo(selectedPojo);
            // Clearing the selection makes the selection listener run again, so the sums header is
            // recomputed after the row changes.
            this.impuestosTable.clearSelection();
        }
    }
}
