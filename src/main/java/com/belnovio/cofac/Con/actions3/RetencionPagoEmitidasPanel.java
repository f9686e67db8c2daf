/*
 * Shows issued payment-retention CFDI records in a paged, filterable table, with actions to view,
 * print, export, import and delete them. The base paged panel drives the flow: getFilters merges
 * search-panel filters with the year, period and bank-status combos, and countPojos and loadPojos
 * then query the service with those same filters. The three combos are created in
 * createHeaderPanel and are read by createButtonPanel and getFilters, so both rely on it having
 * run first. Column visibility is read from a stored boolean map in createTable and written back
 * by columnsChanged, both under PREFERENCES_KEY. File and SAT imports run on separate threads
 * while a progress dialog is shown.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dialogs.DownloadTypeDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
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
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.awt.Color;
import java.awt.event.ItemListener;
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

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/**
 * Registers itself as the table's ColumnsChangedListener so that column toggles are saved under
 * PREFERENCES_KEY.
 */
public class RetencionPagoEmitidasPanel extends PojoPagedPanel<RetencionPagoEmitidoDto> implements ColumnsChangedListener{
	Logger logger = Logger.getLogger(RetencionPagoEmitidasPanel.class);

	private JComboBox yearCombo;
	
	private JComboBox periodCombo;
	
	private JComboBox statusBancoCombo;
	
	/**
	 * Created on the first importFromSat call and reused by every later SAT import.
	 */
	TextAreaDialog importProgress;
	
	/**
	 * Reset to null by reloadData before each base reload.
	 */
	List<String> selectedIds;
	
	/**
	 * Preference key used both to read the column visibility map in createTable and to save it in
	 * columnsChanged.
	 */
	static final String PREFERENCES_KEY="RetencionPagoEmitidas";
	
	public RetencionPagoEmitidasPanel() {
		super(true, true);
	}

	@Override
	public String getTitle() {
		return "Comprobantes » Retenciones de Pago Emitidas";
	}
	
