/*
 * Lets the user pick one or more companies from a filterable table and set their default issued
 * and received download modes. Companies live in eventList. A FilterList built on it narrows the
 * rows to those whose displayed properties match the filter field text, and the PojoTable shows
 * those rows. open can replace the rows, commit requires at least one selected row, and bulkEdit
 * writes the chosen modes to the selected rows. bulkEdit then saves the modes of every row in
 * eventList through ConfigService as one JSON string.
 */
package com.belnovio.cofac.settings.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

public class EmpresaSelectionDialog extends BaseDialog {
	ConfigService service;
	List<EmpresaDescargaMasivaDtoSupport> empresas;
	JTextField filterField;
	PojoTable table;
	/**
	 * The backing list for the table. open replaces its contents, and bulkEdit reads all of its
	 * rows, including rows hidden by the filter.
	 */
	EventList eventList;
	/**
	 * Captured by createOkButton so that a double click can trigger acceptance through the same
	 * button.
	 */
	private JButton okButton;

	public EmpresaSelectionDialog(Window owner, ConfigService service, List<EmpresaDescargaMasivaDtoSupport> empresas) {
		super(owner);
		this.service = service;
		this.empresas = empresas;
		eventList = GlazedLists.eventList(empresas);
	}

	@Override
	protected JRootPane createRootPane() {
		JRootPane jrp = super.createRootPane();
		// Maps "aceptarAction" to null in the root pane's action map, so whatever the base dialog
		// bound under that name is no longer found here.
		jrp.getActionMap().put("aceptarAction", null);
		return jrp;
	}

	@Override
	protected JComponent buildContent() {
		filterField = GuiUtils.createTextField();
		PojoColumn[] columns = new PojoColumn[] {
				new DefaultPojoColumn("alias", "Alias"),
				new DefaultPojoColumn("rfc", "RFC"),
				new DefaultPojoColumn("nombre", "Nombre"),
				new DefaultPojoColumn("emision", "Emisión", "Modo de búsqueda predeterminado"),
				new DefaultPojoColumn("recepcion", "Recepción", "Modo de búsqueda predeterminado"), };
		// Each column's property name becomes a filter key, so filter text can match any visible
		// column.
		String[] properties = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			properties[i] = columns[i].getProperty();
		}
		BeanTextFilterator filterator = new BeanTextFilterator(EmpresaDescargaMasivaDtoSupport.class, properties);
		FilterList filterList = new FilterList(eventList);
		filterList.setMatcherEditor(new TextComponentMatcherEditor(filterField, filterator));
		table = new PojoTable(new DataSourceTableModel(EmpresaDescargaMasivaDtoSupport.class,
				new EventListPojoDataSource(filterList), columns), false, true);
		JScrollPane sp = new JScrollPane(table);
		table.setSortingType(PojoTable.SORTING_DISABLED);
		table.getParent().setBackground(Color.WHITE);
		table.setSize(200, 50);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		final FormLayout formLayout = new FormLayout("50dlu:grow", "p, 5dlu, p, 2dlu, 50dlu:grow, 5dlu, p");
		final PanelBuilder builder = new PanelBuilder(formLayout);
		builder.setDefaultDialogBorder();
		final CellConstraints cc = new CellConstraints();
		builder.add(filterField, cc.xy(1, 1, "f, f"));
		builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConfigureAction(this))), cc.xy(1, 3, "l, c"));
		builder.add(sp, cc.xy(1, 5, "f, f"));
		builder.add(createButtonPanel(), cc.xy(1, 7, "c, c"));
		add(builder.getPanel());
		pack();
		table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new PropertyForwarder(this));
		// Enter is bound to "none" inside the table, so the table's own ancestor binding for Enter
		// does nothing.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		table.addKeyListener(new TableKeyListener(this));
		filterField.addKeyListener(new FilterKeyListener(this));
		return builder.getPanel();
	}

	/**
	 * Accepts only when exactly one row is selected; with several rows selected, a double click
	 * does nothing.
	 */
	final void onDoubleClick() {
		if (table.getSelectedRowCount() == 1) {
			okButton.doClick();
		}
	}

	public List<EmpresaDescargaMasivaDtoSupport> getSelectedEmpresas() {
		List<EmpresaDescargaMasivaDtoSupport> list = table.getSelectedPojos();
		return list;
	}

	public boolean open() {
		return open(null);
	}

	/**
	 * A null list keeps the current rows, and a non-null list replaces them all. The filter and
	 * the selection are reset in both cases.
	 */
	public boolean open(List<EmpresaDescargaMasivaDtoSupport> allEmpresas) {
		resetFields();
		if (allEmpresas != null) {
			eventList.clear();
			eventList.addAll(allEmpresas);
		}
		filterField.setText(null);
		filterField.requestFocus();
		table.clearSelection();
		return showDialog();
	}

	@Override
	protected JButton createOkButton() {
		// Keeps the button that the base class creates so that onDoubleClick can click it.
		okButton = super.createOkButton();
		return okButton;
	}

	@Override
	protected void commit() {
		if (getSelectedEmpresas().size() == 0) {
			throw new RuntimeException("Seleccione una o varias filas de la tabla");
		}
	}

	final void bulkEdit() {
		// A mode is preselected only when all selected rows share it
		List<EmpresaDescargaMasivaDtoSupport> empresas = table.getSelectedPojos();
		String emision = empresas.get(0).getEmision();
		String recepcion = empresas.get(0).getRecepcion();
		for (EmpresaDescargaMasivaDtoSupport tmp : empresas) {
			if (emision != null) {
				if (!emision.equals(tmp.getEmision())) {
					emision = null;
				}
			}
			if (recepcion != null) {
				if (!recepcion.equals(tmp.getRecepcion())) {
					recepcion = null;
				}
			}
		}
		DownloadConfigDialog dialog = new DownloadConfigDialog(this);
		if (dialog.showSelections(emision, recepcion)) {
			emision = dialog.getEmision();
			recepcion = dialog.getRecepcion();
			for (EmpresaDescargaMasivaDtoSupport tmp : empresas) {
				tmp.setEmision(emision);
				tmp.setRecepcion(recepcion);
				// Notifies the table model about each edited row so that the table shows the new
				// modes.
				table.getPojoModel().updatePojo(tmp);
			}
			// Store the modes of every company as JSON keyed by company id
			JSONObject json = new JSONObject();
			// The saved JSON is built from the current table rows.
			for (Object row : eventList) {
				EmpresaDescargaMasivaDtoSupport tmp = (EmpresaDescargaMasivaDtoSupport) row;
				JSONObject empresaJson = new JSONObject();
				empresaJson.put("emi", tmp.getEmision());
				empresaJson.put("rec", tmp.getRecepcion());
				// Produces entries such as {"7":{"emi":...,"rec":...}}. With org.json, putting a
				// null mode leaves its key out of the entry.
				json.put(Integer.toString(tmp.getId()), empresaJson);
			}
			String jsonString = json.toString();
			service.saveConfig("__1003__", jsonString);
		}
	}

}
