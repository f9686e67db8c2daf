/*
 * Paged, filterable catalog of the company's payroll concepts, built on PojoPagedPanel. The
 * overrides supply the table columns, the search filters, the button bar, the row count and page
 * loading. They also handle add, edit on double-click, and delete. Add and edit open
 * ConceptoNominaDialog, then refetch the saved row by id from the catalog DAO and patch that
 * single row in the table model. Delete confirms once, then deactivates and removes each selected
 * row.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.addenda.attribute.ConceptoNominaDialog;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class PayrollConceptCatalog extends PojoPagedPanel {

    public PayrollConceptCatalog() {
        
         super(false, true);
        
    }

    @Override
    public String getTitle() {
        
        return "Empresa \u00bb Cat\u00e1logo de Conceptos";
        
    }

    @Override
    public String getDescription() {
        
        return "Administra el listado de conceptos de n\u00f3mina espec\u00edficos de la empresa";
        
    }

    @Override
    protected String getAddDescription() {
        
        return "Agregar un nuevo concepto de n\u00f3mina";
        
    }

    @Override
    public String getEditDescription() {
        
        return "Modificar informaci\u00f3n del concepto seleccionado";
        
    }

    @Override
    public String getDeleteDescription() {
        
        return "Eliminar el concepto seleccionado";
        
    }

    /**
     * Defaults for a new concept: empty key and description, type Percepcion (one of the two
     * values the Tipo filter offers), neither virtual nor capturable, and no SAT key or
     * description.
     */
    protected ConceptoNominaDto createDefaultDto() {
        
        ConceptoNominaDto dto = new ConceptoNominaDto();
        
        dto.setClave("");
        
        dto.setDescripcion("");
        
        dto.setTipo("Percepcion");
        
        dto.setVirtual(false);
        
        dto.setCapturable(false);
        
        dto.setSatClave(null);
        
        dto.setSatDescripcion(null);
        
        return dto;
        
    }

    /**
     * Delegates to DtoCopier.copyConceptoNomina; prepareDto routes through here.
     */
    protected ConceptoNominaDto copyConcepto(ConceptoNominaDto dto) {
        
        return DtoCopier.copyConceptoNomina(dto);
        
    }

    @Override
    protected JPanel createButtonPanel(JPanel panel) {
        
        // The bar holds reset, a separator, refresh, row-observing and row-selection buttons, a
        // stretching filler, and the filter toggle at the end.
        JPanel button_panel = new JPanel(new MigLayout("insets 0"));
        
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        
        button_panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
        
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
        
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
        
        // The empty label takes all remaining width, which pushes the filter toggle to the right
        // end of the bar.
        button_panel.add(new JLabel(), "width 100%");
        
        // The toggle is given the content split pane and both the table and search panels; the
        // cast requires getContentComponent to return a JSplitPane here.
        button_panel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))));
        
        return button_panel;
    }

    @Override
    protected PojoTable createTable() {
        
        // Each column gives a ConceptoNominaDto property name, a header and a tooltip text.
        PojoColumn[] columnas = new PojoColumn[] {
            new DefaultPojoColumn("clave", "Clave", "Clave del Concepto"),
            new DefaultPojoColumn("descripcion", "Descripci\u00f3n", "Descripci\u00f3n del Concepto"),
            new DefaultPojoColumn("tipo", "Tipo", "Indica si el concepto es perceci\u00f3n o deducci\u00f3n"),
            new DefaultPojoColumn("virtual", "Virtual", "Indica si \u00e9ste concepto es fiscal o solamente se utiliza como soporte durante el c\u00e1lculo"),
            new DefaultPojoColumn("capturable", "Capturable", "Indica si este concepto puede capturarse en las incidencias"),
            new DefaultPojoColumn("satClave", "Clave SAT", "La clave de percepci\u00f3n o deducci\u00f3n seg\u00fan el cat\u00e1logo del SAT"),
            new DefaultPojoColumn("satDescripcion", "Descripci\u00f3n SAT","Descripci\u00f3n de la percepci\u00f3n o deducci\u00f3n seg\u00fan el cat\u00e1logo del SAT")
        };
        
        return new PojoTable(ConceptoNominaDto.class, columnas, false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Every path uses the same e. prefix as the e.id filter used when rows are refetched.
        List<FilterPropertyWrapper> filters = new ArrayList();
        
        filters.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
        
        filters.add(new FilterPropertyWrapper("Descripci\u00f3n", new TextFilterProperty("e.descripcion", this)));
        
        // Tipo offers exactly the two type values, and Percepcion matches the default in
        // createDefaultDto.
        filters.add(new FilterPropertyWrapper("Tipo", new ComboFilterProperty("e.tipo",  this, new Object[] {"Percepcion", "Deduccion"})));
        
        filters.add(new FilterPropertyWrapper("Virtual", new BooleanFilterProperty("e.virtual", this)));
        
        filters.add(new FilterPropertyWrapper("Capturable", new BooleanFilterProperty("e.capturable", this)));
        
        filters.add(new FilterPropertyWrapper("Clave SAT", new TextFilterProperty("e.satClave", this)));
        
        filters.add(new FilterPropertyWrapper("Descripci\u00f3n SAT", new TextFilterProperty("e.satDescripcion", this)));
        
        return filters;

    }

    @Override
    protected void onAdd() {
        
        ConceptoNominaDialog dialog = new ConceptoNominaDialog(this.getWindow(), null, this.getRecordService());
        
        dialog.setFormTitle("Agregar Concepto");
        
        // When loadDto reports success, the new concept is fetched by the id the dialog exposes
        // and inserted into the model without reloading the page; otherwise nothing changes.
        if (dialog.loadDto(null)) {
            
            int id = dialog.getId();
            
            ConceptoNominaDto dto = this.getCatalogoDao().findConceptoNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(id)) }));
            
            this.getTable().getPojoModel().insertPojo(dto);
            
        } 
    }


    @Override
    protected void onDoubleClick() {
        
        // The selected row's id is used to refetch it after a successful dialog, and the stored
        // version replaces it in the model; a false result leaves the row as it was.
        ConceptoNominaDto dto = (ConceptoNominaDto) this.getSelectedDto();
        
        ConceptoNominaDialog dialog = new ConceptoNominaDialog(this.getWindow(), null, this.getRecordService());
        
        dialog.setFormTitle("Modificar Concepto");
        
        if (dialog.loadDto(dto)) {
            
            dto = this.getCatalogoDao().findConceptoNomina(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(dto.getId())) }));
            
            this.getTable().getPojoModel().updatePojo(dto);
            
        } 
    }

    @Override
    protected void deleteSelected() {
        
        // Works on all selected rows; any answer other than OK, including closing the dialog,
        // returns before anything changes.
        List<ConceptoNominaDto> seleccionados = this.getSelectedDtos();
        
        if (JOptionPane.showConfirmDialog(this.getWindow(), "\u00bfDesea eliminar los conceptos seleccionados?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        
        // Each concept is deactivated through the RecordService, then removed from the model; an
        // exception midway leaves the earlier rows already deactivated and removed.
        for (ConceptoNominaDto dto : seleccionados) {
            
            this.getRecordService().deactivateConceptoNomina(dto.getId());
            
            this.getTable().getPojoModel().deletePojo(dto);
            
        }
        
    }

    @Override
    protected int countPojos(List filtros) {
       
        // Returns the DAO's count of concepts matching the given filters.
        return this.getCatalogoDao().countConceptosNomina(filtros);
        
    }

    @Override
    protected List loadPojos(List filtros, List orden, int pagina_final, int tamano_final) {
        
        // The DAO receives the size argument before the page argument, the reverse of this
        // method's parameter order.
        return this.getCatalogoDao().findConceptosNomina(filtros, orden, tamano_final, pagina_final);
        
    }

    @Override
    protected AbstractDto prepareDto(AbstractDto dto) {
        
        // Returns whatever copyConcepto gives for the row; the cast requires a ConceptoNominaDto.
        return copyConcepto((ConceptoNominaDto) dto);
        
    }

    @Override
    protected AbstractDto newDto() {
        
        // New rows start from the defaults set in createDefaultDto.
        return createDefaultDto();
        
    }

}
