/*
 * Collects options for generating many collection entries at once and exposes them through
 * getters, since onAccept only validates. buildContent loads bank accounts with a null
 * e.persona_id, ordered by e.cuenta, into a combo and builds the widgets. openForConcept presets
 * the values, attaches listeners and shows the dialog. After it returns, the caller reads the
 * choices: concept mode, applicable concept, accumulation, date mode, payment form, account id and
 * comments. addAccount and editAccount open a BankAccountDialog and refresh the account combo from
 * the DataService afterwards.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.AppHelpers.CfdiTaxUtils;
import com.belnovio.cofac.AppHelpers.FilterBuilder;
import com.belnovio.cofac.cobro.dialog.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.Collections;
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

public class BulkCollectionDialog extends BaseDialog {

    ConfigService configService;
    DataService accountDao;
    CrudFacade contextDao;
    /**
     * Names offered in the Aplica Para combo after its blank first entry.
     */
    List<String> concepts;
    List<CuentaPorCobrarDto> receivables;
    ButtonGroup conceptGroup;
    JRadioButton useDefaultConceptRadio;
    JRadioButton useCustomConceptRadio;
    JTextField customConceptField;
    JComboBox conceptCombo;
    JComboBox accumulateCombo;
    ButtonGroup dateGroup;
    JRadioButton sameDateRadio;
    JRadioButton customDateRadio;
    DateField2 dateField;
    JCheckBox cfdiPueCheck;
    JComboBox paymentFormCombo;
    JComboBox accountCombo;
    JTextField commentsField;

    public BulkCollectionDialog(Window anchorWindow, ConfigService configService, DataService accountDao, CrudFacade contextDao,
                                List<String> concepts, List<CuentaPorCobrarDto> receivables) {
        super(anchorWindow);
        this.configService = configService;
        this.accountDao = accountDao;
        this.contextDao = contextDao;
        this.concepts = concepts;
        this.receivables = receivables;
        setTitle("Capturar Cobros Masivamente");
        setHeaderText("Indique la información para la generación de los cobros");
        setFooterText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        // The result is an untyped list that is cast to CuentaBancariaDto entries when the combo
        // is filled below.
        List accounts = accountDao.query(FilterFactory.toList(new Filter[]{FilterFactory.isNul("e.persona_id")}),
                Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        conceptGroup = new ButtonGroup();
        conceptGroup.add(useDefaultConceptRadio = GuiUtils.createRadioButton("Predeterminiado, mismo concepto de la cuenta"));
        conceptGroup.add(useCustomConceptRadio = GuiUtils.createRadioButton("Utilizar el siguiente concepto"));
        customConceptField = GuiUtils.createTextField();
        conceptCombo = GuiUtils.createAutocompletionComboBox();
        accumulateCombo = GuiUtils.createAutocompletionComboBox();
        dateGroup = new ButtonGroup();
        dateGroup.add(sameDateRadio = GuiUtils.createRadioButton("Utilizar misma fecha de la cuenta"));
        dateGroup.add(customDateRadio = GuiUtils.createRadioButton("Utilizar la siguiente fecha"));
        dateField = new DateField2();
        cfdiPueCheck = GuiUtils.createCheckBox("Para cuentas que provienen de un CFDI PUE, utilizar la que ahí se especifica");
        paymentFormCombo = GuiUtils.createComboBox();
        accountCombo = GuiUtils.createComboBox();
        commentsField = GuiUtils.createTextField();
        // The blank first entry lets the applicable concept stay unset; getConceptName trims it to
        // null and refreshAccumulableCombo then adds no options.
        conceptCombo.addItem("");
        for(String concept:concepts ) {
            conceptCombo.addItem(concept);
        }
        conceptCombo.setSelectedIndex(0);
        // Fills the combo with ConceptRegistry.keyOf of each catalog payment form, so
        // getPaymentForm returns those key strings.
        CatalogConstants.getFormasPago().forEach(p -> paymentFormCombo.addItem(ConceptRegistry.keyOf(p)));
        new ComboBoxAutoCompletion(paymentFormCombo);
        // Id 0 with blank text stands for no account; getAccountId returns 0 for this entry as
        // well as for no selection.
        accountCombo.addItem(new NamedObject(0, ""));
        for( CuentaBancariaDto account:(List<CuentaBancariaDto>) accounts)
            accountCombo.addItem(new NamedObject(account.getId(), account.getBancoNombre() + "/" + account.getCuenta(), account));
        JPanel accountPanel = new JPanel(new MigLayout("insets 0"));
        accountPanel.add(accountCombo, "w 260!");
        accountPanel.add(GuiUtils.createButton(new AddAccountAction(this)));
        accountPanel.add(GuiUtils.createButton(new EditAccountAction(this)));
        JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[]5[150!]5[]5[200!]"));
        contentPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "r");
        contentPanel.add(useDefaultConceptRadio, "span, al l, wrap");
        contentPanel.add(useCustomConceptRadio, "skip 1, span, al l, wrap");
        contentPanel.add(customConceptField, "skip 1, span, growx, wrap 10");
        contentPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "r");
        contentPanel.add(conceptCombo, "span 2, growx, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "r");
        contentPanel.add(accumulateCombo, "span, growx, wrap 10");
        contentPanel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "r");
        contentPanel.add(sameDateRadio, "span 2, al l, wrap");
        contentPanel.add(customDateRadio, "skip 1, span, al l, wrap");
        contentPanel.add(dateField, "skip 1, growx");
        contentPanel.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "growx, wrap 10");
        contentPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "r");
        contentPanel.add(cfdiPueCheck, "span, al l, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Las cuentas que provengan de un CFDI PPD, utilizar la siguiente forma de pago:"), "skip 1, span, growx, wrap");
        contentPanel.add(paymentFormCombo, "skip 1, span 2, growx, wrap 10");
        contentPanel.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
        contentPanel.add(accountPanel, "span, growx, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        contentPanel.add(commentsField, "span, growx, wrap 15");
        contentPanel.add(createButtonBar(), "span, center");
        addWindowListener(new BulkCollectionWindowListener(this));
        linkFocus(useDefaultConceptRadio, useCustomConceptRadio);
        linkFocus(useCustomConceptRadio, customConceptField);
        linkFocus(customConceptField, conceptCombo);
        // For the autocompletion combos, the editor component is linked because typing happens
        // there; the plain account combo is linked directly.
        linkFocus((JComponent) conceptCombo.getEditor().getEditorComponent(), accumulateCombo);
        linkFocus((JComponent) accumulateCombo.getEditor().getEditorComponent(), sameDateRadio);
        linkFocus(sameDateRadio, customDateRadio);
        linkFocus(customDateRadio, dateField);
        linkFocus(dateField, cfdiPueCheck);
        linkFocus(cfdiPueCheck, paymentFormCombo);
        linkFocus((JComponent) paymentFormCombo.getEditor().getEditorComponent(), accountCombo);
        linkFocus(accountCombo, commentsField);
        linkFocus(commentsField, getAcceptButton());
        return contentPanel;
    }

    /**
     * Rebuilds the Acumulable Por options from the selected concept. There is always a blank first
     * entry, followed by whatever fillIncomeTypeOptions adds for a non-blank concept; a blank or
     * whitespace-only concept leaves only the blank entry.
     */
    private void refreshAccumulableCombo() {
        this.accumulateCombo.removeAllItems();
        this.accumulateCombo.addItem("");
        String IdGroup = StringUtils.stripToNull((String) this.conceptCombo.getSelectedItem());
        if (IdGroup != null) {
            CfdiTaxUtils.fillIncomeTypeOptions(IdGroup, this.accumulateCombo );
        }
    }

    /**
     * Choosing the default concept wipes any custom text, and the text field is enabled only while
     * the custom radio is selected.
     */
    private void updateConceptFieldState() {
        if (this.useDefaultConceptRadio.isSelected()) {
            this.customConceptField.setText(null);
        }
        this.customConceptField.setEnabled(this.useCustomConceptRadio.isSelected());
    }

    /**
     * The same-date option clears the date, so getPaymentDate returns null in that mode; the field
     * is enabled only for a custom date.
     */
    private void updateDateFieldState() {
        if (this.sameDateRadio.isSelected()) {
            this.dateField.setDate((Date) null);
        }
        this.dateField.setEnabled(this.customDateRadio.isSelected());
    }

    final void focusDefaultConcept() {
        this.useDefaultConceptRadio.requestFocus();
    }

    /**
     * Presets the dialog for a concept and returns showDialog's result. The concept is selected
     * and the accumulable list is built before the item listener is added, so that initial
     * selection does not trigger a second rebuild. The defaults are then forced: default concept,
     * same date and the PUE option checked.
     */
    public boolean openForConcept(String concept) {
        initContent();
        this.customConceptField.setText(null);
        this.conceptCombo.setSelectedItem(concept);
        refreshAccumulableCombo();
        // Tries the Acumulable entry as the default accumulation choice.
        this.accumulateCombo.setSelectedItem("Acumulable" );
        this.conceptCombo.addItemListener(e -> refreshAccumulableCombo() );
        this.useDefaultConceptRadio.addActionListener(e -> updateConceptFieldState() );
        this.useCustomConceptRadio.addActionListener(e -> updateConceptFieldState() );
        this.sameDateRadio.addActionListener(e -> updateDateFieldState() );
        this.customDateRadio.addActionListener(e -> updateDateFieldState() );
        // setSelected on a radio button does not fire its ActionListener, so the two update calls
        // below apply the initial field states explicitly.
        this.useDefaultConceptRadio.setSelected(true);
        this.sameDateRadio.setSelected(true);
        this.cfdiPueCheck.setSelected(true);
        updateConceptFieldState();
        updateDateFieldState();
        return showDialog();
    }

    public boolean isUsingDefaultConcept() {
        return this.useDefaultConceptRadio.isSelected();
    }

    /**
     * Returns an empty string rather than null when blank, which is what onAccept tests with
     * isEmpty.
     */
    public String getCustomConcept() {
        return this.customConceptField.getText().trim();
    }

    /**
     * Null for the blank first entry or whitespace text.
     */
    public String getConceptName() {
        return StringUtils.trimToNull((String) this.conceptCombo.getSelectedItem());
    }

    public String getAccumulableBy() {
        return StringUtils.trimToNull((String) this.accumulateCombo.getSelectedItem());
    }

    public boolean isUsingSameDate() {
        return this.sameDateRadio.isSelected();
    }

    public Date getPaymentDate() {
        return this.dateField.getDate();
    }

    public boolean isPueFormApplied() {
        return this.cfdiPueCheck.isSelected();
    }

    /**
     * Returned untrimmed; it is null only when nothing is selected, which onAccept rejects.
     */
    public String getPaymentForm() {
        return (String) this.paymentFormCombo.getSelectedItem();
    }

    public int getAccountId() {
        NamedObject item = (NamedObject) this.accountCombo.getSelectedItem();
        return item != null ? item.getId() : 0;
    }

    public String getComments() {
        return StringUtils.trimToNull(this.commentsField.getText());
    }

    /**
     * Throws at the first missing requirement, in this order: custom concept text when not using
     * the default, a date when not using the same date, and a payment form. Nothing is stored
     * here; callers read the getters afterwards.
     */
    @Override
    public void onAccept() {
        if (!isUsingDefaultConcept() && this.getCustomConcept().isEmpty()) {
            throw new RuntimeException("El concepto es requerido");
        } else if (!this.isUsingSameDate() && this.dateField.getDate() == null) {
            throw new RuntimeException("La fecha de pago es requerida");
        } else if ((String) this.paymentFormCombo.getSelectedItem() == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
    }

    /**
     * Opens a BankAccountDialog on a fresh DTO with an empty client list and own set to false, so
     * ownership cannot be changed and the client picker stays disabled. On a true result, the
     * saved account is reloaded by the id that dialog reports, appended to the combo and selected.
     */
    final void addAccount() {
        List currencies = this.configService.getMonedas();
        BankAccountDialog dialog = new BankAccountDialog(this, this.configService, this.contextDao, Collections.EMPTY_LIST, currencies);
        dialog.setHeaderText("Agregar Cuenta del Contribuyente");
        if (dialog.openForAccount(new CuentaBancariaDto(), false)) {
            int accountId = dialog.getAccountId();
            // Reloads from the DataService rather than reusing the form values, so the combo shows
            // what was stored.
            CuentaBancariaDto account = this.accountDao.findOne(FilterBuilder.filterById(accountId));
            this.accountCombo.addItem(new NamedObject(account.getId(), account.getBancoNombre() + "/" + account.getCuenta(), account));
            this.accountCombo.setSelectedIndex(this.accountCombo.getItemCount() - 1);
        }
    }

    /**
     * Edits the account attached to the selected combo entry, then replaces that entry with a
     * reloaded copy at the same index so the list order and the selection stay put.
     */
    final void editAccount() {
        NamedObject item = (NamedObject) this.accountCombo.getSelectedItem();
        CuentaBancariaDto account = (CuentaBancariaDto) item.getObject();
        List currencies = this.configService.getMonedas();
        BankAccountDialog dialog = new BankAccountDialog(this, this.configService, this.contextDao, Collections.EMPTY_LIST, currencies);
        dialog.setHeaderText("Modificar Cuenta del Contribuyente");
        if (dialog.openForAccount(account, false)) {
            CuentaBancariaDto newAccount = this.accountDao.findOne(FilterBuilder.filterById(account.getId()));
            NamedObject no = new NamedObject(newAccount.getId(), newAccount.getBancoNombre() + "/" + newAccount.getCuenta(), newAccount);
            // Remove followed by insert at the same index swaps the entry without moving the
            // others.
            int idx = this.accountCombo.getSelectedIndex();
            this.accountCombo.removeItemAt(idx);
            this.accountCombo.insertItemAt(no, idx);
            this.accountCombo.setSelectedIndex(idx);
        }
    }
}
