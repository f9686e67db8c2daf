/*
 * Queries customer balance aging and shows it in one of three tables stacked in a CardLayout:
 * totals per client, totals per sales agent, or the accounts of one client up to a cutoff date.
 * createFormContent builds the controls and tables, reloadData empties the tables and reloads the
 * client list, and generateReport or showClientDetail fill a table and append a TOTAL row.
 * exportExcel reads rows back from the table that matches the current options, and
 * sendNotification reads them from the detail table. Both drop that last row, so a report has to
 * be generated first. A dirty flag, published as a property change, tracks whether the options
 * changed since the last result.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Shows customer aging balances grouped by client or by agent, or as the account detail of one
 * client. It exports the shown table to Excel and e-mails the detail to the client. A CardLayout
 * switches between the three tables.
 */
public class CustomerAgingPanel extends AbstractFormPanel {

    /**
     * Fired on every setDirty call.
     */
    private static final String DIRTY_PROPERTY = "dirty";
    /**
     * Value "cliente", the property name under which updateEnabledState announces whether
     * single-client mode is active. The same string is also written out literally there, so
     * renaming it means changing both places.
     */
    private static final String CLIENT_PROPERTY = "cliente";
    /**
     * True while the shown table may no longer match the options. generateReport and
     * showClientDetail set it false after showing data, while mode switches, option listeners and
     * reloadData set it true.
     */
    private boolean dirty;
    /**
     * Holds the currency codes from the company service. The selected code is passed to both
     * queries, printed in the export subtitle and repeated in each row of the notification table.
     */
    JComboBox<String> currencyCombo;
    ButtonGroup reportTypeGroup;
    JRadioButton byGrouperRadio;
    /**
     * Raw JComboBox whose items are NamedObject instances. generateReport and exportExcel cast the
     * selection and branch on its id, so a new item needs matching branches in both methods and in
     * the export's table choice.
     */
    JComboBox groupingCombo;
    /**
     * Enabled and disabled together with groupingCombo by updateEnabledState.
     */
    JCheckBox includeDetailCheck;
    JRadioButton singleClientRadio;
    /**
     * Autocomplete over PersonaDto rows showing RFC and name. reloadData fills its item list with
     * client persons, and its current value drives showClientDetail, the title of the detail sheet
     * and every part of the notification that names or addresses the client.
     */
    AutoCompletePanel<PersonaDto> clientPicker;
    /**
     * Its date is the cutoff handed to the single-client query. It is enabled only in
     * single-client mode with a company in the session.
     */
    JXDatePicker cutoffDatePicker;
    /**
     * Its CardLayout shows one of three scroll panes at a time, picked by card name after each
     * query.
     */
    JPanel cardPanel;
    /**
     * Client rows for grouping 1, and the export source when that grouping is selected.
     */
    PojoTable clientTable;
    /**
     * Agent rows for grouping 2, and the export source for that grouping.
     */
    PojoTable agentTable;
    /**
     * Account rows of one client; the only table sendNotification reads, and the export source in
     * single-client mode.
     */
    PojoTable detailTable;

    @Override
    public String getTitle() {
        return "Bancos » Saldos de Clientes";
    }

    @Override
    public String getDescription() {
        return "Exporta a excel la antiguedad de saldos de clientes agrupados por diferentes criterios";
    }

