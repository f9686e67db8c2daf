/*
 * Builds a Swing report screen for employee vacation and vacation-premium (prima) days. It offers
 * filters for a year range, pay periodicity, employer registration and status, plus a preview
 * table and three action buttons. loadReportData queries the report service and flattens each
 * employee's yearly records into table rows. generateExcelFile runs the same query with the same
 * filter values and writes a styled .xlsx workbook with per-employee subtotals, overdue totals and
 * grand totals. openExcelFile and sendReportByEmail both go through generateExcelFile, so the
 * spreadsheet follows the current filter selections, not the rows shown in the table.
 * createContentPanel must run before refreshFilterState or any loader, because it creates the
 * combos and the table those methods read.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesAnioReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.json.JSONObject;

/**
 * The unchecked warnings come from the raw JComboBox fields, whose addItem calls mix NamedObject,
 * NamedDescription and String items, and from the raw Collections.EMPTY_LIST.
 */
@SuppressWarnings("unchecked")
public class VacacionesPrimaReportPanel extends ReportPanelBase {


    /**
     * Filter inputs, all null until createContentPanel builds them. The year combos hold
     * NamedObject items whose id is the year, periodicidadCombo holds NamedDescription items, and
     * registroPatronalCombo holds plain Strings. The casts in loadReportData and generateExcelFile
     * depend on exactly these item types.
     */
    JComboBox anioDesdeCombo, anioHastaCombo, periodicidadCombo, registroPatronalCombo;
    JCheckBox soloAltaCheck, ordenarNombreCheck;
    /**
     * Preview grid whose rows are the VacacionesReporteSupport objects built by loadReportData.
     */
    PojoTable reportTable;
    
    
    @Override
    public String getTitle() {
        return "Reportes » Vacaciones y Prima Vacacional";
    }
    
    @Override
    public String getDescription2(){
        return "Generar y exportar a excel el control de vacaciones y prima vacacional";    
    }
    
