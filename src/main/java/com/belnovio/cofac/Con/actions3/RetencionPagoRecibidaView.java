/*
 * Shows received withholding and payment-information CFDI records in a paged, filterable Swing
 * table and acts on them: delete, open XML or PDF, print, export, and import from local files or
 * from the SAT. The search-panel filters and the year, period and bank-status combos are merged in
 * getFilters, and that same list goes to countPojos and loadPojos on the query service. Which
 * columns are visible is read from a stored boolean map in createTable and written back in
 * columnsChanged, both under RETENCION_PAGO_RECIBIDAS. Imports run on background threads that
 * report progress in dialogs. processImportedXml splits SAT summaries into new and existing
 * records by uuid, then downloads, parses, checks and stores each new one.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dialogs.DownloadTypeDialog2;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.aux.auX.AuX.records.SatClient;
import com.belnovio.aux.auX.AuX.records.InvoiceSummary;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/**
 * Paged panel over RetencionPagoRecibidoDto that also listens for column changes so visibility
 * choices persist; the three combos are built in createHeaderPanel, laid out in createButtonPanel
 * and read in getFilters.
 */
@SuppressWarnings({ "unchecked" })
public class RetencionPagoRecibidaView extends PojoPagedPanel<RetencionPagoRecibidoDto> implements ColumnsChangedListener {
	Logger logger = Logger.getLogger(RetencionPagoRecibidaView.class);
	private JComboBox yearCombo;
	private JComboBox periodCombo;
	private JComboBox statusBancoCombo;
	// Created on the first SAT import and reused after that, so its titles are set again on every
	// import.
	TextAreaDialog progressDialog;
	List<String> cachedItems;
	// Key for both reading the column map in createTable and saving it in columnsChanged; the two
	// must match or saved choices are not found on the next load.
	static final String RETENCION_PAGO_RECIBIDAS = "RetencionPagoRecibidas";

	public RetencionPagoRecibidaView() {
		super(true, true);
	}
	
	@Override
	public String getTitle() {
		return "Comprobantes » Retenciones de Pago Recibidas";
	}

	@Override
	public String getDescription() {
		return "Administración de las retenciones e información de pago recibidas";
	}

	@Override
	public String getDeleteText() {
		return "Eliminar";
	}
	
	@Override
	public String getDeleteDescription() {
		return "Eliminar las retenciones seleccionadas";
	}
	
