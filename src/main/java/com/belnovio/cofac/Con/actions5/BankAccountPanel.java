/*
 * A Swing panel that pages through bank accounts, covering the company's own accounts (rows with
 * no persona) and the accounts of clients and suppliers. The overrides supply the buttons, the
 * columns and the filter fields, and getFilters, countPojos and loadPojos answer each paged query.
 * While the onlyOwnAccounts checkbox is checked, getFilters narrows every query to rows without a
 * persona. Adding and editing go through BankAccountDialog. After a save, the row is read back by
 * id from the query service and placed in the table model. An accounting license adds a balance
 * capture button and two accounting columns.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.discount.BankAccountDialog;
import com.belnovio.cofac.Con.discount.SaldosCuentaBancariaDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class BankAccountPanel extends PojoPagedPanel<CuentaBancariaDto> {

	/**
	 * Checkbox that getFilters reads with no null check, so it must be created in
	 * createButtonPanel before the first query is built.
	 */
	JCheckBox onlyOwnAccounts;

	public BankAccountPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Cuentas Bancarias";
	}

	@Override
	public String getDescription() {
		return "Administra las cuentas bancarias del contribuyente, sus clientes y proveedores";
	}

	@Override
	protected String getAddDescription() {
		return "Agregar una nueva cuenta bancaria";
	}

	@Override
	public String getEditDescription() {
		return "Modificar información de la cuenta seleccionada";
	}

	@Override
	public String getDeleteDescription() {
		return "Eliminar la cuenta seleccionada";
	}

	@Override
	protected JPanel createButtonPanel(final JPanel searchPanel) {
		// The checkbox is created before anything else here because getFilters depends on it.
		this.onlyOwnAccounts = GuiUtils.createCheckBox("Solo Cuentas Propias");
		final JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddDropDownAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(this.onlyOwnAccounts, "aligny t");
		// The balance capture button appears only with an accounting license, matching the two
		// extra columns in createTable.
		if (this.getSession().getLicense().isContabilidad()) {
			panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
			panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CaptureBalanceAction(this))));
		}
		// An empty label takes the full remaining width, which pushes the filter toggle to the
		// right edge.
		panel.add(new JLabel(), "width 100%");
		panel.add(GuiUtils
				.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))));
		// The checkbox starts checked, so the first listing shows only own accounts. Each later
		// click calls the inherited reset(), and the next call to getFilters picks up the new
		// state.
		this.onlyOwnAccounts.setSelected(true);
		this.onlyOwnAccounts.addActionListener(evt -> this.reset());
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		final List<PojoColumn> columns = new ArrayList<>();
		columns.add(new DefaultPojoColumn("personaRfc", "RFC", "RFC del cliente/proveedor"));
		columns.add(new DefaultPojoColumn("personaNombre", "Propietario", "Propietario de la cuenta"));
		columns.add(new DefaultPojoColumn("cuenta", "Cuenta", "No de cuenta CLABE"));
		columns.add(new DefaultPojoColumn("bancoClave", "Clave", "Clave de la institución financiera"));
		columns.add(new DefaultPojoColumn("bancoNombre", "Nombre", "Nombre del banco (puede ser nacional o extranjero)"));
		columns.add(new DefaultPojoColumn("bancoRfc", "RFC Banco", "RFC de la institución financiera (puede ser nacional o extranjero)"));
		columns.add(new DefaultPojoColumn("moneda", "Moneda", "Moneda de la cuenta"));
		// The initial balance uses the shared MillionFormat renderer instead of the default one.
		columns.add(new DefaultPojoColumn("saldoInicial", "Saldo Inicial", "Saldo inicial solo para cuentas propias", CellRendererFactory.of(FormatUtils.MillionFormat)));
		// The column count depends on the license: eight columns normally, ten with accounting.
		if (this.getSession().getLicense().isContabilidad()) {
			columns.add(new DefaultPojoColumn("cuentaContable", "Cuenta Contable", "Cuenta Contable"));
			columns.add(new DefaultPojoColumn("cuentaContableNombre", "Nombre", "Nombre de la Cuenta Contable"));
		}
		return new PojoTable(CuentaBancariaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> filters = new ArrayList<>();
		// The aliases are query field names: per.nombre filters by owner name and e.cuenta filters
		// by account number.
		filters.add(new FilterPropertyWrapper("Propietario", new TextFilterProperty("per.nombre", this)));
		filters.add(new FilterPropertyWrapper("Cuenta", new TextFilterProperty("e.cuenta", this)));
		return filters;
	}

	@Override
	protected List<Filter> getFilters() {
		// The base list can be null. It is only replaced with a new list when a filter actually
		// has to be added.
		List<Filter> filters = super.getFilters();
		if (this.onlyOwnAccounts.isSelected()) {
			if (filters == null) {
				filters = new ArrayList<>();
			}
			// own accounts are the ones without a persona
			filters.add(FilterFactory.isNull("e.persona_id"));
		}
		// When the checkbox is unchecked, the base list is returned unchanged, and that includes a
		// null value.
		return filters;
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		return this.getQueryService().countCuentasBancarias(filters);
	}

	@Override
	protected List<CuentaBancariaDto> loadPojos(List<Filter> filters, List<Order> orders, int page, int pageSize) {
		// The query service takes pageSize before page, the reverse of this method's own
		// parameters.
		return this.getQueryService().findCuentasBancarias(filters, orders, pageSize, page);
	}

	/**
	 * Opens the accounting variant of the dialog on a blank DTO. If the save succeeds, the stored
	 * account is read back by its new id (for example, id 42 becomes the filter e.id = 42),
	 * inserted into the model, and the view is refreshed.
	 */
	final void addOwnAccount() {
		final List bancos = this.getCompanyService().listMonedas();
		BankAccountDialog dialog = BankAccountDialog.createConContabilidad(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getRecordService(), bancos, this.getUpdateBase());
		dialog.setFormTitle("Agregar Cuenta del Contribuyente");
		if (dialog.showForCuenta(new CuentaBancariaDto())) {
			final int id = dialog.getCuentaBancariaId();
			final CuentaBancariaDto cuenta = this.getQueryService().findCuentaBancaria(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
			this.getTable().getPojoModel().insertPojo(cuenta);
			this.refresh();
		}
	}

	/**
	 * Like addOwnAccount, but the dialog gets every persona sorted by name, fetched with -1 for
	 * both paging arguments, so the user can pick the owner.
	 */
	final void addClientSupplierAccount() {
		final List<PersonaDto> personas = this.getQueryService().findPersonas(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		final List bancos = this.getCompanyService().listMonedas();
		BankAccountDialog dialog = BankAccountDialog.createConPersonas(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getRecordService(), personas, bancos);
		dialog.setFormTitle("Agregar Cuenta de Cliente/Proveedor");
		if (dialog.showForCuenta(new CuentaBancariaDto())) {
			final int id = dialog.getCuentaBancariaId();
			final CuentaBancariaDto cuenta = this.getQueryService().findCuentaBancaria(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
			this.getTable().getPojoModel().insertPojo(cuenta);
			this.refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		CuentaBancariaDto dto = this.getSelectedDto();
		BankAccountDialog dialog;
		final List bancos = this.getCompanyService().listMonedas();
		// A personaId of 0 is treated as an own account, the same rows that the null persona_id
		// filter selects, so the dialog variant matches how the account was created.
		if (dto.getPersonaId() == 0) {
			dialog = BankAccountDialog.createConContabilidad(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getRecordService(), bancos, this.getUpdateBase());
			dialog.setFormTitle("Modificar Cuenta del Contribuyente");
		} else {
			final List<PersonaDto> personas = this.getQueryService().findPersonas(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
			dialog = BankAccountDialog.createConPersonas(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getRecordService(), personas, bancos);
			dialog.setFormTitle("Modificar Cuenta del Cliente/Proveedor");
		}
		if (dialog.showForCuenta(dto)) {
			// The row is read back by its unchanged id and replaces the old model row. Unlike
			// adding, no refresh follows.
			dto = this.getQueryService().findCuentaBancaria(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
			this.getTable().getPojoModel().updatePojo(dto);
		}
	}

	@Override
	protected void deleteSelected() {
		// The selection is captured before the confirmation prompt. Any answer other than
		// YES_OPTION returns without touching anything.
		List<CuentaBancariaDto> dtos = this.getSelectedDtos();
		if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea eliminar las cuentas bancarias seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		// For each selected account, the id goes to the record service, the row leaves the model,
		// and refreshData runs again. An empty selection does nothing.
		for (CuentaBancariaDto dto : dtos) {
			this.getRecordService().printCuentaBancaria(dto.getId());
			this.getTable().getPojoModel().deletePojo(dto);
			this.refreshData();
		}
	}

	/**
	 * Opens the balances dialog for the single selected account.
	 */
	final void showBalances() {
		final CuentaBancariaDto dto = this.getSelectedDto();
		new SaldosCuentaBancariaDialog(this.getWindow(), this.getQueryService(), this.getRecordService()).seleccionarCuenta(dto);
	}

}