	@Override
	public String getDescription() {
		return "Administración de las retenciones e información de pago emitidas";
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
		// Maps each column property to an enabled flag; every column below gets its first argument
		// from columnProperty with this map and its own key.
		Map<String, Boolean> columnConfig=getQueryService().mapaBooleanosPorClave(PREFERENCES_KEY);
		List<PojoColumn> columns=new ArrayList<PojoColumn>();
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "version"),"version","Versión", "Versión del Comprobante"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "complemento"),"complemento","Complemento","Complemento que Incorpora"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "status"),"status","Status","Status"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "fechaExpedicion"),"fechaExpedicion","F. Expedición", "Fecha de Expedición",CellRendererFactory.of(com.belnovio.certs.ConstantsHolder.DATE_TIME_FORMAT)));
		// The export field uses the query alias rec, the same alias the receptor filters in
		// createFilters use.
		columns.add(new ColumnBuilder(columnProperty(columnConfig, "receptorNombre"),"receptorNombre","Receptor","Nombre del Receptor").setExportFields("rec.nombre"));
		columns.add(new ColumnBuilder(columnProperty(columnConfig, "receptorRfc"),"receptorRfc","RFC","RFC del Receptor").setExportFields("rec.rfc"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "lugarExpedicion"),"lugarExpedicion","Lugar Exp.","Lugar de Expedición"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "tipo"),"tipo","Tipo","Tipo de Retención"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "folio"),"folio","Folio","Folio de la Retención"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "descripcion"),"descripcion","Descripción","Descripción"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "inicio"),"inicio","Inicio", "Fecha de inicio",CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "termino"),"termino","Término", "Fecha de término",CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "totalOperacion"),"totalOperacion","Total Operación", "Monto Total de la Operación",CellRendererFactory.of(FormatUtils.MillionFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "totalGravado"),"totalGravado","Total Gravado", "Monto Total Gravado",CellRendererFactory.of(FormatUtils.MillionFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "totalExento"),"totalExento","Total Exento", "Monto Total Exento",CellRendererFactory.of(FormatUtils.MillionFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "totalRetenido"),"totalRetenido","Total Retenido", "Monto Total Retenido",CellRendererFactory.of(FormatUtils.MillionFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "utilidadBimestral"),"utilidadBimestral","Utilidad Bimestral", "Utilidad Bimestral",CellRendererFactory.of(FormatUtils.MillionFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "isrCorrespondiente"),"isrCorrespondiente","ISR Correspondiente", "ISR Correspondiente",CellRendererFactory.of(FormatUtils.MillionFormat)));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "statusBanco"),"statusBanco","Bancos", "Status del CFDI en Bancos"));
		columns.add(new DefaultPojoColumn(columnProperty(columnConfig, "uuid"),"uuid","UUID","Identificador Único Universal (Universally Unique IDentifier)"));
		// visible index of the fechaExpedicion column, used for the default sort
		int sortIdx=-1;
		// Counts only enabled columns, so sortIdx is a position among visible columns. Example:
		// with version and complemento disabled and status enabled, status gets idx 0 and
		// fechaExpedicion gets idx 1, so sortIdx is 1. If fechaExpedicion is disabled, the loop
		// ends with sortIdx still -1.
		int idx=-1;
		for(int i=0;i<columns.size();i++){
			PojoColumn c=columns.get(i);
			if(!c.isEnabled()){
				continue;
			}
			idx++;
			if("fechaExpedicion".equals(c.getProperty())){
				sortIdx=idx;
				break;
			}
		}
		// Every element of columns, including the ColumnBuilder ones, is stored into a
		// DefaultPojoColumn array, so each must be a DefaultPojoColumn or the array store fails at
		// runtime.
		final PojoTable table = new PojoTable(RetencionPagoEmitidoDto.class,columns.stream().toArray(DefaultPojoColumn[] ::new),true, true);
		table.addColumnsChangedListener(this);
		// The default newest-first sort is added only when fechaExpedicion is visible.
		if(sortIdx>=0){
			table.getPojoModel().addSort(sortIdx, SORT_DIR.DESC);
		}
		// The zero sums are only the starting text; TotalesSelectionListener recomputes them
		// whenever the row selection changes.
		LabelWithValueHeaderLabel totalGeneralLabel=new LabelWithValueHeaderLabel("Sumas:","Operación=0, Gravado=0, Exento=0, Retenido=0");
		table.addHeaderLabel(totalGeneralLabel);
		table.getSelectionModel().addListSelectionListener(new TotalesSelectionListener(this, table, totalGeneralLabel));
		Color pagadas = new Color(0xFF9999); 
		Color pendientes= new Color(0xFFFF99);
		Color vigentes  = new Color(0xCCFFCC);
		Color canceladas= new Color(0x66FF66);
		// The colorer takes the colors positionally as pendientes, pagadas, vigentes, canceladas,
		// which is not the order they are declared in above.
		table.setCellColorer( new RetencionRowColorer2( this, table, pendientes, pagadas, vigentes, canceladas));
		return table;
	}
	
	@Override
	protected void reloadData(){
		// Clears the remembered ids before the base class reloads the page.
		this.selectedIds=null;
		super.reloadData();
	}
	
	@Override
	protected boolean hasDoubleClickAction() {
		return false;
	}
	
	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> result = new ArrayList<FilterPropertyWrapper>();
		// Filter keys are query aliases: e for the retention and rec for the receptor. The filter
		// labelled "Emisor" matches rec.nombre, the same field shown in the Receptor column.
		result.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("e.status", this, new Object[] { "Pendiente", "Vigente",  "Cancelado"})));
		result.add(new FilterPropertyWrapper("Emisor", new TextFilterProperty("rec.nombre", this)));
		result.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("rec.rfc", this)));
		result.add(new FilterPropertyWrapper("Tipo", new TextFilterProperty("e.tipo", this)));
		result.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
		result.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
		result.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("e.uuid", this)));
		result.add(new FilterPropertyWrapper("Complemento", new TextFilterProperty("e.complemento", this)));
		return result;
	}

	@Override
	protected List<Filter> getFilters() {
		// The base list may be null, so a fresh list is used to collect the extra filters.
		List<Filter> filters=super.getFilters();
		if(filters==null){
			filters=new ArrayList<Filter>();
		}
		// The date filter on e.fechaexpedicion is added only when buildFilter returns a non-null
		// filter for the chosen year and period.
		CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fechaexpedicion"));
		int statusBanco=((NamedObject)statusBancoCombo.getSelectedItem()).getId();
		if(statusBanco==1){//Pendientes
			filters.add(FilterFactory.eq("e.status", "Vigente"));
			filters.add(FilterFactory.or(FilterFactory.isNull("e.statusbanco"),FilterFactory.in("e.statusbanco", new String[]{"Por Pagar", "Por Descontar", "Abonada"})));
		}else if(statusBanco==2){//Pagados
			filters.add(FilterFactory.eq("e.statusbanco", "Pagada"));
		}else if(statusBanco==3){//Devueltos
			filters.add(FilterFactory.eq("e.statusbanco", "Devuelta"));
		}else if(statusBanco==4){//Descontados
			filters.add(FilterFactory.eq("e.statusbanco", "Descontada"));
		}else if(statusBanco==5){//Cancelados
			filters.add(FilterFactory.eq("e.statusbanco", "Cancelada"));
		}
		return filters;
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		// Uses the same filter list as loadPojos, so the page count matches the rows that are
		// loaded.
		return getQueryService().countRetencionesEmitidas(filters);
	}

	@Override
	protected List<RetencionPagoEmitidoDto> loadPojos(List<Filter> filters, List<Order> orders, int pageIndex, int pageSize) {
		// The service takes pageSize before pageIndex, the reverse of this method's parameter
		// order.
		return getQueryService().findRetencionesEmitidas(filters, orders,pageSize, pageIndex);
	}

	@Override
	protected JPanel createHeaderPanel() {
		
		yearCombo = GuiUtils.createAutocompletionComboBox();
		periodCombo = GuiUtils.createAutocompletionComboBox();
		statusBancoCombo = GuiUtils.createAutocompletionComboBox();
		
		FormUtils.fillYears(yearCombo, true);
		FormUtils.fillMonthPeriods(periodCombo, true);
		
		// These ids must match the branches in getFilters, which compare against 1 to 5.
		statusBancoCombo.addItem(new NamedObject(0, "Todos"));
		statusBancoCombo.addItem(new NamedObject(1, "Pendientes"));
		statusBancoCombo.addItem(new NamedObject(2, "Pagados"));
		statusBancoCombo.addItem(new NamedObject(3, "Devueltos"));
		statusBancoCombo.addItem(new NamedObject(4, "Descontados"));
		statusBancoCombo.addItem(new NamedObject(5, "Cancelados"));
		statusBancoCombo.setSelectedItem(0);
		
		// A single listener is shared by all three combos, so a change in any of them triggers
		// ResetOnItemSelectListener for this panel.
		ItemListener itemListener = new ResetOnItemSelectListener(this);
		yearCombo.addItemListener(itemListener);
		periodCombo.addItemListener(itemListener);
		statusBancoCombo.addItemListener(itemListener);
		// The combos are built before the base header panel is created, because createButtonPanel
		// and getFilters read them.
		return super.createHeaderPanel();
	}

	@Override
	protected JPanel createButtonPanel(JPanel panel) {
		// Lays out, from left to right: reset, the filter grid (a row of labels, wrap, then a row
		// of combos), delete, a spacer taking the free width, and the navigator toggle aligned
		// right.
		JPanel buttonsPanel = new JPanel(new MigLayout("insets 0"));
		JPanel filterPanel = new JPanel(new MigLayout("insets 0"));
		filterPanel.add(GuiUtils.createBoldLabel("Año"));
		filterPanel.add(GuiUtils.createBoldLabel("Periodo"));
		filterPanel.add(GuiUtils.createBoldLabel("Status Banco"),"wrap");
		filterPanel.add(yearCombo,"growx");
		filterPanel.add(periodCombo,"growx");
		filterPanel.add(statusBancoCombo,"growx");
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		buttonsPanel.add(new JSeparator(JSeparator.VERTICAL),"growy");
		buttonsPanel.add(filterPanel);
		buttonsPanel.add(new JSeparator(JSeparator.VERTICAL),"growy");
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
		buttonsPanel.add(new JLabel(), "width 100%");
		// Casts the content component to JSplitPane, so the base panel's content must be a split
		// pane.
		buttonsPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))),"align right");
		return buttonsPanel;
	}

	@Override
	protected JPanel createPagingPanel(JPanel panel) {
		// These action buttons are passed to the base createPagingPanel in place of the panel it
		// was given.
		JPanel buttonsPanel = new JPanel(new MigLayout("insets 0 30 0 0"));
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowXmlAction(this))));
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction(this))));
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportDropDownAction(this))));
		buttonsPanel.add(new JSeparator(JSeparator.VERTICAL),"growy");
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportFromFilesAction(this))));
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SatImportAction(this))));
		buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ValidateMenuAction(this))));
		buttonsPanel.add(new JSeparator(JSeparator.VERTICAL),"growy");
		return super.createPagingPanel(buttonsPanel);
	}

	@Override
	protected void deleteSelected() {
		// The selection is read before the confirmation dialog, so the confirmed rows are the ones
		// selected when delete was invoked.
		List<RetencionPagoEmitidoDto> selectedDtos = getSelectedDtos();
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los cfdis seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		for (RetencionPagoEmitidoDto item : selectedDtos) {
			// Each row is cancelled through the record service and then removed from the table
			// model, with no reload. If a service call throws, the rows already processed stay
			// removed and the rest are left untouched.
			getRecordService().cancelRetencionEmitida(item.getId());
			getTable().getPojoModel().deletePojo(item);
		}
	}
	
	final void importFromFiles(){
		// Null means the user cancelled the chooser.
		File[] selectedFiles = FileChooserHelper.chooseCfdiFiles(this.getWindow());
		if(selectedFiles==null){
			return;
		}
		List<File> files=CollectionUtils.toList(selectedFiles);
		final ProgressDialog progressDialog=new ProgressDialog(getWindow());
		// The progress dialog is created before the thread starts so that FileImportTask can
		// report to it.
		Thread thread=new Thread(new FileImportTask(this, progressDialog, files));
		thread.setName("ImportThread");
		thread.start();
		progressDialog.updateTitleAndMessages("Importación de Retenciones","Importación de Retenciones Emitidas");
	}
	
	final void importFromSat(){
		DownloadTypeDialog dlg=new DownloadTypeDialog(getWindow());
		if(!dlg.showDialog()){
			return;
		}
		// Blank or missing configured values become null before being passed to the download task.
		String path=StringUtils.trimToNull(getQueryService().nombrePorClave("__004__"));
		if(importProgress==null){
			importProgress=new TextAreaDialog(getWindow());
		}
		importProgress.setTitle("Importación");
		importProgress.setFormTitle("Importación de Retenciones Emitidas");
		importProgress.setHeaderDescription("Proceso de Importación de Retenciones Emitidas");
		// The same dialog instance is handed to the task and then shown.
		TextAreaDialog importProgress2=importProgress;
		Thread thread=new Thread(new SatDownloadTask2(this, dlg, importProgress2, path));
		thread.setName("ImportDesdeEmitidosThread");
		thread.start();
		importProgress2.resetAndShow();
	}

	final void pendingFeature(boolean selectedOnly) {
		throw new RuntimeException("Pendiente de Implementar");
	}

	final void openXml(){
		// The cached XML file is looked up by the record's xml id and UUID.
		RetencionPagoEmitidoDto rete = getSelectedDto();
		final File cachedXmlFile = ReportCache.cachedXmlFile(getQueryService(),rete.getXmlId(), rete.getUuid());
		GuiUtils.openFile(cachedXmlFile);
	}

	final void openPdf() {
		RetencionPagoEmitidoDto rete = getSelectedDto();
		// The cached PDF is keyed by company id, record id and UUID.
		File file = ReportCache.cachedPdfAltTwo(getQueryService(),getSession().getEmpresaId(), rete.getId(), rete.getUuid());
		GuiUtils.openFile(file);
	}

	final void printSelectedPdfs() {
		// A4, one copy, one-sided and stapled are preselected in the print dialog, which opens at
		// screen position 200,200.
		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		attributes.add(MediaSizeName.ISO_A4);
		attributes.add(new Copies(1));
		attributes.add(Sides.ONE_SIDED);
		attributes.add(Finishings.STAPLE);
		PrintService printService = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
		// Null means the user cancelled the print dialog.
		if (printService == null) {
			return;
		}
		try {
			for (RetencionPagoEmitidoDto cfdiVersionInfo : getSelectedDtos()) {
				// Assert.isTrue throws IllegalArgumentException when xmlId is 0 or less. The outer
				// catch wraps it, so printing stops at that record and records printed before it
				// stay printed.
				Assert.isTrue(cfdiVersionInfo.getXmlId() > 0, "Algún CFDI no ha sido timbrado");
				PDDocument document = null;
				try {
					File pdfFile=ReportCache.cachedPdfAltTwo(getQueryService(),getSession().getEmpresaId(), cfdiVersionInfo.getId(), cfdiVersionInfo.getUuid());
					document = PDDocument.load(pdfFile);
					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPrintService(printService);
					// Prints through the chosen service without showing another dialog.
					document.silentPrint(job);
				} finally {
					// Each loaded document is closed even if printing fails, and errors while
					// closing are ignored.
					if(document!=null){
						try {
							document.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (Exception exc) {
			// Every failure, checked or unchecked, reaches the caller as a RuntimeException.
			throw new RuntimeException(exc);
		}
	}

	final void deleteCachedPdf() {
		RetencionPagoEmitidoDto rete = getSelectedDto();
		// Removes the cached PDF by company id and UUID only.
		ReportCache.deleteCachedPdfAlt(getSession().getEmpresaId(), rete.getUuid());
		JOptionPane.showMessageDialog(getWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	final void exportSelected(boolean includePdf) {
		// Rows are taken from the table selection before the directory chooser opens.
		List<RetencionPagoEmitidoDto> selectedPojos = getTable().getSelectedPojos();
		File destDir= FileChooserHelper.chooseDirectory(this.getWindow(),"RetencionPagoView-Exportar");
		if (destDir == null) {
			return;
		}
		// Company-level formats: the directory format may be empty, but the file name format must
		// not be blank.
		String dirFormat = StringUtils.trimToEmpty(getCompanyService().findNameToken("__1112__"));
		String fileFormat = StringUtils.trimToNull(getCompanyService().findNameToken("__1113__"));
		if (fileFormat == null) {
			throw new RuntimeException("El formato para el nombre no ha sido definido");
		} else if (this.getQueryService().existePorClave("__065__")) {
			dirFormat = StringUtils.trimToEmpty(getQueryService().nombrePorClave("__066__"));
			fileFormat = StringUtils.trimToNull(getQueryService().nombrePorClave("__067__"));
			if (fileFormat == null) {
				throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
			}
		}
		// The company is looked up once and shared by all exports.
		EmpresaDto empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());
		for (RetencionPagoEmitidoDto item : selectedPojos) {
			CfdiReportUtils.exportRetencionEmitida(empresa,item,getSession(),getQueryService(),destDir, dirFormat, fileFormat,includePdf);
		}
		JOptionPane.showMessageDialog(getWindow(), "Los CFDI's recibidos han sido exportados", "Información", JOptionPane.INFORMATION_MESSAGE);
	}
	@Override
	public void columnsChanged(List<PojoColumn> columns) {
		// MapValueColumn entries are keyed by property followed by key (property "x" with key "y"
		// gives "xy"); every other column is keyed by its property alone. The map is saved under
		// PREFERENCES_KEY, the same key createTable reads.
		Map<String, Boolean> columnConfig= new HashMap<String, Boolean>();
		for(PojoColumn col:columns){
			if(col instanceof MapValueColumn){
				MapValueColumn mvc=(MapValueColumn)col;
				columnConfig.put(mvc.getProperty()+mvc.getKey(),mvc.isEnabled());
			}else{
				columnConfig.put(col.getProperty(),col.isEnabled());
			}
		}
		getRecordService().setConfiguracionMapa(PREFERENCES_KEY, columnConfig);
	}
}
