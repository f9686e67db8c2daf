/*
 * Catalog screen for the payroll concepts shared by all companies, built on AbstractCatalogPanel.
 * It supplies the table columns, the filters, the toolbar and the add, edit, delete, count and
 * page-load hooks, each backed by the panel's service. Add and edit open NominaConceptDialog, then
 * re-read the saved row from the service before updating the table model. Importing first collects
 * the keys already stored, split into perceptions and deductions, then runs NominaConceptsLoader
 * on a named background thread while a ProgressDialog is shown. createConcept builds a DTO from
 * raw field values.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.shared.accountpicker.FilterEntry;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.AddAction;
import com.belnovio.cofac.empresa.ui.EditAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.empresa.ui.articulo69.dialogs.NominaConceptDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class PayrollConceptPanel extends AbstractCatalogPanel<ConceptoNominaDto> {
    public PayrollConceptPanel() { super(true); }
    @Override
    public String getTitle() { return "Global » Conceptos de Nómina"; }
    @Override
    public String getDescription() { return "Administra el listado de conceptos de nómina globales a todas las empresas"; }
    @Override
    protected String addTooltip() { return "Agregar un nuevo concepto de nómina"; }
    @Override
    protected String editTooltip() { return "Modificar información del concepto seleccionado"; }
    @Override
    protected String deleteTooltip() { return "Eliminar el concepto seleccionado"; }
    @Override
    protected String addButtonText() { return "Agregar Concepto"; }
    @Override
    protected String editButtonText() { return "Editar Concepto"; }
    @Override
    protected String deleteButtonText() { return "Eliminar Concepto"; }
    @Override
    protected String deleteConfirmMessage() { return "¿Desea eliminar el concepto seleccionado?"; }
    @Override
    protected JPanel buildToolbar(JPanel panel) {
        // When no panel is passed, a new one with zero insets is created; otherwise the buttons
        // are appended to the given one.
        if(panel==null){panel=new JPanel(new MigLayout("insets 0"));}
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportConceptsAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteItemsAction(this))));
        // An empty label taking the full remaining width pushes the split toggle to the right edge
        // of the toolbar.
        panel.add(new JLabel(),"width 100%");
        // The cast requires getSplitContainer to return a JSplitPane; any other container throws
        // ClassCastException here.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new SplitToggleAction(this, (JSplitPane) getSplitContainer(), getTableComponent(), getFilterPanel()))));
        return panel;
    }
    @Override
    protected PojoTable createTable() {
        // The column property names match the filter paths below without their e. prefix.
        return new PojoTable(ConceptoNominaDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("clave", "Clave", "Clave del Concepto"),
                        new DefaultPojoColumn("descripcion", "Descripción", "Descripción del Concepto"),
                        new DefaultPojoColumn("tipo", "Tipo", "Indica si el concepto es perceción o deducción"),
                        new DefaultPojoColumn("virtual", "Virtual", "Indica si éste concepto es fiscal o solamente se utiliza como soporte durante el cálculo"),
                        new DefaultPojoColumn("capturable", "Capturable", "Indica si este concepto puede capturarse en las incidencias"),
                        new DefaultPojoColumn("satClave", "Clave SAT", "La clave de percepción o deducción según el catálogo del SAT"),
                        new DefaultPojoColumn("satDescripcion", "Descripción SAT", "Descripción de la percepción o deducción según el catálogo del SAT"),
                }, false, true);
    }
    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<>();
        filters.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        filters.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        // The combo offers the same Percepcion and Deduccion strings that importConcepts compares
        // against when it splits existing keys.
        filters.add(new FilterEntry("Tipo", new ComboFilterProperty("e.tipo", this, new Object[] {"Percepcion", "Deduccion"})));
        filters.add(new FilterEntry("Virtual", new BooleanFilterProperty("e.virtual", this)));
        filters.add(new FilterEntry("Capturable", new BooleanFilterProperty("e.capturable", this)));
        filters.add(new FilterEntry("Clave SAT", new TextFilterProperty("e.satClave", this)));
        filters.add(new FilterEntry("Descripción SAT", new TextFilterProperty("e.satDescripcion", this)));
        return filters;
    }
    @Override
    protected void addItem() {
        NominaConceptDialog dialog=new NominaConceptDialog(getParentWindow(), getService(),null);
        dialog.setDialogTitle("Agregar Concepto");
        // showDialog(null) is the create case; on save, the row is re-read by its new id so the
        // table shows the stored record rather than the dialog's copy.
        if(dialog.showDialog(null)) {
            int id = dialog.getSavedId();
            ConceptoNominaDto pojo = getService().findOne(FilterFactory.toList(new Filter[] {FilterFactory.eq("e.id", id)}));
            getPojoTable().getPojoModel().insertPojo(pojo);
        }
    }
    @Override
    protected void editItem() {
        ConceptoNominaDto pojo = getSelectedPojo();
        NominaConceptDialog dialog = new NominaConceptDialog(getParentWindow(), getService(), null);
        dialog.setDialogTitle("Modificar Concepto");
        if(dialog.showDialog(pojo)) {
            // Re-reads the record by the original id after saving and replaces the row, so the
            // table matches what the service stored.
            pojo = this.getService().findOne(FilterFactory.toList(new Filter[] {FilterFactory.eq("e.id", pojo.getId())}));
            getPojoTable().getPojoModel().updatePojo(pojo);
        }
    }
    @Override
    protected void deleteItems() {
        List<ConceptoNominaDto> pojos = getSelectedPojos();
        // Cancelling or closing the prompt returns before anything is deleted.
        if(JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar los conceptos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION) return;
        // Each concept is deleted in the service and then removed from the model; if a delete
        // throws, earlier ones stay deleted and later ones are left untouched.
        for(ConceptoNominaDto pojo:pojos) {
            getService().delete(pojo.getId());
            getPojoTable().getPojoModel().deletePojo(pojo);
        }
    }
    @Override
    protected int countItems(List<Filter> filters) {
        return getService().count(filters);
    }
    @Override
    protected List<ConceptoNominaDto> loadItems(List<Filter> filters, List<Order> orders, int firstRecord, int maxRecords) {
        // The service takes the page size before the first record, the reverse of this method's
        // parameter order; e.g. firstRecord 100 with maxRecords 50 is passed as find(filters,
        // orders, 50, 100).
        return getService().find(filters, orders, maxRecords, firstRecord);
    }

    /**
     * Loads the stored concepts for the duplicate check. With an empty catalog it returns the
     * empty list without asking, and it returns null when the user cancels the confirmation.
     */
    private List<ConceptoNominaDto> loadExistingConcepts(){
        List<ConceptoNominaDto> existing = getService().find(null, null, -1, -1);
        int result=JOptionPane.OK_OPTION;
        if( existing.size() > 0 ) {
            result=JOptionPane.showConfirmDialog(getParentWindow(), "Ya existen algunos conceptos en el catálogo, ¿Desea continuar y omitir las claves ya existentes?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        }
        return result==JOptionPane.OK_OPTION?existing:null;
    }
    final void importConcepts() {
        List<ConceptoNominaDto> existing = this.loadExistingConcepts();
        if(existing==null)return;
        // The HashSets drop repeated keys; any tipo other than exactly Percepcion, null included,
        // goes into deducciones.
        Set<String> percepciones=new HashSet<>();
        Set<String> deducciones=new HashSet<>();
        for(ConceptoNominaDto pojo:existing) {
            if("Percepcion".equals(pojo.getTipo())){
                percepciones.add(pojo.getClave());
            } else {
                deducciones.add(pojo.getClave());
            }
        }
        ProgressDialog pd=new ProgressDialog(getParentWindow());
        // The loader is started before pd.open is called, and it receives this panel, the dialog
        // and both key sets, which hold the existing keys the prompt says will be skipped.
        Thread t = new Thread(new NominaConceptsLoader(this, pd, percepciones, deducciones));
        t.setName("ImportarConceptosThread");
        t.start();
        pd.open("Importación de Conceptos","Conceptos predeterminados del SAT");
    }
    final ConceptoNominaDto createConcept(String clave, String descripcion, String tipo, boolean virtual, boolean capturable, String satClave, String satDescripcion ) {
        ConceptoNominaDto concepto = new ConceptoNominaDto();
        concepto.setClave(clave);
        // Only the description goes through removeParenthetical; the SAT description is stored
        // unchanged.
        concepto.setDescripcion(CofacUtils.removeParenthetical(descripcion));
        concepto.setTipo(tipo);
        concepto.setVirtual(virtual);
        concepto.setCapturable(capturable);
        concepto.setSatClave(satClave);
        concepto.setSatDescripcion(satDescripcion);
        return concepto;
    }
}