	@Override
	protected PojoTable createTable() {
		// Each column's enabled flag comes from this map, keyed by the same property name that
		// columnsChanged writes back.
		Map<String, Boolean> columnConfiguration = getQueryService().mapaBooleanosPorClave(RETENCION_PAGO_RECIBIDAS);
		List<PojoColumn> pojoColumns = new ArrayList<>();
		//DEFAULT COLUMS
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "version"), "version", "Versión", "Versión del Comprobante"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "complemento"), "complemento", "Complemento", "Complemento que Incorpora"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "status"), "status", "Status", "Status"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "fechaExpedicion"), "fechaExpedicion", "F. Expedición", "Fecha de Expedición", CellRendererFactory.of(ConstantsHolder.DATE_TIME_FORMAT)));
		// These columns are built with ColumnBuilder so they can name the query fields emi.nombre
		// and emi.rfc for export, the same fields the Emisor and RFC filters use.
		pojoColumns.add(new ColumnBuilder(isColumnEnabled(columnConfiguration, "emisorNombre"), "emisorNombre", "Emisor", "Nombre del Emisor").setExportFields("emi.nombre"));
		pojoColumns.add(new ColumnBuilder(isColumnEnabled(columnConfiguration, "emisorRfc"), "emisorRfc", "RFC", "RFC del Emisor").setExportFields("emi.rfc"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "lugarExpedicion"), "lugarExpedicion", "Lugar Exp.", "Lugar de Expedición"));
		//PRINCIPALES
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "tipo"), "tipo", "Tipo", "Tipo de Retención"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "folio"), "folio", "Folio", "Folio de la Retención"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "descripcion"), "descripcion", "Descripción", "Descripción"));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "inicio"), "inicio", "Inicio", "Fecha de inicio", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "termino"), "termino", "Término", "Fecha de término", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "totalOperacion"), "totalOperacion", "Total Operación", "Monto Total de la Operación", CellRendererFactory.of(FormatUtils.MillionFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "totalGravado"), "totalGravado", "Total Gravado", "Monto Total Gravado", CellRendererFactory.of(FormatUtils.MillionFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "totalExento"), "totalExento", "Total Exento", "Monto Total Exento", CellRendererFactory.of(FormatUtils.MillionFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "totalRetenido"), "totalRetenido", "Total Retenido", "Monto Total Retenido", CellRendererFactory.of(FormatUtils.MillionFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "utilidadBimestral"), "utilidadBimestral", "Utilidad Bimestral", "Utilidad Bimestral", CellRendererFactory.of(FormatUtils.MillionFormat)));
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "isrCorrespondiente"), "isrCorrespondiente", "ISR Correspondiente", "ISR Correspondiente", CellRendererFactory.of(FormatUtils.MillionFormat)));
		//STATUS COLUMNS
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "statusBanco"), "statusBanco", "Bancos", "Status del CFDI en Bancos"));
		//OTHER COLUMNS
		pojoColumns.add(new DefaultPojoColumn(isColumnEnabled(columnConfiguration, "uuid"), "uuid", "UUID", "Identificador Único Universal (Universally Unique IDentifier)"));
		//busca la posición visible de la columna fechaExpedicion para ordenar por ella
		int lastSortedColumn = -1;
		// counter counts only enabled columns, so lastSortedColumn is the visible index of
		// fechaExpedicion. Example: version hidden, complemento and status shown gives complemento
		// 0, status 1, fechaExpedicion 2, though its list index is 3. If fechaExpedicion is
		// hidden, the value stays -1 and no default sort is added.
		int counter = -1;
		for (int index = 0; index < pojoColumns.size(); index++) {
			PojoColumn pojoColumn = pojoColumns.get(index);
			if (pojoColumn.isEnabled()) {
				counter++;
				if ("fechaExpedicion".equals(pojoColumn.getProperty())) {
					lastSortedColumn = counter;
					break;
				}
			}
		}
		// The array store needs every column added above to be a DefaultPojoColumn; any other type
		// makes toArray throw ArrayStoreException.
		PojoTable table = new PojoTable(RetencionPagoRecibidoDto.class, pojoColumns.stream().toArray(DefaultPojoColumn[]::new), true, true);
		// Registering here is what makes later column show/hide changes reach columnsChanged and
		// be saved.
		table.addColumnsChangedListener(this);
		if (lastSortedColumn >= 0) {
			// Newest expedition date first by default, using the visible index found above.
			table.getPojoModel().addSort(lastSortedColumn, PojoTableModel.SORT_DIR.DESC);
		}
		//MOSTRAR SUBTOTALES NUEVOS
		LabelWithValueHeaderLabel totalsLabel = new LabelWithValueHeaderLabel("Sumas:", //
				"Operación=0, Gravado=0, Exento=0, Retenido=0");
		// Initial text of the sums label; the selection listener below is given this label and the
		// table.
		table.addHeaderLabel(totalsLabel);
		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.addListSelectionListener(new SelectionTotalsListener(this, table, totalsLabel));
		//FUNCIONALIDAD DE LOS COLORES DE LAS COLUMNAS
		Color LIGHT_BLUE = new Color(13434828);
		Color LIGHT_YELLOW = new Color(16777113);
		Color LIGHT_RED = new Color(16751001);
		Color DARK_GREEN = new Color(6750054);
		// The colorer takes the colors in argument order (yellow, red, blue, green), not
		// declaration order, and that order decides which color each role gets.
		RetencionRowColorer colorer = new RetencionRowColorer(this, table, LIGHT_YELLOW, LIGHT_RED, LIGHT_BLUE, DARK_GREEN);
		table.setCellColorer(colorer);
		return table;
	}	
	
	@Override
	protected void reloadData() {
		cachedItems = null;
		super.reloadData();
	}

	@Override
	protected boolean hasDoubleClickAction() {
		return false;
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> filters = new ArrayList<>();
		// Filter properties use the query aliases e (the retention) and emi (the issuer); the
		// status combo offers three fixed values.
		filters.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("e.status", this, "Pendiente", "Vigente", "Cancelado")));
		filters.add(new FilterPropertyWrapper("Emisor", new TextFilterProperty("emi.nombre", this)));
		filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("emi.rfc", this)));
		filters.add(new FilterPropertyWrapper("Tipo", new TextFilterProperty("e.tipo", this)));
		filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
		filters.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
		filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("e.uuid", this)));
		filters.add(new FilterPropertyWrapper("Complemento", new TextFilterProperty("e.complemento", this)));
		return filters;
	}

	@Override
	protected List<Filter> getFilters() {
		// The superclass may return null, so an empty list is used instead to hold the combo-based
		// filters.
		List<Filter> filters = super.getFilters();
		if (filters == null) {
			filters = new ArrayList<>();
		}
		// addIfNotNull skips the year/period filter when FormUtils.buildFilter returns null.
		CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fechaexpedicion"));
		int selected = ((NamedObject) statusBancoCombo.getSelectedItem()).getId();
		if (selected == 1) {
			filters.add(FilterFactory.eq("e.status", "Vigente"));
			filters.add(
					FilterFactory.or(FilterFactory.isNull("e.statusbanco"), FilterFactory.in("e.statusbanco", "Por Pagar", "Por Descontar", "Abonada")));
		} else if (selected == 2) {
			filters.add(FilterFactory.eq("e.statusbanco", "Pagada"));
		} else if (selected == 3) {
			filters.add(FilterFactory.eq("e.statusbanco", "Devuelta"));
		} else if (selected == 4) {
			filters.add(FilterFactory.eq("e.statusbanco", "Descontada"));
		} else if (selected == 5) {
			filters.add(FilterFactory.eq("e.statusbanco", "Cancelada"));
		}
		return filters;
	}

	@Override
	protected int countPojos(final List<Filter> filters) {
		// Uses the same filter list as loadPojos, so the total row count matches the pages loaded.
		return getQueryService().countRetencionesRecibidas(filters);
	}

	@Override
	protected List<RetencionPagoRecibidoDto> loadPojos(final List<Filter> filters, final List<Order> orders,
			final int first, final int maxResults) {
		// The service takes maxResults before first, the reverse of this method's parameter order.
		return getQueryService().findRetencionesRecibidas(filters, orders, maxResults, first);
	}

	@Override
	protected JPanel createHeaderPanel() {
		// ** COMBOS ** //
		yearCombo = GuiUtils.createAutocompletionComboBox();
		periodCombo = GuiUtils.createAutocompletionComboBox();
		statusBancoCombo = GuiUtils.createAutocompletionComboBox();
		FormUtils.fillYears(yearCombo, true);
		FormUtils.fillMonthPeriods(periodCombo, true);
		// These ids are the values getFilters switches on; changing an id here changes which
		// bank-status filter is applied.
		statusBancoCombo.addItem(new NamedObject(0, "Todos"));
		statusBancoCombo.addItem(new NamedObject(1, "Pendientes"));
		statusBancoCombo.addItem(new NamedObject(2, "Pagados"));
		statusBancoCombo.addItem(new NamedObject(3, "Devueltos"));
		statusBancoCombo.addItem(new NamedObject(4, "Descontados"));
		statusBancoCombo.addItem(new NamedObject(5, "Cancelados"));
		statusBancoCombo.setSelectedItem(0);
		// ** ADD LISTENER ** //
		ResetItemListener itemListener = new ResetItemListener(this);
		yearCombo.addItemListener(itemListener);
		periodCombo.addItemListener(itemListener);
		statusBancoCombo.addItemListener(itemListener);
		// ** CREATE COMPONENT ** //
		return super.createHeaderPanel();
	}

	@Override
	protected JPanel createButtonPanel(JPanel topPanel) {
		// Left to right: reset button, separator, combos with their labels (the "wrap" after the
		// third label puts the combos on a second row), separator, delete button, then a 100%-wide
		// empty label that pushes the search toggle to the right edge.
		JPanel centerPanel = new JPanel(new MigLayout("insets 0"));
		JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.createBoldLabel("Año"));
		panel.add(GuiUtils.createBoldLabel("Periodo"));
		panel.add(GuiUtils.createBoldLabel("Status Banco"), "wrap");
		panel.add(yearCombo, "growx");
		panel.add(periodCombo, "growx");
		panel.add(statusBancoCombo, "growx");
		centerPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		centerPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		centerPanel.add(panel);
		centerPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		// CRUD BUTTONS
		centerPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
		// RIGHT
		centerPanel.add(new JLabel(), "width 100%");
		// getContentComponent() must return a JSplitPane here, or the cast throws
		// ClassCastException.
		JToggleButton searchButton = new JToggleButton(new NavigatorFilterAction(this,
				(JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()));
		centerPanel.add(GuiUtils.reporteForm(searchButton), "align right");
		return centerPanel;
	}

	@Override
	protected JPanel createPagingPanel(JPanel bottomPanel) {
		// These buttons go into a panel that is passed to the superclass, which builds the final
		// paging panel around it.
		JPanel pagingPanel = new JPanel(new MigLayout("insets 0 30 0 0"));
		pagingPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowXmlAction2(this))));
		pagingPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction3(this))));
		pagingPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportMenuAction2(this))));
		pagingPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		pagingPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportCfdiAction2(this))));
		pagingPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportSatAction2(this))));
		pagingPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ValidateMenuAction2(this))));
		pagingPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		return super.createPagingPanel(pagingPanel);
	}

	@Override
	protected void deleteSelected() {
		// The selection is captured before the confirmation dialog opens.
		final List<RetencionPagoRecibidoDto> pojos = getSelectedDtos();
		// The dialog offers OK and Cancel; JOptionPane.OK_OPTION and YES_OPTION are both 0, so
		// this comparison accepts OK.
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los cfdis seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		// Each record goes to the record service and is then removed from the table model. If the
		// service throws partway through, the earlier records are already removed and the rest
		// stay untouched.
		for (RetencionPagoRecibidoDto pojo : pojos) {
			getRecordService().cancelRetencionRecibida(pojo.getId());
			getTable().getPojoModel().deletePojo(pojo);
		}
	}

	final void importFromFiles() {
		// A null result means the user cancelled the chooser.
		File[] selectedFiles = FileChooserHelper.chooseCfdiFiles(getWindow());
		if (selectedFiles == null) {
			return;
		}
		List<File> fileList = CollectionUtils.toList(selectedFiles);
		ProgressDialog dialog = new ProgressDialog(getWindow());
		// The import runs off the Swing event thread, so the dialog can keep updating while files
		// are processed. The dialog titles are set after start, while the task may already be
		// running.
		Thread thread = new Thread(new RetencionImportTask(this, dialog, fileList));
		thread.setName("ImportThread");
		thread.start();
		dialog.updateTitleAndMessages("Importación de Retenciones", "Importación de Retenciones Recibidas");
	}

	final void importFromSat() {
		DownloadTypeDialog2 dialog = new DownloadTypeDialog2(getWindow());
		// false means the download-type dialog was cancelled, so nothing is imported.
		if (!dialog.showDialog()) {
			return;
		}
		// trimToNull turns a blank stored value into null. In processImportedXml, a null rfc makes
		// rfc.equals throw inside the try block, so each downloaded retention is then reported as
		// an error and skipped.
		final String rfc = StringUtils
				.trimToNull(getQueryService().nombrePorClave("__004__"));
		if (progressDialog == null) {
			progressDialog = new TextAreaDialog(getWindow());
		}
		progressDialog.setTitle("Importación");
		progressDialog.setFormTitle("Importación de Retenciones Recibidas");
		progressDialog.setHeaderDescription("Proceso de Importación de Retenciones Recibidas");
		TextAreaDialog textDialog = progressDialog;
		// The task gets the download-type dialog, the shared text dialog and the taxpayer RFC.
		Thread thread = new Thread(new ImportTask(this, dialog, textDialog, rfc));
		thread.setName("ImportDesdeEmitidosThread");
		thread.start();
		textDialog.resetAndShow();
	}

	final void processImportedXml(TextAreaDialog textDialog, SatClient satClient, final String rfc,
			final List<InvoiceSummary> availables, final Map<String, CfdiStatusDto> databases, ObjectMapper mapper) {
		// The size is captured first because the loop below drains the list.
		final int available = availables.size();
		final List<InvoiceSummary> toDownload = new ArrayList<>();
		final List<InvoiceSummary> toVerify = new ArrayList<>();
		//En esta parte se filtran los comprobantes disponibles (que el SAT proporciono) que
		//realmente aun no existan (por uuid) en la base de datos.
		while (availables.size() > 0) {
			final InvoiceSummary available1 = availables.remove(0);
			if (databases.containsKey(available1.getUuid())) {
				toVerify.add(available1);
			} else {
				toDownload.add(available1);
			}
		}
		textDialog.onMessage("Se encontraron " + available + " Retenciones, " + toDownload.size() + " nuevas y " + toVerify.size() + " existentes");
		if (toDownload.size() > 0) {
			textDialog.onMessage("Descargando retenciones nuevos ...");
			// Progress reads like "1 de 3", "2 de 3", counting from one.
			final String size = " de " + Integer.toString(toDownload.size());
			for (int index2 = 0; index2 < toDownload.size(); index2++) {
				textDialog.onMessage(Integer.toString(index2 + 1) + size);
				final InvoiceSummary summary = toDownload.get(index2);
				// Without download parameters the XML cannot be fetched, so nothing is stored for
				// this summary.
				if (summary.getDownloadParams() == null) {
					textDialog.onMessage("IGNORADO por que la retención está cancelada y el XML no está disponible");
					continue;
				}
				// The XML is downloaded before the cancellation note is checked; with a note
				// present only an error line is written and nothing is saved.
				final byte[] xmlBytes = satClient.descargarBytesXml(summary);
				if (summary.getCancellationNote() != null) {
					textDialog.onMessage("ERROR [" + summary.getIssueDate() + "]" + summary.getUuid() + ": "
							+ summary.getCancellationNote());
				} else {
					final FacturacionRetencionPagoRecibidoDto facturacionDto;
					try {
						// Parse, convert, apply the cancellation data from the summary, then check
						// the receiver RFC. Any exception, including an RFC mismatch, is reported
						// and the item is skipped before anything is saved.
						final InvoiceNode cfdi = CfdiXml.readRetenciones(xmlBytes);
						facturacionDto = SatInvoiceSupport.toReceivedRetentionDto(cfdi, mapper);
						SatInvoiceSupport.applyReceivedRetentionCancellation(facturacionDto, summary, mapper);
						if (!rfc.equals(cfdi.getReceptor().getRfc())) {
							throw new RuntimeException("El RFC [" + cfdi.getReceptor().getRfc()
									+ "] del receptor es diferente al RFC [" + rfc + "] del contribuyente");
						}
					} catch (Exception ex) {
						textDialog.onMessage(
								"ERROR [" + summary.getIssueDate() + "]" + summary.getUuid() + ": " + CatalogConstants.errorMessage(ex));
						continue;
					}
					// The XML is stored first as "<uuid>.xml" and its id goes into the DTO before
					// the retention itself is recorded.
					final String xmlName = summary.getUuid() + ".xml";
					final int xmlId = getRecordService().saveArchivoConfiguracion(xmlName, xmlBytes);
					facturacionDto.setXmlId(xmlId);
					try {
						getRecordService().timbrarRetencionRecibida(facturacionDto);
					} catch (Exception ex2) {
						textDialog.onMessage("ERROR [" + summary.getIssueDate() + "]" + summary.getUuid() + ": "
								+ CatalogConstants.errorMessage(ex2));
						// If recording fails, the stored file's id is passed to
						// cancelCotizacionLegacy; an error from that call is only printed and the
						// loop goes on.
						try {
							getRecordService().cancelCotizacionLegacy(xmlId);
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					}
				}
			}
		}
		if (toVerify.size() > 0) {
			textDialog.onMessage("Verificando si algún Comprobante existente ha sido cancelado ...");
		}
	}

	final void notImplemented(boolean selectedOnly) {
		throw new RuntimeException("Pendiente de Implementar");
	}

	final void openXml() {
		// Works on the single selected record; ReportCache resolves its XML by xmlId and uuid to a
		// local file that GuiUtils opens.
		RetencionPagoRecibidoDto dto = getSelectedDto();
		GuiUtils.openFile(ReportCache.cachedXmlFile(getQueryService(), dto.getXmlId(), dto.getUuid()));
	}

	final void openPdf() {
		RetencionPagoRecibidoDto dto = getSelectedDto();
		// The PDF is looked up by company id, record id and uuid, the same lookup
		// printSelectedPdfs uses.
		GuiUtils.openFile(ReportCache.cachedPdfAltThree(getQueryService(), getSession().getEmpresaId(), dto.getId(), dto.getUuid()));
	}

	final void printSelectedPdfs() {
		// These attributes (A4, one copy, one-sided, stapled) are the defaults offered in the
		// print dialog.
		PrintRequestAttributeSet asset = new HashPrintRequestAttributeSet();
		asset.add(MediaSizeName.ISO_A4);
		asset.add(new Copies(1));
		asset.add(Sides.ONE_SIDED);
		asset.add(Finishings.STAPLE);
		PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
		PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
		// The dialog has no parent and opens at 200,200; a null result means it was cancelled.
		PrintService printService = ServiceUI.printDialog(null, 200, 200, services, defaultService, DocFlavor.INPUT_STREAM.AUTOSENSE, asset);
		if (printService == null) {
			return;
		}
		try {
			for (RetencionPagoRecibidoDto pojo : getSelectedDtos()) {
				// Assert.isTrue throws IllegalArgumentException for xmlId 0 or below. The outer
				// catch wraps it, so printing stops at that record after earlier ones have already
				// printed.
				Assert.isTrue(pojo.getXmlId() > 0, "Algún CFDI no ha sido timbrado");
				PDDocument document = null;
				try {
					// Each document is closed in the finally block even when printing fails;
					// errors while closing are ignored.
					document = PDDocument.load(ReportCache.cachedPdfAltThree(getQueryService(), getSession().getEmpresaId(), pojo.getId(), pojo.getUuid()));
					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPrintService(printService);
					document.silentPrint(job);
				} finally {
					if (document != null) {
						try {
							document.close();
						} catch (IOException e) {
						}
					}
				}
			}			
		}
		catch (Exception ex) {
			// Any failure, including the assertion above, leaves as an unchecked exception.
			throw new RuntimeException(ex);
		}
	}

	final void deleteCachedPdf() {
		RetencionPagoRecibidoDto facturacionDto = getSelectedDto();
		// Removes the cached PDF for the selected record's uuid under the current company.
		ReportCache.deleteCachedPdfAltTwo(getSession().getEmpresaId(), facturacionDto.getUuid());
		JOptionPane.showMessageDialog(getWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void exportSelected(boolean includePdf) {
		List<RetencionPagoRecibidoDto> pojos = getTable().getSelectedPojos();
		File directory = FileChooserHelper.chooseDirectory(getWindow(), "RetencionPagoView-Exportar");
		if (directory == null) {
			return;
		}
		//Preparar los formatos del encabezado y nombre de archivo
		String globalHeaderFormat = StringUtils.trimToEmpty(getCompanyService().findNameToken("__1112__"));
		String globalNameFormat = StringUtils.trimToNull(getCompanyService().findNameToken("__1113__"));
		if (globalNameFormat == null) {
			throw new RuntimeException("El formato para el nombre no ha sido definido");
		}
		// When the query service has this key, both formats are replaced by its own values, and
		// the name format must again be non-blank.
		if (getQueryService().existePorClave("__065__")) {
			globalHeaderFormat = StringUtils
					.trimToEmpty(getQueryService().nombrePorClave("__066__"));
			globalNameFormat = StringUtils
					.trimToNull(getQueryService().nombrePorClave("__067__"));
			if (globalNameFormat == null) {
				throw new RuntimeException(
						"La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
			}
		}
		//Exportar los CFDI's seleccionados
		EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());
		for (RetencionPagoRecibidoDto pojo : pojos) {
			CfdiReportUtils.exportRetencionRecibida(empresa, pojo, getSession(), getQueryService(), directory,
					globalHeaderFormat, globalNameFormat, includePdf);
		}
		JOptionPane.showMessageDialog(getWindow(), "Los CFDI's recibidos han sido exportados", "Información",
				JOptionPane.INFORMATION_MESSAGE);
	}

	//IMPLEMENTAR ColumnsChangedListener
	public void columnsChanged(List<PojoColumn> tableColumns) {
		// A MapValueColumn is stored under its property followed by its key, for example property
		// "x" with key "y" gives "xy"; other columns use the property alone, the same key
		// createTable reads.
		Map<String, Boolean> columnConfig = new HashMap<>();
		for (PojoColumn tableColumn : tableColumns) {
			if (tableColumn instanceof MapValueColumn) {
				MapValueColumn mvc = (MapValueColumn) tableColumn;
				columnConfig.put(mvc.getProperty() + mvc.getKey(), mvc.isEnabled());
			} else {
				columnConfig.put(tableColumn.getProperty(), tableColumn.isEnabled());
			}
		}
		// Saved under the same constant that createTable loads, so the next table build restores
		// these choices.
		getRecordService().setConfiguracionMapa(RETENCION_PAGO_RECIBIDAS, columnConfig);
	}
}
