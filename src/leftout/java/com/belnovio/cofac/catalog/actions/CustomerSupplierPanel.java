/*
 * Paged catalog of the company's customers and suppliers as PersonaDto rows, built on
 * BaseReportPanel, which calls back into it for the toolbar, table, filters, record count and page
 * queries. Adding and editing go through ClientEditorDialog, and the saved row is then reloaded
 * from DataService so the table shows stored values. Deleting can first move a person's references
 * to another person before cancelling it. Importing from another company switches the session's
 * company to read that company's people and addresses, restores it, and then saves copies of those
 * whose RFC is not yet present.
 */
package com.belnovio.cofac.catalog.actions;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.not_eq;
import static com.belnovio.common.querier.FilterFactory.toList;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.querier.Order.desc;
import static com.belnovio.common.querier.Order.toList;

import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.accountpicker.filters.FilterEntry;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.ClientEditorDialog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.EditarAction;
import com.belnovio.cofac.empresa.ui.EliminarAction;
import com.belnovio.cofac.empresa.ui.InactivarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

 /**
  * Catálogo de clientes y proveedores de la empresa.
  */
 public class CustomerSupplierPanel extends BaseReportPanel<PersonaDto>{

	public CustomerSupplierPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Clientes/Proveedores";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de clientes y proveedores";
	}	

	@Override
	protected JPanel buildToolbar(final JPanel toolbar) {
		final JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new InactivarAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DoubleClickListener(this))));
		panel.add(new JLabel(), "width 100%");
		panel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, 
				(JSplitPane)getSplitPane(), getLeftPanel(), getRightPanel()))));
		
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		// Column order matters: the sort set up below refers to columns by index, so index 0 is
		// "nombre" and index 2 is "cliente".
		final PojoColumn[] columns = new PojoColumn[] {
				new DefaultPojoColumn("nombre", "Nombre"),
				new DefaultPojoColumn("rfc", "RFC"),
				new DefaultPojoColumn("cliente", "Cliente",
						"Indica que el contribuyente es un cliente"),
				new DefaultPojoColumn("numeroCliente", "No. Cliente",
						"Número para el control interno asignado al contribuyente como cliente"),
				new DefaultPojoColumn("usoPredeterminado", "Uso CFDI",
						"Uso predeterminado para el CFDI de ingreso"),
				new DefaultPojoColumn("clienteCredito", "C. Crédito",
						"Indica que se le otorgó crédito al cliente"),
				new DefaultPojoColumn("clienteSaldoInicial", "Saldo Inicial",
						"Indica el saldo inicial del cliente", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("clienteLimiteCredito", "Límite",
						"Indica el límite del crédito al cliente", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("clienteDiasCredito", "C. Días",
						"Cantidad de días de crédito al cliente"),
				new DefaultPojoColumn("agenteVentas", "Agente",
						"Agente de ventas"),
				new DefaultPojoColumn("proveedor", "Proveedor",
						"Indica que el contribuyente es un proveedor"),
				new DefaultPojoColumn("numeroProveedor", "No. Proveedor",
						"Número para el control interno asignado al contribuyente como proveedor"),
				new DefaultPojoColumn("tipoProveedor", "Tipo Tercero",
						"Indica el tipo de tercero para la generación de la DIOT"),
				new DefaultPojoColumn("tipoServicio", "Servicio",
						"Indica el servicio para la generación de la DIOT"),
				new DefaultPojoColumn("proveedorCredito", "P. Crédito",
						"Indica que el proveedor nos otorgó crédito"),
				new DefaultPojoColumn("proveedorDiasCredito", "P. Días",
						"Cantidad de días de crédito del proveedor"),
				new DefaultPojoColumn("empleado", "Empleado",
						"Indica que el contribuyente es un empleado de la empresa"),
				new DefaultPojoColumn("empleadoNumero", "No. Empl",
						"El  número de empleado que tiene en la empresa"),
		};
		
		final PojoTable table = new PojoTable(PersonaDto.class, columns, false, true);
		// Primary sort is the cliente column descending; within equal cliente values rows are
		// ordered by name ascending.
		table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
		table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.ASC);
		return table;
	}

	@Override
	protected List<FilterEntry> createFilters() {
		final List<FilterEntry> filters = new ArrayList<>();
		// Each filter names a query column; the Agente filter matches av.nombre, outside the e.
		// alias used for the person's own fields.
		filters.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
		filters.add(new FilterEntry("RFC", new TextFilterProperty("e.rfc", this)));
		filters.add(new FilterEntry("Agente", new TextFilterProperty("av.nombre", this)));
		filters.add(new FilterEntry("Es Cliente", new BooleanFilterProperty("e.cliente", this)));
		filters.add(new FilterEntry("Es Proveedor", new BooleanFilterProperty("e.proveedor", this)));
		return filters;
	}

	@Override
	protected void addRecord() {
		// The dialog stores the person itself; only a true return from editPersona means something
		// was saved.
		final ClientEditorDialog dialog = new ClientEditorDialog(getParentComponent(), getCompanyService(), getDataService(), getCrudFacade());
		dialog.setCaption("Agregar Cliente/Proveedor");
		if(dialog.editPersona(new PersonaDto())) {
			final int id = dialog.getSavedId();
			// Re-reads the record by the id the dialog reports, so the inserted row carries stored
			// values rather than the blank PersonaDto that was edited.
			final PersonaDto saved = getDataService().findPersonaByFilters(toList(eq("e.id", id)));
			getTable().getPojoModel().insertPojo(saved);
			// refreshTable runs after an insert; editRecord does not call it after an update.
			refreshTable();
		}		 
	}

	@Override
	protected void editRecord() {
		// The dialog edits the object returned by PaymentMapper.copy, not the selected row itself;
		// the table row is replaced, with a freshly reloaded record, only when editPersona returns
		// true.
		final PersonaDto persona = PaymentMapper.copy(getSelectedPersona());
		final ClientEditorDialog dialog = new ClientEditorDialog(getParentComponent(), getCompanyService(), getDataService(), getCrudFacade());
		dialog.setCaption("Editar Cliente/Proveedor");
		if(dialog.editPersona(persona)) {			
			final PersonaDto saved = getDataService().findPersonaByFilters(toList(eq("e.id", persona.getId())));
			getTable().getPojoModel().updatePojo(saved);
		}
	}

	@Override
	protected void deleteRecord() {
		// Cancelling this or any later prompt returns before any reference is moved or the person
		// is cancelled.
		if(JOptionPane.showConfirmDialog(getParentComponent(), "¿Desea eliminar la persona seleccionado?", "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		final PersonaDto persona = getSelectedPersona();
		// Each key of the returned JSON object becomes a table row only when its integer value is
		// positive.
		final JSONObject counters = getDataService().countReferences(persona.getId());
		final StringBuilder sb = new StringBuilder("<html>");
		sb.append("<h3>La persona cuenta con otras referencias, ¿Desea moverlas a otra persona?</h3>");
		sb.append("<hr/>");
		sb.append("<table><tr><td>Utilizado en</td><td>Veces</td></tr>");
		// count is the number of keys with a positive value; e.g. {a:3, b:0} gives one row and
		// count 1, while an object with only zeros gives 0 and the person is cancelled without any
		// move.
		int count = 0;
		for(final String key : (Set<String>) counters.keySet()) {
			final int qty = counters.getInt(key);
			if(qty > 0) {
				sb.append("<tr><td><b>");
				sb.append(key);
				sb.append("</b></td><td>");
				sb.append(qty);
				sb.append("</td></tr>");
				count++;
			}
		}
		sb.append("</html>");
		if(count > 0) {
			if(JOptionPane.showConfirmDialog(getParentComponent(), sb.toString(), "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
			//Seleccionar la persona a donde se moverán los registros
			final List<PersonaDto> personas = getDataService().listPersonas(toList(not_eq("e.id", persona.getId())),
					toList(asc("e.nombre")), -1, -1);
			final ClientPickerDialog picker = new ClientPickerDialog(getParentComponent(),getCompanyService(), getDataService(), getCrudFacade(), personas);
			picker.setTitle("Selector de Cliente/Proveedor");
			picker.setCaption("Selector de Cliente/Proveedor");
			picker.setInstruction("Seleccione la persona a donde se moverán las referencias asignadas a la persona que quiere eliminar");
			if(!picker.showDialog()) {
				return;
			}
			final PersonaDto dest = picker.getSelectedPersona();
			// Differing RFCs need one more confirmation; equal RFCs go straight to the move.
			if(!persona.getRfc().equals(dest.getRfc())) {
				if(JOptionPane.showConfirmDialog(getParentComponent(), "El RFC de la persona seleccionada es diferente ["
						+ persona.getRfc()+ "-" + dest.getRfc()+"], ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					return;
				}
			}
			// Moves the references to dest before the person is cancelled below.
			getCrudFacade().linkPersonaDomicilio(persona.getId(), dest.getId());
		}
		// The person is cancelled through CrudFacade, removed from the table model, and
		// onRecordDeleted then lets the base panel react.
		getCrudFacade().cancelPersonaById(persona.getId());		
		getTable().getPojoModel().deletePojo(persona);
		onRecordDeleted();
	}

	@Override
	protected int countRecords(final List<Filter> filters) {
		return getDataService().countPersonas(filters);
	}

	@Override
	protected List<PersonaDto> queryRecords(final List<Filter> filters,
			final List<Order> orders, final int startAt, final int pageSize) {
		return getDataService().listPersonas(filters, orders, pageSize, startAt);
	}
	
	/**
	 * Runs in three steps: pick a source company, pick people from it, then create in the current
	 * company those not already present. The session company is switched only while reading from
	 * the source.
	 */
	final void importFromCompany() {
		final List<EmpresaDto> empresas = getCompanyService().listEmpresas();
		// The current company is left out of the choices.
		final List<EmpresaDto> selector = new ArrayList<>();
		final int companyId = getSessionState().getEmpresaId();
		for(final EmpresaDto empresa : empresas) {
			if(empresa.getId() != companyId) {
				selector.add(empresa);
			}
		}
		final PojoColumn[] columns = new PojoColumn[] {
				new DefaultPojoColumn("alias", "Alias"),
				new DefaultPojoColumn("rfc", "RFC"),
				new DefaultPojoColumn("nombre", "Razón Social")
		};
		final AccountSelectorDialog2<EmpresaDto> pickerEmpresa = new AccountSelectorDialog2<>(getParentComponent(), selector, EmpresaDto.class, columns);
		pickerEmpresa.setTitle("Selector de Empresa");
		pickerEmpresa.setCaption("Selector de Empresa");
		pickerEmpresa.setInstruction("Indique la empresa para copiar sus clientes/proveedores");
		pickerEmpresa.buildContent();
		pickerEmpresa.setSize(700, 500);
		// Nothing is copied when the company picker is not accepted.
		if(!pickerEmpresa.isAccepted()) {
			return;
		}
		final EmpresaDto empresa = pickerEmpresa.getSelectedEntity();
		List<PersonaDto> selected = null;
		// Addresses are read inside the switched block and keyed by each selected person's source
		// id.
		final Map<Integer, List<DomicilioFiscalDto>> domicilios = new HashMap<>();
		try {
			// Everything up to restoreEmpresa runs with the chosen company active; the finally
			// block restores the session company even if a query or dialog throws.
			getSessionState().switchEmpresa(empresa.getId());			
			// Null filters list every person of the source company, ordered by cliente descending
			// and then by name.
			final List<PersonaDto> personas = getDataService().listPersonas(null, toList(desc("cliente"),
						asc("e.nombre")), -1, -1);
			final PojoColumn[] targetCols = new PojoColumn[] {
				new DefaultPojoColumn("rfc", "RFC"),
				new DefaultPojoColumn("nombre", "Razón Social"),
				new DefaultPojoColumn("cliente", "Es Cliente"),
				new DefaultPojoColumn("proveedor", "Es Proveedor")
			};
			final boolean multiSelection = true;
			final AccountSelectorDialog2<PersonaDto> picker = new AccountSelectorDialog2<>(getParentComponent(), personas, PersonaDto.class, targetCols, multiSelection);
			picker.setTitle("Selector de Clientes/Proveedores");
			picker.setCaption("Selector de Clientes/Proveedores");
			picker.setInstruction("Seleccione uno o más clientes/proveedores para copiar");
			picker.buildContent();
			picker.setSize(700, 500);
			// If the person picker is not accepted, selected stays null and the method returns
			// once the company is restored.
			if(picker.isAccepted()) {
				selected =  picker.getSelectedEntities();
				for(final PersonaDto persona : selected) {
					final List<DomicilioFiscalDto> all = getDataService().listDomicilios(toList(eq("e.persona_id", persona.getId())),
							toList(asc("e.calle")));
					domicilios.put(persona.getId(), all);
				}
			}
		}
		finally {
			getSessionState().restoreEmpresa();
		}
		if(selected == null) {
			return;
		}
		final DataService data = getDataService();
		final CrudFacade crud = getCrudFacade();
		for(final PersonaDto persona : selected) {
			// A person counts as already present when the current company has one with the same
			// RFC.
			final List<Filter> filters = toList(eq("e.rfc", persona.getRfc()));
			// Los RFC genéricos se distinguen además por nombre
			if("XAXX010101000".equals(persona.getRfc()) || "XEXX010101000".equals(persona.getRfc())) {
				filters.add(eq("e.nombre", persona.getNombre()));
			}
			// Only people without a match are saved; e.g. picking three people where one RFC
			// already exists saves two and skips the third with no message.
			if(data.countPersonas(filters) == 0) {
				// The address lookup must come before setId(0), because the map is keyed by the
				// source id.
				final List<DomicilioFiscalDto> all = domicilios.get(persona.getId());
				// The person's id, its sales agent id and each address's ids are zeroed so no
				// source-company identifiers are stored with the new records;
				// savePersonaWithDomicilios returns the new id, which is set back on the person
				// before it is inserted into the table.
				persona.setId(0);
				persona.setAgenteVentasId(0);
				for(final DomicilioFiscalDto item : all) {
					item.setId(0);
					item.setPersonaId(0);
				}
				final int id = crud.savePersonaWithDomicilios(persona, all);
				persona.setId(id);
				// refreshTable runs once for each saved person.
				getTable().getPojoModel().insertPojo(persona);
				refreshTable();
			}
		}		
	}
}
