/*
 * Builds a report panel where the user picks a date window (single day, combo-selected period, or
 * explicit range) and which voucher types to include, then exports issued CFDIs with their related
 * CFDIs to an .xlsx file and opens it. buildOptionsPanel creates the Swing controls that the other
 * methods read, so it must run before updateFilterState, refreshEnabledState or exportToExcel.
 * exportToExcel turns the selections into a date pair and a type list, and fetches a summary from
 * the company service. It groups the summary's relations by origin id, then writes one row per
 * issued CFDI followed by one row per related CFDI. Whether the inputs are enabled depends on
 * whether the session is active.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;

public class RelatedCfdiExport extends ReportPanelBase
{
    /**
     * Groups the three radio buttons so at most one date mode is selected; exportToExcel falls
     * through to range mode when neither day nor period is selected.
     */
    ButtonGroup periodGroup;
    JRadioButton dayOption;
    JRadioButton periodOption;
    JRadioButton rangeOption;
    JXDatePicker dayPicker;
    /**
     * Filled by CofacUtils.fillYearCombo and read together with periodTypeCombo by
     * CofacUtils.getDateRange in period mode.
     */
    JComboBox periodCombo;
    JComboBox periodTypeCombo;
    JXDatePicker rangeStartPicker;
    JXDatePicker rangeEndPicker;
    /**
     * Type filters: each selected box adds one lowercase type key to the list sent to the service,
     * and at least one must be selected or the export fails.
     */
    JCheckBox includeIncomeBox;
    JCheckBox includeExpenseBox;
    JCheckBox includeTransferBox;
    JCheckBox includePaymentBox;
    JCheckBox includePayrollBox;
    /**
     * Passed to the service as the include-cancelled flag; cancelled rows that come back are drawn
     * in red.
     */
    JCheckBox includeCancelledBox;
    /**
     * When cleared, issued CFDIs with no entry in the relations map are left out of the sheet.
     */
    JCheckBox includeUnrelatedBox;

    @Override
    public String getTitle()
    {
        return "Reportes » Exportar CFDI's Relacionados";
    }

    @Override
    public String getDescription()
    {
        return "Exporta a excel todos los CFDI's emitidos y sus CFDI's relacionados";
    }

    @Override
    protected JComponent buildOptionsPanel()
    {
        periodGroup = new ButtonGroup();
        dayOption = GuiUtils.createRadioButton("Por Día");
        periodOption = GuiUtils.createRadioButton("Por Periodo");
        rangeOption = GuiUtils.createRadioButton("Por Rango");
        dayPicker = GuiUtils.createDatePicker();
        periodCombo = GuiUtils.createComboBox();
        periodTypeCombo = GuiUtils.createComboBox();
        rangeStartPicker = GuiUtils.createDatePicker();
        rangeEndPicker = GuiUtils.createDatePicker();
        // Day mode is the default selection, matching the day picker defaulting to today.
        dayOption.setSelected( true );
        periodGroup.add(dayOption);
        periodGroup.add(periodOption);
        periodGroup.add(rangeOption);
        CofacUtils.fillYearCombo(periodCombo,false);
        CofacUtils.fillPeriodCombo(periodTypeCombo,true);
        periodTypeCombo.setSelectedIndex( AnioConfig.currentMonth +1 );
        dayPicker.setDate( new Date() );
        // Range start defaults to one month before today, at the start of that day in the system
        // time zone, converted to a Date for the picker; range end defaults to now.
        rangeStartPicker.setDate(Date.from(LocalDate.now().minusMonths( 1 ).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        rangeEndPicker.setDate(new Date());
        includeIncomeBox = GuiUtils.createCheckBox("Incluir Ingreso");
        includeExpenseBox = GuiUtils.createCheckBox("Incluir Egreso");
        includeTransferBox = GuiUtils.createCheckBox("Incluir Traslado");
        includePaymentBox = GuiUtils.createCheckBox("Incluir Pago");
        includePayrollBox = GuiUtils.createCheckBox("Incluir Nomina");
        includeCancelledBox = GuiUtils.createCheckBox("Incluir Cancelados");
        includeUnrelatedBox = GuiUtils.createCheckBox("Incluir CFDI's Emitidos sin CFDI's Relacionados");
        // Four MigLayout columns: radio buttons and labels, two fixed 120-pixel input columns, and
        // a free column; the type check boxes flow past these and wrap after the fifth box.
        var panel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"),"span, width 100%, growx, wrap");
        panel.add(dayOption,"r");
        panel.add(dayPicker,"growx, wrap");
        panel.add(periodOption,"r");
        panel.add(periodCombo,"growx");
        panel.add(periodTypeCombo,"growx, wrap");
        panel.add(rangeOption,"r");
        panel.add(rangeStartPicker,"growx");
        panel.add(rangeEndPicker,"growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Comprobante"),"r");
        panel.add(includeIncomeBox, "growx");
        panel.add(includeExpenseBox, "growx");
        panel.add(includeTransferBox, "growx");
        panel.add(includePaymentBox, "growx");
        panel.add(includePayrollBox, "growx, wrap");
        // skip 1 leaves the label column empty so these boxes line up under the first type box.
        panel.add(includeCancelledBox, "skip 1, wrap");
        panel.add(includeUnrelatedBox, "skip 1, wrap 15");

        var btnExportar = GuiUtils.createButton(new RelatedCfdiExportAction( this ));
        panel.add(GuiUtils.reporteForm( btnExportar ),"skip 1, al l");
        // One listener instance, built with a reference to this panel, is shared by the three
        // radio buttons.
        var optionListener = new RelatedCfdiOptionListener( this );
        dayOption.addActionListener(optionListener);
        periodOption.addActionListener(optionListener);
        rangeOption.addActionListener(optionListener);
        // Runs after the pickers exist and day mode is selected, so with an active session only
        // the day picker starts enabled.
        updateFilterState();
        includeIncomeBox.setSelected( true );
        includeExpenseBox.setSelected( true );
        return panel;
    }

    /**
     * Enables only the inputs of the selected date mode, and none when the session is inactive;
     * e.g. with range selected and an active session, both range pickers are enabled while the day
     * picker and both period combos are disabled.
     */
    final void updateFilterState()
    {
        boolean dayEnabled = getSession().isActive() && dayOption.isSelected();
        boolean periodEnabled = getSession().isActive() && periodOption.isSelected();
        boolean rangeEnabled = getSession().isActive() && rangeOption.isSelected();
        dayPicker.setEnabled(dayEnabled);
        periodCombo.setEnabled(periodEnabled);
        periodTypeCombo.setEnabled(periodEnabled);
        rangeStartPicker.setEnabled(rangeEnabled);
        rangeEndPicker.setEnabled(rangeEnabled);
    }

    /**
     * Switches the mode buttons and type boxes on or off with the session, then delegates picker
     * and combo state to updateFilterState so an unselected mode's inputs stay off even when the
     * session is active.
     */
    @Override
    protected void refreshEnabledState()
    {
        dayOption.setEnabled( getSession().isActive() );
        periodOption.setEnabled( getSession().isActive() );
        rangeOption.setEnabled( getSession().isActive() );
        updateFilterState();
        includeIncomeBox.setEnabled( getSession().isActive() );
        includeExpenseBox.setEnabled( getSession().isActive() );
        includeTransferBox.setEnabled( getSession().isActive() );
        includePaymentBox.setEnabled( getSession().isActive() );
        includePayrollBox.setEnabled( getSession().isActive() );
        includeCancelledBox.setEnabled( getSession().isActive() );
    }

    /**
     * Runs in three stages: resolve the date window and its label, query and group the data, then
     * write and open the workbook; any failure surfaces as a RuntimeException.
     */
    final void exportToExcel()
    {
        LocalDate reportStartDate = null;
        LocalDate reportEndDate = null;
        String periodText;
        // Day mode uses the same date for start and end, so the service query covers a single day.
        if (dayOption.isSelected())
        {
            reportStartDate = LocalDateUtils.toLocalDate( dayPicker.getDate() );
            reportEndDate = reportStartDate;
            periodText = "Para el " + LocalDateUtils.StringDateFormat.format( reportStartDate );
        }
        else if (periodOption.isSelected())
        {
            // getDateRange yields an array whose first two elements are taken as start and end.
            var dates = CofacUtils.getDateRange(periodCombo, periodTypeCombo );
            reportStartDate = LocalDateUtils.toLocalDate(dates[0]);
            reportEndDate = LocalDateUtils.toLocalDate(dates[1]);
            periodText = periodTypeCombo.getSelectedItem().toString() + " del " + periodCombo.getSelectedItem().toString();

        }
        else
        {
            // Reached when neither day nor period is selected; both range ends are taken as
            // picked.
            reportStartDate = LocalDateUtils.toLocalDate(rangeStartPicker.getDate());
            reportEndDate = LocalDateUtils.toLocalDate(rangeEndPicker.getDate());
            periodText = "Desde el " + LocalDateUtils.SimpleDateFormat.format(reportStartDate) + " hasta " + LocalDateUtils.SimpleDateFormat.format(reportEndDate);
        }
        List<String> tipos = new ArrayList<>();
        if( includeIncomeBox.isSelected() ) tipos.add("ingreso");
        if( includeExpenseBox.isSelected() ) tipos.add("egreso");
        if( includeTransferBox.isSelected() ) tipos.add("traslado");
        if( includePaymentBox.isSelected() ) tipos.add("pago");
        if( includePayrollBox.isSelected() ) tipos.add("nomina");
        // Fails before any service call or file creation when no type box is selected.
        if( tipos.size() == 0 )
            throw new RuntimeException("Seleccione al menos un tipo de comprobante");
        // The summary carries both the issued CFDIs and a flat list of relations; the cancelled
        // flag is applied by the service.
        var resumen = getEmpresaService().getResumenCfdiRelacionados( reportStartDate, reportEndDate, tipos, includeCancelledBox.isSelected());
        // Indexes relations by origin id so each issued CFDI finds its related CFDIs in one
        // lookup; e.g. relations with origin ids 7, 7 and 9 give 7 mapped to two entries and 9
        // mapped to one.
        var relacionesPorOrigen = resumen.getRelaciones().stream().collect(Collectors.groupingBy(CfdiRelacionadoDto::getOrigenId));
        var empresa = getGlobalService().getEmpresa( getSession().getEmpresaId());
        boolean includeUnrelated = includeUnrelatedBox.isSelected();
        try
        {
            // The workbook goes to a temporary .xlsx that is marked for removal when the JVM
            // exits.
            File file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
            Workbook wb = ExcelUtils.createWorkbook(file);
            DataFormat format = wb.createDataFormat();
            var fontBold = ExcelUtils.createFont(wb, "Arial", 10, true,false);
            fontBold.setColor(IndexedColors.BLACK.getIndex());
            var fontRegular = ExcelUtils.createFont(wb, "Arial", 10, false,false);
            fontRegular.setColor(IndexedColors.BLACK.getIndex());
            var fontRed = ExcelUtils.createFont(wb, "Arial", 10, false,false);
            fontRed.setColor(IndexedColors.RED.getIndex());

            // Each regular style has a red twin with the same data format; cancelled documents
            // swap to the red set.
            var headerStyle = wb.createCellStyle();
            headerStyle.setFont(fontBold);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            var textStyle = wb.createCellStyle();
            textStyle.setFont(fontRegular);
            var dateStyle = wb.createCellStyle();
            dateStyle.setFont(fontRegular);
            dateStyle.setDataFormat(format.getFormat("yyyy-MM-dd HH:mm"));
            var moneyStyle = wb.createCellStyle();
            moneyStyle.setFont(fontRegular);
            // Both money styles use the POI built-in data format at index 4 instead of a pattern
            // string.
            moneyStyle.setDataFormat((short) 4);
            var redTextStyle = wb.createCellStyle();
            redTextStyle.setFont(fontRed);
            var redDateStyle = wb.createCellStyle();
            redDateStyle.setFont(fontRed);
            redDateStyle.setDataFormat(format.getFormat("yyyy-MM-dd HH:mm"));
            var redMoneyStyle = wb.createCellStyle();
            redMoneyStyle.setFont(fontRed);
            redMoneyStyle.setDataFormat((short) 4);

            Sheet sheet = ExcelUtils.createSheet(wb, "Hoja 1");
            ExcelUtils.writeReportHeader(wb, sheet, empresa, "CFDI's Emitidos con CFDI's Relacionados", periodText);

            // Widths are in 1/256ths of a character, so 256 * 16 is 16 characters; columns 2 to 8
            // are sized, leaving columns 0, 1 and 9 at the default width.
            int colIdx = 2;
            sheet.setColumnWidth(colIdx++, 256 * 16);
            sheet.setColumnWidth(colIdx++, 256 * 12);
            sheet.setColumnWidth(colIdx++, 256 * 40);
            sheet.setColumnWidth(colIdx++, 256 * 12);
            sheet.setColumnWidth(colIdx++, 256 * 26);
            sheet.setColumnWidth(colIdx++, 256 * 26);
            sheet.setColumnWidth(colIdx++, 256 * 12);

            // Header
            int idx = 6;
            // Row index 6 holds the column titles, so data starts at row 7; idx is the running row
            // counter shared by origin and relation rows.
            var headerRow = ExcelUtils.createRow(sheet, idx++);
            colIdx = 0;
            ExcelUtils.createCell(headerRow, colIdx++, "RFC", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Cliente", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Expedicion", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Serie/Folio", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "UUID", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Status", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Tipo", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Forma Pago", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Método Pago", headerStyle);
            ExcelUtils.createCell(headerRow, colIdx++, "Total", headerStyle);

            // Elements are treated as IngresoDto through an unchecked cast via the raw List type.
            for( IngresoDto emitido : (List<IngresoDto>) (List) resumen.getEmitidos() )
            {
                // Issued CFDIs without relations get an empty list, so they are written only when
                // includeUnrelated is set, and then as a single row.
                var related = relacionesPorOrigen.getOrDefault(emitido.getId(), Collections.emptyList() );
                if( !related.isEmpty() || includeUnrelated )
                {
                    Row row = ExcelUtils.createRow(sheet, idx++);
                    colIdx = 0;
                    CellStyle cellTextStyle = textStyle;
                    CellStyle cellDateStyle = dateStyle;
                    CellStyle cellMoneyStyle = moneyStyle;
                    // Status is compared exactly with "Cancelado"; any other value, including
                    // null, keeps the black styles.
                    if( "Cancelado".equals( emitido.getStatus() ) )
                    {
                        cellTextStyle = redTextStyle;
                        cellDateStyle = redDateStyle;
                        cellMoneyStyle = redMoneyStyle;
                    }
                    ExcelUtils.createCell(row, colIdx++, emitido.getPersonaRfc(), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, emitido.getPersonaNombre(), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, emitido.getFechaExpedicion(), cellDateStyle);
                    // Serie and folio are each trimmed, with null becoming empty, and joined
                    // without a separator.
                    ExcelUtils.createCell(row, colIdx++, StringUtils.trimToEmpty( emitido.getSerie() ) + StringUtils.trimToEmpty( emitido.getFolio() ), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, StringUtils.trimToEmpty(emitido.getUuid()), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, StringUtils.trimToEmpty(emitido.getStatus()), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, emitido.getTipoComprobante(), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, emitido.getFormaPago(), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, emitido.getMetodoPago(), cellTextStyle);
                    ExcelUtils.createCell(row, colIdx++, emitido.getTotal(), cellMoneyStyle);

                    // Each relation adds one row directly below its origin; e.g. an origin with
                    // two relations occupies three consecutive rows.
                    for( var relacionado : related )
                    {
                        Row relRow = ExcelUtils.createRow(sheet, idx++);
                        // Starting at column 1 puts the relation type under Cliente, then date,
                        // serie/folio, UUID and status under Expedicion, Serie/Folio, UUID and
                        // Status.
                        colIdx = 1;
                        CellStyle relTextStyle = textStyle;
                        CellStyle relDateStyle = dateStyle;
                        if( "Cancelado".equals( relacionado.getDestinoStatus() ) )
                        {
                            relTextStyle = redTextStyle;
                            relDateStyle = redDateStyle;
                        }
                        ExcelUtils.createCell(relRow, colIdx++, relacionado.getTipoRelacion(), relTextStyle);
                        // A missing date or a blank serie/folio still advances colIdx so the later
                        // cells stay under their headers.
                        if( relacionado.getDestinoFechaExpedicion() != null )
                            ExcelUtils.createCell(relRow, colIdx++, relacionado.getDestinoFechaExpedicion(), relDateStyle);
                        else
                            colIdx++;

                        if(  StringUtils.isNotBlank( relacionado.getDestinoSerieFolio() ))
                            ExcelUtils.createCell(relRow, colIdx++, relacionado.getDestinoSerieFolio(), relTextStyle);
                        else
                            colIdx++;
                        ExcelUtils.createCell(relRow, colIdx++, relacionado.getDestinoUuid(), relTextStyle);
                        // Status is the last cell, so a blank one is simply left out.
                        if( StringUtils.isNotBlank( relacionado.getDestinoStatus() ))
                            ExcelUtils.createCell(relRow, colIdx++, relacionado.getDestinoStatus(), relTextStyle);
                    }
                }

            }
            // The stream is closed before disposeWorkbook and before the file is opened; a write
            // failure is wrapped here and wrapped again by the outer catch.
            try (FileOutputStream out = new FileOutputStream(file))
            {
                wb.write(out);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            ExcelUtils.disposeWorkbook(wb);
            GuiUtils.openFile(file);
        }
        catch(Exception ex)
        {
            // Prints the trace and rethrows it wrapped, so callers see a RuntimeException for any
            // checked or unchecked failure while building or opening the file.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
}
