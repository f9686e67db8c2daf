/*
 * Lets the user pick one ledger account for clients and one for suppliers. The constructor stores
 * the catalog source. createContent loads the accounts sorted by e.cuenta and builds two selector
 * panels over that same list. showForm builds the layout, clears both selections and shows the
 * dialog. Callers then read the choices with getClientAccount and getSupplierAccount, and
 * onConfirm rejects a chosen account that is not afectable while still allowing either side to
 * stay empty.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.ui.AccountSelectorPanel;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.text.ParseException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Diálogo para establecer las cuentas contables que se usarán para clientes y para proveedores
 * 
 */
public class AccountsConfigDialog extends FormDialog {
	/**
	 * Source of the account list and of the mask value looked up in createContent.
	 */
	CatalogoDao	 	 	accountsSource;
	AccountSelectorPanel clientAccountPicker;
	AccountSelectorPanel supplierAccountPicker;
	
	public AccountsConfigDialog(Window parent, CatalogoDao accountsSource) {
		super(parent);
		this.accountsSource = accountsSource;
		
		setTitle("Cuentas Contables");
		setFormTitle("Cuentas Contables");
		setFormDescription("Indique las cuentas contables para clientes y proveedores");
	}

	
	@Override
	protected JComponent createContent() {
		// Loads the accounts ordered ascending by e.cuenta; both pickers are built over this one
		// list.
		List<CuentaContableDto> accounts = accountsSource.findCuentasContables(null, CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
		String mask = StringUtils.trimToNull(accountsSource.nombrePorClave("__030__"));
		
		JFormattedTextField cliAccountField = new JFormattedTextField();
		JFormattedTextField proAccountField = new JFormattedTextField();
		
		// trimToNull turns a blank lookup result into null, so a blank value skips formatter setup
		// altogether.
		if(mask != null) {
			try {
				MaskFormatter accountFormatter = new MaskFormatter(mask);
				accountFormatter.setPlaceholderCharacter('0');
				
				// A second formatter instance is needed because a Swing formatter can be installed
				// on only one formatted text field at a time.
				MaskFormatter accountFormatterB = new MaskFormatter(mask);
				accountFormatterB.setPlaceholderCharacter('0');
				
				cliAccountField.setFormatterFactory(new DefaultFormatterFactory(accountFormatter));
				proAccountField.setFormatterFactory(new DefaultFormatterFactory(accountFormatterB));
			}
			catch(ParseException pe) {
				// An unparseable mask aborts createContent with this exception, and the
				// ParseException is not attached as its cause.
				throw new RuntimeException("El formato o máscara no es válido");
			}
		}
		
		clientAccountPicker = new AccountSelectorPanel(null, null, null, accounts, false);
		supplierAccountPicker = new AccountSelectorPanel(null, null, null, accounts, false);
		
		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[][250!]"));
		
		mainPanel.add(GuiUtils.createSimpleLabel("Cuenta para Clientes"));
		mainPanel.add(clientAccountPicker, "growx, wrap");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Cuenta para Proveedores"));
		mainPanel.add(supplierAccountPicker, "growx, wrap");
		
		mainPanel.add(createAcceptCancelPanel(), "span, align center");
		
		return mainPanel;
	}

	public boolean showForm() {
		buildLayout();
		// The pickers are assigned only in createContent, so clearing them relies on the layout
		// step having run first. Every showing starts with no account chosen.
		clientAccountPicker.setAccount(null);
		supplierAccountPicker.setAccount(null);
		
		return showDialog();
	}

	public CuentaContableDto getClientAccount() {
		return clientAccountPicker.getSelectedAccount();
	}
	
	public CuentaContableDto getSupplierAccount() {
		return supplierAccountPicker.getSelectedAccount();
	}
	
	@Override
	public void onConfirm() {
		CuentaContableDto cuenta = getClientAccount();
		
		// A null account passes this check. The client side is checked first, so if both accounts
		// are invalid only the client message is raised.
		if(cuenta != null && !cuenta.isAfectable())
			throw new RuntimeException("La cuenta seleccionada para clientes no es afectable");
		
		cuenta = getSupplierAccount();
		
		if(cuenta != null && !cuenta.isAfectable())
			throw new RuntimeException("La cuenta seleccionada para proveedores no es afectable");
	}

}
