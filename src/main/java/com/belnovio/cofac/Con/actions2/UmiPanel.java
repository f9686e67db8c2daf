/*
 * Screen with two side-by-side tables, UMA values on the left and UMI values on the right, each
 * with a toolbar of actions built with this panel. Both tables hold complete in-memory lists
 * sorted by id, and loadUmaTable and loadUmiTable replace each list wholesale. onInit fills both
 * tables, so buildBody must have created them first. Add and edit change the affected row in
 * place. The downloads ask for a year and run on a background thread behind a ProgressDialog.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.Con.addenda.attribute.UmaDialog;
import com.belnovio.cofac.Con.addenda.attribute.UmiDialog;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class UmiPanel extends BaseContentPanel {

    /**
     * Created in buildBody; loadUmaTable and the UMA add, edit and delete methods all depend on it
     * existing.
     */
    PojoTable umaTable;
    PojoTable umiTable;

    @Override
    public String getTitle() {
        return "Global » UMA's y UMI's";
    }

    @Override
    public String getDescription() {
        return "Pantalla para administrar los valores UMA y UMI";
    }

    @Override
    protected JComponent buildBody() {
        umaTable = new PojoTable(UmaDto.class, new PojoColumn[]{
                new DefaultPojoColumn("id", "Año"),
                new DefaultPojoColumn("desde", "Desde", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("hasta", "Hasta", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("diario", "Diario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("mensual", "Mensual", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("anual", "Anual", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))},
                false, true);

        JScrollPane umaScroll = new JScrollPane(umaTable);
        // Once wrapped, the table's parent is the scroll pane's viewport, so this paints the empty
        // area below the rows white.
        umaTable.getParent().setBackground(Color.WHITE);

        umiTable = new PojoTable(UmiDto.class, new PojoColumn[]{
                new DefaultPojoColumn("id", "Año"),
                new DefaultPojoColumn("valor", "Valor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))},
                false, true);

        JScrollPane umiScroll = new JScrollPane(umiTable);
        umiTable.getParent().setBackground(Color.WHITE);

        JPanel umaPanel = new JPanel(new MigLayout("insets 0"));
        umaPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshUmaAction(this))));
        umaPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        umaPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddValueAction(this))));
        umaPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditUmaAction(this))));
        umaPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteValueAction(this))));
        umaPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        umaPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadUmaAction(this))));

        JPanel umiPanel = new JPanel(new MigLayout("insets 0"));
        umiPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshUmiAction(this))));
        umiPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        umiPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddUmiAction(this))));
        umiPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditUmiAction(this))));
        umiPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteUmiAction(this))));
        umiPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        umiPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadUmiByYearAction(this))));

        // Two columns sized 500 that share extra width, 10 pixels apart. The rows hold the labels,
        // then the toolbars, then the tables, which start at 400 and take the extra height.
        JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[500,grow]10[500,grow]", "[]2[]2[400,grow]15[]"));
        mainPanel.add(GuiUtils.createBoldLabel("Listado de valores UMA"));
        mainPanel.add(GuiUtils.createBoldLabel("Listado de valores UMI"), "wrap");
        mainPanel.add(umaPanel);
        mainPanel.add(umiPanel, "wrap");
        mainPanel.add(umaScroll, "grow");
        mainPanel.add(umiScroll, "grow, wrap");
        return mainPanel;
    }

    @Override
    public void onInit() {
        loadUmaTable();
        loadUmiTable();
    }

    final void loadUmaTable() {
        List<UmaDto> items;
        // Sorted by e.id, which the table labels Año, so the years run in ascending order.
        items = getCompanyService().findUmas(null, CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        umaTable.getPojoModel().setDataSource(new LocalListPojoDataSource(items));
    }

    protected void addUma() {
        UmaDialog dialog = new UmaDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar UMA");

        // edit(null) opens an empty form. On confirmation, the record is re-read from the service
        // by the dialog DTO's id, so the inserted row holds the stored values.
        if (dialog.edit(null)) {
            UmaDto dto = dialog.getDto();
            dto = getCompanyService().findUma(FilterBuilders.byId(dto.getId()));
            umaTable.getPojoModel().insertPojo(dto);
        }
    }

    protected void editUma() {
        UmaDto dto = (UmaDto) umaTable.getSelectedPojo();
        UmaDialog dialog = new UmaDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Modificar UMA");
        if (dialog.edit(dto)) {
            // Re-read by id so that updatePojo shows the stored record.
            dto = getCompanyService().findUma(FilterBuilders.byId(dto.getId()));
            umaTable.getPojoModel().updatePojo(dto);
        }
    }

    protected void deleteUma() {
        UmaDto dto = (UmaDto) umaTable.getSelectedPojo();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el UMA seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // The service delete comes first; if it throws, the row stays in the table.
        getCompanyService().deleteUma(dto.getId());
        umaTable.getPojoModel().deletePojo(dto);
    }

    final void downloadUma() {
        // 2016 is passed to the year selector. A cancel returns before any progress dialog or
        // thread is created.
        YearSelectorDialog dialog = new YearSelectorDialog(getWindow(), 2016);
        if (!dialog.showYearSelector()) {
            return;
        }

        int year = dialog.getSelectedYear();
        ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);
        // UmaImportTask receives the panel, the year and the progress dialog. The dialog's texts
        // are set only after start() returns.
        Thread thread = new Thread(new UmaImportTask(this, year, progressDialog));
        thread.setName("DownloadUmaThread");
        thread.start();
        progressDialog.updateTitleAndMessages("Actualizando UMA", "Actualizando UMA del año " + year);
    }

    final void loadUmiTable() {
        List<UmiDto> items = getCompanyService().findUmis(null, CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        umiTable.getPojoModel().setDataSource(new LocalListPojoDataSource(items));
    }

    protected void addUmi() {
        UmiDialog dialog = new UmiDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar UMI");

        if (dialog.showDto(null)) {
            // Unlike addUma, the dialog's DTO is inserted as read, with no re-fetch from the
            // service.
            UmiDto dto = dialog.readDto();
            umiTable.getPojoModel().insertPojo(dto);
        }
    }

    protected void editUmi() {
        UmiDto dto = (UmiDto) umiTable.getSelectedPojo();

        UmiDialog dialog = new UmiDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Modificar UMI");

        if (dialog.showDto(dto)) {
            // As in addUmi, the row is replaced with the dialog's DTO, not a record re-read from
            // the service.
            dto = dialog.readDto();
            umiTable.getPojoModel().updatePojo(dto);
        }
    }

    protected void deleteUmi() {
        UmiDto dto = (UmiDto) umiTable.getSelectedPojo();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el UMI seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // The service delete comes first; if it throws, the row stays in the table.
        getCompanyService().deleteUmi(dto.getId());
        umiTable.getPojoModel().deletePojo(dto);
    }

    /**
     * Uses the same year prompt, progress texts and thread name as downloadUma, but runs a
     * DownloadTableTask. RefreshTableTask, which holds such a task, reloads the UMI table through
     * that task's owner.
     */
    final void downloadUmaFromMenu() {
        YearSelectorDialog dialog = new YearSelectorDialog(getWindow(), 2016);
        if (!dialog.showYearSelector()) {
            return;
        }

        int year = dialog.getSelectedYear();
        ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);

        Thread thread = new Thread(new DownloadTableTask(this, year, progressDialog));
        thread.setName("DownloadUmaThread");
        thread.start();
        progressDialog.updateTitleAndMessages("Actualizando UMA", "Actualizando UMA del año " + year);
    }

}
