/*
 * Edits one bank account record in a modal form. openForAccount loads a CuentaBancariaDto into the
 * widgets built by buildContent and returns showDialog's result; onAccept validates the widgets
 * and passes a rebuilt DTO to the CrudFacade. Two checkboxes drive field state. The own-account
 * box trades the client picker for an editable initial balance, and the foreign-account box trades
 * the national bank picker for a free-text bank name and a fixed RFC. RFCs entered for national
 * banks are kept in a JSON config keyed by bank key, which fillBankRfc reads back. The widget
 * fields stay null until buildContent runs, which is why openForAccount calls initContent first.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.payroll.catalog.CatalogSource;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.cobro.dialog.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class BankAccountDialog extends BaseDialog {

    ConfigService configService;
    CrudFacade bankDao;
    List<PersonaDto> clients;
    List <MonedaDto> currencies;
    JCheckBox ownAccountCheck;
    EntityChooserPanel<PersonaDto> clientPicker;
    JCheckBox foreignAccountCheck;
    JTextField accountNumberField;
    EntityChooserPanel<NamedDescription> bankPicker;
    JTextField foreignBankField;
    JTextField bankRfcField;
    EntityChooserPanel<MonedaDto> currencyPicker;
    BigDecimalTextField initialBalanceField;
    /**
     * Id of the account being edited. Zero marks a new account, and onAccept replaces it with the
     * id returned by saveCuentaBancaria so getAccountId can report it after a save.
     */
    int accountId;

    /**
     * Only stores collaborators and texts; the lists are kept by reference and feed the client and
     * currency pickers once buildContent runs.
     */
    public BankAccountDialog(Window anchorWindow, ConfigService configService, CrudFacade bankDao, List<PersonaDto> clients,List<MonedaDto> currencies) {
        super(anchorWindow);
        this.configService = configService;
        this.bankDao = bankDao;
        this.clients = clients;
        this.currencies = currencies;
        this.setTitle("Cuenta Bancaria");
        setFooterText("Los campos con asterisco (*) son obligatorios");
    }

    /**
     * Creates every widget and lays them out in a MigLayout with a label column, a 300 px column
     * and a 200 px column. It chains focus from the client picker through the balance to the
     * accept button, then wires both checkboxes and the bank picker's property listener.
     */
    @Override
    protected JComponent buildContent() {
        this.ownAccountCheck = GuiUtils.createCheckBox("La cuenta es propia");
        this.clientPicker = new EntityChooserPanel<>(PersonaDto.class, this.clients,
                new PojoColumn[]{new DefaultPojoColumn("rfc", "RFC").setSize("100"), (new DefaultPojoColumn("nombre", "Nombre")).setSize("500")},
                new StampTask(this));
        this.foreignAccountCheck = GuiUtils.createCheckBox("La cuenta es extranjera");
        this.accountNumberField = GuiUtils.createTextField();
        // The bank catalog's NamedDescription name is shown as the key and its description as the
        // bank name; onAccept stores these two as BancoClave and BancoNombre.
        this.bankPicker = new EntityChooserPanel<>(NamedDescription.class, CatalogSource.BancoCatalog.getBancos(),
                new PojoColumn[]{new DefaultPojoColumn("name", "Clave").setSize("80"), (new DefaultPojoColumn("description", "Nombre")).setSize("250")},
                new LiquidationMailTask(this), true);
        this.foreignBankField = GuiUtils.createTextField();
        this.bankRfcField = GuiUtils.createTextField();
        this.currencyPicker = new EntityChooserPanel<>(MonedaDto.class, this.currencies,
                new PojoColumn[]{new DefaultPojoColumn("codigo", "Moneda").setSize("80"), (new DefaultPojoColumn("alias", "Alias")).setSize("400")},
                new CancelTask(this), true);
        this.initialBalanceField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[]5[300]0[200]"));
        contentPanel.add(this.ownAccountCheck, "skip 1, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Cliente/Proveedor"), "right");
        contentPanel.add(this.clientPicker, "span, growx, wrap");
        contentPanel.add(this.foreignAccountCheck, "skip 1, wrap");
        contentPanel.add(GuiUtils.createBoldLabel("Cuenta (*)"), "right");
        contentPanel.add(this.accountNumberField, "growx, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Banco Nacional"), "right");
        contentPanel.add(this.bankPicker, "growx, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Banco Extranjero"), "right");
        contentPanel.add(this.foreignBankField, "growx, wrap");
        contentPanel.add(GuiUtils.createBoldLabel("RFC del Banco (*)"), "right");
        contentPanel.add(this.bankRfcField, "growx, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Moneda"), "right");
        contentPanel.add(this.currencyPicker, "w 120!, wrap");
        contentPanel.add(GuiUtils.createSimpleLabel("Saldo Inicial"), "right");
        contentPanel.add(this.initialBalanceField, "w 120!, wrap 15");
        contentPanel.add(this.createButtonBar(), "span, center");
        // Only the text inputs and pickers are in this linkFocus chain; neither checkbox is part
        // of it.
        this.linkFocus(this.clientPicker.getFocusComponent(), this.accountNumberField);
        this.linkFocus(this.accountNumberField, this.bankPicker.getFocusComponent());
        this.linkFocus(this.bankPicker.getFocusComponent(), this.foreignBankField);
        this.linkFocus(this.foreignBankField, this.bankRfcField);
        this.linkFocus(this.bankRfcField, this.currencyPicker.getFocusComponent());
        this.linkFocus(this.currencyPicker.getFocusComponent(), this.initialBalanceField);
        this.linkFocus(this.initialBalanceField, this.getAcceptButton());
        this.ownAccountCheck.addActionListener((e) -> {
            this.updateOwnAccountState();
        });
        this.foreignAccountCheck.addActionListener((e) -> {
            this.updateForeignState();
        });
        // Listens only to the picker's elemento property, so other property changes on the picker
        // are not handled here.
        this.bankPicker.addPropertyChangeListener("elemento", new BankChangeListener(this));
        return contentPanel;
    }

    /**
     * Own account means no client, so the picker is disabled and the balance becomes editable,
     * starting at zero. Turning it off blanks the balance, which onAccept then saves as null. Both
     * branches clear the client, so toggling the box always drops a previous client selection.
     */
    private void updateOwnAccountState() {
        this.clientPicker.setEnabled(!this.ownAccountCheck.isSelected());
        this.initialBalanceField.setEditable(this.ownAccountCheck.isSelected());
        if (this.ownAccountCheck.isSelected()) {
            this.clientPicker.select((PersonaDto) null);
            this.initialBalanceField.setValue(NumericUtils.ZERO);
        } else {
            this.clientPicker.select((PersonaDto) null);
            this.initialBalanceField.setValue(null);
        }
    }

    /**
     * Foreign accounts swap the national bank picker for free text and lock the RFC to the generic
     * value; national accounts reverse this and blank both the foreign name and the RFC. The
     * picker is cleared only when switching to foreign, and the foreign name only when switching
     * back.
     */
    private void updateForeignState() {
        this.bankPicker.setEnabled(!this.foreignAccountCheck.isSelected());
        this.foreignBankField.setEditable(this.foreignAccountCheck.isSelected());
        this.bankRfcField.setEditable(!this.foreignAccountCheck.isSelected());
        if (this.foreignAccountCheck.isSelected()) {
            this.bankPicker.select((NamedDescription) null);
            // Generic RFC used for foreign entities
            this.bankRfcField.setText("XEXX010101000");
        } else {
            this.foreignBankField.setText(null);
            this.bankRfcField.setText(null);
        }
    }

    /**
     * Looks up the selected bank's key in the same JSON config that onAccept writes to. A bank
     * with no stored RFC, or no bank at all, empties the RFC field instead of leaving the previous
     * bank's RFC behind.
     */
    final void fillBankRfc() {
        NamedDescription item = this.bankPicker.getSelected();
        if (item != null) {
            // Stored mapping of bank key to bank RFC
            JSONObject config = this.configService.getJsonConfig("__320__");
            if (config.has(item.getName())) {
                this.bankRfcField.setText(config.getString(item.getName()));
            } else {
                this.bankRfcField.setText(null);
            }
        } else {
            this.bankRfcField.setText(null);
        }

    }

    /**
     * Loads the account and shows the dialog, returning showDialog's result. Order matters here:
     * each update*State call wipes fields, so the stored values are written after it. With own
     * false, the checkbox is locked and the client picker is disabled, so neither ownership nor
     * client can change.
     */
    public boolean openForAccount(CuentaBancariaDto account, boolean own) {
        this.initContent();
        this.accountId = account.getId();
        // A personaId of 0 means an own account. updateOwnAccountState then sets a zero balance,
        // which the stored balance replaces further down.
        this.ownAccountCheck.setSelected(account.getPersonaId() == 0);
        this.updateOwnAccountState();
        this.ownAccountCheck.setEnabled(own);
        if (!own) {
            this.clientPicker.setEnabled(own);
        }

        // Linear search of the picker's items by id. If nothing matches, the picker stays empty,
        // and onAccept would then save personaId 0.
        if (account.getPersonaId() > 0) {
            Iterator iterator = this.clientPicker.getItems().iterator();

            while(iterator.hasNext()) {
                PersonaDto client = (PersonaDto)iterator.next();
                if (client.getId() == account.getPersonaId()) {
                    this.clientPicker.select(client);
                    break;
                }
            }
        }

        this.accountNumberField.setText(account.getCuenta());
        // The generic RFC is the only marker of a foreign account, so foreignness is derived from
        // the stored RFC rather than from a separate flag.
        this.foreignAccountCheck.setSelected("XEXX010101000".equals(account.getBancoRfc()));
        this.updateForeignState();
        // A national bank is rebuilt from the stored key and name instead of being looked up in
        // the catalog; a blank key leaves the picker empty.
        if (!this.foreignAccountCheck.isSelected() && StringUtils.trimToNull(account.getBancoClave()) != null) {
            this.bankPicker.select(new NamedDescription(account.getBancoClave(), account.getBancoNombre()));
        } else if (this.foreignAccountCheck.isSelected() && StringUtils.trimToNull(account.getBancoNombre()) != null) {
            this.foreignBankField.setText(account.getBancoNombre());
        }

        // Set after updateForeignState, which blanks the RFC for national accounts.
        this.bankRfcField.setText(account.getBancoRfc());
        // A null account currency, or a code that matches no listed currency, leaves the picker
        // empty, and onAccept rejects that.
        this.currencyPicker.select(this.currencies.stream().filter((m) -> {
            return m.getCodigo().equals(account.getMoneda());
        }).findFirst().orElse(null));
        // A balance is shown only for own accounts, matching what onAccept saves.
        this.initialBalanceField.setValue(account.getPersonaId() == 0 ? NumericUtils.safeBg(account.getSaldoInicial()) : null);
        if (this.ownAccountCheck.isSelected()) {
            this.accountNumberField.requestFocus();
        } else {
            this.clientPicker.getFocusComponent().requestFocus();
        }

        return this.showDialog();
    }

    public int getAccountId() {
        return this.accountId;
    }

    /**
     * Validates in a fixed order and throws a RuntimeException carrying a user message at the
     * first failure. The checks are: account number, then national bank or foreign bank name, then
     * RFC length, then currency. Only after all of them pass does it build the DTO, hand it to the
     * facade and, for national banks, store the RFC under the bank key.
     */
    @Override
    public void onAccept() {
        PersonaDto person = this.clientPicker.getSelected();

        String accountNumber = this.accountNumberField.getText().trim();
        // Counts characters, not digits: " 12345-6789 " trims to 10 characters and passes.
        if (accountNumber.length() < 10) {
            throw new RuntimeException("La cuenta debe tener como mínimo 10 dígitos");
        } else {
            String bankLiquidacionId = null;
            String bankName = null;
            if (!this.foreignAccountCheck.isSelected()) {
                NamedDescription selectedBank = this.bankPicker.getSelected();
                if (selectedBank != null) {
                    bankLiquidacionId = selectedBank.getName();
                    bankName = selectedBank.getDescription();
                } else {
                    throw new RuntimeException("Seleccione un banco nacional");
                }
            } else {
                bankName = StringUtils.trimToNull(this.foreignBankField.getText());
                if (bankName == null) {
                    throw new RuntimeException("Escriba el nombre del banco extranjero");
                }
            }

            String bankRfc = this.bankRfcField.getText().trim();
            // Only the length is checked, so any 12- or 13-character text passes, including the
            // 13-character generic foreign RFC.
            if (bankRfc.length() != 12 && bankRfc.length() != 13) {
                throw new RuntimeException("El RFC es inválido");
            } else {
                MonedaDto currency = this.currencyPicker.getSelected();
                if (currency == null) {
                    throw new RuntimeException("La moneda es requerida");
                } else {
                    // Non-own accounts save a null balance even if the field still shows a number.
                    BigDecimal initialBalance = this.ownAccountCheck.isSelected() ? NumericUtils.safeBg((BigDecimal)this.initialBalanceField.getValue()) : null;
                    CuentaBancariaDto account = new CuentaBancariaDto();
                    account.setId(this.accountId);
                    // With no client selected, personaId becomes 0, which openForAccount later
                    // reads back as an own account.
                    account.setPersonaId(person != null ? person.getId() : 0);
                    account.setCuenta(accountNumber);
                    account.setSaldoInicial(initialBalance);
                    account.setMoneda(currency.getCodigo());
                    // Foreign accounts have no bank key, so the key is stored as an empty string
                    // rather than null.
                    account.setBancoClave(StringUtils.trimToEmpty(bankLiquidacionId));
                    account.setBancoNombre(bankName);
                    account.setBancoRfc(bankRfc);
                    // A zero id is treated as new, and the returned id is kept so callers such as
                    // addAccount can reload the saved row.
                    if (this.accountId == 0) {
                        this.accountId = this.bankDao.saveCuentaBancaria(account);
                    } else {
                        this.bankDao.deleteCuentaBancaria(account);
                    }

                    // Remember the RFC entered for this national bank
                    if (!this.foreignAccountCheck.isSelected()) {
                        // Re-reads the config and adds or overwrites the entry for this bank key,
                        // writing only when the stored RFC is missing or differs, so an unchanged
                        // RFC causes no save.
                        JSONObject config = this.configService.getJsonConfig("__320__");
                        if (!config.has(account.getBancoClave()) || !config.getString(account.getBancoClave()).equals(bankRfc)) {
                            config.put(account.getBancoClave(), bankRfc);
                            this.configService.saveJsonConfig("__320__", config);
                        }
                    }

                }
            }
        }
    }
}
