/*
 * Collects the options a caller needs to generate payments in bulk: which concept to use, what it
 * applies to and how it accumulates, the payment date, the payment form, a destination bank
 * account of the taxpayer and comments. showForConcepto builds the layout, preselects the given
 * concept, attaches the change listeners, sets the default radio and checkbox states and opens the
 * dialog. The caller then reads the choices back through the getters. onConfirm only validates and
 * stores nothing. The taxpayer-account combo can be extended or edited in place through
 * BankAccountDialog, after which the saved account is reloaded from the catalog.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;

import java.awt.Window;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class BulkPaymentCaptureDialog extends FormDialog {
    DataAccess empresaService;
    CatalogoDao catalogService;
    RecordService bankAccountService;
    /**
     * Passed to TaxUtils together with the selected applies-to value when the accumulation list is
     * filled.
     */
    String cuentaId;
    List<String> conceptos;
    List<CuentaPorCobrarDto> cuentasPorCobrar;
    ButtonGroup conceptoGroup;
    JRadioButton conceptoDefaultRadio;
    JRadioButton conceptoCustomRadio;
    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox acumulablePorCombo;
    ButtonGroup fechaGroup;
    JRadioButton fechaCuentaRadio;
    JRadioButton fechaSiguienteRadio;
    DateTimePanel2 fechaPicker;
    JCheckBox formaPagoCheckBox;
    JComboBox formaPagoCombo;
    JComboBox cuentaContribuyenteCombo;
    JTextField comentariosField;

    public BulkPaymentCaptureDialog(Window parent, DataAccess empresaService, CatalogoDao catalogService, RecordService bankAccountService, String cuentaId, List<String> conceptos, List<CuentaPorCobrarDto> cuentasPorCobrar) {
        super(parent);
        this.empresaService = empresaService;
        this.catalogService = catalogService;
        this.bankAccountService = bankAccountService;
        this.cuentaId = cuentaId;
        this.conceptos = conceptos;
        this.cuentasPorCobrar = cuentasPorCobrar;
        setTitle("Capturar Cobros Masivamente");
        setFormTitle("Indique la información para la generación de los cobros");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Accounts with no persona are the taxpayer's own; they are listed by account number and
        // reloaded each time the content is built.
        List<CuentaBancariaDto> cuentasContribuyente =
                catalogService.findCuentasBancarias(CollectionUtils.toList(new Filter[]{FilterFactory.isNull("e.persona_id")}),
                        CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        conceptoGroup = new ButtonGroup();
        conceptoGroup.add(conceptoDefaultRadio = GuiUtils.createRadioButton("Predeterminiado, mismo concepto de la cuenta"));
        conceptoGroup.add(conceptoCustomRadio = GuiUtils.createRadioButton("Utilizar el siguiente concepto"));
        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        acumulablePorCombo = GuiUtils.createAutocompletionComboBox();
        fechaGroup = new ButtonGroup();
        fechaGroup.add(fechaCuentaRadio = GuiUtils.createRadioButton("Utilizar misma fecha de la cuenta"));
        fechaGroup.add(fechaSiguienteRadio = GuiUtils.createRadioButton("Utilizar la siguiente fecha"));
        fechaPicker = new DateTimePanel2();
        formaPagoCheckBox = GuiUtils.createCheckBox("Para cuentas que provienen de un CFDI PUE, utilizar la que ahí se especifica");
        formaPagoCombo = GuiUtils.createComboBox();
        cuentaContribuyenteCombo = GuiUtils.createComboBox();
        comentariosField = GuiUtils.createTextField();
        // The blank first entry stands for no applies-to value; getAplicaPara turns it into null.
        aplicaParaCombo.addItem("");
        for (String concepto : this.conceptos) {
            aplicaParaCombo.addItem(concepto);
        }
        aplicaParaCombo.setSelectedIndex(0);
        PaymentFormCatalog.listPaymentForms()
                .forEach(description -> formaPagoCombo.addItem(DescriptionCatalog.toKey(description)));
        new ComboBoxAutoCompletion(formaPagoCombo);
        // A blank entry with id 0 lets the user pick no taxpayer account, and
        // getCuentaContribuyenteId then returns 0.
        cuentaContribuyenteCombo.addItem(new NamedObject(0, ""));
        for (CuentaBancariaDto cuenta : cuentasContribuyente) {
            // Each entry carries its CuentaBancariaDto so modificarCuentaContribuyente can open it
            // for editing.
            cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
        }
        JPanel nested = new JPanel(new MigLayout("insets 0"));
        nested.add(cuentaContribuyenteCombo, "w 260!");
        nested.add(GuiUtils.createButton(new AddCuentaDestinoAction(this)));
        nested.add(GuiUtils.createButton(new ModifyTargetAccountAction2(this)));
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[150!]5[]5[200!]"));
        panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "r");
        panel.add(conceptoDefaultRadio, "span, al l, wrap");
        panel.add(conceptoCustomRadio, "skip 1, span, al l, wrap");
        panel.add(conceptoField, "skip 1, span, growx, wrap 10");
        panel.add(GuiUtils.createSimpleLabel("Aplica Para"), "r");
        panel.add(aplicaParaCombo, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "r");
        panel.add(acumulablePorCombo, "span, growx, wrap 10");
        panel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "r");
        panel.add(fechaCuentaRadio, "span 2, al l, wrap");
        panel.add(fechaSiguienteRadio, "skip 1, span, al l, wrap");
        panel.add(fechaPicker, "skip 1, growx");
        panel.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "growx, wrap 10");
        panel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "r");
        panel.add(formaPagoCheckBox, "span, al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("Las cuentas que provengan de un CFDI PPD, utilizar la siguiente forma de pago:"), "skip 1, span, growx, wrap");
        panel.add(formaPagoCombo, "skip 1, span 2, growx, wrap 10");
        panel.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
        panel.add(nested, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panel.add(comentariosField, "span, growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, center");
        addWindowListener(new WindowActivatedAdapter(this));
        bindEnterNavigation(conceptoDefaultRadio, conceptoCustomRadio);
        bindEnterNavigation(conceptoCustomRadio, conceptoField);
        bindEnterNavigation(conceptoField, aplicaParaCombo);
        // For an editable combo the keystrokes reach its editor component, so Enter navigation is
        // bound there rather than on the combo itself.
        bindEnterNavigation((JComponent) aplicaParaCombo.getEditor().getEditorComponent(), acumulablePorCombo);
        bindEnterNavigation((JComponent) acumulablePorCombo.getEditor().getEditorComponent(), fechaCuentaRadio);
        bindEnterNavigation(fechaCuentaRadio, fechaSiguienteRadio);
        bindEnterNavigation(fechaSiguienteRadio, fechaPicker);
        bindEnterNavigation(fechaPicker, formaPagoCheckBox);
        bindEnterNavigation(formaPagoCheckBox, formaPagoCombo);
        bindEnterNavigation((JComponent) formaPagoCombo.getEditor().getEditorComponent(), cuentaContribuyenteCombo);
        bindEnterNavigation(cuentaContribuyenteCombo, comentariosField);
        bindEnterNavigation(comentariosField, getAcceptButton());
        return panel;
    }

    /**
     * Rebuilds the accumulation choices from scratch whenever applies-to changes, always with a
     * blank first entry; a blank applies-to leaves only that entry.
     */
    private void updateAcumulablePor() {
        acumulablePorCombo.removeAllItems();
        acumulablePorCombo.addItem("");
        String item = StringUtils.stripToNull((String) aplicaParaCombo.getSelectedItem());
        if(item != null){
            TaxUtils.fillIncomeTypeItems(cuentaId, item, acumulablePorCombo);
        }
    }

    /**
     * Choosing the account's own concept clears any typed text and disables the field, so
     * getConcepto returns an empty string in that mode.
     */
    private void updateConceptoField() {
        if (conceptoDefaultRadio.isSelected()){
            conceptoField.setText(null);
        }
        conceptoField.setEnabled(conceptoCustomRadio.isSelected());
    }

    /**
     * Using the account's date clears the picker and disables it, so getFechaPago returns null in
     * that mode.
     */
    private void updateFechaField() {
        if (fechaCuentaRadio.isSelected()){
            fechaPicker.setDateTime((Date)null);
        }
        fechaPicker.setEnabled(fechaSiguienteRadio.isSelected());
    }

    final void requestInitialFocus() {
        conceptoDefaultRadio.requestFocus();
    }

    /**
     * The initial concept is selected and the accumulation list filled before the item listener is
     * attached, so preselecting does not trigger a second rebuild.
     */
    public boolean showForConcepto(String concepto) {
        buildLayout();
        conceptoField.setText(null);
        aplicaParaCombo.setSelectedItem(concepto);
        updateAcumulablePor();
        // Preselects the accumulation entry of that name after the list has been filled for the
        // given concept.
        acumulablePorCombo.setSelectedItem("Acumulable");
        aplicaParaCombo.addItemListener(e -> updateAcumulablePor());
        conceptoDefaultRadio.addActionListener(event -> updateConceptoField());
        conceptoCustomRadio.addActionListener(event -> updateConceptoField());
        fechaCuentaRadio.addActionListener(event -> updateFechaField());
        fechaSiguienteRadio.addActionListener(event -> updateFechaField());
        // setSelected fires no action events, so both update methods are called directly to apply
        // the starting state to the fields.
        conceptoDefaultRadio.setSelected(true);
        fechaCuentaRadio.setSelected(true);
        formaPagoCheckBox.setSelected(true);
        updateConceptoField();
        updateFechaField();
        return showDialog();
    }

    public boolean isConceptoPredeterminado() {
        return conceptoDefaultRadio.isSelected();
    }

    public String getConcepto() {
        return conceptoField.getText().trim();
    }

    public String getAplicaPara() {
        return StringUtils.trimToNull((String) aplicaParaCombo.getSelectedItem());
    }

    public String getAcumulablePor() {
        return StringUtils.trimToNull((String) acumulablePorCombo.getSelectedItem());
    }

    public boolean isFechaCuenta() {
        return fechaCuentaRadio.isSelected();
    }

    public Date getFechaPago() {
        return fechaPicker.getDateTime();
    }

    public boolean isUsarFormaPagoCfdi() {
        return formaPagoCheckBox.isSelected();
    }

    public String getFormaPago() {
        return (String) formaPagoCombo.getSelectedItem();
    }

    public int getCuentaContribuyenteId() {
        NamedObject item = (NamedObject) cuentaContribuyenteCombo.getSelectedItem();
        return item != null ? item.getId() : 0;
    }

    public String getComentarios() {
        return StringUtils.trimToNull(comentariosField.getText());
    }

    @Override
    public void onConfirm() {
        // A typed concept is required only in custom mode and a date only when the account's date
        // is not used; a payment form is always required because the combo covers the accounts the
        // checkbox does not.
        if (!isConceptoPredeterminado() && getConcepto().isEmpty()){ throw new RuntimeException("El concepto es requerido"); }
        if (!isFechaCuenta() && fechaPicker.getDateTime()==null){ throw new RuntimeException("La fecha de pago es requerida"); }
        if (((String) formaPagoCombo.getSelectedItem())==null){ throw new RuntimeException("La forma de pago es requerida"); }
    }

    /**
     * Opens an own-account BankAccountDialog for a new account; on acceptance the saved account is
     * reloaded by the returned id, appended to the combo and selected.
     */
    final void agregarCuentaContribuyente() {
        List<MonedaDto> monedas = empresaService.listMonedasActivas();
        BankAccountDialog dlg = BankAccountDialog.createSimple(this, empresaService, catalogService, bankAccountService, monedas);
        dlg.setFormTitle("Agregar Cuenta del Contribuyente");
        if (dlg.showForCuenta(new CuentaBancariaDto())) {
            int cuentaId = dlg.getCuentaBancariaId();
            CuentaBancariaDto cuenta = catalogService.findCuentaBancaria(FilterBuilders.byId(cuentaId));
            cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
            cuentaContribuyenteCombo.setSelectedIndex(cuentaContribuyenteCombo.getItemCount() - 1);
        }
    }

    /**
     * Edits the selected taxpayer account, then reloads it and replaces the combo entry at the
     * same index so the label shows the saved bank name and number without moving the entry.
     */
    final void modificarCuentaContribuyente() {
        CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject) cuentaContribuyenteCombo.getSelectedItem()).getObject();
        List<MonedaDto> monedas = empresaService.listMonedasActivas();
        BankAccountDialog dlg = BankAccountDialog.createSimple(this, empresaService, catalogService, bankAccountService, monedas);
        dlg.setFormTitle("Modificar Cuenta del Contribuyente");
        if (dlg.showForCuenta(cuenta)) {
            cuenta = catalogService.findCuentaBancaria(FilterBuilders.byId(cuenta.getId()));
            NamedObject element = new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta);
            int selectedIndex = cuentaContribuyenteCombo.getSelectedIndex();
            cuentaContribuyenteCombo.removeItemAt(selectedIndex);
            cuentaContribuyenteCombo.insertItemAt(element, selectedIndex);
            cuentaContribuyenteCombo.setSelectedIndex(selectedIndex);
        }
    }
}
