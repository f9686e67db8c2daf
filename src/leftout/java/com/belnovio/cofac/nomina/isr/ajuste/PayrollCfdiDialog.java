/*
 * Shows the CFDIs of one payroll calculation in two filterable tables, current ones in the first
 * tab and cancelled ones in the second, and runs stamping, sending, cancelling and XML or PDF file
 * actions on the rows the user selects. buildContent loads both lists from the data service, wraps
 * each in a text-filtered event list behind a table, and adds buttons whose actions call back into
 * the package-private methods below. Those methods read the active tab index and the selection of
 * the matching table, so they assume buildContent has already run. Stamping, sending and
 * cancelling hand their work to a task on a new thread and share one lazily created progress
 * dialog.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.con.table.ColorCellColorer;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.ui.empresa.dialogs.ConfirmStampDialog;
import com.belnovio.cofac.ui.empresa.dialogs.PermissionDialog;
import com.belnovio.cofac.ui.empresa.files.choosers.XmlFileChooser;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.payroll.catalog.BajaMotivo;

import java.awt.Color;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/**
 * Dialog for the CFDIs of a single calculation; the tab order set in buildContent (0 current, 1
 * cancelled) is what every tab-dependent method below relies on.
 */
public class PayrollCfdiDialog extends BaseDialog {

	AppContext companySelection;
	ConfigService session;
	DataService nominaService;
	CrudFacade timbradoService;
	CalculoNominaDto calculo;
	JTextField vigentesFilterField;
	/**
	 * Unfiltered list of the current CFDIs; cancelStamps compares its size with the selection, so
	 * it must hold every CFDI of the calculation, not just the rows the filter shows.
	 */
	EventList<CfdiNominaDto> vigentesEventList;
	PojoTable vigentesTable;
	JTextField canceladosFilterField;
	PojoTable canceladosTable;
	JTabbedPane tabs;
	/**
	 * Created on first use by assignOptions and then reused, so the options panel keeps whatever
	 * the user chose last time.
	 */
	ActionPanel timbradoOptions;
	/**
	 * Shared by stampSelected, sendFiles and cancelStamps; each one rewrites the title and header
	 * texts before showing it again.
	 */
	TextDialog progressDialog;

	public PayrollCfdiDialog(Window parent, AppContext companySelection, ConfigService session,
			DataService nominaService, CrudFacade timbradoService, CalculoNominaDto calculo) {
		super(parent);
		this.companySelection = companySelection;
		this.session = session;
		this.nominaService = nominaService;
		this.timbradoService = timbradoService;
		this.calculo = calculo;
		setTitle("CFDI's del Nómina");
		setHeaderTitle("CFDI's de Nómina");
		// The header is built once from the calculation passed in, so it does not change while the
		// dialog is open.
		setHeaderMessage("Periodo " + FormatUtils.TwoDigitsFormat.format(calculo.getPeriodo()) + ", del " + calculo.getAnio() + " "
				+ calculo.getPeriodicidad());
	}

