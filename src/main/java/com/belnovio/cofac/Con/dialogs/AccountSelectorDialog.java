/*
 * Wraps an AccountSelectorPanel in a form dialog for picking one accounting account. The
 * constructors only store the data sources, the account list and two flags. createContent builds
 * the panel from them, and showFor builds the layout, presets the account, focuses the search
 * field and shows the dialog. onConfirm then checks the selection. getSelectedAccount reads the
 * live panel, so showFor must have run first.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AccountSelectorPanel;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for choosing one accounting account, optionally requiring it to be afectable.
 */
public class AccountSelectorDialog extends FormDialog {

	DataAccess					accountsFinder;
	CatalogoDao				accountsFilter;
	RecordService					accountsService;
	List<CuentaContableDto>	accounts;
	/**
	 * Passed to the AccountSelectorPanel constructor. Both shorter constructors set it to true.
	 */
	boolean									allowAll;
	/**
	 * Checked only in onConfirm. The first constructor sets it to true, and the second takes it
	 * from the caller.
	 */
	boolean									requireAfectable;

	AccountSelectorPanel		selectorPanel;

	public AccountSelectorDialog(Window host, DataAccess accountsFinder, CatalogoDao accountsFilter, RecordService accountsService, List<CuentaContableDto> accounts) {
		// Defaults allowAll and requireAfectable to true.
		this(host, accountsFinder, accountsFilter, accountsService, accounts, true, true);
	}

	public AccountSelectorDialog(Window host, DataAccess accountsFinder, CatalogoDao accountsFilter, RecordService accountsService, List<CuentaContableDto> accounts, boolean requireAfectable) {
		this(host, accountsFinder, accountsFilter, accountsService, accounts, true, requireAfectable);
	}

	/**
	 * multipleRequired is stored as allowAll, and afectableRequired is stored as requireAfectable.
	 * Nothing else is derived from either flag.
	 */
	public AccountSelectorDialog(Window host, DataAccess accountsFinder, CatalogoDao accountsFilter, RecordService accountsService, List<CuentaContableDto> accounts, boolean multipleRequired, boolean afectableRequired) {
		super(host);

		this.accountsFinder = accountsFinder;
		this.accountsFilter = accountsFilter;
		this.accountsService = accountsService;
		this.accounts = accounts;
		this.allowAll = multipleRequired;
		this.requireAfectable = afectableRequired;

		setTitle("Selector de Cuenta Contable");
		setFormTitle("Selector de Cuenta Contable");
		setFormDescription("Seleccione la cuenta contable");
	}

	@Override
	protected JComponent createContent() {

		// Built from the fields set in the constructor.
		selectorPanel = new AccountSelectorPanel(accountsFinder, accountsFilter, accountsService, accounts, allowAll);

		// A label column, then a fixed 500-wide column for the selector.
		JPanel upperPanel = new JPanel(new MigLayout("insets 10", "[][500!]"));

		upperPanel.add(GuiUtils.createSimpleLabel("Cuenta"));
		upperPanel.add(selectorPanel, "growx, wrap");

		// Agregar acciones
		upperPanel.add(createAcceptCancelPanel(), "span, align center");

		return upperPanel;
	}

	/**
	 * Same as showFor(null): no account is preselected, and the result of showDialog is returned.
	 */
	public boolean showAccountSelector() {
		return showFor(null);
	}

	/**
	 * A null account starts with no preselection.
	 */
	public boolean showFor(CuentaContableDto account) {

		// buildLayout must run first, since it creates selectorPanel.
		buildLayout();
		selectorPanel.setAccount(account);
		selectorPanel.getSearchField().requestFocus();

		return showDialog();
	}

	/**
	 * Reads the panel's current choice, so after the dialog closes it reflects whatever was last
	 * selected.
	 */
	public CuentaContableDto getSelectedAccount() {
		return selectorPanel.getSelectedAccount();
	}

	@Override
	public void onConfirm() {
		CuentaContableDto account = getSelectedAccount();

		// A missing account is always rejected. A non-afectable one is rejected only when
		// requireAfectable is set.
		if (account == null) {
			throw new RuntimeException("La cuenta es inválida");
		}

		if (requireAfectable && !account.isAfectable()) {
			throw new RuntimeException("La cuenta seleccionada no es afectable");
		}
	}
}