    @Override
    protected JComponent createContentPanel() {

        // Every combo is created empty and filled below, except registroPatronalCombo, which stays
        // empty until refreshFilterState reads the registrations from configuration.
        anioDesdeCombo = GuiUtils.createAutocompletionComboBox();
        anioHastaCombo = GuiUtils.createAutocompletionComboBox();
        periodicidadCombo = GuiUtils.createAutocompletionComboBox();
        registroPatronalCombo = GuiUtils.createAutocompletionComboBox();
        soloAltaCheck = GuiUtils.createCheckBox("Mostrar solo ALTA");        
        ordenarNombreCheck = GuiUtils.createCheckBox("Ordenar por Nombre");                  
       
        // Lists years newest first, from one past AnioConfig.anioMaximo down to 2014. With
        // anioMaximo 2024 this gives 2025 through 2014, twelve entries, and index 0 below selects
        // 2025 in both combos.
        for(int i=AnioConfig.anioMaximo+1;i>=2014;i--){        
            anioDesdeCombo.addItem(new NamedObject(i, Integer.toString(i)));
            anioHastaCombo.addItem(new NamedObject(i, Integer.toString(i)));
        }
        anioDesdeCombo.setSelectedIndex(0);
        anioHastaCombo.setSelectedIndex(0);
        // This only sets the initial choice; each load reads the checkbox state again.
        soloAltaCheck.setSelected(true);
                
        // The loaders pass getDescription() of the selected entry to the report service. The first
        // entry, built from an empty string and Todas, is the default selected below.
        periodicidadCombo.addItem(new NamedDescription("","Todas",false));
        periodicidadCombo.addItem(new NamedDescription("Semanal","Semanal",false));
        periodicidadCombo.addItem(new NamedDescription("Decenal","Decenal",false));
        periodicidadCombo.addItem(new NamedDescription("Catorcenal","Catorcenal",false));
        periodicidadCombo.addItem(new NamedDescription("Quincenal","Quincenal",false));
        periodicidadCombo.addItem(new NamedDescription("Mensual","Mensual",false));
        
        periodicidadCombo.setSelectedIndex(0);
 
        // Each column's first argument matches a property set on VacacionesReporteSupport in
        // loadReportData, so renaming one side needs the other renamed too. The optional fourth
        // argument is the display format: counts use ExcelFormat, the prima percentage uses
        // MillionFormat and dates use SimpleDateFormat. Unlike the spreadsheet, this table also
        // shows the two contract columns.
        PojoColumn[] columns = new PojoColumn[]{
            new DefaultPojoColumn("numero", "No", "Número de empleado"),
            new DefaultPojoColumn("nombre", "Nombre", "Nombre del empleado"),
            new DefaultPojoColumn("periodicidad", "Periodicidad"),
            new DefaultPojoColumn("imss", "IMSS", "Número del seguro social"),   
            new DefaultPojoColumn("departamento", "Depto", "Departamento al que pertenece"),            
            new DefaultPojoColumn("status", "Status", "Status actual del empleado"),            
            new DefaultPojoColumn("version", "Contrato", "Número de último contrato"),            
            new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de Ingreso", FormatUtils.SimpleDateFormat),  
            new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de Baja", FormatUtils.SimpleDateFormat),  
            new DefaultPojoColumn("anio", "Año"),
            new DefaultPojoColumn("versionAnio", "Cont. Año", "Número de contrato que generó este renglón de vacaciones"),
            new DefaultPojoColumn("diasAnio", "Dias Año", "Número de días que contiene el año", FormatUtils.ExcelFormat),   
            new DefaultPojoColumn("aniversario", "Aniversario", "Fecha de aniversario del año", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("antiguedad", "Antigüedad", "Antigüedad cumplida del empleado al aniversario", FormatUtils.ExcelFormat),                        
            new DefaultPojoColumn("diasAnioDevengados", "Dias Tra", "Días que ya transcurrieron del año", FormatUtils.ExcelFormat),  
            new DefaultPojoColumn("diasVacaciones", "Dias Vac", "Días de vacaciones que le corresponden al empleado", FormatUtils.ExcelFormat),
            new DefaultPojoColumn("diasVacacionesDevengados", "Vac Gan", "Dias de vacaciones que ya se ganó el empleado", FormatUtils.ExcelFormat),
            new DefaultPojoColumn("diasVacacionesPagados", "Vac Pag", "Dias de vacaciones que ya se le pagaron al empleado", FormatUtils.ExcelFormat),            
            new DefaultPojoColumn("diasVacacionesPendientes", "Vac Pen", "Dias de vacaciones pendientes de pagar al empleado", FormatUtils.ExcelFormat),            
            new DefaultPojoColumn("porcentajePrima", "% Prima", "Porcentaje de prima que le corresponde al empleado", FormatUtils.MillionFormat),            
            new DefaultPojoColumn("diasPrima", "Dias Pri", "Días de prima vacacional que le corresponden al empleado", FormatUtils.ExcelFormat),            
            new DefaultPojoColumn("diasPrimaDevengados", "Pri Gan", "Dias de prima vacacional que ya se ganó el empelado", FormatUtils.ExcelFormat),           
            new DefaultPojoColumn("diasPrimaPagados", "Pri Pag", "Dias de prima vacacional que ya se le pagaron al empleado", FormatUtils.ExcelFormat),                        
            new DefaultPojoColumn("diasPrimaPendientes", "Pri Pen", "Dias de prima vacacional pendientes de pagar al empleado", FormatUtils.ExcelFormat),
        };    
        
        reportTable = new PojoTable(VacacionesReporteSupport.class, columns, false, true);
        reportTable.setSortingType(PojoTable.SORTING_ENABLED);
        reportTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        
        // Wrapping the table makes a JViewport its parent, which the next line paints white so the
        // area below the last row matches the rows. Calling getParent() before this wrapping would
        // return null.
        JScrollPane reportScrollPane = new JScrollPane(reportTable);                
        reportTable.getParent().setBackground(Color.white);
        
        // The three action buttons share one sub-panel so they can sit together in the last form
        // column and span the first two form rows; each action receives this panel.
        JPanel panelExcel = new JPanel(new MigLayout("insets 0"));
        panelExcel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AttendanceGenerateAction(this))));
        panelExcel.add(GuiUtils.reporteForm(GuiUtils.createButton(new OpenExcelAction(this))));        
        panelExcel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction(this))));
        
        // Five columns: a label column, two fixed 80-pixel year combos, a checkbox column and a
        // growing column for the buttons. Of the four rows, only the last grows, so the table
        // takes the spare height.
        JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[80!]5[80!]5[]5[fill,grow]", "[]2[]2[]2[fill,grow]"));
        
        formPanel.add(GuiUtils.createSimpleLabel("Entre Años"),"al r");
        formPanel.add(anioDesdeCombo,"growx");
        formPanel.add(anioHastaCombo,"growx");
        formPanel.add(soloAltaCheck);
        formPanel.add(panelExcel,"spany 2, left, aligny top, wrap");
        
        formPanel.add(GuiUtils.createSimpleLabel("Periodicidad"),"al r");
        // span 2 with a fixed 120-pixel width lets this combo cover both year columns.
        formPanel.add(periodicidadCombo,"span 2, w 120!");
        formPanel.add(ordenarNombreCheck,"wrap");        
        
        formPanel.add(GuiUtils.createSimpleLabel("Registro Patronal"),"al r");
        formPanel.add(registroPatronalCombo,"span 2, w 120!, wrap");

        // span with no count takes the rest of the row, so the table runs under every filter
        // column.
        formPanel.add(reportScrollPane,"span, grow");

        // Table.foreground keeps ordinary rows in the look-and-feel's text color. The other three
        // RGB values reappear as Excel font colors in generateExcelFile, so edit both places
        // together to keep screen and spreadsheet matching.
        final Color activeTextColor = UIManager.getColor("Table.foreground");
        final Color inactiveTextColor = new Color(0x0008900A);
        final Color overdueTextColor = new Color(0x00DA790B);
        final Color overdueWithWorkTextColor = new Color(0x00CC0000);
        // The colorer receives this panel and the four colors in the order active,
        // overdueWithWork, inactive, overdue.
        reportTable.setCellColorer(new VacacionesCellColorer(this, activeTextColor, overdueWithWorkTextColor, inactiveTextColor, overdueTextColor));

        return formPanel;    
    }
    
    /**
     * Every filter follows getSettings().isEnabled(). The registration list and the table are
     * emptied on each call, so nothing loaded under an earlier state stays visible until
     * loadReportData runs again.
     */
    @Override
    protected void refreshFilterState() {    
        anioDesdeCombo.setEnabled(getSettings().isEnabled());
        anioHastaCombo.setEnabled(getSettings().isEnabled());
        periodicidadCombo.setEnabled(getSettings().isEnabled());
        registroPatronalCombo.setEnabled(getSettings().isEnabled());

        registroPatronalCombo.removeAllItems();
        reportTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
        
        if(getSettings().isEnabled()){
            // Only the keys of this configuration object are used, as the registration choices.
            // JSONObject keySet has no defined order, hence the sort below.
            JSONObject obj = getConfigService().getConfigJson("__070__");
              List<String> list = new ArrayList<>();
            for(String key : obj.keySet()) {
                list.add(key);                
            }
            registroPatronalCombo.addItem("Todos");
           
            list.stream().sorted().forEach(r->{
                registroPatronalCombo.addItem(r);
            });
            registroPatronalCombo.setSelectedIndex(0);            
        }
    }
    
    /**
     * The service returns one VacacionesReporteDto per employee, each holding a list of yearly
     * records. The first year is merged with the employee fields into one row, and each further
     * year becomes its own row holding only year fields. For example, an employee with three years
     * gives three rows, the last two with blank employee columns.
     */
    final void loadReportData(){

        final int anioDesde = ((NamedObject) anioDesdeCombo.getSelectedItem()).getId();
        final int anioHasta = ((NamedObject) anioHastaCombo.getSelectedItem()).getId();
        final String periodicidad = ((NamedDescription) periodicidadCombo.getSelectedItem()).getDescription();
        final String registroPatronal = ((String) registroPatronalCombo.getSelectedItem());
        // This is the same query, with the same argument order, as in generateExcelFile; a change
        // to the filters has to be made in both methods.
        List<VacacionesReporteDto> data = getReportService().loadVacacionesReport(anioDesde, anioHasta, periodicidad, registroPatronal, soloAltaCheck.isSelected(), ordenarNombreCheck.isSelected());

        List<VacacionesReporteSupport> data2 = new ArrayList<>();
        
        for(VacacionesReporteDto d : data){
                        
            // remove(0) takes the first year out of the DTO's own list, so the inner loop below
            // sees only the remaining years. An employee whose year list is empty makes this call
            // throw IndexOutOfBoundsException.
            VacacionesAnioReporteDto a = d.getAnios().remove(0);
            
            VacacionesReporteSupport s = new VacacionesReporteSupport();
            s.setNumero(d.getNumero());
            s.setNombre(d.getNombre());
            s.setImss(d.getImss());
            s.setPeriodicidad(d.getPeriodicidad());
            s.setDepartamento(d.getDepartamento());
            s.setVersion(d.getVersion());
            s.setFechaIngreso(d.getFechaIngreso());
            s.setFechaBaja(d.getFechaBaja());
            s.setStatus(d.getStatus());
                        
            // Zero counts are stored as null so the table shows an empty cell instead of 0:
            // antiguedad 0 becomes null, while antiguedad 3 stays 3. The day and prima values
            // below are copied as they are, zero included, and the aniversario LocalDate is
            // converted for the date column.
            s.setAnio(a.getAnio());
            s.setVersionAnio(new Integer(a.getVersion()));
            s.setDiasAnio((a.getDiasAnio()>0)?new Integer(a.getDiasAnio()):null);
            s.setAniversario(((a.getAniversario()!=null))?LocalDateUtils.fromLocalDate(a.getAniversario()):null);                                    
            s.setAntiguedad((a.getAntiguedad()>0)?new Integer(a.getAntiguedad()):null);
            s.setDiasAnioDevengados((a.getDiasAnioDevengados()>0)?new Integer(a.getDiasAnioDevengados()):null);            
            s.setDiasVacaciones(a.getDiasVacaciones());
            s.setPorcentajePrima(a.getPorcentajePrima());
            s.setDiasPrima(a.getDiasPrima());
            s.setDiasVacacionesDevengados(a.getDiasVacacionesDevengados());            
            s.setDiasVacacionesPagados(a.getDiasVacacionesPagados());
            // Pending days are not read from the DTO but derived from earned and paid through
            // CurrencyUtils.pendientes; the spreadsheet derives them the same way.
            s.setDiasVacacionesPendientes(CurrencyUtils.pendientes(a.getDiasVacacionesDevengados(), a.getDiasVacacionesPagados()));            
            s.setDiasPrimaDevengados(a.getDiasPrimaDevengados());
            s.setDiasPrimaPagados(a.getDiasPrimaPagados());
            s.setDiasPrimaPendientes(CurrencyUtils.pendientes(a.getDiasPrimaDevengados(), a.getDiasPrimaPagados()));            
            
            data2.add(s);
            // Continuation rows leave numero, nombre, status and the other employee properties
            // unset, so only the year columns show on them.
            for(int i=0;i<d.getAnios().size();i++){
                VacacionesAnioReporteDto a2 = d.getAnios().get(i);
                VacacionesReporteSupport s2 = new VacacionesReporteSupport();               
                s2.setAnio(a2.getAnio());
                s2.setVersionAnio(a2.getVersion());
                s2.setDiasAnio((a2.getDiasAnio()>0)?new Integer(a2.getDiasAnio()):null);
                s2.setAniversario(((a2.getAniversario()!=null))?LocalDateUtils.fromLocalDate(a2.getAniversario()):null);                    
                s2.setAntiguedad((a2.getAntiguedad()>0)?new Integer(a2.getAntiguedad()):null);
                s2.setDiasAnioDevengados((a2.getDiasAnioDevengados()>0)?new Integer(a2.getDiasAnioDevengados()):null);                
                s2.setDiasVacaciones(a2.getDiasVacaciones());
                s2.setPorcentajePrima(a2.getPorcentajePrima());
                s2.setDiasPrima(a2.getDiasPrima());
                s2.setDiasVacacionesDevengados(a2.getDiasVacacionesDevengados());
                s2.setDiasVacacionesPagados(a2.getDiasVacacionesPagados());
                s2.setDiasVacacionesPendientes(CurrencyUtils.pendientes(a2.getDiasVacacionesDevengados(), a2.getDiasVacacionesPagados()));       
                s2.setDiasPrimaDevengados(a2.getDiasPrimaDevengados());
                s2.setDiasPrimaPagados(a2.getDiasPrimaPagados());
                s2.setDiasPrimaPendientes(CurrencyUtils.pendientes(a2.getDiasPrimaDevengados(), a2.getDiasPrimaPagados()));       
                data2.add(s2);
            }

        }
        
        // The whole flattened list replaces the previous data source at once.
        reportTable.getPojoModel().setDataSource(new LocalListPojoDataSource(data2));        
    }
    
    /**
     * Builds a fresh workbook from a new service query and hands the temporary file to
     * GuiUtils.openFile.
     */
    final void openExcelFile(){
        GuiUtils.openFile(generateExcelFile());
    }
    
    /**
     * Asks for the employer registration account to send from, builds the workbook, and lets the
     * user edit recipients and text in the dialog. Only on confirmation is the file encoded as an
     * attachment and the mail sent.
     */
    final void sendReportByEmail(){
        
        int cuentaId = CurrencyUtils.pickRegistroPatronalId(getEmpresaService(), getSettings(), getParentWindow());
        
        // -1 means no account was picked; returning here skips both the query and the file
        // generation.
        if(cuentaId==-1) return;
        
        final int anioDesde = ((NamedObject) anioDesdeCombo.getSelectedItem()).getId();
        final int anioHasta = ((NamedObject) anioHastaCombo.getSelectedItem()).getId();
                
        // The workbook is generated before the dialog opens, so it reflects the filters at this
        // point. If the dialog is cancelled, the file is simply left for deleteOnExit.
        File file = generateExcelFile();
        
        // The configured default recipient goes into the To field. The company found from the
        // current settings supplies the name used in both the dialog header and the subject.
        String defaultMailTo = getConfigService().getConfigValue("__018__");
        EmpresaDto empresa = getEmpresaService().findEmpresa(getSettings().getEmpresaId());
        
        final EmailDialog emailDialog = new EmailDialog(getParentWindow(), true, true);
        
        emailDialog.setTitle("Envío de Vacaciones y Prima Vacacional");                
        emailDialog.addHeader("Empresa: "+empresa.getNombre());
        emailDialog.addInstruction("Rellene la información requerida");
        emailDialog.buildLayout();
        emailDialog.setSize(900, 650);
        
        // The subject names a range only when the two years differ: 2022 and 2023 give "... 2022 -
        // 2023", while 2023 and 2023 give "... 2023".
        boolean result = emailDialog.showAndConfirm(defaultMailTo, empresa.getNombre()+" - Vacaciones y Prima Vacacional "+anioDesde+((anioDesde!=anioHasta)?(" - "+anioHasta):""), 
            "Se adjunta archivo de excel con la lista de vacaciones y prima vacacional");

        if(result){
            String mailTo = emailDialog.getTo();
            String mailCc = emailDialog.getCc();
            String mailBcc = emailDialog.getBcc();
            // The mail refers to the attachment by the name encodeAttachment returns, built from
            // the file name and its bytes, not by the local path. sendEmail receives that name in
            // a one-element list.
            String documentName = getEmpresaService().encodeAttachment(file.getName(), DocumentFileCache.readBytes(file));
            getEmpresaService().sendEmail(cuentaId, mailTo, mailCc, mailBcc, Arrays.asList(documentName));
            
            JOptionPane.showMessageDialog(getParentWindow(), "Lista de Asistencia enviada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);        
        }
       
    }
        
    /**
     * Writes the report to a temporary .xlsx and returns the saved file. After the company header
     * and a title row, each employee gets one row per year, then a Total row, a Total Vencido row
     * and one blank row. The sheet closes with Total Empleados, Total General and Total Vencido
     * General rows.
     */
    private File generateExcelFile(){
        
        final int anioDesde = ((NamedObject) anioDesdeCombo.getSelectedItem()).getId();
        final int anioHasta = ((NamedObject) anioHastaCombo.getSelectedItem()).getId();
        final String periodicidad = ((NamedDescription) periodicidadCombo.getSelectedItem()).getDescription();
        final String registroPatronal = ((String) registroPatronalCombo.getSelectedItem());
        List<VacacionesReporteDto> data = getReportService().loadVacacionesReport(anioDesde, anioHasta, periodicidad, registroPatronal, soloAltaCheck.isSelected(), ordenarNombreCheck.isSelected());
        
        File excelFile = null;
        try{
            // createTempFile's checked IOException is rethrown as a RuntimeException. deleteOnExit
            // removes the file only when the JVM exits, so it stays on disk for the rest of the
            // session after being opened or attached.
            excelFile = File.createTempFile("cofac", ".xlsx");
            excelFile.deleteOnExit();
        }catch(Exception x){
            throw new RuntimeException(x);
        }

        // The XSSFFont and XSSFCellStyle casts below hold only for an XSSF workbook; any other
        // Workbook kind from openWorkbook makes them throw ClassCastException. colorMap feeds the
        // fill colors of the total styles.
        Workbook excelWb = ExcelUtils.openWorkbook(excelFile);
        IndexedColorMap colorMap = ExcelUtils.getColorMap(excelWb);
        
        // Each font is created separately because setColor changes the font object itself. Sharing
        // one font would give every style that uses it the last color set.
        Font fontRegular = ExcelUtils.createFont(excelWb, null, 10, false, false);
        XSSFFont fontActive = (XSSFFont)ExcelUtils.createFont(excelWb, null, 10, false, false);
        fontActive.setColor(new XSSFColor(new Color(0x0008900A), null));
        XSSFFont fontInactive = (XSSFFont)ExcelUtils.createFont(excelWb, null, 10, false, false);
        fontInactive.setColor(new XSSFColor(new Color(0x00DA790B), null));
        XSSFFont fontOverdue = (XSSFFont)ExcelUtils.createFont(excelWb, null, 10, false, false);
        fontOverdue.setColor(new XSSFColor(new Color(0x00CC0000), null));
        XSSFFont fontExpired = (XSSFFont)ExcelUtils.createFont(excelWb, null, 10, false, false);
        fontExpired.setColor(new XSSFColor(Color.red, null));
        
        Font fontRegularBold = ExcelUtils.createFont(excelWb, null, 10, true, false);
        XSSFFont fontRegularBoldBlue = (XSSFFont)ExcelUtils.createFont(excelWb, null, 10, true, false);
        fontRegularBoldBlue.setColor(new XSSFColor(Color.blue, null));
        
        XSSFFont fontRegularBoldInactive = (XSSFFont)ExcelUtils.createFont(excelWb, null, 10, true, false);
        fontRegularBoldInactive.setColor(new XSSFColor(new Color(0x00CC0000), null));
        
        // built-in data formats: 15 = d-mmm-yy, 4 = #,##0.00
        CellStyle boldStyle = excelWb.createCellStyle(); boldStyle.setFont(fontRegularBold);
        
        CellStyle regularStyle = excelWb.createCellStyle(); regularStyle.setFont(fontRegular);
        CellStyle dateStyle = excelWb.createCellStyle(); dateStyle.setFont(fontRegular); dateStyle.setDataFormat((short) 15);
        // Number styles for the year cells differ only by font, chosen per cell by the two
        // selector functions below. decimal2NumberStyleOverdue takes fontExpired, not fontOverdue.
        CellStyle decimal2NumberStyleActive = excelWb.createCellStyle(); decimal2NumberStyleActive.setFont(fontActive); decimal2NumberStyleActive.setDataFormat((short) 4);                
        CellStyle decimal2NumberStyleInactive = excelWb.createCellStyle(); decimal2NumberStyleInactive.setFont(fontInactive); decimal2NumberStyleInactive.setDataFormat((short) 4);                
        CellStyle decimal2NumberStyleOverdue = excelWb.createCellStyle(); decimal2NumberStyleOverdue.setFont(fontExpired); decimal2NumberStyleOverdue.setDataFormat((short) 4);                
        
        
        // These styles, all in fontOverdue, replace the regular ones for every cell of an employee
        // whose status is Baja.
        CellStyle inactiveStyle = excelWb.createCellStyle(); inactiveStyle.setFont(fontOverdue);
        CellStyle inactiveDateStyle = excelWb.createCellStyle(); inactiveDateStyle.setFont(fontOverdue); inactiveDateStyle.setDataFormat((short) 15);
        CellStyle inactiveDecimal2NumberStyle = excelWb.createCellStyle(); inactiveDecimal2NumberStyle.setFont(fontOverdue); inactiveDecimal2NumberStyle.setDataFormat((short) 4); 
        
        // Styles filled with #EEECE1 serve each employee's Total and Total Vencido rows, including
        // totalRegularBoldStyle. Styles filled with #FCD5B4 serve the three closing rows. The
        // Inactive variants swap only the font and are picked per employee by the same Baja test.
        XSSFCellStyle subtotalRegularStyle = (XSSFCellStyle)excelWb.createCellStyle(); subtotalRegularStyle.setFont(fontRegular); 
            subtotalRegularStyle.setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"),colorMap)); subtotalRegularStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFCellStyle subtotalDecimal2NumberStyle = (XSSFCellStyle)excelWb.createCellStyle(); subtotalDecimal2NumberStyle.setFont(fontRegular); 
            subtotalDecimal2NumberStyle.setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"),colorMap)); subtotalDecimal2NumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            subtotalDecimal2NumberStyle.setAlignment(HorizontalAlignment.RIGHT);
           
        XSSFCellStyle totalRegularBoldStyle = (XSSFCellStyle)excelWb.createCellStyle(); totalRegularBoldStyle.setFont(fontRegularBoldBlue); 
            totalRegularBoldStyle.setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"),colorMap)); totalRegularBoldStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);                
            
        XSSFCellStyle subtotalRegularStyleInactive = (XSSFCellStyle)excelWb.createCellStyle(); subtotalRegularStyleInactive.setFont(fontOverdue); 
            subtotalRegularStyleInactive.setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"),colorMap)); subtotalRegularStyleInactive.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFCellStyle subtotalDecimal2NumberStyleInactive = (XSSFCellStyle)excelWb.createCellStyle(); subtotalDecimal2NumberStyleInactive.setFont(fontOverdue); 
            subtotalDecimal2NumberStyleInactive.setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"),colorMap)); subtotalDecimal2NumberStyleInactive.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            subtotalDecimal2NumberStyleInactive.setAlignment(HorizontalAlignment.RIGHT);
            
        XSSFCellStyle totalRegularBoldStyleInactive = (XSSFCellStyle)excelWb.createCellStyle(); totalRegularBoldStyleInactive.setFont(fontRegularBoldInactive); 
            totalRegularBoldStyleInactive.setFillForegroundColor(new XSSFColor(Color.decode("#EEECE1"),colorMap)); totalRegularBoldStyleInactive.setFillPattern(FillPatternType.SOLID_FOREGROUND);                                            
        
        XSSFCellStyle totalRegularStyle = (XSSFCellStyle)excelWb.createCellStyle(); totalRegularStyle.setFont(fontRegular); 
            totalRegularStyle.setFillForegroundColor(new XSSFColor(Color.decode("#FCD5B4"),colorMap)); totalRegularStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFCellStyle totalDecimal2NumberStyle = (XSSFCellStyle)excelWb.createCellStyle(); totalDecimal2NumberStyle.setFont(fontRegular); 
            totalDecimal2NumberStyle.setFillForegroundColor(new XSSFColor(Color.decode("#FCD5B4"),colorMap)); totalDecimal2NumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            totalDecimal2NumberStyle.setAlignment(HorizontalAlignment.RIGHT);
            
        XSSFCellStyle totalRegularBoldStyle2 = (XSSFCellStyle)excelWb.createCellStyle(); totalRegularBoldStyle2.setFont(fontRegularBoldBlue); 
            totalRegularBoldStyle2.setFillForegroundColor(new XSSFColor(Color.decode("#FCD5B4"),colorMap)); totalRegularBoldStyle2.setFillPattern(FillPatternType.SOLID_FOREGROUND);                
        
        // The filter values are joined into one description line; a null registration from the
        // disabled state prints as "null" through string concatenation.
        EmpresaDto empresa = getEmpresaService().findEmpresa(getSettings().getEmpresaId());
        Sheet sheet = ExcelUtils.createSheet(excelWb, "Hoja 1");    
        ExcelUtils.writeHeader(excelWb, sheet, empresa, "Vacaciones y Prima Vacacional", "Periodicidad: "+periodicidad+", Registro Patronal: "+registroPatronal);        
                
        // The titles go on index 6 and the first employee starts at index 7. currentRow always
        // holds the next index to create, so each createRow(sheet, currentRow++) both uses it and
        // advances it.
        int currentRow = 6;        
        // columna is the running column index. Each getAndIncrement supplies the column for one
        // write and advances to the next, so the order of the write calls fixes the column layout.
        AtomicInteger columna = new AtomicInteger();
        
        Row currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);
        
        // These are 22 titles for columns 0 to 21: employee fields 0 to 7, year fields 8 to 12,
        // vacation 13 to 16, prima 17 to 21. The data rows, subtotal blocks and the closing fill
        // loop that stops at 21 all assume this order.
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "No.", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Empleado", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Periodicidad", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement()  , "IMSS", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Departamento", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Status", boldStyle);        
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Ingreso", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Baja", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Año", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Dias Año", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Aniversario", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Antigüedad", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement() , "Dias Tra", boldStyle);        
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Dias Vac", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Vac Gan", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Vac Pag", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Vac Pen", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "% Prima", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Dias Pri", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Pri Gan", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Pri Pag", boldStyle);
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Pri Pen", boldStyle);
                        
        
        // Picks the style for the four vacation cells of one year, testing in this order: Baja
        // status; a zero-length year (plain style, no number format); nothing pending between
        // earned and paid; a year still running; otherwise a finished year with days pending.
        // Example: diasAnio 365, diasAnioDevengados 200 and 2 days pending give
        // decimal2NumberStyleInactive. The same year with 365 days elapsed gives
        // decimal2NumberStyleOverdue.
        final BiFunction<Boolean, VacacionesAnioReporteDto, CellStyle> getStyleToUseVacaciones = (mayorDeUnAnio, a) -> {
            if(mayorDeUnAnio){
                return inactiveDecimal2NumberStyle;
            }else if(a.getDiasAnio()==0){
                return regularStyle;
            }else if(NumericUtils.eqZero(CurrencyUtils.pendientes(a.getDiasVacacionesDevengados(), a.getDiasVacacionesPagados()))){
                return decimal2NumberStyleActive;
            }else if(a.getDiasAnio()!=a.getDiasAnioDevengados()){
                return decimal2NumberStyleInactive;
            }else{        
                return decimal2NumberStyleOverdue;
            }            
        };
        
        // Runs the same tests in the same order as the vacation selector, but on prima earned and
        // paid. A single year can therefore show vacation and prima cells in different colors.
        final BiFunction<Boolean, VacacionesAnioReporteDto, CellStyle> getStyleToUsePrima = (mayorDeUnAnio, a) -> {
            if(mayorDeUnAnio){
                return inactiveDecimal2NumberStyle;
            }else if(a.getDiasAnio()==0){
                return regularStyle;
            }else if(NumericUtils.eqZero(CurrencyUtils.pendientes(a.getDiasPrimaDevengados(), a.getDiasPrimaPagados()))){
                return decimal2NumberStyleActive;
            }else if(a.getDiasAnio()!=a.getDiasAnioDevengados()){
                return decimal2NumberStyleInactive;
            }else{        
                return decimal2NumberStyleOverdue;
            }
        };
                                
        // Row-number lists for the total formulas. E and EP hold one employee's year rows counted
        // as overdue for vacation and prima, and are cleared per employee. T and TV collect every
        // employee's Total and Total Vencido rows for the closing grand totals, and are never
        // cleared.
        Map<String, List<Integer>> totalVencidos = new HashMap<>();
        
        totalVencidos.put("E", new  ArrayList<>());
        totalVencidos.put("EP", new  ArrayList<>());
        totalVencidos.put("T", new  ArrayList<>());
        totalVencidos.put("TV", new  ArrayList<>());
        
        // Builds a SUM over scattered cells, with one address per listed row in the given column.
        // Rows [8, 11] and column 14 give "SUM(" + address(8,14) + "," + address(11,14) + ")". An
        // empty row list gives the constant 0, since "SUM()" has no argument.
        BiFunction<List<Integer>, Integer, String> getSumatoria = (rows, col) -> rows.isEmpty() ? "0" : rows.stream().map(r -> ExcelUtils.cellAddress(r, col)).collect(Collectors.joining(",", "SUM(", ")"));        
        
        for(VacacionesReporteDto st : data){
            // startRegularRow is the row of the employee's first year, which is also the row
            // carrying the employee fields.
            int startRegularRow = currentRow;
            currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);
        
            
            totalVencidos.get("E").clear();
            totalVencidos.get("EP").clear();
            
            // mayorDeUnAnio is true only for a status of exactly "Baja"; it switches every style
            // for this employee to the inactive variants.
            final boolean mayorDeUnAnio = "Baja".equals(st.getStatus());
            CellStyle styleToUse = mayorDeUnAnio?inactiveStyle:regularStyle;
            CellStyle styleToUseDate = mayorDeUnAnio?inactiveDateStyle:dateStyle;
            
            columna.set(0);
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getNumero(), styleToUse);        
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getNombre(), styleToUse);      
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getPeriodicidad(), styleToUse);      
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getImss(), styleToUse);      
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getDepartamento(), styleToUse);      
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getStatus(), styleToUse);                                
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getFechaIngreso(), styleToUseDate);                  
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), st.getFechaBaja(), styleToUseDate);                  
            
            // The first year writes onto the employee row, and each iteration then creates the
            // next row. After the loop, currentExcelRow is therefore a fresh empty row, which the
            // Total line uses. Resetting columna to 8 keeps every year in the same columns beneath
            // the first.
            for(VacacionesAnioReporteDto a : st.getAnios()){               
                columna.set(8);   
                CellStyle styleToUseVac = getStyleToUseVacaciones.apply(mayorDeUnAnio, a);
                CellStyle styleToUsePri = getStyleToUsePrima.apply(mayorDeUnAnio, a);
                
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getAnio(), styleToUse);
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), (a.getDiasAnio()>0)?new Integer(a.getDiasAnio()):null, styleToUse);  
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), ((a.getAniversario()!=null))?LocalDateUtils.fromLocalDate(a.getAniversario()):null, styleToUseDate);  
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), (a.getAntiguedad()>0)?new Integer(a.getAntiguedad()):null, styleToUse);  
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), (a.getDiasAnioDevengados()>0)?new Integer(a.getDiasAnioDevengados()):null, styleToUse);                  
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getDiasVacaciones(), styleToUseVac);                  
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getDiasVacacionesDevengados(), styleToUseVac);  
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getDiasVacacionesPagados(), styleToUseVac);
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), CurrencyUtils.pendientes(a.getDiasVacacionesDevengados(), a.getDiasVacacionesPagados()), styleToUseVac);
                
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getPorcentajePrima(), styleToUsePri);
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getDiasPrima(), styleToUsePri);
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getDiasPrimaDevengados(), styleToUsePri);
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), a.getDiasPrimaPagados(), styleToUsePri);                
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), CurrencyUtils.pendientes(a.getDiasPrimaDevengados(), a.getDiasPrimaPagados()), styleToUsePri);
                
                // A year counts toward Total Vencido only when it has a length and all its days
                // have elapsed. It is then listed under E if entitled vacation days differ from
                // paid ones, and under EP likewise for prima. These tests compare entitled with
                // paid, while the pending columns compare earned with paid.
                if( a.getDiasAnio()>0 && a.getDiasAnio()==a.getDiasAnioDevengados() ){
                    
                    if(NumericUtils.ne(a.getDiasVacaciones(),a.getDiasVacacionesPagados())){
                        totalVencidos.get("E").add(currentExcelRow.getRowNum()); // vacaciones vencidas
                    }
                    if(NumericUtils.ne(a.getDiasPrima(),a.getDiasPrimaPagados())){
                        totalVencidos.get("EP").add(currentExcelRow.getRowNum()); // prima vencida
                    }
                    
                }                    
                currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);
            }                                                            
            // With two years starting at row 7, endRegularRow is 7 + 2 - 1 = 8, and the Total row
            // lands on row 9, the fresh row left by the loop.
            int endRegularRow = startRegularRow + st.getAnios().size()-1;
                      
            
            XSSFCellStyle subtotalRegularStyle2 = mayorDeUnAnio?(XSSFCellStyle)subtotalRegularStyleInactive:(XSSFCellStyle)subtotalRegularStyle;
            XSSFCellStyle subtotalRegularBoldStyle2 = mayorDeUnAnio?totalRegularBoldStyleInactive:totalRegularBoldStyle;
            
            // Sub Totales de las columnas
            columna.set(0);
            // Columns 0 to 11 get only the fill style, so the band spans the row; the "Total"
            // label lands in column 12.
            while(columna.get()<12){
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), subtotalRegularStyle2);
            }
            
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Total", mayorDeUnAnio?subtotalDecimal2NumberStyleInactive:subtotalDecimal2NumberStyle);                  
                        
            // Java evaluates arguments left to right, so both columna.get() calls read the same
            // column before getAndIncrement advances it. Each formula sums its own column from
            // startRegularRow to endRegularRow and is written into that column. These four cover
            // columns 13 to 16.
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);            
            // Column 17, the prima percentage, gets no sum; the next four formulas cover columns
            // 18 to 21.
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
            ExcelUtils.writeFormula(currentExcelRow, columna.get(), "SUM(" + ExcelUtils.cellRange(startRegularRow, columna.get(), endRegularRow, columna.getAndIncrement()) + ")", subtotalRegularStyle2);
                        
            // Remembered so that Total General can add this row up cell by cell.
            totalVencidos.get("T").add(currentExcelRow.getRowNum());                                                                                                     
            
            currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);
            columna.set(0);
            while(columna.get()<12){
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), subtotalRegularStyle2);
            }
            
            // Total Vencido sums only the rows recorded in E and EP, in the same columns as the
            // Total row above. The fourth cell of each group, the pending days, takes the bold
            // style.
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Total Vencido", mayorDeUnAnio?subtotalDecimal2NumberStyleInactive:subtotalDecimal2NumberStyle);                
            
            if(totalVencidos.get("E").size()>0){
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("E"), columna.getAndIncrement()), subtotalRegularStyle2);
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("E"), columna.getAndIncrement()), subtotalRegularStyle2);
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("E"), columna.getAndIncrement()), subtotalRegularStyle2);
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("E"), columna.getAndIncrement()), subtotalRegularBoldStyle2);
            }else{
                // With no overdue year, the cells get a plain 0.0 value instead of a formula.
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);      
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);          
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);            
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);      
            }            
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), subtotalRegularStyle2);
            if(totalVencidos.get("EP").size()>0){
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("EP"), columna.getAndIncrement()), subtotalRegularStyle2);
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("EP"), columna.getAndIncrement()), subtotalRegularStyle2);
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("EP"), columna.getAndIncrement()), subtotalRegularStyle2);
                ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("EP"), columna.getAndIncrement()), subtotalRegularBoldStyle2);
            }else{
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);      
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);          
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);            
                ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), 0.0, subtotalRegularStyle2);      
            }  
            // Remembered so that Total Vencido General can add this row up cell by cell.
            totalVencidos.get("TV").add(currentExcelRow.getRowNum());                                                                                                     
            
            // Skips one row index so a blank row separates employees; in the two-year example,
            // Total Vencido sits on row 10 and the next employee starts at row 12.
            currentRow++;
        }
        // One more skipped index leaves a second blank row before the closing totals, on top of
        // the one skipped after the last employee.
        currentRow++;
        currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);    
       
        columna.set(0);        
        
        while(columna.get()<12){
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), totalRegularStyle);
        }
        
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Total Empleados", totalDecimal2NumberStyle);                                       
        // data.size() counts employees, one per DTO, not year rows.
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), data.size(), totalRegularStyle);                 
    
        // Fills columns 14 to 21 so this band matches the 22 title columns.
        while(columna.get()<=21){
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), totalRegularStyle);  
        }                      
        
                
        currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);        
        columna.set(0);
        while(columna.get()<12){
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), totalRegularStyle);
        }


        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Total General", totalDecimal2NumberStyle);                                       
        // Each formula sums the employees' Total cells in its own column over every row in T.
        // Total General therefore adds the per-employee subtotals instead of reading the year rows
        // again.
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                                         
        // Column 17, the prima percentage, is left without a sum here, as in the per-employee
        // rows.
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), totalRegularStyle);
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("T"), columna.getAndIncrement()), totalRegularStyle);                                         
        
           
        currentExcelRow = ExcelUtils.createRow(sheet, currentRow++);  
        columna.set(0);
        while(columna.get()<12){
            ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), totalRegularStyle);
        }
        
        // Follows the same pattern over the Total Vencido rows in TV; the pending-days columns 16
        // and 21 take totalRegularBoldStyle2.
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), "Total Vencido General", totalDecimal2NumberStyle);                                       
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularBoldStyle2);  
        
        ExcelUtils.writeCell(currentExcelRow, columna.getAndIncrement(), totalRegularStyle); 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularStyle);                 
        ExcelUtils.writeFormula(currentExcelRow, columna.get(), getSumatoria.apply(totalVencidos.get("TV"), columna.getAndIncrement()), totalRegularBoldStyle2);  
            
        // saveWorkbook writes the workbook into excelFile, and its return value is what both
        // openExcelFile and sendReportByEmail receive.
        return ExcelUtils.saveWorkbook(excelWb, excelFile);
    }
}