	@Override
	protected JComponent buildContent() {
		// Current CFDIs are looked up by calculation id, while cancelled ones are matched by year,
		// period and periodicity, so the second list can include cancellations of any calculation
		// that shares those three values.
		List<CfdiNominaDto> vigentesList = nominaService.findCfdis(calculo.getId());
		List<CfdiCanceladoNominaDto> canceladosList = nominaService.findCfdisCancelados(
				Arrays.asList(FilterFactory.eq("e.anio", calculo.getAnio()), FilterFactory.eq("e.periodo", calculo.getPeriodo()),
						FilterFactory.eq("e.periodicidad", calculo.getPeriodicidad())),
				null, -1, -1);
		// The trailing numbers are the column positions; the cell colourer and any code that picks
		// columns by index depend on this order.
		PojoColumn[] columnsVigentes = { new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"), // 0
				new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"), // 1
				new DefaultPojoColumn("diasPagados", "Días", "Días pagados", FormatUtils.MillionFormatFourDigits), //2
				new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas", FormatUtils.MillionFormat),//3
				new DefaultPojoColumn("serie", "Serie", "Serie a utilizar para obtener el folio interno"), //4
				new DefaultPojoColumn("fechaPago", "Pago", "Fecha de pago", FormatUtils.SimpleDateFormat), //5
				new DefaultPojoColumn("formaPago", "Forma", "Forma de pago"), //6
				new DefaultPojoColumn("condicionesPago", "Condiciones", "Condiciones de pago"), //7
				new DefaultPojoColumn("metodoPago", "Método", "Método de pago"), // 8
				new DefaultPojoColumn("ingresoModalidad", "Versión", "Versión de CFDI"), // 9
				new DefaultPojoColumn("ingresoFolio", "Folio", "Folio Interno"), // 10
				new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado", FormatUtils.MillionFormat), //11
				new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),//12
				new DefaultPojoColumn("ingresoEnviado", "Enviado", "Email a donde se envió el CFDI")};//13
		vigentesFilterField = GuiUtils.createTextField();
		vigentesEventList = GlazedLists.eventList(vigentesList);
		// The filter searches exactly the properties shown as columns, so text typed in the field
		// matches a row when any visible column contains it; adding a column automatically makes
		// it searchable.
		BeanTextFilterator vigentesFilterator = new BeanTextFilterator(CfdiNominaDto.class,
				Stream.of(columnsVigentes).map(column -> column.getProperty()).toArray(length -> new String[length]));
		// The table reads from the filtered view, while edits to rows go through the table model;
		// the base event list stays the full set.
		FilterList<CfdiNominaDto> vigentesFilterList = new FilterList<>(vigentesEventList);
		vigentesFilterList.setMatcherEditor(new TextComponentMatcherEditor<>(vigentesFilterField, vigentesFilterator));
		DataSourceTableModel vigentesTableModel = new DataSourceTableModel(CfdiNominaDto.class,
				new EventListPojoDataSource(vigentesFilterList), columnsVigentes);
		vigentesTable = new PojoTable(vigentesTableModel, false, true);
		vigentesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		Color background = new Color(0xFFCC66);
		Color foreground = new Color(0x99FF99);
		// Colouring of the current rows is delegated to a colourer that receives this dialog, so
		// it can consult the dialog's state when choosing colours.
		vigentesTable.setCellColorer(new VigentesCellColorer(this, background, foreground));
		// Unlike the current columns, these read the cancellation date, the person who cancelled
		// and the reason, and show the CFDI total instead of the paid amount.
		PojoColumn[] columnsCancelados = { new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
			new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
			new DefaultPojoColumn("ingresoFolio", "Folio", "Folio Interno"),
			new DefaultPojoColumn("ingresoTotal", "Importe", "Monto total del CFDI", FormatUtils.MillionFormat),
			new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),
			new DefaultPojoColumn("cancelacion", "Cancelación", "Fecha de cancelación"),
			new DefaultPojoColumn("cancelo", "Canceló", "Persona que canceló el CFDI"),
			new DefaultPojoColumn("motivo", "Motivo", "Motivo de cancelación"),
			new DefaultPojoColumn("ingresoEnviado", "Enviado", "Email a donde se envió el CFDI") };
		canceladosFilterField = GuiUtils.createTextField();
		EventList<CfdiCanceladoNominaDto> canceladosEventList = GlazedLists.eventList(canceladosList);
		// Same approach as the current tab: the filterable properties are taken from the column
		// definitions.
		BeanTextFilterator canceladosFilterator = new BeanTextFilterator(CfdiCanceladoNominaDto.class,
				Stream.of(columnsCancelados).map(column -> column.getProperty())
						.toArray(length -> new String[length]));
		FilterList<CfdiCanceladoNominaDto> canceladosFilterList = new FilterList<>(canceladosEventList);
		canceladosFilterList
				.setMatcherEditor(new TextComponentMatcherEditor<>(canceladosFilterField, canceladosFilterator));
		DataSourceTableModel canceladosTableModel = new DataSourceTableModel(CfdiCanceladoNominaDto.class,
				new EventListPojoDataSource(canceladosFilterList), columnsCancelados);
		canceladosTable = new PojoTable(canceladosTableModel, false, true);
		canceladosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Every cancelled row is drawn with one fixed colour pair instead of a per-row colourer.
		canceladosTable.setCellColorer(new ColorCellColorer(Color.BLACK, new Color(0xFF6666)));
		JPanel panelVigentes = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[]3[fill,grow]"));
		panelVigentes.add(vigentesFilterField, "growx, wrap");
		panelVigentes.add(new JScrollPane(vigentesTable), "grow, wrap");
		JPanel panelCancelados = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[]3[fill,grow]"));
		panelCancelados.add(canceladosFilterField, "growx, wrap");
		panelCancelados.add(new JScrollPane(canceladosTable), "grow, wrap");
		tabs = new JTabbedPane();
		tabs.addTab("CFDI's Vigentes", ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"), panelVigentes);
		tabs.addTab("CFDI's Cancelados", ResourceUtils.getImage("com/famfamfam/silk/cancel.png"), panelCancelados);
		// Each button wraps an action object that receives this dialog and calls back into the
		// methods below.
		JPanel panelBotones = new JPanel();
		panelBotones.setLayout(new BoxLayout(panelBotones, BoxLayout.X_AXIS));
		panelBotones.add(GuiUtils.reporteForm(new JButton(new ModifyPaymentAction(this))));
		panelBotones.add(Box.createHorizontalStrut(10));
		panelBotones.add(GuiUtils.reporteForm(new JButton(new StampAction(this))));
		panelBotones.add(Box.createHorizontalStrut(10));
		panelBotones.add(GuiUtils.reporteForm(new JButton(new PrintableFilesAction(this))));
		panelBotones.add(Box.createHorizontalStrut(10));
		panelBotones.add(GuiUtils.reporteForm(new JButton(new CancelAction2(this))));
		panelBotones.add(Box.createHorizontalStrut(10));
		panelBotones.add(GuiUtils.reporteForm(new JButton(new XmlMenuAction(this))));
		panelBotones.add(Box.createHorizontalStrut(10));
		panelBotones.add(GuiUtils.reporteForm(new JButton(new PdfMenuAction(this))));
		// The main layout stacks the buttons, the tabs and the cancel-button panel, and gives the
		// tabs a minimum height of 300 that grows with the window.
		JPanel panelPrincipal = new JPanel(new MigLayout("insets 10", "[800,grow]", "[]3[300,grow]3[]"));
		panelPrincipal.add(panelBotones, "wrap");
		panelPrincipal.add(tabs, "grow,wrap");
		panelPrincipal.add(getCancelButtonPanel(), "growx 0, al c");
		return panelPrincipal;
	}

	final JTabbedPane getTabs() {
		return tabs;
	}

	final PojoTable getVigentesTable() {
		return vigentesTable;
	}

	final PojoTable getCanceladosTable() {
		return canceladosTable;
	}

	/**
	 * Applies the chosen series and payment values to the selected rows, first on the server and
	 * then on the rows in memory. A cancelled options panel leaves everything untouched.
	 */
	final void assignOptions() {
		if (timbradoOptions == null) {
			timbradoOptions = new ActionPanel(this, nominaService);
		}
		if (timbradoOptions.showDialog()) {
			// The raw cast is needed because the table returns plain objects; the current table
			// only ever holds CfdiNominaDto rows.
			List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
			List<Integer> ids = new ArrayList<Integer>();
			for (CfdiNominaDto dto : selectedPojos) {
				ids.add(dto.getId());
			}
			String serie = timbradoOptions.getSerie();
			String formaPago = timbradoOptions.getFormaPago();
			String condicionesPago = timbradoOptions.getCondicionesPago();
			String metodoPago = timbradoOptions.getMetodoPago();
			String cuentaPago = timbradoOptions.getCuentaPago();
			// The server call runs before any local change, so if it throws, the table keeps its
			// old values and does not show data that was never saved.
			timbradoService.stampNominas(ids, serie, formaPago, condicionesPago, metodoPago, cuentaPago);
			// "<Utilizar Actual>" keeps the value the CFDI already has
			for (CfdiNominaDto dto : selectedPojos) {
				if (!"<Utilizar Actual>".equals(serie)) {
					dto.setSerie(serie);
				}
				if (!"<Utilizar Actual>".equals(formaPago)) {
					dto.setFormaPago(formaPago);
				}
				if (!"<Utilizar Actual>".equals(condicionesPago)) {
					dto.setCondicionesPago(condicionesPago);
				}
				if (!"<Utilizar Actual>".equals(metodoPago)) {
					dto.setMetodoPago(metodoPago);
				}
				if (!"<Utilizar Actual>".equals(cuentaPago)) {
					dto.setCuentaPago(cuentaPago);
				}
				// updatePojo refreshes the row in the table model so the new values appear without
				// reloading the list.
				getVigentesTable().getPojoModel().updatePojo(dto);
			}
		}
	}

	/**
	 * Attaches an XML file chosen by the user to the single selected CFDI and stores the returned
	 * XML id and UUID on that row.
	 */
	final void importManualXml() {
		List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
		// More than one selected row is rejected, because the file can belong to only one CFDI.
		if (selectedPojos.size() > 1) {
			throw new RuntimeException("Para la asignación manual solo se requiere un CFDI seleccionado");
		}
		CfdiNominaDto dto = selectedPojos.get(0);
		// An ingreso id of 0 means no record exists yet to attach the XML to.
		if (dto.getIngresoId() == 0) {
			throw new RuntimeException(
					"El CFDI seleccionado no ha generado el registro, debe ejecutar timbrar sin asignación manual");
		}
		XmlFileChooser chooser = new XmlFileChooser(this);
		if (chooser.showChooser()) {
			File file = chooser.getXmlFile();
			Object[] resultado;
			try {
				byte[] bytes = FileUtils.readFileToByteArray(file);
				// importXml returns an array; the code reads position 0 as a number (the XML id)
				// and position 1 as a string (the UUID).
				resultado = timbradoService.importXml(dto.getIngresoId(), bytes);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			int xmlId = ((Number) resultado[0]).intValue();
			String uuid = resultado[1].toString();
			dto.setIngresoXmlId(xmlId);
			dto.setIngresoUuid(uuid);
			getVigentesTable().getPojoModel().updatePojo(dto);
		}
	}

	/**
	 * Confirms, picks a fiscal year and then runs the stamping of the selected rows on a
	 * background thread while the progress dialog is shown.
	 */
	final void stampSelected() {
		List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
		// count is the number of selected rows with no ingreso record; numeroPendiente is the
		// number with no XML yet. For example, with three rows selected where two already have an
		// XML, numeroPendiente is 1 and stamping continues.
		long count = selectedPojos.stream().filter(dto -> dto.getIngresoId() == 0).count();
		long numeroPendiente = selectedPojos.stream().filter(dto -> dto.getIngresoXmlId() == 0).count();
		// If every selected row already has an XML there is nothing to stamp, so the method stops
		// before opening any dialog.
		if (numeroPendiente == 0) {
			throw new RuntimeException("No existen recibos pendientes de timbrar");
		}
		ConfirmStampDialog confirmDialog = new ConfirmStampDialog(this);
		if (!confirmDialog.showDialog()) {
			return;
		}
		boolean confirmado = confirmDialog.isConfirmado();
		// AnioConfig.select returns -1 when the user gives up, and the stamping is then dropped
		// without any message.
		int ejercicioId = AnioConfig.select(nominaService, this);
		if (ejercicioId == -1) {
			return;
		}
		Map<?, List<CfdiCanceladoNominaDto>> movimientosPorEmpleado = null;
		// Earlier cancellations with the given reason are looked up only when some row still lacks
		// an ingreso record; they are grouped by employee id so the task can find each employee's
		// list. Otherwise the task gets an empty map.
		if (count > 0) {
			movimientosPorEmpleado = nominaService.findCfdisCancelados(
					Arrays.asList(FilterFactory.eq("e.anio", calculo.getAnio()),
							FilterFactory.eq("e.periodo", calculo.getPeriodo()),
							FilterFactory.eq("e.periodicidad", calculo.getPeriodicidad()),
							FilterFactory.eq("e.motivo", BajaMotivo.ImpuestoCodes.getName())),
					null, -1, -1).stream().collect(Collectors.groupingBy(dto -> dto.getEmpleadoId()));
		} else {
			movimientosPorEmpleado = Collections.emptyMap();
		}
		Map<?, List<CfdiCanceladoNominaDto>> movimientosPorEmpleadoFinal = movimientosPorEmpleado;
		if (progressDialog == null) {
			progressDialog = new TextDialog(this);
		}
		progressDialog.setTitle("Timbrado de Nómina");
		progressDialog.setHeaderTitle("Timbrado de Nómina");
		progressDialog.setHeaderMessage("Ejecutando el proceso de timbrado de nómina para " + calculo.getEmpleados() + " empleados");
		TextDialog dialog = progressDialog;
		// The task gets the dialog, the selected rows and the confirmation flag; showProgress is
		// called on the caller's thread after the worker has started.
		Thread thread = new Thread(new StampNominaTask(this, dialog, selectedPojos, movimientosPorEmpleadoFinal,
				confirmado, ejercicioId));
		thread.setName("TimbrarCalculoNominaThread");
		thread.start();
		dialog.showProgress();
	}

	/**
	 * Emails the files of the selected CFDIs on a background thread; every selected row must
	 * already be stamped.
	 */
	final void sendFiles() {
		List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
		long numeroSinTimbrar = selectedPojos.stream().filter(dto -> dto.getIngresoXmlId() == 0).count();
		// A single unstamped row rejects the whole batch, so nothing is sent at all.
		if (numeroSinTimbrar > 0) {
			throw new RuntimeException("No todos los CFDIs están timbrados");
		}
		// A return value of -1 means the selection was cancelled.
		int ejercicioId = CurrencyUtils.select(session, companySelection, this);
		if (ejercicioId == -1) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new TextDialog(this);
		}
		progressDialog.setTitle("Envio de Correo");
		progressDialog.setHeaderTitle("Envio de Correo");
		progressDialog.setHeaderMessage("Envio de comprobantes al correo electrónico");
		TextDialog dialog = progressDialog;
		// The task receives the same list the table returned, so it works on the row objects the
		// table shows.
		Thread thread = new Thread(new SendFilesTask(this, selectedPojos, dialog, ejercicioId));
		thread.setName("SendFilesThread");
		thread.start();
		dialog.showProgress();
	}

	final void cancelStamps() {
		List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
		// The unfiltered list holds every CFDI of the calculation, so only a selection of all of
		// them is rejected. With an empty list and no selection, 0 equals 0 and this throws as well.
		if (vigentesEventList.size() == selectedPojos.size()) {
			throw new RuntimeException(
					"No se pueden cancelar todos los CFDI's desde aquí, en su lugar utilize la función Cancelar sobre el cálculo");
		}
		// Stamped rows (XML id above 0) need a role check, a second verification that yields a
		// key, and a year; if none of the rows are stamped, a plain yes/no confirmation is enough.
		// For example, with two rows selected and one of them stamped, the permission path is
		// taken.
		long count = selectedPojos.stream().filter(dto -> dto.getIngresoXmlId() > 0).count();
		String clave = null;
		int anioId = 0;
		if (count > 0) {
			// The permission dialog is given the role name it checks, together with the session.
			PermissionDialog permiso = new PermissionDialog(this, session,
					"ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
			permiso.setHeaderTitle("Permiso para Cancelar CFDIs Emitidos");
			if (!permiso.showDialog()) {
				return;
			}
			CancelPermissionCheck verificacion = new CancelPermissionCheck(this, nominaService);
			if (!verificacion.showDialog()) {
				return;
			}
			clave = verificacion.getClave();
			anioId = AnioConfig.select(nominaService, this);
			if (anioId == -1) {
				return;
			}
		} else {
			if (JOptionPane.showConfirmDialog(this, "¿Desea cancelar el/los CFDI's seleccionado/s?", "Confirmación",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
		}
		// Copied into single-assignment locals; when no row is stamped, the task receives a null
		// key and year 0.
		String claveFinal = clave;
		int anioIdFinal = anioId;
		if (progressDialog == null) {
			progressDialog = new TextDialog(this);
		}
		progressDialog.setTitle("Cancelación de Timbrado");
		progressDialog.setHeaderTitle("Cancelación de Timbrado");
		// The header counts the selected rows, for example five selected rows give a message for 5
		// employees.
		progressDialog.setHeaderMessage("Cancelando el timbrado de nómina para " + selectedPojos.size() + " empleados");
		TextDialog dialog = progressDialog;
		Thread thread = new Thread(
				new CancelNominaTask(this, selectedPojos, dialog, anioIdFinal, claveFinal));
		thread.setName("CancelarTimbradoNominaThread");
		thread.start();
		dialog.showProgress();
	}

	/**
	 * Opens the stamped XML of the single selected row in whichever tab is active, copying it to a
	 * file named after its UUID.
	 */
	final void viewXml() {
		int xmlId;
		String uuid;
		if (tabs.getSelectedIndex() == 0) {
			CfdiNominaDto selectedPojo = (CfdiNominaDto) getVigentesTable().getSelectedPojo();
			xmlId = selectedPojo.getIngresoXmlId();
			uuid = selectedPojo.getIngresoUuid();
		} else {
			CfdiCanceladoNominaDto selectedPojo = (CfdiCanceladoNominaDto) getCanceladosTable().getSelectedPojo();
			xmlId = selectedPojo.getIngresoXmlId();
			uuid = selectedPojo.getIngresoUuid();
		}
		// An XML id of 0 means the CFDI has no stamped XML yet, so there is nothing to open.
		if (xmlId == 0) {
			throw new RuntimeException("El CFDI no ha sido timbrado");
		}
		DocumentFileCache.openCopy(DocumentFileCache.getXmlFileForCompany(companySelection, xmlId, nominaService),
				DocumentFileCache.joinWithDot(uuid, "xml"));
	}

	/**
	 * Saves the XML of every selected row into a folder the user picks, naming the files from the
	 * prefix and name-format parameters.
	 */
	final void saveXmlFiles() {
		if (tabs.getSelectedIndex() == 0) {
			List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
			for (CfdiNominaDto dto : selectedPojos) {
				// Assert.isTrue throws IllegalArgumentException on the first unstamped row, before
				// the folder chooser appears.
				Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
			}
			// A null result means the user closed the chooser, and the method stops quietly.
			File file = FileChooserUtils.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
			if (file == null) {
				return;
			}
			// A missing prefix becomes an empty string, but a blank name format becomes null and
			// stops the save.
			String prefijo = StringUtils.trimToEmpty(session.getGlobalParameter("__1112__"));
			String formatoNombre = StringUtils.trimToNull(session.getGlobalParameter("__1113__"));
			if (formatoNombre == null) {
				throw new RuntimeException("El formato para el nombre no ha sido definido");
			}
			// When this company flag is on, the company's prefix and format replace the global
			// ones and the format check is repeated.
			if (nominaService.isParameterEnabled("__065__")) {
				prefijo = StringUtils.trimToEmpty(nominaService.getParameter("__066__"));
				formatoNombre = StringUtils.trimToNull(nominaService.getParameter("__067__"));
				if (formatoNombre == null) {
					throw new RuntimeException(
							"La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
				}
			}
			EmpresaDto dto = session.getEmpresa(companySelection.getCompanyId());
			for (CfdiNominaDto dto1 : selectedPojos) {
				// The last two flags are true and false here, and savePdfFiles passes them the
				// other way round; that difference is what separates the XML save from the PDF
				// save.
				CurrencyUtils.saveFiles(dto, calculo, dto1, companySelection, nominaService, file,
						prefijo, formatoNombre, true, false);
			}
			JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			// The cancelled tab repeats the same steps with CfdiCanceladoNominaDto rows.
			List<CfdiCanceladoNominaDto> selectedPojos = (List<CfdiCanceladoNominaDto>) (List) getCanceladosTable().getSelectedPojos();
			for (CfdiCanceladoNominaDto dto : selectedPojos) {
				Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
			}
			File file = FileChooserUtils.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
			if (file == null) {
				return;
			}
			String prefijo = StringUtils.trimToEmpty(session.getGlobalParameter("__1112__"));
			String formatoNombre = StringUtils.trimToNull(session.getGlobalParameter("__1113__"));
			if (formatoNombre == null) {
				throw new RuntimeException("El formato para el nombre no ha sido definido");
			}
			if (nominaService.isParameterEnabled("__065__")) {
				prefijo = StringUtils.trimToEmpty(nominaService.getParameter("__066__"));
				formatoNombre = StringUtils.trimToNull(nominaService.getParameter("__067__"));
				if (formatoNombre == null) {
					throw new RuntimeException(
							"La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
				}
			}
			EmpresaDto dto = session.getEmpresa(companySelection.getCompanyId());
			for (CfdiCanceladoNominaDto dto1 : selectedPojos) {
				CurrencyUtils.saveFiles(dto, calculo, dto1, companySelection, nominaService, file,
						prefijo, formatoNombre, true, false);
			}
			JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Opens the PDF of the single selected row, loaded by company, ingreso id and UUID, as a copy
	 * named after the UUID. Unlike viewXml, it does not check whether the row is stamped.
	 */
	final void viewPdf() {
		int ingresoId = 0;
		String uuid = null;
		if (tabs.getSelectedIndex() == 0) {
			CfdiNominaDto selectedPojo = (CfdiNominaDto) getVigentesTable().getSelectedPojo();
			ingresoId = selectedPojo.getIngresoId();
			uuid = selectedPojo.getIngresoUuid();
		} else {
			CfdiCanceladoNominaDto selectedPojo = (CfdiCanceladoNominaDto) getCanceladosTable().getSelectedPojo();
			ingresoId = selectedPojo.getIngresoId();
			uuid = selectedPojo.getIngresoUuid();
		}
		DocumentFileCache.openCopy(
				DocumentFileCache.loadPdf(nominaService, companySelection.getCompanyId(), ingresoId, uuid),
				DocumentFileCache.joinWithDot(uuid, "pdf"));
	}

	/**
	 * Same flow as saveXmlFiles, including the checks and the name parameters, with the flags
	 * swapped so the PDF files are written.
	 */
	final void savePdfFiles() {
		if (tabs.getSelectedIndex() == 0) {
			List<CfdiNominaDto> selectedPojos = (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos();
			for (CfdiNominaDto dto : selectedPojos) {
				Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
			}
			File file = FileChooserUtils.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
			if (file == null) {
				return;
			}
			String prefijo = StringUtils.trimToEmpty(session.getGlobalParameter("__1112__"));
			String formatoNombre = StringUtils.trimToNull(session.getGlobalParameter("__1113__"));
			if (formatoNombre == null) {
				throw new RuntimeException("El formato para el nombre no ha sido definido");
			}
			if (nominaService.isParameterEnabled("__065__")) {
				prefijo = StringUtils.trimToEmpty(nominaService.getParameter("__066__"));
				formatoNombre = StringUtils.trimToNull(nominaService.getParameter("__067__"));
				if (formatoNombre == null) {
					throw new RuntimeException(
							"La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
				}
			}
			EmpresaDto dto = session.getEmpresa(companySelection.getCompanyId());
			for (CfdiNominaDto dto1 : selectedPojos) {
				CurrencyUtils.saveFiles(dto, calculo, dto1, companySelection, nominaService, file,
						prefijo, formatoNombre, false, true);
			}
			JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			List<CfdiCanceladoNominaDto> selectedPojos = (List<CfdiCanceladoNominaDto>) (List) getCanceladosTable().getSelectedPojos();
			for (CfdiCanceladoNominaDto dto : selectedPojos) {
				Assert.isTrue(dto.getIngresoXmlId() > 0, "Algunos CFDI's no han sido timbrados");
			}
			File file = FileChooserUtils.chooseDirectory(this, "AdministracionCalculoNominaCfdisDialog");
			if (file == null) {
				return;
			}
			String prefijo = StringUtils.trimToEmpty(session.getGlobalParameter("__1112__"));
			String formatoNombre = StringUtils.trimToNull(session.getGlobalParameter("__1113__"));
			if (formatoNombre == null) {
				throw new RuntimeException("El formato para el nombre no ha sido definido");
			}
			if (nominaService.isParameterEnabled("__065__")) {
				prefijo = StringUtils.trimToEmpty(nominaService.getParameter("__066__"));
				formatoNombre = StringUtils.trimToNull(nominaService.getParameter("__067__"));
				if (formatoNombre == null) {
					throw new RuntimeException(
							"La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
				}
			}
			EmpresaDto dto = session.getEmpresa(companySelection.getCompanyId());
			for (CfdiCanceladoNominaDto dto1 : selectedPojos) {
				CurrencyUtils.saveFiles(dto, calculo, dto1, companySelection, nominaService, file,
						prefijo, formatoNombre, false, true);
			}
			JOptionPane.showMessageDialog(this, "Los archivos han sido guardados", "Mensaje",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Asks for a printer and then prints the PDF of each selected row in the active tab, one print
	 * job per document.
	 */
	final void printPdfs() {
		// These attributes fill in the print dialog and may be changed there by the user.
		PrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
		set.add(MediaSizeName.ISO_A4);
		set.add(new Copies(1));
		set.add(Sides.ONE_SIDED);
		set.add(Finishings.STAPLE);
		// The dialog lists the services that accept auto-detected input streams and starts on the
		// default one; it returns null when the user cancels.
		PrintService service = ServiceUI.printDialog(null, 200, 200,
				PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
				PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, set);
		if (service == null) {
			return;
		}
		try {
			if (tabs.getSelectedIndex() == 0) {
				for (CfdiNominaDto dto : (List<CfdiNominaDto>) (List) getVigentesTable().getSelectedPojos()) {
					PDDocument document = null;
					try {
						// Each PDF is loaded, printed without another dialog on the chosen
						// service, and closed in finally, so a failed print still releases the
						// document.
						document = PDDocument.load(DocumentFileCache.loadPdf(nominaService,
								companySelection.getCompanyId(), dto.getIngresoId(), dto.getIngresoUuid()));
						PrinterJob printerJob = PrinterJob.getPrinterJob();
						printerJob.setPrintService(service);
						document.silentPrint(printerJob);
					} finally {
						if (document != null) {
							try {
								document.close();
							} catch (IOException ex) {
							}
						}
					}
				}
			} else {
				for (CfdiCanceladoNominaDto dto : (List<CfdiCanceladoNominaDto>) (List) getCanceladosTable().getSelectedPojos()) {
					PDDocument document = null;
					try {
						document = PDDocument.load(DocumentFileCache.loadPdf(nominaService,
								companySelection.getCompanyId(), dto.getIngresoId(), dto.getIngresoUuid()));
						PrinterJob printerJob = PrinterJob.getPrinterJob();
						printerJob.setPrintService(service);
						document.silentPrint(printerJob);
					} finally {
						if (document != null) {
							try {
								document.close();
							} catch (IOException ex) {
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * After confirmation, deletes the stored PDF of the selected row on the server and then calls
	 * writePdfByName for the same company and UUID.
	 */
	final void deletePdf() {
		if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar el pdf del CFDI seleccionado?", "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// The checks for tab 0 and tab 1 are separate ifs, and the tabs index only one pane at a
		// time, so at most one branch runs.
		if (getTabs().getSelectedIndex() == 0) {
			CfdiNominaDto selectedPojo = (CfdiNominaDto) getVigentesTable().getSelectedPojo();
			nominaService.deletePdf(selectedPojo.getIngresoId());
			DocumentFileCache.writePdfByName(companySelection.getCompanyId(), selectedPojo.getIngresoUuid());
		}
		if (getTabs().getSelectedIndex() == 1) {
			CfdiCanceladoNominaDto selectedPojo = (CfdiCanceladoNominaDto) getCanceladosTable().getSelectedPojo();
			nominaService.deletePdf(selectedPojo.getIngresoId());
			DocumentFileCache.writePdfByName(companySelection.getCompanyId(), selectedPojo.getIngresoUuid());
		}
		JOptionPane.showMessageDialog(this, "El PDF ha sido eliminado", "Mensaje",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
