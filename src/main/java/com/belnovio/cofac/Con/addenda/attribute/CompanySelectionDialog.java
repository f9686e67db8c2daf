/*
 * Lets the user pick companies from a filterable table and set both search modes for all picked
 * rows at once. The caller's list is wrapped in an EventList, a FilterList driven by the text
 * field narrows it, and the table reads from that filtered view, so selections come back as
 * company objects. show reloads the list, clears the filter and selection, then opens the dialog,
 * and onConfirm refuses acceptance with no selection. applyBulkChange writes the chosen modes into
 * the selected companies and then stores the modes of every listed company through the service.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

/**
 * Table of companies that supports multi-row selection. A text filter matches any shown column.
 * The emision/recepcion search modes can be changed in bulk and are saved as JSON through the
 * service.
 */
public class CompanySelectionDialog extends FormDialog {
    
    DataAccess service;
    List<EmpresaDescargaMasivaDtoSupport> companies;
    JTextField filterField;
    PojoTable table;
    /**
     * Backs the table; show replaces its contents in place, so the FilterList and table built on
     * it stay attached.
     */
    EventList companyList;
    /**
     * Captured in getAcceptButton; onDoubleClick needs it to be set before a double click arrives.
     */
    private JButton okButton;
    
    public CompanySelectionDialog(Window owner, DataAccess service, List<EmpresaDescargaMasivaDtoSupport> companies) {
        super(owner);
        this.service = service;
        this.companies = companies;
        companyList = GlazedLists.eventList(companies);
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = super.createRootPane();
        // Putting null removes the aceptarAction entry from this root pane's action map, so a
        // keystroke bound to that name here finds no action.
        rootPane.getActionMap().put("aceptarAction", null);
        return rootPane;
    }
    
