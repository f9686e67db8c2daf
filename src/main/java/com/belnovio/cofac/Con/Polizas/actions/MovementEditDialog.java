/*
 * Dialog for entering or editing one accounting movement. The movement has an account picked from
 * a supplied list, one cargo or abono amount, a reference and a concept. setMovement builds the
 * form, fills it from an existing movement or clears it, and shows the dialog. After the dialog
 * returns, the getters give the typed values, trimmed. onConfirm accepts the form only with an
 * affectable account and exactly one nonzero amount.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AccountSelectorPanel;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class MovementEditDialog extends FormDialog {

    DataAccess service;
    CatalogoDao dataService;
    RecordService catalog;
    AccountSelectorPanel accountSelector;
    DecimalTextField cargoField;
    DecimalTextField abonoField;
    JTextField referenceField;
    JTextField conceptField;

    /**
     * The accounts the selector offers. setMovement also searches this list by id to restore the
     * account of an existing movement.
     */
    List<CuentaContableDto> accounts;

    /**
     * Differences supplied by the caller. They are used only to build the two amount fields in
     * createContent.
     */
    BigDecimal cargoDifference;
    BigDecimal abonoDifference;

    public MovementEditDialog(Window parent, DataAccess service, CatalogoDao dataService, RecordService catalog, List<CuentaContableDto> accounts
            , BigDecimal cargoDifference, BigDecimal abonoDifference) {
        super(parent);
        this.service = service;
        this.dataService = dataService;
        this.catalog = catalog;
        this.accounts = accounts;
        this.cargoDifference = cargoDifference;
        this.abonoDifference = abonoDifference;
    }

    @Override
    protected JComponent createContent() {

        accountSelector = new AccountSelectorPanel(service, dataService, catalog, accounts);
        // Each amount field receives NumericUtils.bgDel of the two differences, with the arguments
        // swapped between cargo and abono. The "*" hint labels next to the fields refer to this.
        cargoField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, NumericUtils.bgDel(abonoDifference, cargoDifference));
        abonoField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, NumericUtils.bgDel(cargoDifference, abonoDifference));
        referenceField = GuiUtils.createTextField();
        conceptField = GuiUtils.createTextField();

        cargoField.setValue(NumericUtils.ZERO);
        abonoField.setValue(NumericUtils.ZERO);

        // Columns are label, gap, amount field and a growing hint column. Fields sit on the odd
        // rows and gaps on the even rows, which is why row moves forward by 2 each time.
        FormLayout layout = new FormLayout("p, 3dlu, 120dlu, 260dlu:grow", "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 5dlu, p");

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints c = new CellConstraints();
        builder.setDefaultDialogBorder();
        int row = 1;

        builder.addLabel("Cuenta", c.xy(1, row));
        builder.add(accountSelector, c.xyw(1 + 2, row, 2, "f, f"));
        row += 2;

        builder.addLabel("Cargo", c.xy(1, row, "l, c"));
        builder.add(cargoField, c.xy(3, row));
        builder.addLabel("  (* para acompletar diferencia)", c.xy(4, row, "l, c"));
        row += 2;

        builder.addLabel("Abono", c.xy(1, row, "l, c"));
        builder.add(abonoField, c.xy(3, row));
        builder.addLabel("  (* para acompletar diferencia)", c.xy(4, row, "l, c"));
        row += 2;

        builder.addLabel("Referencia", c.xy(1, row));
        builder.add(referenceField, c.xyw(3, row, 2));
        row += 2;

        builder.addLabel("Concepto", c.xy(1, row));
        builder.add(conceptField, c.xyw(3, row, 2));
        row += 2;

        builder.add(createAcceptCancelPanel(), c.xyw(1, row, 4, "c, c"));

        // Enter moves through the fields in form order and ends on the accept button, so the whole
        // form can be filled from the keyboard.
        bindEnterNavigation(accountSelector.getSearchField(), cargoField);
        bindEnterNavigation(cargoField, abonoField);
        bindEnterNavigation(abonoField, referenceField);
        bindEnterNavigation(referenceField, conceptField);
        bindEnterNavigation(conceptField, getAcceptButton());

        return builder.getPanel();
    }

    /**
     * buildLayout runs before any field is used. The fields themselves are created in
     * createContent.
     */
    public boolean setMovement(PolizaMovimientoDto gdo) {
        buildLayout();

        if (gdo != null) {

            CuentaContableDto account = null;
            // The account is matched by id against the supplied list. If nothing matches, account
            // stays null and the selector is cleared.
            for (CuentaContableDto cuenta : accounts) {
                if (cuenta.getId() == gdo.getCuentaContableId()) {
                    account = cuenta;
                    break;
                }
            }

            accountSelector.setAccount(account);
            cargoField.setValue(gdo.getCargo());
            abonoField.setValue(gdo.getAbono());
            referenceField.setText(gdo.getReferencia());
            conceptField.setText(gdo.getConcepto());

        } else {

            accountSelector.setAccount(null);
            cargoField.setValue(NumericUtils.ZERO);
            abonoField.setValue(NumericUtils.ZERO);
            referenceField.setText(null);
            conceptField.setText(null);

        }

        // Focus is placed in the account search before the dialog shows. The boolean from
        // showDialog is returned to the caller.
        accountSelector.getSearchField().requestFocus();
        return showDialog();
    }

    public CuentaContableDto getAccount() {
        return accountSelector.getSelectedAccount();
    }

    public BigDecimal getCargo() {
        // Amounts pass through NumericUtils.safeBg. The text getters below use trimToEmpty, so
        // null or blank text becomes an empty string.
        return NumericUtils.safeBg(cargoField.getValue());
    }

    public BigDecimal getAbono() {
        return NumericUtils.safeBg(abonoField.getValue());
    }

    public String getReference() {
        return StringUtils.trimToEmpty(referenceField.getText());
    }

    public String getConcept() {
        return StringUtils.trimToEmpty(conceptField.getText());
    }

    @Override
    protected void onConfirm() {
        // Checks run in order: account chosen, account affectable, then amounts. The first failing
        // check throws its message.
        if (getAccount() == null)
            throw new RuntimeException("Seleccione una cuenta v\u00e1lida");
        if (!getAccount().isAfectable())
            throw new RuntimeException("La cuenta seleccionada no es afectable");

        BigDecimal cargo = getCargo();
        BigDecimal abono = getAbono();
        // Exactly one amount must be nonzero. Cargo 0 with abono 0 is rejected, and so is 100 with
        // 50; 100 with 0 passes.
        if (NumericUtils.eqZero(cargo) && NumericUtils.eqZero(abono))
            throw new RuntimeException("El cargo y el abono no pueden ser ambos cero");
        if (!NumericUtils.eqZero(cargo) && !NumericUtils.eqZero(abono))
            throw new RuntimeException("El cargo y el abono no pueden ambos tener cantidad, capture uno solo");
    }

}
