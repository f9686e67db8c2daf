/*
 * Modal form that creates or edits a named product attribute group whose attributes are kept in an
 * ordered list. createContent loads every product attribute sorted by name into allAttributes and
 * an id-keyed map, and builds the fields the other methods read. load fills the name and the list
 * from a DTO whose atributos JSON maps attribute ids to positions, then shows the dialog. The
 * companion actions call addAttribute, removeAttribute, moveUp and moveDown to edit the list, and
 * onConfirm validates the input, writes the list order back as JSON and hands the DTO to the group
 * service.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;

public class AttributeGroupDialog extends FormDialog {
    CatalogoDao attributeService;
    RecordService groupService;
    /**
     * Every product attribute wrapped as a NamedObject, in name order; addAttribute filters its
     * selector choices from this list.
     */
    List<NamedObject> allAttributes;
    /**
     * Used by load to turn ids read from the JSON back into the same NamedObject instances held in
     * allAttributes.
     */
    Map<Integer, NamedObject> attributesById;

    JTextField nameField;
    JList<NamedObject> attributeList;

    /**
     * Id of the edited group; it stays 0 for a new group until onConfirm stores the id returned by
     * the save.
     */
    int id;

    public AttributeGroupDialog(final Window owner, final CatalogoDao attributeService,
                                final RecordService groupService) {
        super(owner);
        this.attributeService = attributeService;
        this.groupService = groupService;
        setTitle("Grupo de Atributos");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {

        // Each attribute DTO is wrapped in a NamedObject carrying its id, its name and the DTO
        // itself, in the ascending e.nombre order the query asks for.
        allAttributes = attributeService.findAtributosProducto(null, CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1)
                .stream().map(dto -> new NamedObject(dto.getId(), dto.getNombre(), dto)).collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if two attributes share the same id.
        attributesById = allAttributes.stream().collect(Collectors.toMap(NamedObject::getId, obj -> obj));

        nameField = GuiUtils.createTextField();
        attributeList = GuiUtils.createToolTipedList(new DefaultListModel());
        final JScrollPane scrollPane = new JScrollPane(attributeList);

        // Column of four buttons for add, remove, move up and move down, each action bound to this
        // dialog.
        final JPanel tablePanel = new JPanel(new MigLayout("insets 0"));
        tablePanel.add(GuiUtils.createButton(new AgregarAtributoAction(this)), "wrap 5");
        tablePanel.add(GuiUtils.createButton(new RemoveAttributeAction(this)), "wrap 5");
        tablePanel.add(GuiUtils.createButton(new MoveUpAction(this)), "wrap 5");
        tablePanel.add(GuiUtils.createButton(new MoveDownAction(this)), "wrap 5");

        // Three columns, for labels, the list at a fixed 250 pixels wide, and the buttons; the
        // list row is a fixed 250 pixels high.
        final JPanel content = new JPanel(new MigLayout("insets 10", "[]3[250!]3[]", "[]5[250!]15[]"));
        content.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        content.add(nameField, "span 2, growx, wrap");
        content.add(GuiUtils.createBoldLabel("Atributos (*)"), "al r, aligny t");

        content.add(scrollPane, "grow");
        content.add(tablePanel, "aligny t, wrap 15");

        content.add(createAcceptCancelPanel(), "span, align center");
        // Enter moves focus from the name field to the list, and from the list to the Accept
        // button.
        bindEnterNavigation(nameField, attributeList);
        bindEnterNavigation(attributeList, getAcceptButton());
        return content;
    }

    public boolean load(final GrupoAtributoProductoDto dto) {
        buildLayout();
        // A null dto leaves the name empty and the list blank, which is the form for a new group.
        if (dto != null) {
            id = dto.getId();
            nameField.setText(dto.getNombre());
            // the JSON maps each attribute id to its position in the group
            final JSONObject attributesJson = new JSONObject(dto.getAtributos());
            final List<NamedObject> selectedAttributes = new ArrayList<>(attributesJson.length());
            final Map<Integer, Integer> orders = new HashMap<>();
            // JSON keys are strings, so each id is parsed; for example {"7":2,"3":1} gives orders
            // {7=2, 3=1}, and after sorting the list shows attribute 3 and then attribute 7.
            for (final String attributeId : attributesJson.keySet()) {
                final int id = Integer.parseInt(attributeId);
                orders.put(id, attributesJson.getInt(attributeId));
                selectedAttributes.add(attributesById.get(id));
            }
            // The list order comes from the stored positions, because the JSONObject key set
            // carries no position order.
            selectedAttributes.stream()
                    .sorted((o1, o2) -> orders.get(o1.getId()) - orders.get(o2.getId()))
                    .forEach(obj -> ((DefaultListModel) attributeList.getModel()).addElement(obj));
        }
        nameField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onConfirm() {
        // trimToNull turns empty and whitespace-only input into null, so both are rejected with
        // the same message.
        final String name = StringUtils.trimToNull(nameField.getText());
        if (name == null) {
            throw new RuntimeException("El nombre es requerido");
        }
        if (attributeList.getModel().getSize() == 0) {
            throw new RuntimeException("Al menos un atributo es requerido para el grupo");
        }

        // positions are stored starting at 1
        final JSONObject attributesJson = new JSONObject();
        // Example: a list holding id 5 and then id 2 produces {"5":1,"2":2}, which load sorts back
        // into the same order.
        for (int i = 0; i < attributeList.getModel().getSize(); i++) {
            attributesJson.put(Integer.toString(attributeList.getModel().getElementAt(i).getId()), i + 1);
        }

        final GrupoAtributoProductoDto dto = new GrupoAtributoProductoDto();
        dto.setId(id);
        dto.setNombre(name);
        dto.setAtributos(attributesJson.toString());
        // A zero id marks a new group; the id returned by saveGrupoAtributoProducto is kept so
        // getId can report it to the caller.
        if (dto.getId() == 0) {
            id = groupService.saveGrupoAtributoProducto(dto);

        } else {
            groupService.deleteGrupoAtributoProducto(dto);
        }
    }

    /**
     * Collects the ids already in the list so the selector offers only attributes not yet in the
     * group, which means this path cannot add an attribute twice.
     */
    final void addAttribute() {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < attributeList.getModel().getSize(); i++) {
            ids.add(attributeList.getModel().getElementAt(i).getId());
        }
        final List<NamedObject> availables = allAttributes.stream()
                .filter(obj -> !ids.contains(obj.getId()))
                .collect(Collectors.toList());
        final ListSelectorDialog<NamedObject> dialog = new ListSelectorDialog<>(this,
                availables, null, null, null, 330, 350);
        dialog.setTitle("Selector de Atributos");
        dialog.setFormTitle("Seleccione un Atributo");
        dialog.setFormDescription("Escriba para filtrarlos");
        dialog.buildLayout();
        // The chosen attribute is appended at the end of the list, so it gets the last position
        // when the group is saved.
        if (dialog.showSelector()) {
            final NamedObject added = dialog.getSelected();
            ((DefaultListModel) attributeList.getModel()).addElement(added);
        }
    }

    /**
     * Removes the selected entry; RemoveAttributeAction is enabled only while exactly one index is
     * selected.
     */
    final void removeAttribute() {
        final int index = attributeList.getSelectedIndex();
        ((DefaultListModel) attributeList.getModel()).remove(index);
    }

    /**
     * Moves the selected entry up one place by removing it and reinserting it one index lower,
     * then reselects it so repeated presses keep moving the same item; the first row stays where
     * it is. Example: index 2 in [A,B,C] gives [A,C,B] with index 1 selected.
     */
    final void moveUp() {
        final int idx = attributeList.getSelectedIndex();
        if (idx == 0) {
            return;
        }
        final Object elem = ((DefaultListModel) attributeList.getModel()).remove(idx);
        ((DefaultListModel) attributeList.getModel()).insertElementAt(elem, idx - 1);
        attributeList.setSelectedIndex(idx - 1);
    }

    /**
     * Moves the selected entry down one place; the last row stays where it is. Example: index 0 in
     * [A,B,C] gives [B,A,C] with index 1 selected.
     */
    final void moveDown() {
        final int idx = attributeList.getSelectedIndex();
        if (idx == attributeList.getModel().getSize() - 1) {
            return;
        }
        final Object elem = ((DefaultListModel) attributeList.getModel()).remove(idx);
        ((DefaultListModel) attributeList.getModel()).insertElementAt(elem, idx + 1);
        attributeList.setSelectedIndex(idx + 1);
    }
}
