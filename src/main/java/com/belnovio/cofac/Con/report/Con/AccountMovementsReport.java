/*
 * Builds the form for a report of auxiliary account movements over an accounting period or a date
 * range, and launches the report through JasperReportService. While the session is connected,
 * reloadData loads the account catalog and applies the account mask to the two account fields. It
 * also fills both account selectors and links CuentaContableTreeDto nodes into parent/child trees,
 * kept in treeNodesById and rootAccounts. Choosing a "Desde" account narrows the "Hasta" list
 * through onAccountSelected. generateReport then sends the dates, the movement type and either
 * every root tree or the run of "Hasta" items up to the chosen one. The panel also receives report
 * hyperlinks and opens the comprobante report for the clicked id.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.ui.AccountSelector;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Vista para mostrar el formulario para el reporte 
 * de movimientos de cuentas auxiliares en un determinado rango
 * de fechas
 */
public class AccountMovementsReport
	extends AbstractFormPanel
	implements JRHyperlinkListener {
	
	//
	// Componentes locales
	// 
	JFormattedTextField cuentaMaskField;
	/**
	 * Together with cuentaMaskField, this is the text field behind the "Hasta" selector;
	 * reloadData replaces its mask formatter on every reload.
	 */
	JFormattedTextField cuentaHastaMaskField;
	
	ButtonGroup periodGroup;
	JRadioButton periodRadio;
	JRadioButton rangeRadio;
	JComboBox periodYearCombo;
	JComboBox periodMonthCombo;
	DateField fromDateField;
	DateField toDateField;
	JComboBox movementTypeCombo;
	JComboBox accountFilterCombo;
	AccountSelector fromAccountSelector;
	AccountSelector toAccountSelector;
	
	//
	// Tree datastore for the accounts
	// 
	Map<Integer, CuentaContableTreeDto> treeNodesById = new HashMap<Integer, CuentaContableTreeDto>();
	/**
	 * Filled by reloadData: treeNodesById maps each catalog account id to its tree node, and
	 * rootAccounts keeps the nodes whose parent id is 0, which the "Todas" filter exports.
	 */
	List<CuentaContableTreeDto> rootAccounts = new ArrayList<CuentaContableTreeDto>();
	
	//
	// Implementación de AbstractFormPanel
	// 
	@Override
	public String getTitle() {
		return "Reportes \u00BB Movimientos de Cuentas Auxiliares";
	}
	@Override
	public String getDescription() {
		return "Generar el reporte de movimientos de cuentas auxiliares";
	}
	@Override
	protected JComponent createFormContent() {
		cuentaMaskField = new JFormattedTextField();
		cuentaHastaMaskField = new JFormattedTextField();
		

		periodGroup = new ButtonGroup();
		periodRadio = GuiUtils.createRadioButton("Periodo Contable Espec\u00edfico");
		rangeRadio = GuiUtils.createRadioButton("Entre Rango de Fechas");
		periodYearCombo = GuiUtils.createComboBox();
		periodMonthCombo = GuiUtils.createComboBox();
		fromDateField = GuiUtils.createDateField();
		toDateField = GuiUtils.createDateField();
		movementTypeCombo = GuiUtils.createComboBox();
		accountFilterCombo = GuiUtils.createComboBox();
		
		// Only the "Desde" selector gets a select callback, so a choice in "Hasta" never changes
		// the "Desde" list.
		fromAccountSelector = new AccountSelector(cuentaMaskField, this.getWindow(),
				"Cuentas Contables",
				"Seleccionar Cuenta Contable", "Busque y seleccione una cuenta del siguiente listado");
		fromAccountSelector.setOnSelect(this::onAccountSelected);
		toAccountSelector = new AccountSelector(cuentaHastaMaskField, this.getWindow(),
				"Cuentas Contables",
				"Seleccionar Cuenta Contable", "Busque y seleccione una cuenta del siguiente listado");
		
		// The period option starts selected, so the year and month combos are the date source
		// until the user switches to the range option.
		periodRadio.setSelected(true);
		periodGroup.add(periodRadio);
		periodGroup.add(rangeRadio);
		FormUtils.fillYears(periodYearCombo, false);
		FormUtils.fillMonths(periodMonthCombo);
		fromDateField.setDate(new Date());
		toDateField.setDate(new Date());
		movementTypeCombo.addItem(new NamedObject(1, "Todas"));
		movementTypeCombo.addItem(new NamedObject(2, "Con movimientos"));
		movementTypeCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
		movementTypeCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
		movementTypeCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
		// Index 4 is the fifth item, id 5, so "Movimientos o saldo no cero" is the default; the
		// id, not the index, reaches the report as tipoMov.
		movementTypeCombo.setSelectedIndex(4);
		accountFilterCombo.addItem(new NamedObject(1, "Todas"));
		// Item order matters: updateAccountFieldsEnabled tests index 1 and generateReport tests id
		// 1, so "Todas" must stay first and the range option second.
		accountFilterCombo.addItem(new NamedObject(2, "Entre rango de cuentas"));
		
		JPanel forma = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
		forma.add(DefaultComponentFactory.getInstance().createSeparator(
				"Indique las opciones para la generaci\u00f3n del reporte"), "span, width 100%, growx, wrap");
		forma.add(periodRadio, "align right");
		forma.add(periodYearCombo, "gapleft 10, growx");
		forma.add(periodMonthCombo, "gapleft 10, growx, wrap");
		forma.add(rangeRadio, "align right");
		forma.add(fromDateField, "gapleft 10, growx");
		forma.add(toDateField, "gapleft 10, growx, wrap 15px");
		forma.add(GuiUtils.createSimpleLabel("Tipo de Movimientos y Saldos"), "align right");
		forma.add(movementTypeCombo, "gapleft 10, span 2, growx, wrap 15px");
		forma.add(GuiUtils.createSimpleLabel("Filtrado de Cuentas"), "align right");
		forma.add(accountFilterCombo, "gapleft 10, span 2, growx, wrap");
		forma.add(GuiUtils.createSimpleLabel("Desde"), "align right");
		forma.add(fromAccountSelector, "gapleft 10, span 2, growx, wrap");
		forma.add(GuiUtils.createSimpleLabel("Hasta"), "align right");
		forma.add(toAccountSelector, "gapleft 10, span 2, growx, wrap 30px");
		forma.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateCompleteReportAction(this))), "span 3, align right");
		
		//
		// Wireup
		// 
		accountFilterCombo.addActionListener(new FromMonthListener(this));
		CheckComprarListener crl = new CheckComprarListener(this);
		periodRadio.addActionListener(crl);
		rangeRadio.addActionListener(crl);
		// Sets the initial enabled state; without a connected session both the combos and the date
		// fields start disabled.
		updatePeriodFieldsEnabled();
		
		return forma;
	}
	
	/**
	 * Enables the year and month combos only for the period option and the date fields only for
	 * the range option, and neither while the session is disconnected.
	 */
	final void updatePeriodFieldsEnabled(){
		boolean ae = getSession().isConnected() && periodRadio.isSelected();
		boolean ar = getSession().isConnected() && rangeRadio.isSelected();
		periodYearCombo.setEnabled(ae);
		periodMonthCombo.setEnabled(ae);
		fromDateField.setEnabled(ar);
		toDateField.setEnabled(ar);
	}
	final void updateAccountFieldsEnabled() {
		int xacf = accountFilterCombo.getSelectedIndex();
		fromAccountSelector.setEnabled(getSession().isConnected() && (1 == xacf));
		toAccountSelector.setEnabled(getSession().isConnected() && (1 == xacf));
	}
	/**
	 * Narrows the "Hasta" list to what may follow the chosen "Desde" account and preselects that
	 * account there. A null selection, or one without an account object, restores the full "Desde"
	 * list. A level 1 account leaves only itself in "Hasta". For level 2 and up, an item stays
	 * only if it has the same parent id, the same level and a cuenta not below the chosen one. For
	 * example, with "Desde" 1102 under parent 10, sibling 1101 is dropped while 1102 and 1105
	 * stay, in "Desde" list order.
	 */
	private void onAccountSelected(NamedObject accountObject) {
		if(accountObject == null) {
			toAccountSelector.setItems(fromAccountSelector.getItems());
		} else {
			CuentaContableDto account = (CuentaContableDto)accountObject.getObject();
			if(account == null) {
				toAccountSelector.setItems(fromAccountSelector.getItems());
			} else {
				List<NamedObject> changingAccountList = new ArrayList<>();
				if(account.getNivel() == 1) {
					//La cuenta del "Desde" es nivel 1 no se debe filtrar
					//el listado
					changingAccountList.add(accountObject);
				} else {
					//La cuenta del "Desde" es nivel 2+ se DEBE
					//filtrar el listado
					for(NamedObject item: fromAccountSelector.getItems()) {
						CuentaContableDto aa = (CuentaContableDto)item.getObject();
						if(account.getSubcuentaDeId() != aa.getSubcuentaDeId()) continue;
						if(account.getNivel() != aa.getNivel()) continue;
						if(account.getCuenta().compareTo(aa.getCuenta()) > 0) continue;
						changingAccountList.add(item);
					}
				}
				toAccountSelector.setItems(changingAccountList);
				toAccountSelector.setSelected(accountObject);
			}
		}
	}
	
	/**
	 * Each reload first resets enabling, formatters, selectors and the tree, so a disconnected
	 * session leaves an empty, disabled form; the data is rebuilt only when connected.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void reloadData() {
		periodRadio.setEnabled(getSession().isConnected());
		rangeRadio.setEnabled(getSession().isConnected());
		updatePeriodFieldsEnabled();
		movementTypeCombo.setEnabled(getSession().isConnected());
		accountFilterCombo.setEnabled(getSession().isConnected());
		updateAccountFieldsEnabled();
		cuentaMaskField.setFormatterFactory(null);
		cuentaHastaMaskField.setFormatterFactory(null);
		fromAccountSelector.clear();
		toAccountSelector.clear();
		treeNodesById.clear();
		rootAccounts.clear();
		if(getSession().isConnected()) {
			//Consultar el catálogo de cuentas
			List<CuentaContableDto> accountItems = getCatalogoDao().findCuentasContables(null, CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
			// The account mask comes from a catalog entry; a missing or blank value becomes null,
			// and the fields stay without a formatter.
			String mask = StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__030__"));
			if(mask != null) {
				try {
					MaskFormatter cuentaDesdeFormatter = new MaskFormatter(mask);
					// The placeholder '0' fills mask positions the user has not typed, and each
					// field gets its own formatter instance.
					cuentaDesdeFormatter.setPlaceholderCharacter('0');
					MaskFormatter cuentaHastaFormatter = new MaskFormatter(mask);
					cuentaHastaFormatter.setPlaceholderCharacter('0');
					cuentaMaskField.setFormatterFactory(new DefaultFormatterFactory(cuentaDesdeFormatter));
					cuentaHastaMaskField.setFormatterFactory(new DefaultFormatterFactory(cuentaHastaFormatter));
				} catch (ParseException e) {
					// An unparsable mask aborts the reload with an unchecked exception after the
					// selectors and the tree were already cleared.
					throw new RuntimeException("El formato o máscara no es válido");
				}
			}
			
			//
			// Paso 1: Crear todos los elementos NamedObject
			//
			List<NamedObject> elementAccounts = NamedObjectFactory.cuentaNamedObjects(accountItems);
			// Both selectors start with the same full list, in the ascending cuenta order of the
			// query.
			fromAccountSelector.setItems(elementAccounts);
			toAccountSelector.setItems(elementAccounts);
			
			//
			// Paso 2: Crear todos los elementos arboles
			//
			for(CuentaContableDto elem: accountItems) {
				// Every node exists before step 3 links them, so a child can be attached wherever
				// it sits relative to its parent.
				treeNodesById.put(elem.getId(), CuentaContableTreeDto.toNormal(elem));
			}
			
			//
			// Paso 3: Interconectar los elementos árboles
			//
			while(accountItems.size() > 0) {
				// Removing from the front drains accountItems, so steps 1 and 2 must run before
				// this loop.
				CuentaContableDto ele = accountItems.remove(0);
				CuentaContableTreeDto trele = treeNodesById.get(ele.getId());
				// A parent id of 0 marks a root; a node whose parent id is not in the catalog is
				// attached nowhere and is left out of the "Todas" export.
				if(ele.getSubcuentaDeId() == 0) {
					//Es raiz
					rootAccounts.add(trele);
				} else {
					if(treeNodesById.containsKey(ele.getSubcuentaDeId())) {
						//Agregar el elemento hijo al elemento padre
						treeNodesById.get(ele.getSubcuentaDeId()).agregarHijo(trele);
					}
				}
			}
		}
	}
	
	//
	// Implementación de los métodos para generar el reporte
	// 
	void generateReport(ActionEvent e) {
		// Dates come from the year and month combos when the period option is selected, and
		// otherwise from the two date fields passed through DateUtils.
		Date desde = null;
		Date hasta = null;
		if(periodRadio.isSelected()) {
			Date[] dates = FormUtils.selectedDates(periodYearCombo, periodMonthCombo);
			desde = dates[0];
			hasta = dates[1];
		} else {
			desde = DateUtils.trimDate(fromDateField.getDate());
			hasta = DateUtils.dateEndDay(toDateField.getDate());
		}
		// A null bound aborts with an unchecked exception before anything is sent to the report.
		if(desde == null || hasta == null) {
			throw new RuntimeException("El rango de fechas es inv\u00e1lido");
		}
		// Equal bounds pass; only a "Hasta" strictly before "Desde" is rejected.
		if(DateUtils.lt(hasta, desde)) {
			throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
		}
		
		//Recuperar lista de los árboles principales
		int tipoMov = ((NamedObject)movementTypeCombo.getSelectedItem()).getId();
		// The behavior follows the item ids, not the indexes: id 1 is "Todas", and any other id
		// uses the account range.
		int exportAccountType = ((NamedObject)accountFilterCombo.getSelectedItem()).getId();
		List<CuentaContableTreeDto> rootTrees = null;
		if(exportAccountType != 1) {
			NamedObject de = fromAccountSelector.getSelected();
			NamedObject hasta00 = toAccountSelector.getSelected();
			if(de == null || hasta00 == null) {
				throw new RuntimeException("El rango de cuentas es inv\u00e1lido");
			}
			rootTrees = new ArrayList<>();
			// Walks the "Hasta" list from its start and stops after the item whose id matches the
			// chosen "Hasta". With the list 1102, 1103, 1105 and "Hasta" 1103, the report gets the
			// nodes for 1102 and 1103. Each item's id is the key into treeNodesById.
			for(NamedObject i: toAccountSelector.getItems()) {
				//Siempre recoger esa cuenta para agregarla a la lista
				CuentaContableTreeDto ao = treeNodesById.get(i.getId());
				rootTrees.add(ao);
				if(hasta00.getId() == i.getId()) {
					break;
				}
			}
		} else {
			// "Todas" exports the root trees built in reloadData.
			rootTrees = rootAccounts;
		}
		
		Map<String, Object> datos = new HashMap<>();
		// This panel is passed as "linkListener", so hyperlinks in the generated report can reach
		// gotoHyperlink.
		datos.put("linkListener", this);
		datos.put("reporte", "MovimientosAuxiliares");
		datos.put("desde", desde);
		datos.put("hasta", hasta);
		datos.put("tipoMov", tipoMov);
		// "cuentas" holds either the shared rootAccounts list or a new list of tree nodes, each
		// with the children linked in reloadData.
		datos.put("cuentas", rootTrees);
		this.getBean(JasperReportService.class).showAwt(DelegatingReportData.class, datos);
	}
	@Override
	public void gotoHyperlink(JRPrintHyperlink hyperlink) {
		// Takes the value of the hyperlink's first parameter as an Integer id and wraps it in a
		// one-element list.
		List<Integer> ids = CollectionUtils.toList(
				(Integer)hyperlink.getHyperlinkParameters().getParameters().get(0).getValue());
		Map<String, Object> datos = new HashMap<String, Object>();
		// Opens ComprobanteReportData with opcion 1 and that id list.
		datos.put("opcion", new Integer(1));
		datos.put("ids", ids); //La lista de ids debe ser proporcionada
		this.getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, datos);
	}
}
