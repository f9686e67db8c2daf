/*
 * Defines the SAT postal code catalog on top of CatalogPanel, adding manual add, edit and delete
 * to browsing and import. Browsing uses four table columns, three text filters, and the service's
 * paged count and find calls. The toolbar adds edit, add, delete, download and split-toggle
 * buttons. Add and edit collect values through PostalCodeDialog and change only the table model,
 * while delete also removes the record through the catalog service. Import hooks parse each split
 * line into a CodigoPostalSatDto keyed by codigo, compare it with the stored map, and save it
 * through saveRecord.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.core.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.AddAction;
import com.belnovio.cofac.empresa.ui.DeleteAction;
import com.belnovio.cofac.empresa.ui.EditAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.sat.catalog.postalcode.PostalCodeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class CodigoPostalCatalog extends CatalogPanel {

    @Override
    public String getTitle() {
        return "Global » Códigos Postales";
    }

    @Override
    public String getDescription() {
        return "Listado de códigos postales del catálogo del SAT";
    }

    @Override
    protected String getAddTooltip() {
        return "Agrega una nuevo código postal";
    }

    @Override
    protected ImageIcon getAddIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/note_add.png");
    }

    @Override
    protected String getEditTooltip() {
        return "Modificar la información del código postal seleccionado";
    }

    @Override
    protected ImageIcon getEditIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/note_edit.png");
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar el código postal seleccionado";
    }

    @Override
    protected ImageIcon getDeleteIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/note_delete.png");
    }

    @Override
    protected JPanel buildToolbar(JPanel panel) {
        // The column constraints give eight cells with 3-pixel gaps, one for each component added
        // below. The final push sends the last cell, the split toggle, to the right edge.
        JPanel toolbar = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[]3[]3[]3[]push[]"));

        ActionButtonAction act;
        act = new ActionButtonAction(this);
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(act)));
        // Vertical separators use growy so they stretch to the toolbar's height between button
        // groups.
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");

        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CatalogDownloadAction(this))));
        // The toggle is bound to the split pane and both of its sides, so the cast fails unless
        // getSplitComponent returns a JSplitPane.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitToggleAction(this, (JSplitPane) getSplitComponent(), getPrimaryComponent(), getSecondaryComponent()))), "align r");
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(CodigoPostalSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("codigo", "Código"),
                        new DefaultPojoColumn("claveEstado", "Estado", "Clave del estado"),
                        new DefaultPojoColumn("claveMunicipio", "Municipio", "Clave del municipio"),
                        new DefaultPojoColumn("claveLocalidad", "Localidad", "Clave de la localidad")
                }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> entries = new ArrayList<>();
        entries.add(new FilterEntry("Código", new TextFilterProperty("e.codigo", this)));
        // No filter is offered for the locality key.
        entries.add(new FilterEntry("Estado", new TextFilterProperty("e.claveestado", this)));
        entries.add(new FilterEntry("Municipio", new TextFilterProperty("e.clavemunicipio", this)));
        return entries;
    }

    @Override
    protected int count(List filters) {
        return getCatalogService().countCodigosPostales(filters);
    }

    @Override
    protected List loadPage(List filters, List sorts, int off, int cnt) {
        // The service call takes count before offset, the reverse of this method's own parameter
        // order.
        return getCatalogService().findCodigosPostales(filters, sorts, cnt, off);
    }

    @Override
    protected void addRecord() {
        // fill is given null because there is no existing record. A DTO is built and inserted into
        // the table model only when fill returns true.
        PostalCodeDialog dialog = new PostalCodeDialog(getDialogParent(), getCatalogService());
        dialog.setCaption("Agregar Codigo Postal");
        if (dialog.fill(null)) {
            CodigoPostalSatDto dto = new CodigoPostalSatDto();
            dto.setCodigo(dialog.getCodigo());
            dto.setClaveEstado(dialog.getClaveEstado());
            dto.setClaveMunicipio(dialog.getClaveMunicipio());
            dto.setClaveLocalidad(dialog.getClaveLocalidad());
            getTable().getPojoModel().insertPojo(dto);
        }
    }

    @Override
    protected void editRecord() {
        // The selected DTO is edited in place. codigo is not copied back from the dialog, so the
        // record's key stays the same.
        CodigoPostalSatDto dto = (CodigoPostalSatDto) getSelectedPojo();
        PostalCodeDialog dialog = new PostalCodeDialog(getDialogParent(), getCatalogService());
        dialog.setCaption("Modificar CodigoPostal");
        if (dialog.fill(dto)) {
            dto.setClaveEstado(dialog.getClaveEstado());
            dto.setClaveMunicipio(dialog.getClaveMunicipio());
            dto.setClaveLocalidad(dialog.getClaveLocalidad());
            getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteRecord() {
        CodigoPostalSatDto selected = (CodigoPostalSatDto) getSelectedPojo();
        String message = "¿Desea eliminar el código postal seleccionado?";
        // Any answer other than OK cancels the delete, including closing the dialog, which returns
        // CLOSED_OPTION.
        if (JOptionPane.showConfirmDialog(getDialogParent(), message, "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The service delete runs before the model removal, so the row stays visible if the delete
        // throws.
        getCatalogService().deleteCodigoPostal(selected.getCodigo());
        getTable().getPojoModel().deletePojo(selected);
    }

    @Override
    protected String getCatalogLabel() {
        return "Códigos Postales";
    }

    @Override
    protected String getCatalogKey() {
        return "codigospostales";
    }

    @Override
    protected int getExpectedRecordCount() {
        // CatalogDownloader uses this value as the progress bar maximum.
        return 164707;
    }

    /**
     * Fields are mapped by position: 0 codigo, 1 state key, 2 municipality key, 3 locality key.
     * Extra fields are ignored, and fewer than four throw ArrayIndexOutOfBoundsException.
     */
    protected CodigoPostalSatDto parseDto(String[] fields) {
        CodigoPostalSatDto item = new CodigoPostalSatDto();
        item.setCodigo(fields[0]);
        item.setClaveEstado(fields[1]);
        item.setClaveMunicipio((fields[2]));
        item.setClaveLocalidad(fields[3]);
        return item;
    }

    @Override
    protected Map<String, CodigoPostalSatDto> loadExistingByKey() {
        // The finder is called with no filters or sorts and -1 for count and offset. toMap throws
        // IllegalStateException if two stored records share a codigo.
        return getCatalogService().findCodigosPostales(null, null, -1, -1).stream().collect(Collectors.toMap(i -> i.getCodigo(), Function.identity()));
    }

    protected String keyOf(CodigoPostalSatDto o) {
        return o.getCodigo();
    }

    /**
     * codigo is left out because it is the key that pairs the records; only the three location
     * keys are compared, in order.
     */
    protected boolean isDifferent(CodigoPostalSatDto o1, CodigoPostalSatDto o2) {
        if (Helper.isDiff(o1.getClaveEstado(), o2.getClaveEstado())) {
            return true;
        }
        if (Helper.isDiff(o1.getClaveMunicipio(), o2.getClaveMunicipio())) {
            return true;
        }
        if (Helper.isDiff(o1.getClaveLocalidad(), o2.getClaveLocalidad())) {
            return true;
        }
        return false;
    }

    protected void saveRecord(ConfigService service, CodigoPostalSatDto o) {
        service.save(o);
    }

    /**
     * The Object overloads below cast to CodigoPostalSatDto and delegate to the typed methods, so
     * a record of any other type causes ClassCastException.
     */
    @Override
    protected void saveRecord(ConfigService service, Object o) {
        saveRecord(service, (CodigoPostalSatDto)o);
    }

    @Override
    protected boolean isChanged(Object a, Object b) {
        return isDifferent((CodigoPostalSatDto) a, (CodigoPostalSatDto) b);
    }

    @Override
    protected String keyOf(Object o) {
        return keyOf((CodigoPostalSatDto)o);
    }

    @Override
    protected Object parseRecord(String[] fields) {
        return parseDto(fields);
    }

}
