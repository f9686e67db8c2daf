/*
 * Captures a cheque payment and lets the user mark which comprobantes it covers. buildContent
 * creates the widgets and the two combo listeners, so load must run after it. load fills the bank
 * and beneficiary combos from the caller's maps, restores a saved cheque or preselects lone
 * choices, reattaches the listeners, fills the table and shows the dialog. refreshOriginAccounts
 * and refreshRfcs refill the account and RFC combos from those maps for the selected bank or
 * beneficiary. The amount field follows the marked rows through updateTotal, and validateInput
 * checks the getters' values, throwing on the first missing one.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaComprobanteDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaPagoChequeDto;
import com.belnovio.cofac.ui.dialogs.BaseDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.sat.catalogs.bancos.BancoCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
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
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class ChequePaymentDialog extends BaseDialog {

    /**
     * Keys are bank claves. load turns each key into a catalog entry with
     * BancoCatalog.findByClave, and refreshOriginAccounts looks the accounts up again by that
     * entry's getName(), so the two must agree or the account combo stays empty.
     */
    Map<String, List<String>> accountsByBank;

    /**
     * Maps a beneficiary name to its RFCs. The sorted key set fills beneficiaryCombo, and
     * refreshRfcs reads it with the already trimmed selection, so a key with surrounding spaces is
     * never found.
     */
    Map<String, List<String>> rfcsByBeneficiary;

    JTextField numberField;

    JComboBox nationalBankCombo;

    JTextField foreignBankField;

    JComboBox originAccountCombo;

    JXDatePicker datePicker;

    JComboBox beneficiaryCombo;

    JComboBox rfcCombo;

    BigDecimalTextField amountField;

    /**
     * Rows are PolizaComprobanteDto, and both updateTotal and getSelectedIds read their
     * seleccionado flag.
     */
    PojoTable comprobantesTable;

    /**
     * Each load removes it at the start and adds it at the end, so there is exactly one
     * registration however often load runs; on the first load the removal finds nothing and does
     * nothing.
     */
    ActionListener bankListener;

    ActionListener beneficiaryListener;

    public ChequePaymentDialog(final Window parent) {
        super(parent);
        setTitle("Pago con Cheque");
        setHeaderTitle("Pago con Cheque");
        setHeaderMessage("Indique la información requerida");
    }

    /**
     * Lays the widgets out in a FormLayout grid. Columns 1, 3, 5 and 7 hold the label, field, bank
     * button and foreign bank field, and spare width goes to column 8. The form lines sit on the
     * odd rows 1 to 21, and the 150dlu:grow row 19 holds the comprobantes table, so extra height
     * goes to it.
     */
    @Override
    protected JComponent buildContent() {
        this.numberField = GuiUtils.createTextField();
        this.nationalBankCombo = GuiUtils.createAutocompletionComboBox();
        this.foreignBankField = GuiUtils.createTextField();
        this.originAccountCombo = GuiUtils.createEditableAutocompletableComboBox();
        this.datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        this.beneficiaryCombo = GuiUtils.createEditableAutocompletableComboBox();
        this.rfcCombo = GuiUtils.createEditableAutocompletableComboBox();
        this.amountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.comprobantesTable = new PojoTable(PolizaComprobanteDto.class, new PojoColumn[]{
                new DefaultPojoColumn("seleccionado", "Seleccionado", "Indica que el CFDI se va a relacionar con este pago"),
                new DefaultPojoColumn("personaNombre", "Nombre", "Nombre del Cliente, Proveedor o Empleado"),
                new DefaultPojoColumn("personaRfc", "RFC", "RFC del Cliente, Proveedor o Empleado"),
                new DefaultPojoColumn("fechaExpedicion", "Fecha Expedición", "Fecha de Expedición del Comprobante", FormatUtils.TimestampSatFormat),
                new DefaultPojoColumn("total", "Total", "Importe total del Comprobante", FormatUtils.MillionFormatSixDigits)
        }, false, true);
        this.comprobantesTable.setSortingType(PojoTable.SORTING_ENABLED);
        this.comprobantesTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        final JScrollPane comprobantesScrollPane = new JScrollPane(comprobantesTable);
        // Must follow the wrapping in the JScrollPane: only then is the table's parent the scroll
        // pane's viewport, whose background becomes white below the last row.
        this.comprobantesTable.getParent().setBackground(Color.white);
        this.comprobantesTable.getPreferredScrollableViewportSize().setSize(new Dimension(100, 50));
        final JPanel auxPanel = new JPanel(new MigLayout("insets 0"));
        auxPanel.add(GuiUtils.createButton(new SelectAllAction(this)));
        auxPanel.add(GuiUtils.createButton(new UnmarkAllAction(this)), "gapleft 5");
        auxPanel.add(GuiUtils.createButton(new SelectCheckedAction(this)), "gapleft 5");
        final FormLayout layout = new FormLayout(
                "p, 2dlu, 120dlu, 1dlu, p, 5dlu, 180dlu, 5dlu:grow",
                "p, 2dlu, p, 2dlu, p, 2dlu, p, 2dlu, p, 2dlu, p, 2dlu, p, 5dlu, p, "
                        + "2dlu, p, 2dlu, 150dlu:grow, 5dlu, p"
        );
        final PanelBuilder pb = new PanelBuilder(layout);
        final CellConstraints cc = new CellConstraints();
        pb.setDefaultDialogBorder();
        pb.addLabel("No. de Cheque", cc.xy(1, 1));
        pb.add(numberField, cc.xy(3, 1));
        // The foreign bank label is in row 1 so that its field in row 3 lines up with the national
        // bank combo and its search button.
        pb.addLabel("Banco Emisor Extranjero", cc.xy(7, 1));
        pb.addLabel("Banco Emisor Nacional", cc.xy(1, 3));
        pb.add(nationalBankCombo, cc.xy(3, 3));
        pb.add(GuiUtils.createButton(new BankSelectAction(this)), cc.xy(5, 3));
        pb.add(foreignBankField, cc.xy(7, 3));
        pb.addLabel("Cuenta Origen", cc.xy(1, 5));
        pb.add(originAccountCombo, cc.xy(3, 5));
        pb.addLabel("Fecha", cc.xy(1, 7));
        pb.add(datePicker, cc.xy(3, 7));
        pb.addLabel("Beneficiario", cc.xy(1, 9));
        pb.add(beneficiaryCombo, cc.xy(3, 9));
        pb.addLabel("RFC", cc.xy(1, 11));
        pb.add(rfcCombo, cc.xy(3, 11));
        pb.addLabel("Monto", cc.xy(1, 13));
        pb.add(amountField, cc.xy(3, 13));
        pb.add(GuiUtils.createBoldSizedLabel("Marque los comprobantes que amparan éste pago", 20),
                cc.xyw(1, 15, 8, "l, c"));
        pb.add(auxPanel, cc.xyw(1, 17, 8, "l, c"));
        pb.add(comprobantesScrollPane, cc.xyw(1, 19, 8, "f, f"));
        pb.add(createButtonPanel(), cc.xyw(1, 21, 8, "c, c"));
        this.bankListener = new SelectRowsListener(this);
        this.beneficiaryListener = new UnmarkAllListener(this);
        return pb.getPanel();
    }

    /**
     * Rebuilds the origin account choices for the selected national bank. With no bank, or a bank
     * missing from accountsByBank, the combo is left empty. Otherwise all accounts are added, and
     * the first is selected only when it is the only one: 1 account selects it, while 3 accounts
     * leave the index at -1 so the user must choose.
     */
    final void refreshOriginAccounts() {
        final NamedDescription bank = getBancoNacional();
        this.originAccountCombo.removeAllItems();
        if (bank != null) {
            final List<String> accounts = this.accountsByBank.get(bank.getName());
            if (accounts != null) {
                for (final String account : accounts) {
                    this.originAccountCombo.addItem(account);
                }
                this.originAccountCombo.setSelectedIndex(accounts.size() == 1 ? 0 : -1);
            }
        }
    }

    /**
     * Same pattern as refreshOriginAccounts for the RFC combo, keyed by the trimmed beneficiary. A
     * beneficiary absent from rfcsByBeneficiary leaves the RFC list empty.
     */
    final void refreshRfcs() {
        final String benefactor = getBeneficiario();
        this.rfcCombo.removeAllItems();
        if (benefactor != null) {
            final List<String> rfcs = this.rfcsByBeneficiary.get(benefactor);
            if (rfcs != null) {
                for (final String rfc : rfcs) {
                    this.rfcCombo.addItem(rfc);
                }
                this.rfcCombo.setSelectedIndex(rfcs.size() == 1 ? 0 : -1);
            }
        }
    }

    /**
     * Sums total over the rows whose seleccionado is set and writes the result into amountField,
     * replacing whatever was there. For example, marked rows of 100 and 250.5 and an unmarked one
     * of 40 give 350.5, and no marked rows give zero.
     */
    private void updateTotal() {
        BigDecimal total = NumericUtils.ZERO;
        for (int r = 0; r < this.comprobantesTable.getRowCount(); r++) {
            final PolizaComprobanteDto row = (PolizaComprobanteDto) this.comprobantesTable.getPojoModel().getPojo(r);
            if (row.isSeleccionado()) {
                total = NumericUtils.bgAdd(total, row.getTotal());
            }
        }
        this.amountField.setValue(total);
    }

    /**
     * cheque may be null, which takes the branch that clears the fields and preselects lone
     * choices. The result is whatever showDialog returns, and the maps stay in fields for the
     * later cascading refreshes.
     */
    public boolean load(final PolizaPagoChequeDto cheque, final Map<String, List<String>> accountsByBank,
                        final Map<String, List<String>> rfcsByBeneficiary, final List<PolizaComprobanteDto> polizaComprobantes) {
        resetFields();
        this.accountsByBank = accountsByBank;
        this.rfcsByBeneficiary = rfcsByBeneficiary;
        // The combo listeners stay detached while the combos are being refilled
        this.nationalBankCombo.removeActionListener(bankListener);
        this.nationalBankCombo.removeAllItems();
        final List<NamedDescription> accountNames = new ArrayList<>();
        // Each key becomes its catalog entry, and the entries are ordered with BankComparator
        // before the combo is filled.
        for (final String name : accountsByBank.keySet()) {
            accountNames.add(BancoCatalog.findByClave(name));
        }
        Collections.sort(accountNames, new BankComparator(this));
        for (final NamedDescription nd : accountNames) {
            this.nationalBankCombo.addItem(nd);
        }
        this.beneficiaryCombo.removeActionListener(beneficiaryListener);
        this.beneficiaryCombo.removeAllItems();
        // Natural String order is case-sensitive, so names starting in uppercase sort before those
        // starting in lowercase.
        final List<String> rfcNames = rfcsByBeneficiary.keySet().stream().collect(Collectors.toList());
        Collections.sort(rfcNames);
        for (final String rfcName : rfcNames) {
            this.beneficiaryCombo.addItem(rfcName);
        }
        if (cheque != null) {
            this.numberField.setText(cheque.getNumero());
            // Looks for the cheque's bank among the map's banks by clave. A saved bank without an
            // accountsByBank entry is fetched from the catalog and appended so it can still be
            // selected.
            NamedDescription bankName = null;
            for (int i = 0; i < this.nationalBankCombo.getItemCount(); i++) {
                final NamedDescription option = (NamedDescription) this.nationalBankCombo.getItemAt(i);
                if (option.getName().equals(cheque.getClaveBancoEmisorNacional())) {
                    bankName = option;
                    break;
                }
            }
            if (bankName == null) {
                bankName = BancoCatalog.findByClave(cheque.getClaveBancoEmisorNacional());
                this.nationalBankCombo.addItem(bankName);
            }
            this.nationalBankCombo.setSelectedItem(bankName);
            // Neither refresh method runs in this branch, so the account and RFC lists are not
            // refilled from the maps; the saved values are only passed to setSelectedItem.
            this.originAccountCombo.setSelectedItem(cheque.getCuentaOrigen());
            this.foreignBankField.setText(cheque.getBancoEmisorExtranjero());
            this.datePicker.setDate(cheque.getFecha());
            this.beneficiaryCombo.setSelectedItem(cheque.getBeneficiario());
            this.rfcCombo.setSelectedItem(cheque.getRfc());
            // This saved monto does not last: updateTotal at the end of load replaces it with the
            // sum of the marked rows.
            this.amountField.setValue(cheque.getMonto());
        } else {
            this.numberField.setText(null);
            // Preselects only when there is exactly one bank or beneficiary. Index -1 leaves the
            // combo without a selection, and the refresh that follows then leaves the dependent
            // combo empty.
            this.nationalBankCombo.setSelectedIndex(accountNames.size() == 1 ? 0 : -1);
            refreshOriginAccounts();
            this.foreignBankField.setText(null);
            this.datePicker.setDate(null);
            this.beneficiaryCombo.setSelectedIndex(rfcNames.size() == 1 ? 0 : -1);
            refreshRfcs();
            this.amountField.setValue(null);
        }
        this.nationalBankCombo.addActionListener(bankListener);
        this.beneficiaryCombo.addActionListener(beneficiaryListener);
        this.comprobantesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(polizaComprobantes));
        updateTotal();
        return showDialog();
    }

    /**
     * Checks the fields in a fixed order and throws on the first failure. Blank text counts as
     * missing because the getters trim to null, the foreign bank is never checked, and the amount
     * must be above zero. With no row marked, the user must confirm, and any answer but OK marks
     * the dialog cancelled.
     */
    @Override
    protected void validateInput() {
        if (getNumero() == null) {
            throw new RuntimeException("El número del cheque es inválido");
        }
        if (getBancoNacional() == null) {
            throw new RuntimeException("El banco emisor nacional es inválido");
        }
        if (getCuentaOrigen() == null) {
            throw new RuntimeException("La cuenta origen es inválida");
        }
        if (getFecha() == null) {
            throw new RuntimeException("La fecha es inválida");
        }
        if (getBeneficiario() == null) {
            throw new RuntimeException("El beneficiario es inválido");
        }
        if (getRfc() == null) {
            throw new RuntimeException("El RFC es inválido");
        }
        if (!NumericUtils.gtZero(getMonto())) {
            throw new RuntimeException("El monto es inválido");
        }
        // With OK_CANCEL_OPTION a press of OK returns OK_OPTION, which has the same value as
        // YES_OPTION, so this comparison tests for OK. Cancel or closing the prompt sets the
        // cancelled flag.
        if (getSelectedIds().size() == 0 && JOptionPane.showConfirmDialog(this,
                "No seleccionó ningún comprobante que ampare el pago, ¿Continuar?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) {
            setCancelled(true);
        }
    }

    public String getNumero() {
        return StringUtils.trimToNull(this.numberField.getText());
    }

    public NamedDescription getBancoNacional() {
        return (NamedDescription) this.nationalBankCombo.getSelectedItem();
    }

    public String getCuentaOrigen() {
        return StringUtils.trimToNull((String) this.originAccountCombo.getSelectedItem());
    }

    /**
     * Unlike the other text getters, this returns an empty string rather than null.
     */
    public String getBancoExtranjero() {
        return StringUtils.trimToEmpty(this.foreignBankField.getText());
    }

    public Date getFecha() {
        return this.datePicker.getDate();
    }

    public String getBeneficiario() {
        return StringUtils.trimToNull((String) this.beneficiaryCombo.getSelectedItem());
    }

    public String getRfc() {
        return StringUtils.trimToNull((String) this.rfcCombo.getSelectedItem());
    }

    public BigDecimal getMonto() {
        return NumericUtils.safeBg((BigDecimal) this.amountField.getValue());
    }

    /**
     * Ids of the rows marked seleccionado, in row order; validateInput uses an empty result to
     * trigger its confirmation prompt.
     */
    public List<Integer> getSelectedIds() {
        final List<Integer> retValue = new ArrayList<>();
        for (int r = 0; r < this.comprobantesTable.getRowCount(); r++) {
            final PolizaComprobanteDto row = (PolizaComprobanteDto) this.comprobantesTable.getPojoModel().getPojo(r);
            if (row.isSeleccionado()) {
                retValue.add(row.getId());
            }
        }
        return retValue;
    }

    /**
     * Offers every bank in the SAT catalog, not only those in accountsByBank. A pick already in
     * the combo is selected in place; otherwise it is appended and selected, so picking the same
     * bank again adds it only once. When selectItem returns false nothing changes.
     */
    final void openBankSelector() {
        final PojoColumn[] cols = new PojoColumn[]{
                new DefaultPojoColumn("name", "Clave"),
                new DefaultPojoColumn("description", "Descripción")
        };
        final AccountSelectorDialog2<NamedDescription> selectorDlg = new AccountSelectorDialog2<>(this,
                BancoCatalog.getAll(), NamedDescription.class, cols);
        selectorDlg.setTitle("Selector de Banco");
        selectorDlg.setHeaderTitle("Selector de Banco");
        selectorDlg.setHeaderMessage("Indique el banco requerido");
        selectorDlg.resetFields();
        selectorDlg.setSize(500, 400);
        if (selectorDlg.selectItem()) {
            final NamedDescription selection = selectorDlg.getSelection();
            int id = -1;
            for (int i = 0; i < this.nationalBankCombo.getItemCount(); i++) {
                final NamedDescription option = (NamedDescription) this.nationalBankCombo.getItemAt(i);
                // Compares names rather than objects, so the same bank is found even when the
                // selector returns a different instance from the one load added.
                if (option != null && option.getName().equals(selection.getName())) {
                    id = i;
                    break;
                }
            }
            // Either path changes the selection of nationalBankCombo, which load has left with
            // bankListener attached.
            if (id > -1) {
                this.nationalBankCombo.setSelectedIndex(id);
                return;
            }
            this.nationalBankCombo.addItem(selection);
            this.nationalBankCombo.setSelectedItem(selection);
        }
    }

    /**
     * Marks every row, hands each changed row back to the model with updatePojo, then recomputes
     * the amount.
     */
    final void selectAll() {
        for (int r = 0; r < this.comprobantesTable.getRowCount(); r++) {
            final PolizaComprobanteDto row = (PolizaComprobanteDto) this.comprobantesTable.getPojoModel().getPojo(r);
            row.setSeleccionado(true);
            this.comprobantesTable.getPojoModel().updatePojo(row);
        }
        updateTotal();
    }

    /**
     * Mirror of selectAll that clears every mark, so the amount ends at zero.
     */
    final void deselectAll() {
        for (int r = 0; r < this.comprobantesTable.getRowCount(); r++) {
            final PolizaComprobanteDto row = (PolizaComprobanteDto) this.comprobantesTable.getPojoModel().getPojo(r);
            row.setSeleccionado(false);
            this.comprobantesTable.getPojoModel().updatePojo(row);
        }
        updateTotal();
    }

    /**
     * Marks only the rows highlighted in the table. Rows already marked stay marked, so this adds
     * to the marking instead of replacing it.
     */
    final void selectChecked() {
        for (final PolizaComprobanteDto row : (List<PolizaComprobanteDto>) (List) this.comprobantesTable.getSelectedPojos()) {
            row.setSeleccionado(true);
            this.comprobantesTable.getPojoModel().updatePojo(row);
        }
        updateTotal();
    }
}
