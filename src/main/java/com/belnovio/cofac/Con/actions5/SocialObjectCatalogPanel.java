/*
 * Catalog panel for the social objects for which a donee receives donations, built on
 * PojoPagedPanel. It replaces the standard button panel with reset, refresh and two row actions.
 * After any dialog save it calls reset rather than patching the table. loadPojos ignores its
 * filter, order and paging arguments and always returns the full list from the query service.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.Catalogos.ObjectSocialDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class SocialObjectCatalogPanel extends PojoPagedPanel<DonatariaObjetoSocialDto> {
    public SocialObjectCatalogPanel() {
        super(false, false);
    }

    public String getTitle() {
        return "Empresa » Catálogo de Objetos Sociales";
    }

    public String getDescription() {
        return "Administra el listado de los objetos sociales por los cuales se recibe una donación";
    }

    protected String getAddDescription() {
        return "Agregar nuevo objeto social";
    }

    public String getEditDescription() {
        return "Modificar el objeto social seleccionado";
    }

    public String getDeleteDescription() {
        return "Eliminar el objeto social seleccionado";
    }

    @Override
    protected JPanel createButtonPanel(JPanel form) {
        // Builds the toolbar in a MigLayout with zero insets: reset, a vertical separator
        // stretched by growy, then refresh and the two row actions from the shared actions
        // package.
        JPanel buttons = new JPanel(new MigLayout("insets 0"));
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttons.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new com.belnovio.cofac.Con.actions.RowObservingAction(this))));
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new com.belnovio.cofac.Con.actions.RowSelectionAction(this))));
        return buttons;
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(DonatariaObjetoSocialDto.class, new PojoColumn[]{
                new DefaultPojoColumn("objetoSocial", "Objeto Social")}, false, true);
    }

    @Override
    protected void onAdd() {
        ObjectSocialDialog dlg = new ObjectSocialDialog(getWindow(), getRecordService());
        dlg.setFormTitle("Agregar Objeto Social");
        // A null DTO opens the dialog for a new record. Only on a true return is the whole view
        // reset so the new row appears.
        if (dlg.load(null)) {
            reset();
        }
    }

    @Override
    protected void onDoubleClick() {
        DonatariaObjetoSocialDto objectSocial = getSelectedDto();
        ObjectSocialDialog dlg = new ObjectSocialDialog(getWindow(), getRecordService());
        dlg.setFormTitle("Modificar Objeto Social");
        // Edits also reset the whole view rather than updating a single row in the model.
        if (dlg.load(objectSocial)) {
            reset();
        }
    }

    @Override
    protected void deleteSelected() {
        DonatariaObjetoSocialDto objectSocial = getSelectedDto();
        // Any answer other than OK, including closing the dialog, aborts the deletion.
        if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar el objeto social seleccionado?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) {
            return;
        }
        // Cancels the record through the record service, then removes the row from the model. No
        // reload follows, so the rest of the table stays as loaded.
        getRecordService().cancelDonatariaObjeto(objectSocial.getId());
        getTable().getPojoModel().deletePojo(objectSocial);
    }

    @Override
    protected List<DonatariaObjetoSocialDto> loadPojos(List<Filter> filters, List<Order> order,
                                                        int first, int max) {
        // Every call returns the complete list whatever the page, filter or sort; for example,
        // first 20 and max 20 still yield all records.
        return getQueryService().listDonatariasObjetoSocial();
    }
}
