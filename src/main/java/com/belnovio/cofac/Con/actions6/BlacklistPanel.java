/*
 * Panel that edits a blacklist of clients held in a JList of named objects. reloadData reads a
 * JSON object from the catalog under a fixed configuration key, reads its keys as person ids,
 * loads those persons sorted by name and fills the list. addClients and removeSelectedClients
 * change only the list model, and saveData writes the list back under the same key through the
 * record service. Edits therefore stay in memory until saveData runs, and a reload discards them.
 * The three buttons get actions built with this panel: AddAction, RemoveBlacklistAction and
 * SaveChangesAction.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Esta clase almacena la lista negra de clientes.
 *
 *
 */
public class BlacklistPanel extends SessionAwarePanel {

    //~ Instance fields --------------------------------------------------------

    JList<NamedObject> list;

    //~ Methods ----------------------------------------------------------------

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
        // Every later method casts the model to DefaultListModel, so the list from this helper
        // must carry that model type. RemoveBlacklistAction also reads this field.
        list = GuiUtils.createToolTipedList();
        // The layout has four columns: two sized to their buttons, a fixed 400-pixel column and a
        // growing filler. Its three rows hold the separator, the buttons and the list, and the
        // list row takes the remaining height.
        JPanel pane = new JPanel(
                new MigLayout("insets 10", "[]5[]5[400!]0[fill,grow]",
                        "[]3[]3[fill,grow]"));
        pane.add(
                DefaultComponentFactory.getInstance().createSeparator(
                        "Lista Negra de Clientes"),
                "span, growx, wrap");
        pane.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction(
                this))));
        pane.add(
                GuiUtils.reporteForm(GuiUtils.createButton(
                        new RemoveBlacklistAction(this))));
        // "al r" right-aligns the save button inside the 400-pixel column, and "wrap" ends the
        // button row.
        pane.add(
                GuiUtils.reporteForm(GuiUtils.createButton(
                        new SaveChangesAction(this))),
                "al r, wrap");
        // The list spans the three button columns.
        pane.add(new JScrollPane(list), "span 3, grow");
        return pane;
    }

    /**
     * Each list entry becomes one key, its id in decimal, mapped to true. Duplicate ids collapse
     * into one key; for example, ids 5 and 12 give {"5":true,"12":true}.
     */
    private JSONObject toJson() {
        JSONObject object = new JSONObject();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            object.put(
                    Integer.toString(list.getModel().getElementAt(i).getId()),
                    Boolean.TRUE);
        }
        return object;
    }

    final void saveData() {
        // This writes through the record service, while reloadData reads through the catalog DAO,
        // both with the same key. The confirmation appears only if this call returns without
        // throwing.
        this.
                getRecordService().setConfiguracionObjeto("__297__", toJson());
        JOptionPane.showMessageDialog(getWindow(),
                "Los datos han sido guardados",
                "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected void reloadData() {
        // Without edit rights the list is disabled and, because the load below is skipped, left
        // empty after the clear.
        list.setEnabled(this.getPermissions().canEdit());
        ((DefaultListModel<NamedObject>) list.getModel()).clear();
        if (this.getPermissions().canEdit()) {
            JSONObject object = this.getCatalogoDao().jsonObjetoPorClave("__297__");
            // An empty object skips the query, so the cleared list stays empty.
            if (object.length() > 0) {
                // Keys are parsed back to ints. A key that is not a decimal integer makes parseInt
                // throw NumberFormatException.
                List<Integer> ids = object.keySet().stream().map(s -> Integer.
                        parseInt(s)).
                        collect(Collectors.toList());
                // Fetches the persons for the stored ids, ordered by name ascending, and appends
                // each one as a named object in that order.
                List<PersonaDto> clientes = this.getCatalogoDao().findPersonas(
                        FilterBuilders.eq("e.id", ids),
                        CollectionUtils.toList(new Order[] {Order.asc("e.nombre")}), -1, -1);
                clientes.forEach(dto -> {
                    ((DefaultListModel<NamedObject>) list.getModel()).
                            addElement(NamedObjectFactory.
                                    personaNamedObject(dto));
                });
            }
        }
    }

    final void addClients() {
        // The ids already listed are gathered so that the candidate query can leave them out.
        final List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            ids.add(list.getModel().getElementAt(i).getId());
        }
        // Candidates are persons flagged as clients. The notIn filter is added only when the list
        // has entries, so an empty blacklist offers every client.
        List<Filter> filters = CollectionUtils.toList(
                new Filter[] {FilterFactory.eq("e.cliente", Boolean.TRUE)});
        if (ids.size() > 0) {
            filters.add(FilterFactory.notIn("e.id", ids));
        }
        List<PersonaDto> candidatos = this.getCatalogoDao().findPersonas(filters,
                CollectionUtils.toList(new Order[] {Order.asc("e.nombre")}), -1, -1);
        // The selector shows the name, RFC and client number of each candidate PersonaDto.
        PojoColumn[] columns = new PojoColumn[] {
            new DefaultPojoColumn("nombre", "Nombre"),
            new DefaultPojoColumn("rfc", "RFC"),
            new DefaultPojoColumn("numeroCliente", "No. Cliente")
        };
        FilterableTableDialog<PersonaDto> dialog = new FilterableTableDialog<>(
                this.
                getWindow(), candidatos, PersonaDto.class, columns,
                true);
        dialog.setTitle("Selector de Clientes");
        dialog.setFormTitle("Selector de Cliente");
        dialog.setFormDescription("Seleccione un cliente obligatorio");
        dialog.buildLayout();
        dialog.setSize(600, 500);
        // Selections are appended only when showWithoutData returns true. They go to the end of
        // the list unsorted and are not stored until saveData runs.
        if (dialog.showWithoutData()) {
            for (PersonaDto dto : dialog.getSelectedPojos()) {
                ((DefaultListModel<NamedObject>) list.getModel()).
                        addElement(NamedObjectFactory.
                                personaNamedObject(dto));
            }
        }
    }

    final void removeSelectedClients() {
        // getSelectedIndices gives indices in increasing order; for {1, 3} the loop removes index
        // 3 first, then index 1.
        int[] indexes = list.getSelectedIndices();
        // de atrás hacia adelante para que los índices restantes sigan siendo válidos
        for (int i = indexes.length - 1; i >= 0; i--) {
            ((DefaultListModel<NamedObject>) list.getModel()).
                    remove(indexes[i]);
        }
    }
}
