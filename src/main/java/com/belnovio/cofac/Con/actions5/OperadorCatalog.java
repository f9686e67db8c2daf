/*
 * Paged catalog of transport operators, stored as persons carrying an operator flag and shown as
 * OperadorDto rows. Loading and counting go through the query service with the user's filters plus
 * a forced e.operador = true filter, and each PersonaDto is converted through
 * CfdiReportUtils.toOperador. Add and edit use OperadorDialog, then read the saved person back by
 * the dialog's id to update the row. Before the row is removed, deletion can move the person's
 * other references to a chosen person.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.Catalogos.OperadorDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class OperadorCatalog extends PojoPagedPanel<OperadorDto> {

	public OperadorCatalog() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Operadores";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de operadores de transportes";
	}

	@Override
	protected JPanel createButtonPanel(JPanel panel) {
		JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
		// An empty label taking full width pushes the filter toggle to the right end of the bar.
		buttonPanel.add(new JLabel(), "width 100%");
		buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
		return buttonPanel;
	}

	@Override
	protected PojoTable createTable() {
		PojoTable table = new PojoTable(OperadorDto.class,
				new PojoColumn[] {
						new DefaultPojoColumn("nombre", "Nombre"),
						new DefaultPojoColumn("rfc", "RFC"),
						new DefaultPojoColumn("numeroLicencia", "Licencia", "Número de licencia"),
						new DefaultPojoColumn("vigenciaLicencia", "Vigencia", "Vigencia de la licencia"),
						new DefaultPojoColumn("paisResidencia", "Pais Residencia", "País de residencia cuando es extranjero"),
						new DefaultPojoColumn("identificacionFiscal", "Id Fiscal", "Num de identificación fiscal en su país de origen"), }, false, true);
		// Default order is ascending on column 0, the name.
		table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.ASC);
		return table;
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> filters = new ArrayList<>();
		// Text filters on e.nombre and e.rfc, the same paths used in getFilters and the persona
		// lookups.
		filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
		filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("e.rfc", this)));
		return filters;
	}

	@Override
	protected List<Filter> getFilters() {
		List<Filter> filters = super.getFilters();
		// The parent may return null when no filter is set; a fresh list is used so the operator
		// filter is still added.
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}
		// Restricts results to persons flagged as operators.
		filters.add(FilterFactory.eq("e.operador", Boolean.TRUE));
		return filters;
	}

	@Override
	protected void onAdd() {
		OperadorDialog operadorDialog = new OperadorDialog(getWindow(), getCompanyService(), getQueryService(), getRecordService());
		operadorDialog.setFormTitle("Agregar Operador");
		if (operadorDialog.loadOperador(new OperadorDto())) {
			// The dialog's id identifies the saved person; it is read back from the query service
			// and converted so the inserted row shows stored values, then refresh runs.
			PersonaDto persona = getQueryService().findPersona(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", operadorDialog.getId()) }));
			OperadorDto pojo = CfdiReportUtils.toOperador(persona);
			getTable().getPojoModel().insertPojo(pojo);
			refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		// The dialog receives the DtoCopier result, not the selected row object itself.
		OperadorDto operador = DtoCopier.copyOperador(getSelectedDto());
		OperadorDialog operadorDialog = new OperadorDialog(getWindow(), getCompanyService(), getQueryService(), getRecordService());
		operadorDialog.setFormTitle("Modificar Operador");
		if (operadorDialog.loadOperador(operador)) {
			PersonaDto persona = getQueryService().findPersona(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", operadorDialog.getId()) }));
			OperadorDto pojo = CfdiReportUtils.toOperador(persona);
			// updatePojo gets the freshly read record in place of the copy that the dialog edited.
			getTable().getPojoModel().updatePojo(pojo);
		}
	}

	@Override
	protected void deleteSelected() {
		int option = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el operador seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION) {
			return;
		}
		OperadorDto operadorEliminado = getSelectedDto();
		// The JSON maps each place the person is used to a count; e.g. {"A": 3, "B": 0} yields one
		// table row for A and othersCount 1.
		JSONObject json = getQueryService().jsonObjetoPorIdPersona(operadorEliminado.getId());
		StringBuilder buffer = new StringBuilder("<html>");
		buffer.append("<h3>La persona cuenta con otras referencias, ¿Desea moverlas a otra persona?</h3>");
		buffer.append("<hr/>");
		buffer.append("<table>");
		buffer.append("<tr><td>Utilizado en</td><td>Veces</td></tr>");
		int othersCount = 0;
		for (String key : json.keySet()) {
			int value = json.getInt(key);
			if (value > 0) {
				othersCount++;
				buffer.append("<tr><td><b>");
				buffer.append(key);
				buffer.append("</b></td><td>");
				buffer.append(value);
				buffer.append("</td></tr>");
			}
		}
		buffer.append("</html>");
		// With no count above zero the HTML built above is unused, and deletion goes ahead without
		// a second prompt.
		if (othersCount > 0) {
			int response = JOptionPane.showConfirmDialog(getWindow(), buffer.toString(), "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (response != JOptionPane.YES_OPTION) {
				return;
			}
			// Candidates are all other persons ordered by name; the one being deleted is excluded
			// by id.
			List<Filter> filters = CollectionUtils.toList(new Filter[] { FilterFactory.notEq("e.id", operadorEliminado.getId()) });
			List<Order> orders = CollectionUtils.toList(new Order[] { Order.asc("e.nombre") });
			List<PersonaDto> personas = getQueryService().findPersonas(filters, orders, -1, -1);
			PersonaSelectDialog selectPersonaDialog = new PersonaSelectDialog(getWindow(), getCompanyService(), getQueryService(), getRecordService(), personas, true);
			selectPersonaDialog.setTitle("Selector de Persona");
			selectPersonaDialog.setFormTitle("Selector de Persona");
			selectPersonaDialog.setFormDescription("Seleccione la persona a donde se moverán las referencias asignadas a la persona que quiere eliminar");
			if (!selectPersonaDialog.showDialog()) {
				return;
			}
			PersonaDto targetPersona = selectPersonaDialog.getSelectedPersona();
			// A different RFC needs one more confirmation; cancelling any of these prompts returns
			// with nothing moved or deleted.
			if (!operadorEliminado.getRfc().equals(targetPersona.getRfc())) {
				response = JOptionPane.showConfirmDialog(getWindow(), "El RFC de la persona seleccionada es diferente [" + operadorEliminado.getRfc() + "-" + targetPersona.getRfc() + "], ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (response != JOptionPane.YES_OPTION) {
					return;
				}
			}
			// Mandar hacer el cambio
			getRecordService().setPersonaPrincipal(operadorEliminado.getId(), targetPersona.getId());
		}
		// Runs for every confirmed deletion, whether or not references were moved; the row is then
		// dropped from the model and the data reloaded.
		getRecordService().printEtiquetaPersona(operadorEliminado.getId());
		getTable().getPojoModel().deletePojo(operadorEliminado);
		refreshData();
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		// Counting goes through the person query, matching loadPojos, which also reads persons.
		return getQueryService().countPersonas(filters);
	}

	@Override
	protected List<OperadorDto> loadPojos(List<Filter> filters, List<Order> orders, int rows, int start) {
		List<PersonaDto> personas = getQueryService().findPersonas(filters, orders, start, rows);
		// Each PersonaDto is converted one by one; rows and start arrive in that order but are
		// passed to findPersonas as start, rows.
		return personas.stream().map(p -> CfdiReportUtils.toOperador(p)).collect(Collectors.toList());
	}
}
