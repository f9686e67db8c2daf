/*
 * Paged catalog panel for authorized donee organizations, built on PojoPagedPanel with a
 * four-column table and a toolbar. Adding or editing goes through DonatariaDialog and resets the
 * panel only when the dialog reports success. Deletion and activation call the record service
 * first and then change the local table model. activateSelected clears the first active row it
 * finds before marking the selection active.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.DonatariaDialog;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class DonatariaCatalog extends PojoPagedPanel<DonatariaDto> {

	public DonatariaCatalog() {
		super(false, false);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Donatarias Autorizadas";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de donatarias autorizadas por el SAT para poder emitir CFDI's deducibles de ISR";
	}

	@Override
	protected String getAddDescription() {
		return "Agregar nueva donataria";
	}

	@Override
	public String getEditDescription() {
		return "Modificar la donataria seleccionada";
	}

	@Override
	public String getDeleteDescription() {
		return "Eliminar la donataria seleccionada";
	}

	@Override
	protected PojoTable createTable() {
		return new PojoTable(DonatariaDto.class,
				new PojoColumn[] {
						new DefaultPojoColumn("noAutorizacion", "Número de Autorización"),
						new DefaultPojoColumn("fechaAutorizacion", "Fecha de Autorización", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
						new DefaultPojoColumn("leyenda", "Leyenda"),
						new DefaultPojoColumn("activo", "Activo", "Indica que se utilizará ésta donataria para la creación del CFDI") }, false, true);
	}

	@Override
	protected JPanel createButtonPanel(JPanel panel) {
		JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
		buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		// Six components are already in the panel, so index 6 places the activate button last.
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActivarAction(this))), 6);
		return buttonPanel;
	}

	@Override
	protected void onAdd() {
		DonatariaDialog dialog = new DonatariaDialog(getWindow(), getRecordService());
		dialog.setFormTitle("Agregar Donataria");
		// A null donataria opens the dialog for a new record; the panel resets only when
		// loadDonataria returns true.
		if (dialog.loadDonataria(null)) {
			reset();
		}
	}

	@Override
	protected void onDoubleClick() {
		DonatariaDto donataria = getSelectedDto();
		DonatariaDialog dialog = new DonatariaDialog(getWindow(), getRecordService());
		dialog.setFormTitle("Modificar Donataria");
		if (dialog.loadDonataria(donataria)) {
			reset();
		}
	}

	@Override
	protected void deleteSelected() {
		DonatariaDto donataria = getSelectedDto();
		int option = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la donataria seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// The dialog offers OK and Cancel; OK_OPTION and YES_OPTION share the same value, so OK
		// continues while Cancel or closing the dialog returns.
		if (option != JOptionPane.YES_OPTION) {
			return;
		}
		getRecordService().closeDonataria(donataria.getId());
		// The row is removed from the model directly, with no reload from the service.
		getTable().getPojoModel().deletePojo(donataria);
	}

	@Override
	protected List<DonatariaDto> loadPojos(List<Filter> filters, List<Order> orders, int rows, int start) {
		// Filters, ordering and paging arguments are ignored; the full list comes back on each
		// load.
		return getQueryService().listDonatarias();
	}

	/**
	 * Marca como activa la donataria seleccionada y desactiva la que estaba activa.
	 */
	final void activateSelected() {
		// Expects a selected row; ActivarAction is enabled only when exactly one row is selected.
		DonatariaDto selected = getTable().getSelectedPojo();
		// Already active: nothing changes and no service call is made.
		if (selected.isActivo()) {
			return;
		}
		getRecordService().cancelDonataria(selected.getId());
		// Desactivar la donataria activa
		for (int row = 0; row < getTable().getRowCount(); row++) {
			DonatariaDto activo = getTable().getPojoModel().getPojo(row);
			if (activo.isActivo()) {
				activo.setActivo(false);
				getTable().getPojoModel().updatePojo(activo);
				break;
			}
		}
		// Activar
		selected.setActivo(true);
		// The model changes only after the service call returned, so an exception there leaves the
		// table as it was.
		getTable().getPojoModel().updatePojo(selected);
	}
}
