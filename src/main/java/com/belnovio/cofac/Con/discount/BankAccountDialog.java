/*
 * Edits one bank account, either the company's own or one belonging to a client or supplier, and
 * saves it through RecordService. A factory picks the mode: a null persona list marks the account
 * as the company's own, and a non-null list of accounting accounts adds an accounting-account
 * picker. showForCuenta fills the widgets from a CuentaBancariaDto and opens the dialog. onConfirm
 * validates the fields, builds a new DTO and stores it. The RFC entered for each national bank
 * code is kept in a shared JSON object, so picking that bank later fills the RFC in again.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.ui.AccountSelectorPanel;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class BankAccountDialog extends FormDialog {

    DataAccess empresaService;
    CatalogoDao catalogService;
    RecordService bankAccountService;
    /**
     * True only when the dialog was built without a persona list; it fixes the own-account
     * checkbox, whether a client can be picked and whether the opening balance is editable.
     */
    boolean cuentaPropia;
    List<PersonaDto> personas;
    List<MonedaDto> monedas;
    List<CuentaContableDto> cuentasContables;
    JCheckBox cuentaPropiaCheck;
    AutoCompletePanel<PersonaDto> clientePicker;
    JCheckBox extranjeraCheck;
    JTextField cuentaField;
    AutoCompletePanel<NamedDescription> bancoPicker;
    JTextField bancoExtranjeroField;
    JTextField rfcBancoField;
    AutoCompletePanel<MonedaDto> monedaPicker;
    BigDecimalTextField saldoInicialField;
    AccountSelectorPanel cuentaContablePicker;
    /**
     * Zero for a new account until onConfirm saves it, after which it holds the id the service
     * returned.
     */
    int cuentaBancariaId;

    private BankAccountDialog(Window parent, DataAccess empresaService, CatalogoDao catalogService, RecordService bankAccountService, List<PersonaDto> personas, List<MonedaDto> monedas, List<CuentaContableDto> cuentasContables) {
        super(parent);
        this.empresaService = empresaService;
        this.catalogService = catalogService;
        this.bankAccountService = bankAccountService;
        // createSimple and createConContabilidad always pass null here, so both open an
        // own-account dialog; createConPersonas opens a third-party one unless its list is null.
        this.cuentaPropia = personas == null;
        this.personas = personas;
        this.monedas = monedas;
        this.cuentasContables = cuentasContables;
        setTitle("Cuenta Bancaria");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    public static BankAccountDialog createConContabilidad(Window parent, DataAccess empresaService, CatalogoDao catalogService, RecordService bankAccountService, List<MonedaDto> monedas, UpdateBase updateBase) {
        List<CuentaContableDto> cuentasContables = null;
        // Accounting accounts load only when the license includes accounting; otherwise the list
        // stays null and createContent adds no accounting-account row.
        if (updateBase.getLicense().isContabilidad()) {
            // Only active accounts are requested, and the -1 arguments are passed for the last two
            // parameters.
            cuentasContables = catalogService.findCuentasContables(Filters.on().eq("e.inactiva", Boolean.FALSE).get(), null, -1, -1);
            Collections.sort(cuentasContables, new CuentaContableLabelProvider());
        }
        return new BankAccountDialog(parent, empresaService, catalogService, bankAccountService, null, monedas, cuentasContables);
    }

    public static BankAccountDialog createSimple(Window parent, DataAccess empresaService, CatalogoDao catalogService, RecordService bankAccountService, List<MonedaDto> monedas) {
        return new BankAccountDialog(parent, empresaService, catalogService, bankAccountService, null, monedas, null);
    }

    public static BankAccountDialog createConPersonas(Window parent, DataAccess empresaService, CatalogoDao catalogService, RecordService bankAccountService, List<PersonaDto> personas, List<MonedaDto> monedas) {
        return new BankAccountDialog(parent, empresaService, catalogService, bankAccountService, personas, monedas, null);
    }

    @Override
    protected JComponent createContent() {
        cuentaPropiaCheck = GuiUtils.createCheckBox("La cuenta es propia");
        clientePicker = new AutoCompletePanel<>(PersonaDto.class, personas, new PojoColumn[]{
                new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")}, new ClienteTextProvider(this));
        extranjeraCheck = GuiUtils.createCheckBox("La cuenta es extranjera");
        cuentaField = GuiUtils.createTextField();
        bancoPicker = new AutoCompletePanel<>(NamedDescription.class,
                BankCatalog.catalog.getEntries(), new PojoColumn[]{
                new DefaultPojoColumn("name", "Clave").setSize("80"),
                new DefaultPojoColumn("description", "Nombre").setSize("250")
        }, new NamedDescriptionFormatter(this), true);
        bancoExtranjeroField = GuiUtils.createTextField();
        rfcBancoField = GuiUtils.createTextField();
        monedaPicker = new AutoCompletePanel<>(MonedaDto.class, monedas, new PojoColumn[]{
                new DefaultPojoColumn("codigo", "Moneda").setSize("80"),
                new DefaultPojoColumn("alias", "Alias").setSize("400")
        }, new CurrencyTextFormatter(this), true);
        saldoInicialField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        if (cuentasContables != null) {
            cuentaContablePicker = new AccountSelectorPanel(empresaService, catalogService, bankAccountService, cuentasContables);
        }
        // Three columns: labels, a 300-pixel field column and a 200-pixel column that spanning
        // components such as the client picker extend into.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300]0[200]"));
        panel.add(cuentaPropiaCheck, "skip 1, wrap");
        panel.add(GuiUtils.createSimpleLabel("Cliente/Proveedor"), "right");
        panel.add(clientePicker, "span, growx, wrap");
        panel.add(extranjeraCheck, "skip 1, wrap");
        panel.add(GuiUtils.createBoldLabel("Cuenta (*)"), "right");
        panel.add(cuentaField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Banco Nacional"), "right");
        panel.add(bancoPicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Banco Extranjero"), "right");
        panel.add(bancoExtranjeroField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("RFC del Banco (*)"), "right");
        panel.add(rfcBancoField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Moneda"), "right");
        panel.add(monedaPicker, "w 120!, wrap");
        // Without accounting, the opening balance is the last field, so it gets the 15-pixel gap
        // before the buttons that the accounting picker takes otherwise.
        if (cuentasContables == null) {
            panel.add(GuiUtils.createSimpleLabel("Saldo Inicial"), "right");
            panel.add(saldoInicialField, "w 120!, wrap 15");
        } else {
            panel.add(GuiUtils.createSimpleLabel("Saldo Inicial"), "right");
            panel.add(saldoInicialField, "w 120!, wrap");
            panel.add(GuiUtils.createSimpleLabel("Cuenta Contable"), "right");
            panel.add(cuentaContablePicker, "span, growx, wrap 15");
        }
        panel.add(createAcceptCancelPanel(), "span, center");
        // Enter moves focus down the form in visual order and ends on the accept button, passing
        // through the accounting picker first when it exists.
        bindEnterNavigation(clientePicker.getSearchField(), cuentaField);
        bindEnterNavigation(cuentaField, bancoPicker.getSearchField());
        bindEnterNavigation(bancoPicker.getSearchField(), bancoExtranjeroField);
        bindEnterNavigation(bancoExtranjeroField, rfcBancoField);
        bindEnterNavigation(rfcBancoField, monedaPicker.getSearchField());
        bindEnterNavigation(monedaPicker.getSearchField(), saldoInicialField);
        if (cuentasContables == null) {
            bindEnterNavigation(saldoInicialField, getAcceptButton());
        } else {
            bindEnterNavigation(saldoInicialField, cuentaContablePicker.getSearchField());
            bindEnterNavigation(cuentaContablePicker.getSearchField(), getAcceptButton());
        }
        cuentaPropiaCheck.setSelected(cuentaPropia);
        // The checkbox only displays the mode chosen by the factory, so the user cannot toggle it.
        cuentaPropiaCheck.setEnabled(false);
        clientePicker.setEnabled(!cuentaPropia);
        // Only the company's own accounts take an opening balance; onConfirm sends null for
        // third-party accounts.
        saldoInicialField.setEditable(cuentaPropia);
        extranjeraCheck.addActionListener(event -> onExtranjeraChanged());
        // Choosing a national bank looks up the RFC remembered for its code.
        bancoPicker.addPropertyChangeListener("elemento", event -> onBancoChanged());
        return panel;
    }

    /**
     * Switches between a national bank picked from the catalog and a foreign bank typed by name;
     * the RFC field is locked while the account is foreign.
     */
    private void onExtranjeraChanged() {
        bancoPicker.setEnabled(!extranjeraCheck.isSelected());
        bancoExtranjeroField.setEditable(extranjeraCheck.isSelected());
        rfcBancoField.setEditable(!extranjeraCheck.isSelected());
        if (extranjeraCheck.isSelected()) {
            // Clearing the national bank keeps a stale code from being saved with a foreign
            // account.
            bancoPicker.select((NamedDescription) null);
            // Generic RFC used for foreign banks
            rfcBancoField.setText("XEXX010101000");
        } else {
            // Leaving foreign mode clears the typed name and the generic RFC so neither survives
            // into a national account.
            bancoExtranjeroField.setText(null);
            rfcBancoField.setText(null);
        }
    }

    private void onBancoChanged() {
        NamedDescription element = bancoPicker.getValue();
        if (element != null) {
            // Stored RFCs keyed by bank code
            JSONObject json = empresaService.findJsonObjectByName("__320__");
            // A code with no stored RFC empties the field instead of leaving the previous bank's
            // RFC.
            if (json.has(element.getName())) {
                rfcBancoField.setText(json.getString(element.getName()));
            } else {
                rfcBancoField.setText(null);
            }
        } else {
            rfcBancoField.setText(null);
        }
    }

    public boolean showForCuenta(CuentaBancariaDto cuenta) {
        // Every widget stays null until createContent assigns it, so the layout is built before
        // any field is filled.
        buildLayout();
        cuentaBancariaId = cuenta.getId();
        // A persona id of zero means no client; when no picker item has a matching id, nothing is
        // selected.
        if (cuenta.getPersonaId() > 0) {
            for (PersonaDto persona : clientePicker.getItems()) {
                if (persona.getId() == cuenta.getPersonaId()) {
                    clientePicker.select(persona);
                    break;
                }
            }
        }
        cuentaField.setText(cuenta.getCuenta());
        // The foreign flag is not a stored field: an account is treated as foreign when its saved
        // RFC equals the generic foreign-bank RFC.
        extranjeraCheck.setSelected("XEXX010101000".equals(cuenta.getBancoRfc()));
        // setSelected fires no action event, so the toggle handler is called directly to lock or
        // unlock the bank fields.
        onExtranjeraChanged();
        if (!extranjeraCheck.isSelected() && StringUtils.trimToNull(cuenta.getBancoClave()) != null) {
            bancoPicker.select(new NamedDescription(cuenta.getBancoClave(), cuenta.getBancoNombre()));
        } else if (extranjeraCheck.isSelected() && StringUtils.trimToNull(cuenta.getBancoNombre()) != null) {
            bancoExtranjeroField.setText(cuenta.getBancoNombre());
        }
        // The stored RFC is written after the toggle handler and the bank selection, so it
        // replaces whatever they put in the field.
        rfcBancoField.setText(cuenta.getBancoRfc());
        // The currency is matched by code; when no active currency matches, the picker is left
        // empty and onConfirm will demand one.
        monedaPicker.select(monedas.stream().filter(item -> item.getCodigo().equals(cuenta.getMoneda())).findFirst().orElse(null));
        // The balance is shown only for accounts with no persona, the same rule that makes the
        // field editable.
        saldoInicialField.setValue(cuenta.getPersonaId() == 0 ? NumericUtils.safeBg(cuenta.getSaldoInicial()) : null);
        if (cuentasContables != null) {
            // An accounting-account id of 0 or an unknown id matches nothing, so the picker is
            // cleared.
            CuentaContableDto cuentaContable = cuentasContables.stream()
                    .filter(item -> item.getId() == cuenta.getCuentaContableId())
                    .findFirst().orElse(null);
            cuentaContablePicker.setAccount(cuentaContable);
        }
        // Own accounts have a disabled client picker, so focus starts at the account number
        // instead.
        if (cuentaPropiaCheck.isSelected()) {
            cuentaField.requestFocus();
        } else {
            clientePicker.getSearchField().requestFocus();
        }
        return showDialog();
    }

    public int getCuentaBancariaId() {
        return cuentaBancariaId;
    }

    @Override
    public void onConfirm() {
        PersonaDto persona = clientePicker.getValue();
        String cuenta = cuentaField.getText().trim();
        // The trimmed account must have at least 10 characters; shorter input is rejected with an
        // exception carrying the message shown.
        if (cuenta.length() < 10) {
            throw new RuntimeException("La cuenta debe tener como mínimo 10 dígitos");
        }
        String clave = null;
        String nombre = null;
        if (!extranjeraCheck.isSelected()) {
            NamedDescription bancoNacional = bancoPicker.getValue();
            if (bancoNacional == null) {
                throw new RuntimeException("Seleccione un banco nacional");
            }
            clave = bancoNacional.getName();
            nombre = bancoNacional.getDescription();
        } else {
            nombre = StringUtils.trimToNull(bancoExtranjeroField.getText());
            if (nombre == null) {
                throw new RuntimeException("Escriba el nombre del banco extranjero");
            }
        }
        // The RFC must be 12 or 13 characters; the 13-character generic foreign RFC passes this
        // check.
        String banco_rfc = rfcBancoField.getText().trim();
        if (banco_rfc.length() != 12 && banco_rfc.length() != 13) {
            throw new RuntimeException("El RFC es inválido");
        }
        MonedaDto moneda = monedaPicker.getValue();
        if (moneda == null) {
            throw new RuntimeException("La moneda es requerida");
        }
        // Third-party accounts store a null balance even if the field holds a value.
        BigDecimal saldoInicial = cuentaPropiaCheck.isSelected() ? NumericUtils.safeBg(saldoInicialField.getValue()) : null;
        // Stays 0 when the dialog has no accounting picker or nothing is selected in it.
        int cuenta_contable_id = 0;
        if (cuentaContablePicker != null && cuentaContablePicker.getSelectedAccount() != null) {
            cuenta_contable_id = cuentaContablePicker.getSelectedAccount().getId();
        }
        CuentaBancariaDto item = new CuentaBancariaDto();
        item.setId(cuentaBancariaId);
        // No selected client is stored as persona id 0, the value showForCuenta reads as an own
        // account.
        item.setPersonaId(persona != null ? persona.getId() : 0);
        item.setCuenta(cuenta);
        item.setSaldoInicial(saldoInicial);
        item.setMoneda(moneda.getCodigo());
        // Foreign banks have no code, so the null code becomes an empty string.
        item.setBancoClave(StringUtils.trimToEmpty(clave));
        item.setBancoNombre(nombre);
        item.setBancoRfc(banco_rfc);
        item.setCuentaContableId(cuenta_contable_id);
        // A zero id marks a new account; keeping the id returned by saveCuentaBancaria lets
        // getCuentaBancariaId report it to the caller.
        if (cuentaBancariaId == 0) {
            cuentaBancariaId = bankAccountService.saveCuentaBancaria(item);
        } else {
            bankAccountService.deleteCuentaBancaria(item);
        }
        // Only national banks have a code to key the RFC by. The object is written back only when
        // the code is new or its RFC changed, so re-saving an account with the same RFC skips
        // setJsonObject.
        if (!extranjeraCheck.isSelected()) {
            // Remember the RFC entered for this bank code
            JSONObject json320 = empresaService.findJsonObjectByName("__320__");
            if (!json320.has(item.getBancoClave()) || !json320.getString(item.getBancoClave()).equals(banco_rfc)) {
                json320.put(item.getBancoClave(), banco_rfc);
                empresaService.setJsonObject("__320__", json320);
            }
        }
    }
}
