/*
 * Lets the user pick a stored addenda template, shows its elements as a tree, and manages both the
 * templates and their elements. Choosing a combo entry runs loadSelectedAddenda, which fetches the
 * template's JSON array from the company service and stores it as {"eles": array} in the root
 * node's TemplateEntry. It then builds one node per JSON object, and each node keeps that same
 * JSONObject rather than a copy. Element edits change those shared objects in place and then call
 * saveTemplate, which writes the root's whole "eles" array back for the selected addenda. So each
 * node's index under its parent must match its index in the parent's "eles" array.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.Con.addenda.attribute.AddendaDialog;
import com.belnovio.cofac.Con.addenda.attribute.ElementDialog;
import com.belnovio.common.util.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddendaPanel extends BaseContentPanel {
    /**
     * Holds AddendaDto entries plus a leading null entry meaning nothing chosen; the methods that
     * read getId or getNombre from the selection need a real addenda selected.
     */
    JComboBox addendaCombo;
    /**
     * The root's TemplateEntry wraps {"eles": [...]}; every other node's TemplateEntry data is one
     * element object whose own "eles" array holds its children.
     */
    JTree addendaTree;

    @Override
    public String getTitle() {
        return "Global » Addendas";
    }

    @Override
    public String getDescription() {
        return "Definición de addendas para CFDI's";
    }

    /**
     * Builds the combo, the tree, two button rows and the layout, then wires the combo listener
     * and the double-click listener.
     */
    @Override
    protected JComponent buildBody() {
        addendaCombo = GuiUtils.createComboBox(getCompanyService().listAddendas());
        ((DefaultComboBoxModel) addendaCombo.getModel()).insertElementAt(null, 0);
        addendaCombo.setSelectedItem(null);

        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new TemplateEntry("Configuración de Addenda", null));
        // With asksAllowsChildren false, a node counts as a leaf only when it has no children.
        DefaultTreeModel model = new DefaultTreeModel(root, false);

        this.addendaTree = new JTree(model);
        this.addendaTree.setRootVisible(true);
        this.addendaTree.setShowsRootHandles(false);
        this.addendaTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        // Clearing all three icons leaves each row showing only its label text.
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        this.addendaTree.setCellRenderer(renderer);

        JPanel itemButtons = new JPanel(new MigLayout("insets 0"));
        itemButtons.add(GuiUtils.createButton(new AddAddendaAction(this)));
        itemButtons.add(GuiUtils.createButton(new ModifyAddendaTemplateAction(this)));
        itemButtons.add(GuiUtils.createButton(new DeleteAddendaAction(this)));
        itemButtons.add(new JSeparator(JSeparator.VERTICAL), "growy");
        itemButtons.add(GuiUtils.createButton(new CloneAddendaAction(this)));
        itemButtons.add(GuiUtils.createButton(new ImportAddendaAction(this)));
        itemButtons.add(GuiUtils.createButton(new ExportAddendaAction(this)));

        JPanel templateButtons = new JPanel(new MigLayout("insets 0"));
        templateButtons.add(GuiUtils.createButton(new NewNodeAction(this)));
        templateButtons.add(GuiUtils.createButton(new ModifyElementAction(this)));
        templateButtons.add(GuiUtils.createButton(new DeleteElementAction(this)));
        templateButtons.add(GuiUtils.createSimpleLabel("** Nota: todas las acciones se guardan automáticamente"));

        // Columns are label, a fixed 300px combo and a growing button area; the third row grows so
        // the tree's scroll pane takes the remaining height.
        JPanel panel = new JPanel(new MigLayout("insets 0",
                "[]5[300!]5[fill,grow]",
                "[]5[]5[fill,grow]"));
        panel.add(GuiUtils.createBoldLabel("Plantilla de Addenda"));
        panel.add(addendaCombo, "growx");
        panel.add(itemButtons, "al l, wrap");
        panel.add(templateButtons, "span, al l, wrap");
        panel.add(new JScrollPane(addendaTree), "span, grow");

        // The listener is added after the null entry was selected, so loadSelectedAddenda is also
        // called directly; that first call leaves the tree empty and disabled.
        addendaCombo.addActionListener(event -> loadSelectedAddenda());
        loadSelectedAddenda();

        addendaTree.addMouseListener(new DoubleClickListener(this));

        return panel;
    }

    /**
     * Mirrors a JSON "eles" array into tree nodes, inserting the i-th object at child index i so
     * node order matches array order. Every object must carry an "eles" array, or getJSONArray
     * throws a JSONException.
     */
    private void addJsonNodes(DefaultTreeModel model, DefaultMutableTreeNode parent, JSONArray data) {
        for (int i = 0; i <data.length(); i++) {
            JSONObject item = data.getJSONObject(i);

            DefaultMutableTreeNode node = new DefaultMutableTreeNode(createNodeItem(item));
            model.insertNodeInto(node, parent, i);

            if (item.getJSONArray("eles").length() > 0) {
                addJsonNodes(model, node, item.getJSONArray("eles"));
            }
        }
    }

    /**
     * Always clears the root's children and data first, so a null selection leaves an empty tree.
     * For a real addenda it fetches the array by id, wraps it under "eles" in the root's data and
     * builds the nodes from it.
     */
    private void loadSelectedAddenda() {
        try {
            AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();

            DefaultTreeModel model = (DefaultTreeModel) addendaTree.getModel();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

            root.removeAllChildren();
            ((TemplateEntry) root.getUserObject()).data = null;
            model.reload();

            if (addenda != null) {
                TemplateEntry userObject = (TemplateEntry) root.getUserObject();
                JSONArray array = getCompanyService().buildEmpresaJson(addenda.getId());
                userObject.data = new JSONObject().put("eles", array);

                addJsonNodes(model, root, userObject.data.getJSONArray("eles"));
                // getRowCount grows as rows open, so deeper levels are reached too: expanding row
                // 0 with two children makes rows 1 and 2 visible, and the loop then visits them.
                for (int i = 0; i < addendaTree.getRowCount(); i++) {
                    addendaTree.expandRow(i);
                }
            }

            addendaTree.setEnabled(addenda != null);
        } catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getWindow(), com.belnovio.cofac.util2.CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the node label from keys "p", "n", "lp", "cv", "v" and "atrs", and keeps the item
     * object itself as the entry's data. For example,
     * {"p":"cfdi","n":"Item","lp":true,"cv":true,"v":" ","atrs":[{"n":"id","v":"7"}]} gives
     * "cfdi:Item's=? [id=7]". A blank value is shown as "?", and "v" is read only when "cv" is
     * true.
     */
    private TemplateEntry createNodeItem(JSONObject item) {
        StringBuilder sb = new StringBuilder();

        if (item.has("p")) {
            sb.append(item.getString("p")).append(":");
        }
        sb.append(item.getString("n"));
        if (item.getBoolean("lp")) {
            sb.append("'s");
        }
        if (item.getBoolean("cv")) {
            sb.append("=");
            if (StringUtils.trimToNull(item.getString("v")) != null) {
                sb.append(item.getString("v"));
            } else {
                sb.append("?");
            }
        }
        JSONArray atrs = item.getJSONArray("atrs");
        if (atrs.length() > 0) {
            sb.append(" [");
            for (int k = 0; k < atrs.length(); k++) {
                if (k > 0) {
                    sb.append(", ");
                }
                JSONObject jatr = atrs.getJSONObject(k);
                if (jatr.has("p")) {
                    sb.append(jatr.getString("p")).append(":");
                }
                sb.append(jatr.getString("n")).append("=");

                if (StringUtils.trimToNull(jatr.getString("v")) != null) {
                    sb.append(jatr.getString("v"));
                } else {
                    sb.append("?");
                }
            }
            sb.append("]");
        }

        return new TemplateEntry(sb.toString(), item);
    }

    /**
     * The dialog gets null to create a new addenda. Selecting the new entry fires the combo
     * listener, which loads its template.
     */
    final void addAddenda() {
        AddendaDialog dialog = new AddendaDialog(getWindow(), getCompanyService());

        if (dialog.load(null)) {
            AddendaDto addenda = dialog.getAddenda();
            addendaCombo.addItem(addenda);
            addendaCombo.setSelectedItem(addenda);
        }
    }

    /**
     * On success the combo is only repainted so it redraws the same dto object, and the tree is
     * not reloaded.
     */
    final void editAddenda() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();

        AddendaDialog dialog = new AddendaDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Modificar de Nombre de Addenda");

        if (dialog.load(addenda)) {
            addendaCombo.repaint();
        }
    }

    /**
     * Deletes only after OK is chosen. Removing the selected entry makes the combo model select a
     * neighbour, for example index 2 removed selects index 1 (which may be the null entry), and
     * the listener then reloads the tree.
     */
    final void deleteAddenda() {
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la addenda seleccionada?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();
        getCompanyService().deleteRegistro(addenda.getId());
        addendaCombo.removeItem(addenda);
    }

    /**
     * Offers the current addenda's name and rfcs as starting values for the new one.
     */
    final void cloneAddenda() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) addendaTree.getModel().getRoot();
        TemplateEntry userObject = (TemplateEntry) root.getUserObject();

        AddendaDialog dialog = new AddendaDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Clonación de Plantilla de Addenda");
        if (dialog.loadFromValues(addenda.getNombre(), addenda.getRfcs())) {
            AddendaDto addendaDto = dialog.getAddenda();
            // deep copy of the current template for the new addenda
            JSONObject jplantilla = new JSONObject(userObject.data.toString());
            // The template is stored for the new id before the entry is selected, because the
            // selection triggers a reload that fetches it from the service.
            getCompanyService().setJsonForId(addendaDto.getId(), jplantilla.getJSONArray("eles"));
            addendaCombo.addItem(addendaDto);
            addendaCombo.setSelectedItem(addendaDto);
        }
    }

    /**
     * Expects Base64 text of a UTF-8 JSON object with "nombre", an optional "rfcs" and a "config"
     * array, which is the shape exportAddenda writes. Cancelling the chooser does nothing, a read
     * error is rethrown unchecked, and a missing "nombre" or "config" throws a JSONException.
     */
    final void importAddenda() {
        File file = com.belnovio.cofac.util2.FileChooserHelper.chooseText(getWindow());
        if (file == null) return;

        String sourceData;
        try {
            sourceData = FileUtils.readFileToString(file);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Reverses the export encoding: Base64 first, then UTF-8 bytes to text.
        sourceData = new String(CertificateUtils.decodeBase64(sourceData), StandardCharsets.UTF_8);

        JSONObject jexport = new JSONObject(sourceData);
        String nombre = jexport.getString("nombre");
        // org.json drops keys put with a null value, so an export with blank rfcs has no key here
        // and this yields null.
        String rfcs = jexport.optString("rfcs", null);
        JSONArray plantilla = jexport.getJSONArray("config");

        AddendaDialog dialog = new AddendaDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Importación de Plantilla de Addenda");
        if (dialog.loadFromValues(nombre, rfcs)) {
            AddendaDto addenda = dialog.getAddenda();
            // Stored before the item is added and selected, so the reload triggered by selection
            // finds the template.
            getCompanyService().setJsonForId(addenda.getId(), plantilla);
            addendaCombo.addItem(addenda);
            addendaCombo.setSelectedItem(addenda);
        }
    }

    /**
     * Needs a selected addenda and suggests "Addenda-<nombre>.txt"; a null file from the overwrite
     * check aborts. It exports the in-memory template, which saveTemplate keeps equal to the
     * stored one.
     */
    final void exportAddenda() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();

        File file = com.belnovio.cofac.util2.ReportCache.confirmOverwriteTarget(getWindow(), new File("Addenda-" + addenda.getNombre() + ".txt"), "texto", "txt");
        if (file == null) return;

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) addendaTree.getModel().getRoot();
        TemplateEntry userObject = (TemplateEntry) root.getUserObject();

        String jplantilla = new JSONObject()
                .put("nombre", addenda.getNombre())
                .put("rfcs", StringUtils.trimToNull(addenda.getRfcs()))
                .put("config", userObject.data.getJSONArray("eles"))
                .toString();

        // Base64 of the UTF-8 bytes; importAddenda decodes it in the reverse order.
        jplantilla = CertificateUtils.encodeBase64(jplantilla.getBytes(StandardCharsets.UTF_8));

        try {
            FileUtils.write(file, jplantilla, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        JOptionPane.showMessageDialog(getWindow(), "La addenda ha sido exportada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rewrites the whole array for the selected id on each call. Changes to nested elements are
     * included because nodes hold the same JSONObjects that sit inside the root's nested "eles"
     * arrays.
     */
    private void saveTemplate() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) addendaTree.getModel().getRoot();
        TemplateEntry userObject = (TemplateEntry) root.getUserObject();
        getCompanyService().setJsonForId(addenda.getId(), userObject.data.getJSONArray("eles"));
    }

    /**
     * Works on the selected node, including the root, whose data has "eles" but no "cv". Elements
     * flagged "cv" (having a value) are refused. The new item is appended to the end of the
     * parent's array and its node is inserted at the last child index, keeping the indexes
     * aligned.
     */
    final void addChildElement() {
        TreePath path = addendaTree.getSelectionPath();
        DefaultMutableTreeNode selected = (DefaultMutableTreeNode) path.getLastPathComponent();
        TemplateEntry userObject = (TemplateEntry) selected.getUserObject();

        if (userObject.data.optBoolean("cv", false)) {
            throw new RuntimeException("No se puede agregar un elemento hijo por que el elemento seleccionado es Con Valor");
        }

        ElementDialog dialog = new ElementDialog(getWindow());
        JSONObject item = new JSONObject();

        if (dialog.fillFromJson(item)) {
            userObject.data.getJSONArray("eles").put(item);

            saveTemplate();

            int childCount = selected.getChildCount();
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(createNodeItem(item));
            ((DefaultTreeModel) addendaTree.getModel()).insertNodeInto(child, selected, childCount);

            // A node that had no children was a leaf, so it is expanded to show the first child.
            if (childCount == 0) {
                addendaTree.expandPath(path);
            }
        }
    }

    /**
     * The root is skipped because its data is the wrapper object, not an element. The dialog edits
     * the node's JSONObject in place, which is saved before the label is rebuilt.
     */
    final void editElement() {
        TreePath path = addendaTree.getSelectionPath();
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (selectedNode == addendaTree.getModel().getRoot()) {
            return;
        }

        TemplateEntry selectedValue = (TemplateEntry) selectedNode.getUserObject();
        ElementDialog dialog = new ElementDialog(getWindow());
        if (dialog.fillFromJson(selectedValue.data)) {
            saveTemplate();

            TemplateEntry newEntry = createNodeItem(selectedValue.data);
            // Only a changed label triggers a reload of that node.
            if (!selectedValue.label.equals(newEntry.label)) {
                selectedValue.label = newEntry.label;
                ((DefaultTreeModel) addendaTree.getModel()).reload(selectedNode);
            }
        }
    }

    /**
     * Removes the element at the node's index in its parent, both from the parent's "eles" array
     * and from the tree.
     */
    final void removeElement() {
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea quitar el elemento seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        TreePath path = addendaTree.getSelectionPath();
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) path.getParentPath().getLastPathComponent();

        // The index is read before the node is removed; after removal getIndex would return -1.
        int index = parentNode.getIndex(selectedNode);
        TemplateEntry userObject = (TemplateEntry) parentNode.getUserObject();
        userObject.data.getJSONArray("eles").remove(index);

        saveTemplate();
        ((DefaultTreeModel) addendaTree.getModel()).removeNodeFromParent(selectedNode);
    }
}
