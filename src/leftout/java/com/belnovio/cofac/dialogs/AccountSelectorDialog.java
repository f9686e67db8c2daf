/*
 * Lets the user pick one accounting account (CuentaContableDto) from a supplied list through an
 * AccountChooserPanel, optionally starting from a preselected account. The three constructors
 * chain into the last one, which stores the services, the account list and two flags. showAll is
 * handed to the chooser panel when the content is built, and requireAfectable is checked in
 * validateSelection. Callers open the dialog with chooseAccount or showWithAccount, read the
 * boolean result, then call getSelectedAccount.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.accountpicker.AccountChooserPanel;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Permite seleccionar una cuenta contable.
 */
public class AccountSelectorDialog extends BaseDialog {

    ConfigService context;
    DataService dataStore;
    CrudFacade repository;

    List<CuentaContableDto> accounts;
    boolean showAll;
    boolean requireAfectable;
    AccountChooserPanel accountPanel;

    /**
     * Uses showAll = true and requireAfectable = true.
     */
    public AccountSelectorDialog(Window owner,
            ConfigService context,
            DataService service,
            CrudFacade repository,
            List<CuentaContableDto> cuentas) {
        this(owner, context, service, repository, cuentas, true, true);
    }

    /**
     * Keeps showAll = true, so only the afectable check can be set here.
     */
    public AccountSelectorDialog(Window owner,
            ConfigService context,
            DataService service,
            CrudFacade repository,
            List<CuentaContableDto> cuentas,
            boolean requireAfectable) {
        this(owner, context, service, repository, cuentas, true, requireAfectable);
    }
    
    public AccountSelectorDialog(Window owner,
            ConfigService context,
            DataService service,
            CrudFacade repository,
            List<CuentaContableDto> cuentas,
            boolean showAll,
            boolean requireAfectable) {
        super(owner);
        this.context = context;
        this.dataStore = service;
        this.repository = repository;
        this.accounts = cuentas;
        this.showAll = showAll;
        this.requireAfectable = requireAfectable;
        setTitle("Selector de Cuenta Contable");
        setHeader("Selector de Cuenta Contable");
        setDescription("Seleccione la cuenta contable");
    }

    @Override
    protected JComponent createContentPanel() {
        // The panel is created here and not in the constructor, so accountPanel stays null until
        // the content panel has been built. showWithAccount and getSelectedAccount depend on that
        // having happened.
        accountPanel = new AccountChooserPanel(context, dataStore, repository, accounts, showAll);
        // El panel de contenido contiene el panel de la cuenta y los botones
        JPanel panel = new JPanel(new MigLayout(
                "insets 10",
                "[][500!]"
        ));
        // The label column sizes to its content and the chooser column is fixed at 500 pixels. The
        // button bar spans both columns on the next row.
        panel.add(GuiUtils.createSimpleLabel( "Cuenta"));
        panel.add(accountPanel, "growx, wrap");
        panel.add(buildButtonBar(), "span, align center");
        return panel;
    }
    
    public boolean chooseAccount() {
        return showWithAccount( null);
    }

    /**
     * reset runs before the preselection so nothing left over from an earlier opening replaces it.
     * chooseAccount passes null here to open without a preset account.
     */
    public boolean showWithAccount(CuentaContableDto cuenta) {
        reset();
        accountPanel.setSelected(cuenta);
        accountPanel.getSearchField().requestFocus();
        return showDialog();
    }

    public CuentaContableDto getSelectedAccount() {
        return accountPanel.getSelected();
    }

    @Override
    public void validateSelection() {
        // Example: with requireAfectable false a non-afectable account passes. With the
        // five-argument constructor it is rejected with the second message. A missing selection is
        // always rejected first.
        CuentaContableDto c = getSelectedAccount();
        if( c == null ) {
            throw new RuntimeException("La cuenta es inválida");
        }
        if( requireAfectable && !c.isAfectable() ) {
            throw new RuntimeException("La cuenta seleccionada no es afectable");
        }
    }
}
