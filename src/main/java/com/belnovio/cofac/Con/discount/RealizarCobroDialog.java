/*
 * Form dialog that records one payment (the cobro) covering several income CFDIs (ingresos) and
 * edits how that payment's taxes are split per CFDI. createContent builds the widgets, loads the
 * issuer's bank accounts and the line items, and turns the cobro's impuestosMxn JSON into one tax
 * row per ingreso. loadCobro calls buildLayout, copies the cobro into the widgets, then attaches
 * change listeners and shows the dialog. onConfirm validates the form, writes values and the
 * re-serialized tax rows back into the same cobro object, and saves through cobroService. The
 * account and tax helper methods are entry points for the actions and listeners that receive this
 * dialog.
 */
package com.belnovio.cofac.Con.discount;

import static com.belnovio.common.util.CollectionUtils.getIds;
import static com.belnovio.common.util.CollectionUtils.toList;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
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
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RealizarCobroDialog extends FormDialog {

    /**
     * Supplies the list of active currencies for the bank-account dialogs.
     */
    DataAccess cuentaService;
    /**
     * Source of bank accounts and line items; also re-reads an account after it is added or
     * edited.
     */
    CatalogoDao cuentaDao;
    /**
     * Saves the cobro in onConfirm and is passed on to the bank-account dialog.
     */
    RecordService cobroService;

    /**
     * Issuer RFC, passed with the chosen "Aplica Para" value when the "Acumulable Por" options are
     * filled.
     */
    String emisorRfc;
    /**
     * Choices for the "Aplica Para" combo, listed after a blank first entry.
     */
    List<String> aplicaParaOpciones;
    /**
     * Read in loadCobro and createContent and overwritten in onConfirm; an id of 0 means a new
     * payment.
     */
    CobroRealizadoDto cobro;
    List<PersonaDto> clientes;
    /**
     * One tax row is built per element, and its ids pick the line items and go to the service when
     * a new cobro is saved.
     */
    List<IngresoDto> ingresos;
    /**
     * Tax lines keyed by ingreso id, the same value as a row's compId; editImpuestos looks up the
     * selected row's list here.
     */
    Map<Integer, List<CfdiImpuestoDto>> cfdiImpuestos;

    AutoCompletePanel<PersonaDto> clienteCombo;
    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox acumulableCombo;
    DateTimePanel2 fechaPagoField;
    JComboBox formaPagoCombo;
    JTextField operacionField;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField montoField;
    BigDecimalTextField montoMxnField;
    JTextField monedaField;
    JComboBox cuentaReceptoraCombo;
    JTextField comentariosField;
    
    PojoTable impuestosTable;
    PojoTable partidasTable;

    public RealizarCobroDialog(final Window parent, DataAccess cuentaService, CatalogoDao cuentaDao, RecordService cobroService, 
            String emisorRfc, List<String> aplicaParaOpciones, CobroRealizadoDto cobro, List<PersonaDto> clientes, 
            List<IngresoDto> ingresos, Map<Integer, List<CfdiImpuestoDto>> cfdiImpuestos) 
    {
        super(parent);
        this.cuentaService = cuentaService;
        this.cuentaDao = cuentaDao;
        this.cobroService = cobroService;
        this.emisorRfc = emisorRfc;
        this.aplicaParaOpciones = aplicaParaOpciones;
        this.cobro = cobro;
        this.clientes = clientes;
        this.ingresos = ingresos;
        this.cfdiImpuestos = cfdiImpuestos;
        this.setTitle("Realizar un solo cobro de todos los CFDI's recibidos seleccionados");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }
    
    @Override
    protected JComponent createContent() {
        
        // Bank accounts with no persona attached (the issuer's own), sorted by account number,
        // become the receiving-account choices.
        List cuentasEmisor = cuentaDao.findCuentasBancarias(toList(FilterFactory.isNull("e.persona_id")), toList(Order.asc("e.cuenta")), -1, -1);
        // Line items of every selected ingreso, ordered by ingreso and then by item id, so each
        // CFDI's items stay together in the lower table.
        List partidasIngresos = cuentaDao.findPartidasIngresoLista(toList(FilterFactory.in("e.ingreso_id", getIds(ingresos))), toList(Order.asc("e.ingreso_id"), Order.asc("e.id")), -1, -1);
        
        clienteCombo = new AutoCompletePanel<PersonaDto>(PersonaDto.class, this.clientes,
                new PojoColumn[]{
                    new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                    new DefaultPojoColumn("nombre", "Nombre del Cliente")
                    .setSize("500")
                },
                new PersonaTextProvider(this));

        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        acumulableCombo = GuiUtils.createAutocompletionComboBox();
        fechaPagoField = new DateTimePanel2();
        formaPagoCombo = GuiUtils.createComboBox();
        operacionField = GuiUtils.createTextField();
        monedaField = GuiUtils.createTextField();
        tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoMxnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        cuentaReceptoraCombo = GuiUtils.createComboBox();
        comentariosField = GuiUtils.createTextField();
                
        // impuestosMxn holds one JSON object per ingreso, keyed by the ingreso id as a decimal
        // string (id 42 gives key "42"); org.json's getJSONObject throws when an ingreso has no
        // entry, so the stored JSON must cover every ingreso in the list.
        final JSONObject impuestosJson = new JSONObject(this.cobro.getImpuestosMxn());
        List<DistribucionImpuestos> impuestosDxt = new ArrayList<>();
        for(IngresoDto i: this.ingresos) {
            final JSONObject json = impuestosJson.getJSONObject(Integer.toString(i.getId()));
            DistribucionImpuestos dimp = new DistribucionImpuestos();
            dimp.setCompId(i.getId());
            dimp.setSerieFolioUuid(CfdiReportUtils.ingresoLabel(i));
            // Row subtotal is the CFDI subtotal with its discount passed as the amount to
            // subtract, while the total is taken as stored.
            dimp.setSubtotal(CfdiReportUtils.subtractAmounts(i.getSubtotal(), i.getDescuento()));
            dimp.setTotal(i.getTotal());
            // Copies the per-tax bases, amounts and discounts from this ingreso's JSON into the
            // row.
            VentaJsonUtils.fillImpuestos(json, dimp);
            impuestosDxt.add(dimp);
        }

        impuestosTable = new PojoTable(DistribucionImpuestos.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("serieFolioUuid", "Serie/Folio/UUID"),
                    new DefaultPojoColumn("total", "Total", "Importe total pagado del CFDI", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIsr", "B.ISR", "Base para ISR", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("ivaGral", "IVA", "IVA pagado a la tasa general", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIvaGral", "B.IVA Gral", "Base utilizada para calcular el IVA pagado a la tasa 16%", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIvaZfn", "B.IVA ZFN", "Base utilizada para calcular el IVA pagado en la zona fronteriza norte", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIvaZfs", "B.IVA ZFS", "Base utilizada para calcular el IVA pagado en la zona fronteriza sur", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIvaCero", "B.IVA Cero", "Importe base que causa IVA a la tasa 0", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseIvaExento", "B.IVA Exento", "Importe base exento de IVA", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("baseNoObjeto", "B. No Objeto", "Importe no objeto de IVA", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    
                    new DefaultPojoColumn("descIvaGral", "D. IVA Gral", "Descuento para calcular el IVA pagado a la tasa 16%", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descIvaZfn", "D. IVA ZFN", "Descuento para calcular el IVA pagado en la zona fronteriza norte", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descIvaZfs", "D. IVA ZFS", "Descuento para calcular el IVA pagado en la zona fronteriza sur", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descIvaCero", "D. IVA Cero", "Descuento para el IVA a la tasa 0", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descIvaExento", "D. IVA Exento", "Descuento para el IVA exento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descNoObjeto", "D. IVA No Objeto", "Descuento para lo no objeto de IVA", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                },
                false, false);
        impuestosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        impuestosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // With automatic resizing off, the many numeric columns keep their widths and the scroll
        // pane scrolls sideways instead of squeezing them.
        impuestosTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        impuestosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(impuestosDxt));
        final JScrollPane impuestosTableScroller = new JScrollPane(impuestosTable);
        // After wrapping, the table's parent is the scroll pane's viewport, so this must come
        // after the JScrollPane is created or getParent would return null.
        impuestosTable.getParent().setBackground(Color.white);
        
        partidasTable = new PojoTable(PartidaIngresoDto.class, 
                new PojoColumn[]{
                    new DefaultPojoColumn("codigo", "Código"),
                    new DefaultPojoColumn("unidad", "Unidad"),
                    new DefaultPojoColumn("descripcion", "Descripción"),
                    new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("costoUnitario", "Precio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                },
                false, true);
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidasIngresos));
        final JScrollPane partidasTableScroller = new JScrollPane(partidasTable);
        partidasTable.getParent().setBackground(Color.white);
        
        // The client picker can only be changed when there is more than one client to choose from;
        // with a single client it stays fixed.
        clienteCombo.setEnabled(this.clientes.size() > 1);
        // Blank first entry lets the user choose no "Aplica Para"; onConfirm turns it into null.
        aplicaParaCombo.addItem("");
        for(String s: this.aplicaParaOpciones) {
            aplicaParaCombo.addItem(s);
        }
        aplicaParaCombo.setSelectedIndex(0);
        
        PaymentFormCatalog.listPaymentForms().forEach(fp -> formaPagoCombo.addItem(DescriptionCatalog.toKey(fp)));
        // Adds typing completion to the payment-form combo after it has been filled.
        new ComboBoxAutoCompletion(formaPagoCombo);

        // Placeholder at index 0 with id 0: the edit action stays disabled while it is selected,
        // and saving with it selected stores account id 0.
        cuentaReceptoraCombo.addItem(new NamedObject(0, ""));
        for (Object o: cuentasEmisor) {
            final CuentaBancariaDto cb = (CuentaBancariaDto)o;
            // Each entry carries its DTO so editCuentaBancaria can open the account without
            // another lookup.
            cuentaReceptoraCombo.addItem(new NamedObject(cb.getId(), cb.getBancoNombre() + "/" + cb.getCuenta(), cb));
        }
        
        // Holds the tax-modify button above the tax-distribution table; it fills the right-hand
        // column of the form.
        final JPanel partidasPanel = new JPanel(new MigLayout("insets 0","[fill,grow]","[]2[fill,grow]"));
        partidasPanel.add(GuiUtils.createButton(new ModifyTaxesAction(this)), "growx 0, al l, wrap");
        partidasPanel.add(impuestosTableScroller, "grow");
        
        final JPanel cuentasPanel = new JPanel(new MigLayout("insets 0","[]2[]2[]"));
        cuentasPanel.add(cuentaReceptoraCombo, "w 260!");
        cuentasPanel.add(GuiUtils.createButton(new AgregarCuentaDestinoAction(this)));
        cuentasPanel.add(GuiUtils.createButton(new EditarCuentaDestinoAction(this)));

        // Five columns (label, 120 px field, label, 120 px field, a growing 550 px column) and
        // thirteen rows, the twelfth of which grows from 150 px to hold the line-items table.
        final JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[120!] 5 [550,fill,grow]", "[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[150,fill,grow]15[]"));
        
        formPanel.add(GuiUtils.createBoldLabel("Cliente (*)"), "right");
        formPanel.add(clienteCombo, "span 3, growx");
        // Spans the first ten rows of the right column, so the tax table sits beside the client
        // through receiving-account rows.
        formPanel.add(partidasPanel, "spany 10, grow, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        formPanel.add(conceptoField, "span 3, growx, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        formPanel.add(aplicaParaCombo, "span 2, growx, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
        formPanel.add(acumulableCombo, "span 3, growx, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
        formPanel.add(fechaPagoField, "growx, wrap");
        
        formPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        formPanel.add(formaPagoCombo, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("No de Operación"), "right");
        formPanel.add(operacionField, "growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
        // Amount, currency, amount in MXN and exchange rate are shown read-only; onConfirm never
        // writes them back, so they keep the cobro's values.
        formPanel.add(GuiUtils.setReadOnly(this.montoField), "growx");
        
        formPanel.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
        formPanel.add(GuiUtils.setReadOnly(this.monedaField), "growx, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
        formPanel.add(GuiUtils.setReadOnly(this.montoMxnField), "growx");
        
        formPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        formPanel.add(GuiUtils.setReadOnly(this.tipoCambioField), "growx, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Cuenta Receptora"), "right");
        formPanel.add(cuentasPanel, "span, growx, wrap");
        formPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        formPanel.add(this.comentariosField, "span, growx, wrap");
        
        formPanel.add(partidasTableScroller, "span, grow, wrap 15");
        
        formPanel.add(this.createAcceptCancelPanel(), "span, center");

        this.addWindowListener(new ActivationRefresher2(this));
        
        // Enter moves focus down the form and ends on the accept button; for editable combos the
        // binding goes on the editor component, because that is where key events arrive.
        bindEnterNavigation(clienteCombo.getSearchField(), conceptoField);
        bindEnterNavigation(conceptoField, aplicaParaCombo);
        bindEnterNavigation((JComponent)aplicaParaCombo.getEditor().getEditorComponent(), acumulableCombo);
        bindEnterNavigation((JComponent)acumulableCombo.getEditor().getEditorComponent(), fechaPagoField);
        bindEnterNavigation(fechaPagoField, formaPagoCombo);
        bindEnterNavigation((JComponent)formaPagoCombo.getEditor().getEditorComponent(), operacionField);
        bindEnterNavigation(operacionField, monedaField);
        bindEnterNavigation(monedaField, tipoCambioField);
        bindEnterNavigation(tipoCambioField, montoField);
        bindEnterNavigation(montoField, comentariosField);
        bindEnterNavigation(comentariosField, this.getAcceptButton());
        
        // Starts with zero sums; the selection listener below gets this label so it can show sums
        // for the selected tax rows.
        final LabelWithValueHeaderLabel impuestosLabel = new LabelWithValueHeaderLabel("Sumas:", "B.ISR=0, IVA=0, B.IVA Gral=0, B.IVA Cero=0, B.IVA Exento=0");
        impuestosTable.addHeaderLabel(impuestosLabel);
        impuestosTable.getSelectionModel().addListSelectionListener(new TaxTotalsSelectionListener(this, impuestosLabel));

        final LabelWithValueHeaderLabel partidasLabel = new LabelWithValueHeaderLabel("Sumas:", "Subtotal=0, Total=0");
        partidasTable.addHeaderLabel(partidasLabel);
        // Same pattern for the line-items table, with subtotal and total sums of the selected
        // rows.
        partidasTable.getSelectionModel().addListSelectionListener(new SelectedImporteTotalListener(this, partidasLabel));
        
        return formPanel;
    }
    
    /**
     * Title reads "Nuevo" for a cobro whose id is 0 and "Modificar" otherwise, followed by the
     * client name, and falls back to a prompt when no client is chosen.
     */
    final void updateTitle() {
        PersonaDto cliente = clienteCombo.getValue();
        if(cliente != null) {
            String titulo = (this.cobro.getId() == 0? "Nuevo":"Modificar") + " cobro de: " + cliente.getNombre();
            this.setFormTitle(titulo);
        } else {
            this.setFormTitle("Seleccione Cliente");
        }
    }

    /**
     * Always leaves a blank first item, and adds income-type items only when "Aplica Para" has a
     * non-blank value; a value of only spaces counts as none.
     */
    private void reloadAcumulables() {
        this.acumulableCombo.removeAllItems();
        this.acumulableCombo.addItem("");
        String aplicaPara = StringUtils.stripToNull((String)this.aplicaParaCombo.getSelectedItem());
        if(aplicaPara != null) {
            TaxUtils.fillIncomeTypeItems(this.emisorRfc, aplicaPara, this.acumulableCombo);
        }
    }

    final void focusClienteField() {
        clienteCombo.getSearchField().requestFocus();
    }
    
    /**
     * Widgets are filled in the same order as the form, and "Acumulable Por" is restored only
     * after reloadAcumulables, so the saved value is among the items when it is selected.
     */
    public boolean loadCobro() {
        buildLayout();
        // Only a positive client id is looked up; if no item matches, select receives null.
        if(this.cobro.getClienteId() > 0) {
            PersonaDto cliente = null;
            for(PersonaDto i: this.clienteCombo.getItems()) {
                // The loop does not stop early, so with duplicate ids the last match wins.
                if(i.getId() == this.cobro.getClienteId()) {
                    cliente = i;
                }
            }
            this.clienteCombo.select(cliente);
        }
        this.updateTitle();

        this.conceptoField.setText(this.cobro.getConcepto());
        this.aplicaParaCombo.setSelectedItem(this.cobro.getAplicaPara());
        this.reloadAcumulables();
        this.acumulableCombo.setSelectedItem(this.cobro.getAcumulable());
        this.fechaPagoField.setDateTime(this.cobro.getFechaPago());
        this.formaPagoCombo.setSelectedItem(this.cobro.getFormaPago());
        // If the stored payment form left no item selected, the first entry is selected instead.
        if(formaPagoCombo.getSelectedIndex() == -1) {
            formaPagoCombo.setSelectedIndex(0);
        }
        this.operacionField.setText(this.cobro.getNumeroOperacion());
        this.monedaField.setText(this.cobro.getMoneda());
        this.tipoCambioField.setValue(this.cobro.getTipoCambio());
        this.montoField.setValue(this.cobro.getMonto());
        this.montoMxnField.setValue(this.cobro.getMontoMxn());
        // Picks the first combo entry whose id equals the stored account id; with 0 or no match
        // the selection is left as it is.
        if(this.cobro.getCuentaReceptorId() > 0) {
            for(int i=0; i<this.cuentaReceptoraCombo.getItemCount(); i++) {
                NamedObject no = (NamedObject)this.cuentaReceptoraCombo.getItemAt(i);
                if(this.cobro.getCuentaReceptorId() == no.getId()) {
                    this.cuentaReceptoraCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        this.comentariosField.setText(this.cobro.getComentarios());
        
        
        // Listeners are attached only after the values are restored, so restoring them does not
        // trigger these handlers.
        if(this.clienteCombo.getItems().size() > 0) {
            clienteCombo.addPropertyChangeListener("elemento", new PropertyChangeRefresher(this));
        }

        this.aplicaParaCombo.addItemListener(e -> reloadAcumulables());
        this.impuestosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new CobroChangeListener(this));
        // Returns whatever showDialog reports once the dialog closes.
        return showDialog();
    }
    
    @Override
    public void onConfirm() {
        // Every required-field check runs and can throw with its message before any setter is
        // called, so a rejected form leaves the cobro unchanged.
        PersonaDto cliente = this.clienteCombo.getValue();
        if(cliente == null) {
            throw new RuntimeException("El cliente es requerido");
        }
        String concepto = StringUtils.trimToNull(this.conceptoField.getText());
        if(concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        // Blank "Aplica Para" and "Acumulable Por" are stored as null.
        String aplicaPara = StringUtils.trimToNull((String)this.aplicaParaCombo.getSelectedItem());
        String acumulable = StringUtils.trimToNull((String)this.acumulableCombo.getSelectedItem());
        Date fechaPago = this.fechaPagoField.getDateTime();
        if(fechaPago == null) {
            throw new RuntimeException("La fecha de pago es requerida");
        }
        String formaPago = (String)this.formaPagoCombo.getSelectedItem();
        if(formaPago == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
        // The operation number is stored as typed, without trimming.
        String numOperacion = this.operacionField.getText();
        NamedObject cuentaReceptora = (NamedObject)this.cuentaReceptoraCombo.getSelectedItem();
        final JSONObject impuestosJson = new JSONObject();
        // Rebuilds impuestosMxn from every table row, not only selected ones, using compId as the
        // key, the same format createContent reads; edits from editImpuestos reach the saved JSON
        // this way.
        for (int i = 0; i < this.impuestosTable.getRowCount(); i++) {
            final DistribucionImpuestos dist = (DistribucionImpuestos)this.impuestosTable.getPojoModel().getPojo(i);
            impuestosJson.put(Integer.toString(dist.getCompId()), dist.getJson());
        }

        this.cobro.setClienteId(cliente.getId());
        this.cobro.setConcepto(concepto);
        this.cobro.setAplicaPara(aplicaPara);
        this.cobro.setAcumulable(acumulable);
        this.cobro.setFechaPago(fechaPago);
        this.cobro.setFormaPago(formaPago);
        this.cobro.setNumeroOperacion(numOperacion);
        // A null selection is stored as account id 0, the same id the placeholder carries.
        this.cobro.setCuentaReceptorId(cuentaReceptora != null? cuentaReceptora.getId(): 0);
        this.cobro.setComentarios(StringUtils.trimToNull(this.comentariosField.getText()));
        this.cobro.setImpuestosMxn(impuestosJson.toString());
        // A new cobro (id 0) is saved through applyCobroIds with all ingreso ids, and the returned
        // id is set on the cobro; an existing one is passed to cancelCobroRealizado.
        if(this.cobro.getId() == 0) {
            this.cobro.setId(this.cobroService.applyCobroIds(this.cobro, getIds(this.ingresos)));
        } else {
            this.cobroService.cancelCobroRealizado(this.cobro);
        }
    }
        
    /**
     * Opens the bank-account dialog on a blank account; on acceptance the new account is re-read
     * by its id, appended to the combo and selected as the last item.
     */
    final void addCuentaBancaria() {
        List monedas = this.cuentaService.listMonedasActivas();
        final BankAccountDialog dlg = BankAccountDialog.createSimple(this, this.cuentaService, this.cuentaDao, this.cobroService, monedas);
        dlg.setFormTitle("Agregar Cuenta del Contribuyente");
        final CuentaBancariaDto c = new CuentaBancariaDto();
        if(dlg.showForCuenta(c)) {
            final int cuentaId = dlg.getCuentaBancariaId();
            final CuentaBancariaDto cb = this.cuentaDao.findCuentaBancaria(FilterBuilders.byId(cuentaId));
            cuentaReceptoraCombo.addItem(new NamedObject(cb.getId(), cb.getBancoNombre() + "/" + cb.getCuenta(), cb));
            cuentaReceptoraCombo.setSelectedIndex(cuentaReceptoraCombo.getItemCount() - 1);
        }
    }

    /**
     * Expects a real account to be selected, since the placeholder at index 0 carries no DTO; the
     * edited account is re-read and replaces the entry at the same index.
     */
    final void editCuentaBancaria() {
        final NamedObject item = (NamedObject)this.cuentaReceptoraCombo.getSelectedItem();
        final CuentaBancariaDto tmp = (CuentaBancariaDto)item.getObject();
        List monedas = this.cuentaService.listMonedasActivas();
        final BankAccountDialog dlg = BankAccountDialog.createSimple(this, this.cuentaService, this.cuentaDao, this.cobroService, monedas);
        dlg.setFormTitle("Modificar Cuenta del Contribuyente");
        if(dlg.showForCuenta(tmp)) {
            final CuentaBancariaDto cb = this.cuentaDao.findCuentaBancaria(FilterBuilders.byId(tmp.getId()));
            final NamedObject no = new NamedObject(cb.getId(), cb.getBancoNombre() + "/" + cb.getCuenta(), cb);
            int idx = cuentaReceptoraCombo.getSelectedIndex();
            // Removing the selected entry changes the selection, so the new entry is inserted at
            // the same position and selected again.
            this.cuentaReceptoraCombo.removeItemAt(idx);
            this.cuentaReceptoraCombo.insertItemAt(no, idx);
            this.cuentaReceptoraCombo.setSelectedIndex(idx);    
        }
    }

    /**
     * Works on the selected tax row and on the tax lines stored for its compId; when the
     * comparison dialog is accepted, its JSON is copied back into the same row object, the row is
     * refreshed and the selection cleared.
     */
    final void editImpuestos() {
        final DistribucionImpuestos selectedPojo = (DistribucionImpuestos)this.impuestosTable.getSelectedPojo();
        final List cfdiImpuestosList = (List)this.cfdiImpuestos.get(selectedPojo.getCompId());
        final TaxBaseComparisonDialog dlg = new TaxBaseComparisonDialog(this, cfdiImpuestosList);
        dlg.setTitle("Importe Impuestos");
        dlg.setFormTitle("CFDI Recibido: " + selectedPojo.getSerieFolioUuid());
        if(dlg.loadImpuestos(selectedPojo)) {
            VentaJsonUtils.fillImpuestos(dlg.toJson(), selectedPojo);
            this.impuestosTable.getPojoModel().updatePojo(selectedPojo);
            this.impuestosTable.clearSelection();
        }
    }
}
