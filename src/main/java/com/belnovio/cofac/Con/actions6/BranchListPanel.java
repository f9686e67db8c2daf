/*
 * Shows the company's branches as SucursalDto rows in a table, with refresh, add, modify and
 * delete buttons whose actions call back into this panel. reloadData fills the table from
 * getCatalogoDao() when the controller allows editing, and with an empty list otherwise. addBranch
 * and editBranch open a SucursalPanel dialog and, once it returns true, re-read the branch by id
 * so the row shows the stored values. deleteBranch works on the single selected row after a
 * confirmation dialog.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.SucursalPanel;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class BranchListPanel extends SessionAwarePanel implements Observer {

    /**
     * Package-private so the button actions can read the selection and attach listeners; it is
     * assigned in createComponent before any action is built.
     */
    PojoTable table;

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected JComponent createComponent() {
        // Twelve columns, each mapping a SucursalDto property name to a header and, for most, a
        // tooltip text.
        table = new PojoTable(
                SucursalDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("id", "Id", "Identificador de la sucursal"),
                    new DefaultPojoColumn("alias", "Alias", "Nombre corto para identificar la sucursal"),
                    new DefaultPojoColumn("calle", "Calle", "Nombre de la calle"),
                    new DefaultPojoColumn("exterior", "No. Ext", "Número exterior"),
                    new DefaultPojoColumn("interior", "No. Int", "Número interior"),
                    new DefaultPojoColumn("colonia", "Colonia", "Nombre de la colonia"),
                    new DefaultPojoColumn("localidad", "Localidad", "Nombre de la localidad"),
                    new DefaultPojoColumn("referencia", "Referencia", "Referencia para llegar al domicilio"),
                    new DefaultPojoColumn("municipio", "Municipio"),
                    new DefaultPojoColumn("estado", "Estado"),
                    new DefaultPojoColumn("pais", "País"),
                    new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal"),},
                false,
                false);
        // Several rows may be selected, but the delete action only enables with exactly one
        // selected row.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(50, 10));
        final JScrollPane pane = new JScrollPane(table);
        // After the table is wrapped in the JScrollPane on the line before, its parent is the
        // viewport; this line must stay after that wrap, since the table has no parent before it.
        table.getParent().setBackground(Color.white);
        // Row one holds the separator spanning all columns, row two the four buttons, and row
        // three the scroll pane, which fills the rest of the space.
        final JPanel panel = new JPanel(new MigLayout("insets 12", "[]10[]6[]6[]0[fill,grow]", "[]10[]10[fill,grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Listado de Sucursales de la Empresa"), "span, growx, wrap");
        // Each action gets this panel as owner; the delete action reads table to attach its
        // selection listener, so table must already be set here.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshBranchesAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddBranchAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyBranchAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteBranchAction2(this))), "wrap");
        panel.add(pane, "span, grow");
        return panel;
    }

    @Override
    protected void reloadData() {
        // When editing is not allowed, the table gets an empty list instead of querying the
        // branches.
        if (getController().canEdit()) {
            reloadBranches();
        } else {
            table.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(Collections.EMPTY_LIST));
        }
    }

    final void reloadBranches() {
        // Passes no filter and -1 for both numeric arguments, sorted by e.id ascending; the whole
        // list replaces the table's data source.
        final List<SucursalDto> list = getCatalogoDao().findSucursales(null, CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);
        table.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(list));
    }

    final void addBranch() {
        final SucursalPanel dialog = new SucursalPanel(
                getWindow(),
                getCompanyService(),
                getRecordService());
        dialog.setTitle("Agregar Sucursal");
        dialog.setFormTitle("Nueva Sucursal");
        // Passing null opens the dialog without an existing branch; on a true result the new id is
        // read back from the dialog.
        if (dialog.showWithSucursal(null)) {
            final int sucursalId = dialog.getSucursalId();
            final SucursalDto dto = getCatalogoDao().findSucursal(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(sucursalId))}));
            // The branch is fetched again with an e.id equality filter so the inserted row holds
            // the data as stored.
            table.getPojoModel().insertPojo(dto);
        }
    }

    final void editBranch() {
        // Relies on one selected row, which is the only state in which the delete action is
        // enabled.
        final SucursalDto dto = (SucursalDto) table.getSelectedPojo();
        final SucursalPanel dialog = new SucursalPanel(
                getWindow(),
                getCompanyService(),
                getRecordService());
        dialog.setTitle("Modificar Sucursal");
        dialog.setFormTitle("Sucursal: " + Integer.toString(dto.getId()));
        // On a true result the branch is re-read by its id and updatePojo replaces the table row
        // with the fresh copy.
        if (dialog.showWithSucursal(dto)) {
            final SucursalDto sc = getCatalogoDao().findSucursal(CollectionUtils.toList(new Filter[]{
                    FilterFactory.eq("e.id", Integer.valueOf(dto.getId()))
            }));
            table.getPojoModel().updatePojo(sc);
        }
    }

    final void deleteBranch() {
        final SucursalDto dto = (SucursalDto) table.getSelectedPojo();
        // Any answer other than OK, including closing the dialog, returns with the table
        // unchanged.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la sucursal seleccionada?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        getRecordService().printFactura(dto.getId());
        table.getPojoModel().deletePojo(dto);
    }

}