    /**
     * Builds every control first, lays them out, creates the three tables and registers the dirty
     * listeners last. Because currencyCombo gets its listener only at the end, the initial MXN
     * selection does not pass through it; the earlier call to updateEnabledState has already
     * marked the form dirty.
     */
    @Override()
    protected JComponent createFormContent() {
        // "MXN" is selected below. If it is missing from this list, a non-editable JComboBox keeps
        // its current selection.
        currencyCombo = GuiUtils.createComboBox(getCompanyService().listMonedas()
                .stream().map(dto -> dto.getCodigo())
                .collect(Collectors.toList()));
        // Grouping the two radios makes them mutually exclusive, and updateEnabledState relies on
        // that to enable one set of controls at a time.
        reportTypeGroup = new ButtonGroup();
        byGrouperRadio = GuiUtils.createRadioButton("Por Agrupador");
        // Ids 1 and 2 are the grouping codes that generateReport and exportExcel switch on.
        groupingCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                new NamedObject(1, "Por Cliente"), new NamedObject(2,
                        "Por Agente")));
        includeDetailCheck = GuiUtils.createCheckBox("Incluir Detalle");
        singleClientRadio = GuiUtils.createRadioButton("De un Cliente");
        // The suggestion list starts as an empty ArrayList and reloadData fills it in place
        // through getItems. The two column definitions set what the dropdown shows for each
        // PersonaDto.
        clientPicker = new AutoCompletePanel<PersonaDto>(PersonaDto.class,
                new ArrayList<>(), new PojoColumn[] {
                new DefaultPojoColumn("rfc", "RFC")
                .setSize("120"),
                new DefaultPojoColumn("nombre", "Nombre")
                .setSize("500")
        }, new PersonaNombreText(this)
        );
        cutoffDatePicker = GuiUtils.createDatePicker();
        cardPanel = new JPanel(new CardLayout());
        // Seven columns: a label column, fixed 120 and 180 pixel input columns, then gaps of 20,
        // 10 and 10 before three button columns, and a last column that grows. There are five rows
        // with 2-pixel gaps, and only the last one grows; it holds the card panel.
        JPanel mainPanel = new JPanel(
                new MigLayout("insets 0", "[][120!][180!]20[]10[]10[][fill,grow]",
                        "[]2[]2[]2[]2[fill,grow]"));
        // The separator spans every column and ends the first row.
        mainPanel
                .add(
                        DefaultComponentFactory
                                .getInstance()
                                .createSeparator(
                                        "Indique las opciones para la consulta de antigüedad de saldos de clientes"),
                        "span, growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Moneda"), "r");
        mainPanel.add(currencyCombo, "growx");
        // skip 1 leaves the 180-pixel column of the currency row empty, so the three action
        // buttons land in the three button columns. Each button spans two rows, beside the
        // currency row and the grouping row.
        mainPanel.add(GuiUtils.reporteForm(GuiUtils
                .createButton(new GenerateForecastAction(this))), "skip 1, spany 2");
        mainPanel.add(
                GuiUtils.reporteForm(GuiUtils.createButton(new ExcelAction(this))),
                "spany 2");
        mainPanel.add(
                GuiUtils.reporteForm(GuiUtils
                        .createButton(new NotificarAction(this))),
                "spany 2, wrap");
        // The grouped-mode row. groupingCombo fills the 120-pixel column, and the button columns
        // beside it are still taken by the spanning buttons.
        mainPanel.add(byGrouperRadio, "r");
        mainPanel.add(groupingCombo, "growx, wrap");
        // The single-client row holds the picker across both input columns, then the cutoff label
        // in the first button column, the date picker across the next two and the hint text in the
        // growing column.
        mainPanel.add(singleClientRadio, "r");
        mainPanel.add(clientPicker, "span 2, growx");
        mainPanel.add(GuiUtils.createSimpleLabel("Hasta"), "r");
        mainPanel.add(cutoffDatePicker, "span 2, growx");
        mainPanel
                .add(
                        GuiUtils.createSimpleLabel("(fecha limite en el futuro para también incluir cuentas que no se han vencido)"),
                        "l, wrap");
        // span makes the card panel take the full width of the last, growing row.
        mainPanel.add(cardPanel, "span, grow");
        // Group membership and the initial selection are set before updateEnabledState runs once,
        // so the controls start in grouped mode.
        byGrouperRadio.setSelected(true);
        reportTypeGroup.add(byGrouperRadio);
        reportTypeGroup.add(singleClientRadio);
        // Each click on either radio re-runs updateEnabledState, which also marks the shown
        // results stale, so switching modes alone flags the shown table as out of date.
        byGrouperRadio.addActionListener(event -> updateEnabledState());
        singleClientRadio.addActionListener(event -> updateEnabledState());
        updateEnabledState();
        currencyCombo.setSelectedItem("MXN");
        // These colors go to the table colorers; exportExcel repeats the same values for its
        // fonts.
        Color defaultForeground = UIManager.getColor("Table.foreground");
        final Color greenColor = new Color(0x339933);
        final Color orangeColor = new Color(0xff9933);
        final Color redColor = new Color(0xcc0000);
        // One list collects the columns for all three tables. Each PojoTable gets its own array
        // from toArray before the list is cleared and refilled for the next table.
        List<PojoColumn> columns = new ArrayList<>();
        // The twelve client columns are added in the same order in which the client layout of
        // exportExcel writes its cells, from the number through the 91-days bucket.
        columns.add(new DefaultPojoColumn("numero", "Número"));
        columns.add(new DefaultPojoColumn("cliente", "Cliente"));
        columns.add(new DefaultPojoColumn("agente", "Agente de Ventas"));
        // Money columns use MillionFormatSixDigits, the same formatter sendNotification uses for
        // the amounts in its HTML.
        columns.add(new DefaultPojoColumn("credito", "Monto del Crédito",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("saldo", "Saldo Total",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("diasCredito", "Días de Crédito"));
        columns.add(new DefaultPojoColumn("noVencido", "Por Vencer",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("siVencido", "Total Vencido",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoUno", "0-30  Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoDos", "31-60 Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoTres", "61-90 Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoCuatro", "91 Días o más",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        clientTable = new PojoTable(AntiguedadSaldosDto.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
        // Sorting stays off so rows keep the order they were added in. The TOTAL row must stay
        // last for export and notification.
        clientTable.setSortingType(PojoTable.SORTING_DISABLED);
        clientTable.setCellColorer(new ColorByStatusColorer(this,
                defaultForeground, greenColor, orangeColor, redColor));
        // JScrollPane places the table inside its viewport, so getParent in the next step returns
        // that viewport, and painting it white fills the area below the last row. The call works
        // only once the scroll pane exists, because before that the table has no parent.
        JScrollPane clientsPanel = new JScrollPane(clientTable);
        clientTable.getParent().setBackground(Color.white);
        // The card names "clientes", "agentes" and "cliente" must match the show calls in
        // generateReport and showClientDetail.
        cardPanel.add(clientsPanel, "clientes");
        columns.clear();
        // Eight agent columns, in the same order as the agent layout of the sheet: agent, Saldo
        // Total, Por Vencer, Total Vencido and the four aging buckets.
        columns.add(new DefaultPojoColumn("agente", "Agente de Ventas"));
        columns.add(new DefaultPojoColumn("saldo", "Saldo Total",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("noVencido", "Por Vencer",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("siVencido", "Total Vencido",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoUno", "0-30  Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoDos", "31-60 Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoTres", "61-90 Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoCuatro", "91 Días o más",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        agentTable = new PojoTable(AntiguedadSaldosDto.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
        agentTable.setSortingType(PojoTable.SORTING_DISABLED);
        // The agent table gets its own colorer type, built from the same default foreground and
        // three colors as the other two tables.
        agentTable.setCellColorer(new ColumnColorer(this, defaultForeground,
                greenColor, orangeColor, redColor));
        JScrollPane agentsPanel = new JScrollPane(agentTable);
        agentTable.getParent().setBackground(Color.white);
        cardPanel.add(agentsPanel, "agentes");
        columns.clear();
        // Eleven detail columns with no Total Vencido, which the detail layout of the sheet writes
        // in this same order. The cliente field carries the account concept here, and the TOTAL
        // label in the last row.
        columns.add(new DefaultPojoColumn("cliente", "Concepto"));
        // Creation and due dates are rendered with FormatUtils.SimpleDateFormat, the same
        // formatter the notification uses for them.
        columns.add(new DefaultPojoColumn("fecha", "Creación",
                "Fecha de creación del crédito",
                CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("limite", "Vencimiento",
                "Fecha límite de pago",
                CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
        // In the detail view the diasCredito field is shown as days overdue.
        columns.add(new DefaultPojoColumn("diasCredito", "Días Vencidos",
                "Días Vencidos"));
        columns.add(new DefaultPojoColumn("credito", "Importe Total",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("saldo", "Saldo",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("noVencido", "Por Vencer",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoUno", "0-30  Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoDos", "31-60 Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoTres", "61-90 Días",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("periodoCuatro", "91 Días o más",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        detailTable = new PojoTable(AntiguedadSaldosDto.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
        detailTable.setSortingType(PojoTable.SORTING_DISABLED);
        // The detail table uses a third colorer type with the shared colors.
        detailTable.setCellColorer(new MonthCellColorer(this,
                defaultForeground, greenColor, orangeColor, redColor));
        JScrollPane detailPanel = new JScrollPane(detailTable);
        detailTable.getParent().setBackground(Color.white);
        cardPanel.add(detailPanel, "cliente");
        // Any change to the query options marks the shown results as stale.
        currencyCombo.addActionListener(event -> setDirty(true));
        groupingCombo.addActionListener(event -> setDirty(true));
        // AutoCompletePanel reports its selected item under the property name "elemento", and the
        // listener is registered for that name alone.
        clientPicker.addPropertyChangeListener("elemento", event -> setDirty(true));
        cutoffDatePicker.addPropertyChangeListener("date", event -> setDirty(true));
        return mainPanel;
    }

    /**
	 * @return the dirty
	 */
    final boolean isDirty() {
        // Returns the field as last written by setDirty or by the direct assignment in reloadData.
        // It is package-private and final, so it can be read from the same package but not
        // overridden.
        return dirty;
    }

    /**
	 * @param dirty
	 *            the dirty to set
	 */
    private void setDirty(boolean dirty) {
        // The old value is the negation of the new one, so the two never match. A listener that
        // ignores equal values is therefore still notified, even when dirty was already true.
        this.dirty = dirty;
        fireBooleanChange(DIRTY_PROPERTY, !dirty, dirty);
    }

    /**
     * Keeps the controls in step with the report-type radios: grouping options in grouped mode,
     * client and cutoff date in single-client mode, and none when the session has no company. Each
     * call marks results stale and fires "cliente" (the same name as CLIENT_PROPERTY), true only
     * in single-client mode.
     */
    private void updateEnabledState() {
        // The radios share a ButtonGroup, so c1 and c2 are never both true.
        boolean c1 = getSession().hasEmpresa() && byGrouperRadio.isSelected();
        boolean c2 = getSession().hasEmpresa() && singleClientRadio.isSelected();
        groupingCombo.setEnabled(c1);
        includeDetailCheck.setEnabled(c1);
        clientPicker.setEnabled(c2);
        cutoffDatePicker.setEnabled(c2);
        // Runs on every call, including the first one during createFormContent, so the form starts
        // out dirty.
        setDirty(true);
        fireBooleanChange("cliente", !c2, c2);
    }

    @Override()
    protected void reloadData() {
        byGrouperRadio.setEnabled(getSession().hasEmpresa());
        singleClientRadio.setEnabled(getSession().hasEmpresa());
        clientTable.getPojoModel().setDataSource(
                new LocalListPojoDataSource<>(Collections.emptyList()));
        agentTable.getPojoModel().setDataSource(
                new LocalListPojoDataSource<>(Collections.emptyList()));
        detailTable.getPojoModel().setDataSource(
                new LocalListPojoDataSource<>(Collections.emptyList()));
        // The selection is reset right after the items are cleared, so no client stays chosen from
        // the old list.
        clientPicker.getItems().clear();
        clientPicker.select((PersonaDto) null);
        // Without a company no query runs and the picker stays empty.
        if (getSession().hasEmpresa()) {
            // Only persons flagged as clients are loaded, ordered by name ascending.
            List<PersonaDto> personas = getCatalogoDao()
                    .findPersonas(
                            FilterBuilders.eq("e.cliente", true),
                            CollectionUtils.toList(Order.asc("e.nombre")), -1,
                            -1);
            clientPicker.getItems().addAll(personas);
        }
        // The field is assigned here, and setDirty then assigns it again and fires the change with
        // old value false and new value true.
        dirty = true;
        setDirty(true);
    }

    /**
     * In grouped mode it queries balances for the selected grouping and currency, recomputes Total
     * Vencido on each row, builds a TOTAL row and shows the matching card. Single-client mode is
     * handed off entirely.
     */
    final void generateReport(ActionEvent event) {
        if (singleClientRadio.isSelected()) {
            // Muestra el detalle de un cliente
            showClientDetail();
            return;
        }
        // The selection is cast to NamedObject, whose id is 1 or 2 as built in createFormContent.
        // Any id other than 1 takes the agent branch below.
        int agrupador = ((NamedObject)groupingCombo
                .getSelectedItem()).getId();
        final String moneda = (String)currencyCombo
                .getSelectedItem();
        // The list is changed in place afterwards, so the service has to return a mutable list:
        // the siVencido of each row is rewritten and the TOTAL row is appended.
        List<AntiguedadSaldosDto> saldos = getReportService()
                .getAntiguedadSaldos(agrupador, false, moneda);
        // Total Vencido is overwritten with the sum of the four aging buckets, starting from zero.
        // For example, 100 + 50 + 0 + 25 gives 175.
        saldos.forEach(object -> object.setSiVencido(CfdiReportUtils.sumAmounts(
                NumericUtils.ZERO,
                object.getPeriodoUno(),
                object.getPeriodoDos(),
                object.getPeriodoTres(),
                object.getPeriodoCuatro())));
        // The total row sums saldo, noVencido, siVencido and the four buckets. credito and
        // diasCredito stay unset.
        AntiguedadSaldosDto pojo = new AntiguedadSaldosDto();
        // Each column total is a reduce that starts at NumericUtils.ZERO and adds pairwise with
        // bgAdd, so an empty result gives zero totals. For example, saldo values 100 and 250 give
        // a TOTAL saldo of 350.
        pojo.setSaldo(saldos.stream().map(AntiguedadSaldosDto::getSaldo).reduce(NumericUtils.ZERO,
                (e, r) -> NumericUtils.bgAdd(e, r)));
        pojo.setNoVencido(saldos.stream().map(AntiguedadSaldosDto::getNoVencido).reduce(
                NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
        // Runs after siVencido was recomputed, so this total equals the sum of the four bucket
        // totals. For example, rows with buckets 100+50+0+25 and 10+0+0+0 give 175 and 10, and a
        // TOTAL of 185.
        pojo.setSiVencido(saldos.stream().map(AntiguedadSaldosDto::getSiVencido).reduce(
                NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
        pojo.setPeriodoUno(saldos.stream().map(AntiguedadSaldosDto::getPeriodoUno).reduce(
                NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
        pojo.setPeriodoDos(saldos.stream().map(AntiguedadSaldosDto::getPeriodoDos).reduce(
                NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
        pojo.setPeriodoTres(saldos.stream().map(AntiguedadSaldosDto::getPeriodoTres).reduce(
                NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
        pojo.setPeriodoCuatro(saldos.stream().map(AntiguedadSaldosDto::getPeriodoCuatro)
                .reduce(NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
        // Grouping 1 is "Por Cliente" and 2 is "Por Agente", as defined in groupingCombo. The
        // TOTAL label goes in cliente or agente depending on which table is shown, because the
        // agent table has no cliente column.
        if (agrupador == 1) {
            pojo.setCliente("TOTAL");
            // Only the client table is replaced in this branch; the agent table keeps whatever
            // data it had.
            clientTable.getPojoModel().setDataSource(
                    new LocalListPojoDataSource<>(saldos));
            ((CardLayout)cardPanel.getLayout()).show(cardPanel,
                    "clientes");
        } else {
            pojo.setAgente("TOTAL");
            // Likewise, the client table keeps its earlier rows in this branch.
            agentTable.getPojoModel().setDataSource(
                    new LocalListPojoDataSource<>(saldos));
            ((CardLayout)cardPanel.getLayout()).show(cardPanel, "agentes");
        }
        // The TOTAL row goes last, and only when there is data. An empty result therefore leaves
        // the table empty, and exportExcel refuses to run instead of writing a lone total.
        // exportExcel and sendNotification drop the last row because they expect it to be this
        // one.
        if (saldos.size() > 0) {
            saldos.add(pojo);
        }
        // Cleared once a report is shown. The listeners on currency, grouping, client and date set
        // it again.
        setDirty(false);
    }

    /**
     * Queries the accounts of one client in the selected currency up to the cutoff date, appends a
     * TOTAL row when any come back, and shows the cliente card. siVencido is not recomputed here,
     * and the detail table does not show that field.
     */
    private void showClientDetail() {
        PersonaDto cliente = clientPicker
                .getValue();
        // Stops before any query when no client is picked.
        if (cliente == null) {
            // The exception carries the message to show. Nothing is queried, and the table, the
            // card and the dirty flag stay as they were.
            throw new RuntimeException("Seleccione un cliente");
        }
        final String moneda = (String)currencyCombo
                .getSelectedItem();
        // The date may be null when the picker is empty, and it is passed on as is.
        Date cutoffDate = cutoffDatePicker.getDate();
        // When it has rows the returned list is appended to, so it must be mutable.
        List<AntiguedadSaldosDto> saldos = getReportService()
                .getAntiguedadSaldosPorFecha(cliente.getId(), moneda, cutoffDate);
        if (saldos.size() > 0) {
            // The detail TOTAL row carries only noVencido and the four buckets. Unlike
            // generateReport, saldo and credito are not summed here. The row is added before the
            // data source is set, so it is the last row of detailTable.
            AntiguedadSaldosDto pojo = new AntiguedadSaldosDto();
            // The label goes in cliente, which the detail table shows under Concepto.
            pojo.setCliente("TOTAL");
            pojo.setNoVencido(saldos.stream().map(AntiguedadSaldosDto::getNoVencido).reduce(
                    NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
            pojo.setPeriodoUno(saldos.stream().map(AntiguedadSaldosDto::getPeriodoUno).reduce(
                    NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
            pojo.setPeriodoDos(saldos.stream().map(AntiguedadSaldosDto::getPeriodoDos).reduce(
                    NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
            pojo.setPeriodoTres(saldos.stream().map(AntiguedadSaldosDto::getPeriodoTres).reduce(
                    NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
            pojo.setPeriodoCuatro(saldos.stream().map(AntiguedadSaldosDto::getPeriodoCuatro)
                    .reduce(NumericUtils.ZERO, (e, r) -> NumericUtils.bgAdd(e, r)));
            // Appended only after every sum is taken, so the TOTAL row never counts itself.
            saldos.add(pojo);
        }
        // Set even for an empty list, so a client with no accounts replaces the earlier detail
        // with an empty table, and sendNotification then refuses to run.
        detailTable.getPojoModel()
                .setDataSource(new LocalListPojoDataSource<>(saldos));
        ((CardLayout)cardPanel.getLayout()).show(cardPanel, "cliente");
        // Cleared only after the card is shown, so a query that throws leaves the form dirty.
        setDirty(false);
    }

    /**
     * Writes the table chosen by the current options to a new .xlsx workbook and opens it. Each of
     * the three layouts starts its two heading rows at zero-based row 6, below the report header.
     * It writes one row per exported account from row 8 and ends with a row that counts the
     * accounts and sums the money columns with SUM formulas.
     */
    final void exportExcel() {
        // Grouping 3 is used only here and selects the single-client detail layout; 1 and 2 come
        // from groupingCombo. The table picked must match the layout branch below, because its
        // rows are read back as AntiguedadSaldosDto.
        int agrupador = singleClientRadio.isSelected() ? 3 : ((NamedObject)groupingCombo
                .getSelectedItem()).getId();
        // The choice depends only on the radios and the combo at export time, not on which card is
        // visible.
        PojoTable table = singleClientRadio.isSelected() ? detailTable : ((agrupador == 1) ? clientTable
                : agentTable);
        // Rows come from the table on screen, not from a new query, so a report has to be shown
        // before exporting.
        if (table == null || table.getRowCount() == 0) {
            throw new RuntimeException(
                    "No existe información para exportar a excel");
        }
        // Printed in the sheet subtitle.
        final String moneda = (String)currencyCombo
                .getSelectedItem();
        // cliente is read only for the title of the detail layout.
        PersonaDto cliente = clientPicker
                .getValue();
        // The company record for the session's company id is handed to writeReportHeader.
        EmpresaDto e = getCompanyService().findEmpresa(
                getSession().getEmpresaId());
        List<AntiguedadSaldosDto> saldos = new ArrayList<>();
        // Every row but the last is exported, because the last row is the TOTAL row added by
        // generateReport or showClientDetail, and the sheet rebuilds its totals with formulas. For
        // example, 4 accounts plus TOTAL give getRowCount() 5 and rowCount 4, so rows 0–3 are
        // exported.
        int rowCount = table.getRowCount() - 1;
        for (int row = 0; row < table.getRowCount(); row++) {
            if (row < rowCount) {
                saldos.add((AntiguedadSaldosDto)table.getPojoModel()
                        .getPojo(row));
            }
        }
        try {
            // The sheet is written to a temp file that is deleted when the JVM exits. The file
            // returned by writeWorkbookToFile is the one that gets opened.
            File file = File.createTempFile("cofac", ".xlsx");
            // deleteOnExit removes the file when the JVM shuts down normally, so an exported
            // workbook lasts only while the application runs.
            file.deleteOnExit();
            // The XSSFFont casts below need this helper to return an XSSF workbook. Any other
            // workbook type would fail with a ClassCastException at the first cast.
            Workbook workbook = ExcelHelper.createWorkbookForFile(file);
            // Green 0x339933, orange 0xff9933 and red 0xcc0000 repeat the on-screen table colors,
            // so change both places together. Each color gets its own font because POI styles
            // refer to a workbook font, and recoloring a shared font would recolor every style
            // that uses it.
            Font plainFont = ExcelHelper.createFont(workbook, null, 10, false, false);
            XSSFFont greenFont = (XSSFFont)ExcelHelper.createFont(workbook, null, 10, false, false);
            greenFont.setColor(new XSSFColor(new Color(0x339933), null));
            XSSFFont orangeFont = (XSSFFont)ExcelHelper.createFont(workbook, null, 10, false, false);
            orangeFont.setColor(new XSSFColor(new Color(0xff9933), null));
            XSSFFont redFont = (XSSFFont)ExcelHelper.createFont(workbook, null, 10, false, false);
            redFont.setColor(new XSSFColor(new Color(0xcc0000), null));
            Font titleFont = ExcelHelper.createFont(workbook, null, 14, true, false);
            Font boldFont = ExcelHelper.createFont(workbook, null, 10, true, false);
            XSSFFont boldGreenFont = (XSSFFont)ExcelHelper.createFont(workbook, null, 10, true, false);
            boldGreenFont.setColor(new XSSFColor(new Color(0x339933), null));
            XSSFFont boldOrangeFont = (XSSFFont)ExcelHelper.createFont(workbook, null, 10, true, false);
            boldOrangeFont.setColor(new XSSFColor(new Color(0xff9933), null));
            XSSFFont boldRedFont = (XSSFFont)ExcelHelper.createFont(workbook, null, 10, true, false);
            boldRedFont.setColor(new XSSFColor(new Color(0xcc0000), null));
            // Styles are created once and shared by every cell that needs them. They fall into
            // three groups. Heading styles are bold and mostly centered, with a thin black bottom
            // border on the lower heading row. Data styles use the plain font or one of the three
            // colors, with money format 4 for amounts. Total styles are bold, with a thin black
            // top border.
            CellStyle titleStyle = workbook.createCellStyle();
            titleStyle.setFont(titleFont);
            titleStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldStyle = workbook.createCellStyle();
            boldStyle.setFont(boldFont);
            CellStyle boldCenterStyle = workbook.createCellStyle();
            boldCenterStyle.setFont(boldFont);
            boldCenterStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldGreenStyle = workbook.createCellStyle();
            boldGreenStyle.setFont(boldGreenFont);
            boldGreenStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldOrangeStyle = workbook.createCellStyle();
            boldOrangeStyle.setFont(boldOrangeFont);
            boldOrangeStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldRedStyle = workbook.createCellStyle();
            boldRedStyle.setFont(boldRedFont);
            boldRedStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle boldHeaderStyle = workbook.createCellStyle();
            boldHeaderStyle.setFont(boldFont);
            boldHeaderStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
            boldHeaderStyle.setBorderBottom(BorderStyle.THIN);
            CellStyle boldCenterHeaderStyle = workbook.createCellStyle();
            boldCenterHeaderStyle.setFont(boldFont);
            boldCenterHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            boldCenterHeaderStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
            boldCenterHeaderStyle.setBorderBottom(BorderStyle.THIN);
            CellStyle boldGreenHeaderStyle = workbook.createCellStyle();
            boldGreenHeaderStyle.setFont(boldGreenFont);
            boldGreenHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            boldGreenHeaderStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
            boldGreenHeaderStyle.setBorderBottom(BorderStyle.THIN);
            CellStyle boldOrangeHeaderStyle = workbook.createCellStyle();
            boldOrangeHeaderStyle.setFont(boldOrangeFont);
            boldOrangeHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            boldOrangeHeaderStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
            boldOrangeHeaderStyle.setBorderBottom(BorderStyle.THIN);
            CellStyle boldRedHeaderStyle = workbook.createCellStyle();
            boldRedHeaderStyle.setFont(boldRedFont);
            boldRedHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
            boldRedHeaderStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
            boldRedHeaderStyle.setBorderBottom(BorderStyle.THIN);
            CellStyle centerStyle = workbook.createCellStyle();
            centerStyle.setFont(plainFont);
            centerStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle plainCellStyle = workbook.createCellStyle();
            plainCellStyle.setFont(plainFont);
            CellStyle plainCenterStyle = workbook.createCellStyle();
            plainCenterStyle.setFont(plainFont);
            plainCenterStyle.setAlignment(HorizontalAlignment.CENTER);
            CellStyle moneyStyle = workbook.createCellStyle();
            moneyStyle.setFont(plainFont);
            // Built-in format 4 is "#,##0.00": thousands separators and two decimals, with no
            // currency symbol.
            moneyStyle.setDataFormat((short)4);
            CellStyle greenMoneyStyle = workbook.createCellStyle();
            greenMoneyStyle.setFont(greenFont);
            greenMoneyStyle.setDataFormat((short)4);
            CellStyle orangeMoneyStyle = workbook.createCellStyle();
            orangeMoneyStyle.setFont(orangeFont);
            orangeMoneyStyle.setDataFormat((short)4);
            CellStyle redMoneyStyle = workbook.createCellStyle();
            redMoneyStyle.setFont(redFont);
            redMoneyStyle.setDataFormat((short)4);
            CellStyle boldTopMoneyStyle = workbook.createCellStyle();
            boldTopMoneyStyle.setFont(boldFont);
            boldTopMoneyStyle.setDataFormat((short)4);
            boldTopMoneyStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
            boldTopMoneyStyle.setBorderTop(BorderStyle.THIN);
            CellStyle boldGreenMoneyStyle = workbook.createCellStyle();
            boldGreenMoneyStyle.setFont(boldGreenFont);
            boldGreenMoneyStyle.setDataFormat((short)4);
            boldGreenMoneyStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
            boldGreenMoneyStyle.setBorderTop(BorderStyle.THIN);
            CellStyle boldOrangeMoneyStyle = workbook.createCellStyle();
            boldOrangeMoneyStyle.setFont(boldOrangeFont);
            boldOrangeMoneyStyle.setDataFormat((short)4);
            boldOrangeMoneyStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
            boldOrangeMoneyStyle.setBorderTop(BorderStyle.THIN);
            CellStyle boldRedMoneyStyle = workbook.createCellStyle();
            boldRedMoneyStyle.setFont(boldRedFont);
            boldRedMoneyStyle.setDataFormat((short)4);
            boldRedMoneyStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
            boldRedMoneyStyle.setBorderTop(BorderStyle.THIN);
            CellStyle dateCellStyle = workbook.createCellStyle();
            dateCellStyle.setFont(plainFont);
            // getFormat registers the day/month/year pattern in the workbook when needed and
            // returns the index that the style stores.
            dateCellStyle.setDataFormat(workbook.createDataFormat().getFormat(
                    "dd/MM/yyyy"));
            Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
            // The title uses the picked client's name in the detail layout. The subtitle is dated
            // with today's date, not with the cutoff picker's value.
            ExcelHelper.writeReportHeader(workbook, sheet, e, (agrupador == 1) ? "Antigüedad de Saldos de Clientes"
                    : (agrupador == 2) ? "Antigüedad de Saldos por Agente"
                    : "Saldos de " + cliente.getNombre(),
                    "Fecha de Corte al "
                    + FormatUtils.StringDateFormat.format(new Date())
                    + ", Moneda " + moneda);
            // Client layout: twelve columns, 0 to 11, matching the client table.
            if (agrupador == 1) {
                // POI rows and columns are zero-based, so row 6 is the seventh row in a
                // spreadsheet program and column 6 is column G.
                int row = 6;
                int col = 6;
                // Column headings span two rows. This upper row holds the first word over columns
                // 6–11 ("Por", "Total", "0-30"…), and the next row completes them ("Vencer",
                // "Vencido", "Días"…). Both rows must line up with the data columns they label.
                Row rowHeader = ExcelHelper.getOrCreateRow(sheet, row++);
                // Por is written green over the Por Vencer column, matching its green data and
                // total cells.
                ExcelHelper.setCellString(rowHeader, col++, "Por").setCellStyle(
                        boldGreenStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Total").setCellStyle(
                        boldCenterStyle);
                ExcelHelper.setCellString(rowHeader, col++, "0-30").setCellStyle(
                        boldCenterStyle);
                ExcelHelper.setCellString(rowHeader, col++, "31-60").setCellStyle(
                        boldOrangeStyle);
                ExcelHelper.setCellString(rowHeader, col++, "61-90").setCellStyle(
                        boldRedStyle);
                // 91 goes over the last column, which the lower row completes with Días o más.
                ExcelHelper.setCellString(rowHeader, col++, "91").setCellStyle(
                        boldRedStyle);
                col = 0;
                rowHeader = ExcelHelper.getOrCreateRow(sheet, row++);
                // The lower heading row starts again at column 0, and every cell in it has a
                // bottom border.
                ExcelHelper.setCellString(rowHeader, col++, "Código")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Cliente").setCellStyle(
                        boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Agente de Ventas")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Monto del Crédito")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper
                        .setCellString(rowHeader, col++, "Saldo Total")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días de Crédito")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencer").setCellStyle(
                        boldGreenHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencido").setCellStyle(
                        boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldOrangeHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldRedHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días o más").setCellStyle(
                        boldRedHeaderStyle);
                // Data rows start at sheet row 8, right after the two heading rows 6 and 7.
                for (AntiguedadSaldosDto saldoDto : saldos) {
                    Row rowData = ExcelHelper.getOrCreateRow(sheet, row++);
                    int colIndex = 0;
                    // trimToEmpty turns a null or padded number, client or agent into trimmed
                    // text, with an empty string for null.
                    ExcelHelper.setCellStringStyled(rowData, colIndex++,
                            StringUtils.trimToEmpty(saldoDto.getNumero()),
                            plainCellStyle);
                    ExcelHelper.setCellStringStyled(rowData, colIndex++,
                            StringUtils.trimToEmpty(saldoDto.getCliente()),
                            plainCellStyle);
                    ExcelHelper.setCellStringStyled(rowData, colIndex++,
                            StringUtils.trimToEmpty(saldoDto.getAgente()),
                            plainCellStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            NumericUtils.safeBg(saldoDto.getCredito()),
                            moneyStyle);
                    ExcelHelper
                            .setCellDecimalStyled(rowData, colIndex++, saldoDto.getSaldo(),
                            moneyStyle);
                    ExcelHelper.setCellDoubleStyled(rowData, colIndex++,
                            saldoDto.getDiasCredito(), plainCenterStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getNoVencido(), greenMoneyStyle);
                    // Total Vencido
                    final String totalVencidoFormula = "SUM(" + ExcelHelper.toRangeAddress((row - 1), colIndex + 1,
                            (row - 1), colIndex + 4) + ")";
                    // The formula lands in column 7, the Total Vencido column, and the sheet
                    // recalculates it if a bucket value is edited.
                    ExcelHelper.setCellFormulaStyled(rowData, colIndex++, totalVencidoFormula,
                            moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoUno(), moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoDos(), orangeMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoTres(), redMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoCuatro(), redMoneyStyle);
                }
                // Suma por columnas
                Row totalRow = ExcelHelper.getOrCreateRow(sheet, row++);
                ExcelHelper.setCellString(totalRow, 0, "Clientes").setCellStyle(
                        boldStyle);
                // Column 1 gets the account count as a number, beside the label in column 0.
                ExcelHelper.setCellDouble(totalRow, 1, saldos.size())
                        .setCellStyle(boldCenterStyle);
                // The total formulas run from column 6 (Por Vencer) through column 11, one SUM per
                // money column, in the same order and colors as the data rows. Column 1 holds the
                // number of exported rows instead of a sum.
                col = 6;
                // count excludes the TOTAL row, because saldos was filled without the last table
                // row.
                int count = saldos.size();
                // Each range runs from row 8 to 7 + count, which is exactly the count data rows
                // written above. For example, 4 accounts fill rows 8 to 11, the totals row is 12,
                // and each SUM covers rows 8 to 11 of its column.
                final String vencer = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        vencer, boldGreenMoneyStyle);
                // Column 7 holds the Total Vencido formula of each row, so this total adds those
                // formula results.
                final String total = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        total, boldTopMoneyStyle);
                final String d1 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        d1, boldTopMoneyStyle);
                final String d2 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        d2, boldOrangeMoneyStyle);
                final String d3 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        d3, boldRedMoneyStyle);
                final String d90 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        d90, boldRedMoneyStyle);
            } else if (agrupador == 2) {
                // Agent layout: eight columns, 0 to 7, matching the agent table.
                int row = 6;
                int col = 2;
                // The upper heading row starts at column 2 here, over Por Vencer, Total Vencido
                // and the four buckets (columns 2–7).
                Row rowHeader = ExcelHelper.getOrCreateRow(sheet, row++);
                ExcelHelper.setCellString(rowHeader, col++, "Por").setCellStyle(
                        boldGreenStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Total").setCellStyle(
                        boldCenterStyle);
                ExcelHelper.setCellString(rowHeader, col++, "0-30").setCellStyle(
                        boldCenterStyle);
                ExcelHelper.setCellString(rowHeader, col++, "31-60").setCellStyle(
                        boldOrangeStyle);
                ExcelHelper.setCellString(rowHeader, col++, "61-90").setCellStyle(
                        boldRedStyle);
                ExcelHelper.setCellString(rowHeader, col++, "91").setCellStyle(
                        boldRedStyle);
                col = 0;
                rowHeader = ExcelHelper.getOrCreateRow(sheet, row++);
                ExcelHelper.setCellString(rowHeader, col++, "Agente de Ventas")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper
                        .setCellString(rowHeader, col++, "Saldo Total")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencer").setCellStyle(
                        boldGreenHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencido").setCellStyle(
                        boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldOrangeHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldRedHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días o más").setCellStyle(
                        boldRedHeaderStyle);
                for (AntiguedadSaldosDto saldoDto : saldos) {
                    Row rowData = ExcelHelper.getOrCreateRow(sheet, row++);
                    int colIndex = 0;
                    ExcelHelper.setCellStringStyled(rowData, colIndex++,
                            StringUtils.trimToEmpty(saldoDto.getAgente()),
                            plainCellStyle);
                    ExcelHelper
                            .setCellDecimalStyled(rowData, colIndex++, saldoDto.getSaldo(),
                            moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getNoVencido(), greenMoneyStyle);
                    // Total Vencido
                    final String totalVencidoFormula = "SUM(" + ExcelHelper.toRangeAddress((row - 1), colIndex + 1,
                            (row - 1), colIndex + 4) + ")";
                    ExcelHelper.setCellFormulaStyled(rowData, colIndex++, totalVencidoFormula,
                            moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoUno(), moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoDos(), orangeMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoTres(), redMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoCuatro(), redMoneyStyle);
                }
                Row totalRow = ExcelHelper.getOrCreateRow(sheet, row++);
                ExcelHelper.setCellString(totalRow, 0, "Agentes").setCellStyle(
                        boldStyle);
                ExcelHelper.setCellDouble(totalRow, 1, saldos.size())
                        .setCellStyle(boldCenterStyle);
                // The agent totals run from column 2 through column 7, matching the agent data
                // row.
                col = 2;
                int count = saldos.size();
                // The same row range as in the client layout, rows 8 to 7 + count, here over
                // columns 2 to 7.
                final String vencerFmla1 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        vencerFmla1, boldGreenMoneyStyle);
                final String totalFmla1 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        totalFmla1, boldTopMoneyStyle);
                final String diasFmla3 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla3, boldTopMoneyStyle);
                final String diasFmla4 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla4, boldOrangeMoneyStyle);
                final String diasFmla5 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla5, boldRedMoneyStyle);
                final String diasFmla90 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla90, boldRedMoneyStyle);
            } else {
                // Single-client layout: eleven columns, 0 to 10, with creation date, due date and
                // days overdue, and no Total Vencido column.
                int row = 6;
                int col = 3;
                // In the detail layout the upper row labels columns 3 and 4, skips column 5 (Saldo
                // needs one line only), and then labels columns 6–10.
                Row rowHeader = ExcelHelper.getOrCreateRow(sheet, row++);
                ExcelHelper.setCellString(rowHeader, col++, "Días")
                        .setCellStyle(boldCenterStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Importe")
                        .setCellStyle(boldCenterStyle);
                col++;
                ExcelHelper.setCellString(rowHeader, col++, "Por").setCellStyle(
                        boldGreenStyle);
                ExcelHelper.setCellString(rowHeader, col++, "0-30").setCellStyle(
                        boldCenterStyle);
                ExcelHelper.setCellString(rowHeader, col++, "31-60").setCellStyle(
                        boldOrangeStyle);
                ExcelHelper.setCellString(rowHeader, col++, "61-90").setCellStyle(
                        boldRedStyle);
                ExcelHelper.setCellString(rowHeader, col++, "91").setCellStyle(
                        boldRedStyle);
                col = 0;
                rowHeader = ExcelHelper.getOrCreateRow(sheet, row++);
                // Read together with the upper row, column 3 says Días Vencidos and column 4 says
                // Importe Total.
                ExcelHelper.setCellString(rowHeader, col++, "Concepto")
                        .setCellStyle(boldHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Creación")
                        .setCellStyle(boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencimiento")
                        .setCellStyle(boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencidos")
                        .setCellStyle(boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Total")
                        .setCellStyle(boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Saldo")
                        .setCellStyle(boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Vencer").setCellStyle(
                        boldGreenHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldCenterHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldOrangeHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días").setCellStyle(
                        boldRedHeaderStyle);
                ExcelHelper.setCellString(rowHeader, col++, "Días o más").setCellStyle(
                        boldRedHeaderStyle);
                for (AntiguedadSaldosDto saldoDto : saldos) {
                    Row rowData = ExcelHelper.getOrCreateRow(sheet, row++);
                    int colIndex = 0;
                    ExcelHelper.setCellStringStyled(rowData, colIndex++,
                            StringUtils.trimToEmpty(saldoDto.getCliente()),
                            plainCellStyle);
                    // Both dates are written with dateCellStyle, which formats them as dd/MM/yyyy.
                    ExcelHelper.setCellValueStyled(rowData, colIndex++,
                            saldoDto.getFecha(), dateCellStyle);
                    ExcelHelper.setCellValueStyled(rowData, colIndex++,
                            saldoDto.getLimite(), dateCellStyle);
                    // diasCredito is written as a centered number; in this layout it is the days
                    // overdue.
                    ExcelHelper.setCellDoubleStyled(rowData, colIndex++,
                            saldoDto.getDiasCredito(), plainCenterStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getCredito(), moneyStyle);
                    ExcelHelper
                            .setCellDecimalStyled(rowData, colIndex++, saldoDto.getSaldo(),
                            moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getNoVencido(), greenMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoUno(), moneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoDos(), orangeMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoTres(), redMoneyStyle);
                    ExcelHelper.setCellDecimalStyled(rowData, colIndex++,
                            saldoDto.getPeriodoCuatro(), redMoneyStyle);
                }
                // Suma por columnas
                Row totalRow = ExcelHelper.getOrCreateRow(sheet, row++);
                // The label Cuentas, with the account count beside it in column 1.
                ExcelHelper.setCellString(totalRow, 0, "Cuentas").setCellStyle(
                        boldStyle);
                ExcelHelper.setCellDouble(totalRow, 1, saldos.size())
                        .setCellStyle(boldCenterStyle);
                // This layout has no Total Vencido column, so there are five formulas for columns
                // 6–10. The second one (column 7) sums the 0-30 bucket.
                col = 6;
                int count = saldos.size();
                // Rows 8 to 7 + count again. Column 6 is Por Vencer and columns 7 to 10 are the
                // four buckets.
                final String vencerFmla2 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        vencerFmla2, boldGreenMoneyStyle);
                final String totalFmla2 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        totalFmla2, boldTopMoneyStyle);
                final String diasFmla31 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla31, boldOrangeMoneyStyle);
                final String diasFmla60 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla60, boldRedMoneyStyle);
                final String diasFmla91 = "SUM(" + ExcelHelper.toRangeAddress(8, col, 7 + count, col) + ")";
                ExcelHelper.setCellFormulaStyled(totalRow, col++,
                        diasFmla91, boldRedMoneyStyle);
            }
            file = ExcelHelper.writeWorkbookToFile(workbook, file);
            GuiUtils.openFile(file);
        } catch (Exception ex) {
            // Any failure while creating, filling, writing or opening the file is printed and
            // rethrown wrapped in a RuntimeException, with the original exception as its cause.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds an HTML account statement from the detail rows and lets the user edit the address,
     * subject and body in a ContactDialog. It then asks for a mail account and hands the final
     * HTML to saveRecordWithList.
     */
    final void sendNotification(ActionEvent event) {
        // Notification always reads detailTable, whatever report type is selected. It has no rows
        // until a single-client detail is shown, and reloadData empties it again.
        if (detailTable == null || detailTable.getRowCount() == 0) {
            throw new RuntimeException("No existe información para notificar");
        }
        // The currency code is printed in the Moneda column of every account row.
        final String moneda = (String)currencyCombo
                .getSelectedItem();
        // The client's name heads the message, and its id and sales e-mail are used to find the
        // address.
        PersonaDto cliente = clientPicker
                .getValue();
        // The company name goes into the dialog title, the subject and the signature.
        EmpresaDto e = getCompanyService().findEmpresa(
                getSession().getEmpresaId());
        List<AntiguedadSaldosDto> saldos = new ArrayList<>();
        // The last row is left out here for the same reason as in exportExcel: it is the TOTAL row
        // that showClientDetail adds when the detail has data.
        int rowCount = detailTable.getRowCount() - 1;
        // Both totals are built only from the exported rows; the values in the TOTAL row are never
        // read.
        BigDecimal totalVencido = NumericUtils.ZERO;
        BigDecimal totalVigente = NumericUtils.ZERO;
        for (int row = 0; row < detailTable.getRowCount(); row++) {
            if (row < rowCount) {
                AntiguedadSaldosDto pojo = (AntiguedadSaldosDto)detailTable
                        .getPojoModel().getPojo(row);
                // Vencido adds the four buckets of each account, and Por Vencer adds noVencido.
                // The Saldo Total at the end is their sum, not the Saldo column. For example,
                // buckets 100 + 50 + 0 + 0 with noVencido 30 give Vencido 150, Por Vencer 30 and
                // Total 180.
                totalVencido = CfdiReportUtils.sumAmounts(totalVencido,
                        pojo.getPeriodoUno(), pojo.getPeriodoDos(),
                        pojo.getPeriodoTres(), pojo.getPeriodoCuatro());
                totalVigente = CfdiReportUtils.sumAmounts(totalVigente,
                        pojo.getNoVencido());
                saldos.add(pojo);
            }
        }
        // The address comes from the client's sales e-mail first, then from the e-mail of its
        // default fiscal address. If both are blank, correo stays null and null is passed to the
        // dialog.
        String correo = StringUtils.trimToNull(cliente.getClienteCorreoVentas());
        if (correo == null) {
            // The fallback address is the e-mail of the client's fiscal address marked as default,
            // looked up by person id.
            List<Filter> filters = CollectionUtils.toList(
                    FilterFactory.eq("e.persona_id", cliente.getId()),
                    FilterFactory.eq("e.predeterminado", true));
            DomicilioFiscalDto pojo = getCatalogoDao().findDomicilioFiscal(filters);
            // When no default fiscal address is found, correo stays null.
            if (pojo != null) {
                correo = StringUtils.trimToNull(pojo
                        .getCorreoElectronico());
            }
        }
        // The body holds a heading with the client name, a short request for payment, a table of
        // pending accounts, the Vencido, Por Vencer and Total amounts, and a signature with the
        // company name.
        StringBuilder html = new StringBuilder();
        html.append("<html><body>");
        html.append("<h2>" + cliente.getNombre() + "</h2>");
        html.append("<hr/>");
        html.append("Estimado cliente, anexo al presente le enviamos su estado de cuenta que se encuentra vencido o está ");
        html.append("por vencer, por lo que le sugerimos mucho lo pusiera al corriente. <b>De antemano le agradecemos su pago oportuno.</b>");
        html.append("<p/><br/><font color='#2c3782'><b> ** Listado de cuentas pendientes **</b></font>");
        html.append("<table border=0 cellspacing=1>");
        html.append("<tr><th>Concepto</th>");
        html.append("<th>Creaci&oacute;n</th>");
        html.append("<th>Vencimiento</th>");
        html.append("<th>Dias Vencidos</th>");
        html.append("<th>Importe Total</th>");
        html.append("<th>Saldo</th>");
        html.append("<th>Moneda</th></tr>");
        for (AntiguedadSaldosDto pojo : saldos) {
            // Each account row shows the concept, the creation and due dates, the days overdue,
            // the total amount, the balance and the currency. The four buckets are not listed;
            // they show up only in the Vencido total.
            html.append("<tr><td>" + pojo.getCliente() + "</td>");
            html.append("<td align='center'>"
                    + FormatUtils.SimpleDateFormat.format(pojo.getFecha())
                    + "</td>");
            html.append("<td align='center'>"
                    + FormatUtils.SimpleDateFormat.format(pojo.getLimite())
                    + "</td>");
            html.append("<td align='center'>"
                    + Integer.toString(pojo.getDiasCredito()) + "</td>");
            html.append("<td align='right'>"
                    + FormatUtils.MillionFormatSixDigits.format(pojo.getCredito())
                    + "</td>");
            html.append("<td align='right'>"
                    + FormatUtils.MillionFormatSixDigits.format(pojo.getSaldo())
                    + "</td>");
            html.append("<td align='center'>" + moneda + "</td></tr>");
        }
        html.append("</table>");
        // Vencido is written in red, Por Vencer in green and the total in blue.
        html.append("<b>Saldo Vencido:</b> <font color='red'><b>");
        html.append(FormatUtils.MillionFormatSixDigits.format(totalVencido));
        html.append("</b></font>");
        // The Por Vencer line appears only when that amount is above zero. Vencido and Total are
        // always written.
        if (NumericUtils.gtZero(totalVigente)) {
            html.append("<br/><b>Saldo por Vencer:</b> <font color='green'><b>");
            html.append(FormatUtils.MillionFormatSixDigits.format(totalVigente));
            html.append("</b></font>");
        }
        html.append("<br/><b>Saldo Total:</b> <font color='blue'><b>");
        html.append(FormatUtils.MillionFormatSixDigits.format(CfdiReportUtils.sumAmounts(
                totalVencido, totalVigente)));
        html.append("</b></font>");
        html.append("<p/><p/>Saludos Cordiales.");
        html.append("<hr align='left' width='300'/>");
        html.append("Departamento de Cobranza");
        html.append("<br/><b>" + e.getNombre() + "</b>");
        html.append("</body></html>");
        ContactDialog dialog = new ContactDialog(getWindow(), true, true);
        dialog.setTitle("Antigüedad de Saldos - " + e.getNombre());
        dialog.setFormTitle("Notificación de Cuentas Vencidas");
        dialog.setFormDescription("Rellene la información requerida");
        // An account is chosen and the mail is sent only when load returns true.
        if (dialog.load(correo, "Antigüedad de Saldos - " + e.getNombre(),
                html.toString())) {
            int cuentaId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(),
                    getSession(), getWindow());
            // -1 ends the method without sending and without a message.
            if (cuentaId == -1) {
                return;
            }
            // The closing body and html tags are removed from the dialog's HTML so the footer
            // lands inside the body. Both tags are written again at the end.
            StringBuilder html2 = new StringBuilder(StringUtils
                    .remove(StringUtils.remove(dialog
                                    .getContactData(), "</html>"),
                            "</body>"));
            // The footer is a grey bold line appended after whatever the user left in the body, so
            // it is added even if the user removed the signature.
            html2.append("<p/><font color='#666666'><b>");
            html2.append("CoFac");
            html2.append(" - ");
            html2.append("Contabilidad Fácil");
            html2.append(" v");
            html2.append("4.7001");
            html2.append("</b></font></body></html>");
            // The address and subject sent are the ones read back from the dialog, so edits to the
            // values passed to load take effect, and the HTML includes the footer. The last
            // argument is null.
            getCompanyService().saveRecordWithList(cuentaId, dialog.getEmail(),
                    dialog.getSubject(), html2.toString(), null);
            // Shown only after saveRecordWithList returns; if that call throws, no confirmation
            // appears.
            JOptionPane.showMessageDialog(getWindow(),
                    "Notificación Enviada", "Mensaje",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