    @Override
    protected JComponent createContent() {
        filterField = GuiUtils.createTextField();
        PojoColumn[] columns = new PojoColumn[] {
            new DefaultPojoColumn("alias", "Alias"),
            new DefaultPojoColumn("rfc", "RFC"),
            new DefaultPojoColumn("nombre", "Nombre"),
            new DefaultPojoColumn("emision", "Emisión", "Modo de búsqueda predeterminado"),
            new DefaultPojoColumn("recepcion", "Recepción", "Modo de búsqueda predeterminado")
        };
        // Collects the property names in column order for the bean text filterator.
        String[] properties = new String[columns.length];
        for(int i = 0; i < columns.length; i++) {
            properties[i] = columns[i].getProperty();
        }
        BeanTextFilterator btf = new BeanTextFilterator(EmpresaDescargaMasivaDtoSupport.class, properties);
        // Typing in filterField re-runs the matcher, so the FilterList holds only the companies
        // whose listed properties match the text.
        FilterList filteredList =  new FilterList(companyList);
        filteredList.setMatcherEditor(new TextComponentMatcherEditor(filterField, btf));
        table = new PojoTable(new DataSourceTableModel(
                EmpresaDescargaMasivaDtoSupport.class, 
                new EventListPojoDataSource<>((EventList) filteredList), 
                columns
            ), false, true);
        // The scroll pane has to be built first because it makes the viewport the table's parent,
        // which the background call below relies on.
        JScrollPane scroll = new JScrollPane(table);
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getParent().setBackground(Color.white);
        table.setSize(200, 50);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Five widths, one for each column in the order declared above.
        SwingHelper.setPositiveColumnWidths(table, 200, 80, 200, 50, 50);
        // Rows from top to bottom: filter field, configure button, the table that takes any extra
        // height, and the accept/cancel panel.
        FormLayout layout = new FormLayout("50dlu:grow", "p, 5dlu, p, 2dlu, 50dlu:grow, 5dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        builder.add(filterField, cc.xy(1, 1, "f, f"));
        builder.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConfigureAction(this))), cc.xy(1, 3, "l, c"));
        builder.add(scroll, cc.xy(1, 5, "f, f"));
        builder.add(createAcceptCancelPanel(), cc.xy(1, 7, "c, c"));
        add(builder.getPanel());
        pack();
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new RefreshListener(this));
        // Removes the table's default Enter binding, which moves to the next row, so Enter reaches
        // the key listener added next.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        table.addKeyListener(new EnterKeyAdapter(this));
        filterField.addKeyListener(new TableDownKeyAdapter(this));
        return builder.getPanel();
    }
    
    /**
     * Accepts only when exactly one row is selected; a double click with zero rows or several rows
     * does nothing here.
     */
    final void onDoubleClick() {
        if(table.getSelectedRowCount() == 1) {
            okButton.doClick();
        }
    }
    
    public List<EmpresaDescargaMasivaDtoSupport> getSelectedCompanies() {
        return table.getSelectedPojos();
    }
    
    /**
     * Passing null makes show keep the current rows instead of reloading them.
     */
    public boolean reset() {
        return show((List) null);
    }
    
    /**
     * A non-null list replaces the rows. Clearing the filter text then shows every row, and
     * clearing the selection starts the pick empty; the result is whatever showDialog returns.
     */
    public boolean show(List companies) {
        buildLayout();
        if(companies != null) {
            companyList.clear();
            companyList.addAll(companies);
        }
        filterField.setText(null);
        filterField.requestFocus();
        table.clearSelection();
        return showDialog();
    }
    
    @Override
    protected JButton getAcceptButton() {
        okButton = super.getAcceptButton();
        return okButton;
    }
    
    @Override
    protected void onConfirm() {
        // Throwing rejects confirmation while no row is selected.
        List selection = getSelectedCompanies();
        if(selection.size() == 0) {
            throw new RuntimeException("Seleccione una o varias filas de la tabla");
        }
    }
    
    /**
     * Needs at least one selected row, because the first selected company seeds the common values.
     */
    final void applyBulkChange() {
        List selectedCompanies = table.getSelectedPojos();
        EmpresaDescargaMasivaDtoSupport company = (EmpresaDescargaMasivaDtoSupport) selectedCompanies.get(0);
        // Once a value becomes null it stays null. Example: emision values X, X, Y end as null,
        // while X, X, X keep X.
        String emision = company.getEmision();
        String recepcion = company.getRecepcion();
        // keep a value only when every selected company shares it
        for(EmpresaDescargaMasivaDtoSupport c: (List<EmpresaDescargaMasivaDtoSupport>) selectedCompanies) {
            if(emision != null) {
                if(!emision.equals(c.getEmision())) {
                    emision = null;
                }
            }
            if(recepcion != null) {
                if(!recepcion.equals(c.getRecepcion())) {
                    recepcion = null;
                }
            }
            
        }
        // The shared values, or null where they differ, are passed to the config dialog; nothing
        // is changed unless populate returns true.
        ConfigDialog dialog = new ConfigDialog(this);
        if(dialog.populate(emision, recepcion)) {
            String emi = dialog.getIssuedSearch();
            String rec = dialog.getReceivedSearch();
            for(EmpresaDescargaMasivaDtoSupport c : (List<EmpresaDescargaMasivaDtoSupport>) selectedCompanies) {
                c.setEmision(emi);
                c.setRecepcion(rec);
                // Tells the table model this company changed so its row shows the new modes.
                table.getPojoModel().updatePojo(c);
            }
            // search modes of all companies, keyed by company id
            JSONObject data = new JSONObject();
            // Covers all companies currently in the dialog's list, not just the selected
            // ones, so the stored JSON always holds the full set, for example
            // {"12":{"emi":...,"rec":...}}. org.json's put drops a key whose value is null, so a
            // company with no mode has no "emi" or "rec" entry.
            for(EmpresaDescargaMasivaDtoSupport c : (List<EmpresaDescargaMasivaDtoSupport>) companyList) {
                JSONObject obj = new JSONObject();
                obj.put("emi", c.getEmision());
                obj.put("rec", c.getRecepcion());
                data.put(Integer.toString(c.getId()), obj);
            }
            // Saves the JSON text through the service under the fixed key shown.
            service.setText("__1003__", data.toString());
        }
    }
}
