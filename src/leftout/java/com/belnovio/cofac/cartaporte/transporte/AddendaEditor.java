/*
 * Swing panel that lets the user pick an addenda definition for an invoice and fill in its values
 * as a tree of tag rows. Choosing an addenda runs reloadTree, which fetches the element
 * definitions as JSON from the service, and buildTree turns them into AddendaNode rows, expanding
 * per-item templates with Velocity. The root node's JSON object holds the whole definition, and
 * every element node refers into it. This lets toJson save it and fromJson rebuild the tree from
 * it without asking the service again.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dialogs2.AddendaValuesDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddendaEditor extends JPanel implements ActionListener {

    Window window;
    ConfigService addendaService;
    /**
     * Read lazily: the invoice once per addenda while filtering the combo, the items each time
     * buildTree expands a per-item template.
     */
    Supplier<IngresoDto> invoiceSupplier;
    Supplier<List<PartidaIngresoDto>> itemsSupplier;
    /**
     * Entry 0 is null, meaning no addenda; every other entry is an AddendaDto.
     */
    JComboBox addendaCombo;
    /**
     * The root is a literal "<cfdi:Addenda>" node kept for the panel's life; only its children and
     * its JSON element are replaced.
     */
    JTree tree;

    public AddendaEditor(Window owner, ConfigService addendaService,
                         Supplier<IngresoDto> invoiceSupplier, Supplier<List<PartidaIngresoDto>> itemsSupplier) {
        this.window = owner;
        this.addendaService = addendaService;
        this.invoiceSupplier = invoiceSupplier;
        this.itemsSupplier = itemsSupplier;
        // An addenda with a null RFC list applies to every customer; otherwise it is offered only
        // when its list contains the invoice's persona RFC.
        List<AddendaDto> addendaList = addendaService.getAddendas().stream()
                .filter(addenda -> addenda.getRfcs() == null || addenda.getRfcs().contains(invoiceSupplier.get().getPersonaRfc()))
                .collect(Collectors.toList());
        addendaCombo = GuiUtils.createComboBox(addendaList);
        ((DefaultComboBoxModel) addendaCombo.getModel()).insertElementAt(null, 0);
        addendaCombo.setSelectedItem(null);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(
                new AddendaNode(this, "<cfdi:Addenda>"));
        DefaultTreeModel treeModel = new DefaultTreeModel(root, false);
        tree = new JTree(treeModel);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new EgresoTreeCellRenderer(this));
        // Columns are label, combo fixed at 300 px, and a growing column for the hint; the scroll
        // pane spans the second row, which takes the spare height.
        setLayout(new MigLayout("insets 0",
                "[]5[300!]5[fill,grow]",
                "[]5[fill,grow]"));
        add(GuiUtils.createBoldLabel("Seleccione una Addenda"));
        add(addendaCombo, "growx");
        // The hint depends on whether any addenda matched the invoice's RFC.
        if (addendaList.size() > 0) {
            add(GuiUtils.createSimpleLabel("(DOBLE CLIC en los elementos para asignar o modificar la información)"), "wrap");
        } else {
            add(GuiUtils.createBoldLabel("Ingrese en Global -> Addendas para dar de alta algunas"), "wrap");
        }
        add(new JScrollPane(tree), "span, grow");
        // Registered before the first reloadTree, which with the null selection only clears the
        // root and disables the tree.
        addendaCombo.addActionListener(this);
        reloadTree();
        tree.addMouseListener(new TreeDoubleClickListener(this));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Al cambiar la addenda se recarga el arbol completo,
        // no se preserva la información previa.
        reloadTree();
    }

    /**
     * Disabling also clears the selection; a change of selection reaches actionPerformed, which
     * empties the tree, so entered values are lost.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            addendaCombo.setSelectedItem(null);
        }
        addendaCombo.setEnabled(enabled);
    }

    /**
     * Throws a RuntimeException with a Spanish message when no addenda is chosen or when any
     * element node still has a null value; returns normally otherwise.
     */
    public void validateAddenda() {
        if (addendaCombo.getSelectedItem() == null) {
            throw new RuntimeException("La addenda no ha sido seleccionada");
        }
        validateNode((DefaultMutableTreeNode) tree.getModel().getRoot());
    }

    /**
     * Depth-first walk; literal nodes (the root and closing tags) hold no values and are skipped,
     * but their children are still visited.
     */
    private void validateNode(DefaultMutableTreeNode node) {
        AddendaNode userObject = (AddendaNode) node.getUserObject();
        if (!userObject.literal) {
            for (String key : userObject.attributes.keySet()) {
                if (userObject.attributes.get(key) == null) {
                    throw new RuntimeException("Algunos valores no han sido asignados en la addenda");
                }
            }
        }
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                validateNode((DefaultMutableTreeNode) node.getChildAt(i));
            }
        }
    }

    /**
     * Puts the addenda's name under "p" and, under "v", a copy of the root JSON parsed back from
     * its string form, so later tree edits don't change the result. Per-item templates are already
     * expanded in it. Expects an addenda to be selected.
     */
    public JSONObject toJson() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();
        AddendaNode root = (AddendaNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject();
        return new JSONObject().put("p", addenda.getNombre()).put("v", new JSONObject(root.element.toString()));
    }

    /**
     * Restores what toJson produced: it selects the combo entry whose description equals "p" and
     * rebuilds the tree from "v" instead of from the service.
     */
    public void fromJson(JSONObject jsonObject) {
        String addendaNombre = jsonObject.getString("p");
        JSONObject data = jsonObject.getJSONObject("v");
        // Detached so the selection change doesn't run reloadTree, which would discard the saved
        // data and rebuild from the service definition.
        addendaCombo.removeActionListener(this);
        for (int i = 0; i < addendaCombo.getItemCount(); i++) {
            NamedDescription nd = (NamedDescription) addendaCombo.getItemAt(i);
            if (nd != null) {
                if (nd.getDescription().equals(addendaNombre)) {
                    addendaCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        addendaCombo.addActionListener(this);
        // If no entry matched, the selection stays as it was and the tree isn't rebuilt.
        if (addendaCombo.getSelectedItem() != null) {
            tree.setEnabled(true);
            DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
            AddendaNode nodeData = (AddendaNode) rootNode.getUserObject();
            // The saved JSON becomes the root element, so the nodes built below refer into it and
            // a later toJson returns it again.
            nodeData.element = data;
            buildTree(treeModel, rootNode, nodeData.element.getJSONArray("eles"));
            // getRowCount grows as rows expand, so nested rows are expanded too.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        }
    }

    /**
     * Appends one node per entry of elements under parent and recurses into each entry's "eles".
     * An entry with children is followed by a literal closing-tag sibling. Entries flagged "lp"
     * are replaced inside the array itself by one copy per item. Example: with 3 items and a
     * template at j=2, the template is removed and copies go to positions 2, 3 and 4. The first
     * copy is built here, and the next iterations build the other two as ordinary entries because
     * their "lp" is false.
     */
    private void buildTree(DefaultTreeModel treeModel, DefaultMutableTreeNode parent, JSONArray elements) {
        for (int j = 0; j < elements.length(); j++) {
            JSONObject element = elements.getJSONObject(j);
            if (element.getBoolean("lp")) {
                // Hay que crear un elemento por partida y reemplazarlas en su lugar.
                elements.remove(j);
                List<PartidaIngresoDto> partidas = itemsSupplier.get();
                for (int i = 0; i < partidas.size(); i++) {
                    // Deep copy through the string form, so each item gets its own values and the
                    // template stays untouched.
                    JSONObject thisItem = new JSONObject(element.toString());
                    thisItem.put("lp", Boolean.FALSE);
                    insertAt(elements, j + i, thisItem);
                    // RENDERIZAR -----------------
                    VelocityEngine ve = new VelocityEngine();
                    VelocityContext context = SalesDocumentUtils.createTemplateContext(ve);
                    context.put("par", partidas.get(i));
                    context.put("pos", Integer.valueOf(i + 1));
                    if (thisItem.getBoolean("cv")) {
                        StringWriter writer = new StringWriter();
                        ve.evaluate(context, writer, "log", thisItem.getString("v"));
                        thisItem.put("v", writer.toString());
                    }
                    if (thisItem.getJSONArray("atrs").length() > 0) {
                        JSONArray attrs = thisItem.getJSONArray("atrs");
                        for (int k = 0; k < attrs.length(); k++) {
                            JSONObject attr = attrs.getJSONObject(k);
                            StringWriter writer = new StringWriter();
                            ve.evaluate(context, writer, "log", attr.getString("v"));
                            attr.put("v", writer.toString());
                        }
                    }
                }
                // With no items nothing took the template's place, so the entry now at position
                // j is handled by the next iteration.
                if (partidas.isEmpty()) {
                    --j;
                    continue;
                }
                // Carries on with the first copy, which now sits at index j.
                element = elements.getJSONObject(j);
            }
            // The node holds the same JSONObject that sits in the array, not a copy.
            DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(new AddendaNode(this, element));
            treeModel.insertNodeInto(currentNode, parent, parent.getChildCount());
            if (element.getJSONArray("eles").length() > 0) {
                // Recurse!
                buildTree(treeModel, currentNode, element.getJSONArray("eles"));
                // Etiqueta de cierre
                StringBuilder nombreEtiqueta = new StringBuilder("</");
                // Example: p "ad" and n "Pedido" give "</ad:Pedido>", added to parent right after
                // the element's node so the open tag, its children and the close tag read in
                // order.
                if (element.has("p")) {
                    nombreEtiqueta.append(element.getString("p")).append(":");
                }
                nombreEtiqueta.append(element.getString("n")).append(">");
                treeModel.insertNodeInto(new DefaultMutableTreeNode(
                                new AddendaNode(this, nombreEtiqueta.toString())),
                        parent, parent.getChildCount());
            }
        }

    }

    /**
     * Discards every child and the root JSON. When an addenda is selected, it fetches that
     * addenda's definition by id and builds a fresh tree, so values start from the definition and
     * not from anything entered before.
     */
    private void reloadTree() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
        rootNode.removeAllChildren();
        ((AddendaNode) rootNode.getUserObject()).element = null;
        // Tells the JTree its structure changed so the removed rows disappear.
        treeModel.reload();
        if (addenda != null) {
            // Los valores vacíos quedan en null hasta que se asignen en el editor.
            JSONArray elements = addendaService.getAddendaElements(addenda.getId());
            AddendaNode nodeData = (AddendaNode) rootNode.getUserObject();
            // Wrapping the array under "eles" gives the root the same shape as an element, which
            // buildTree and fromJson read.
            nodeData.element = new JSONObject().put("eles", elements);
            buildTree(treeModel, rootNode, nodeData.element.getJSONArray("eles"));
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        }
        tree.setEnabled(addenda != null);
    }

    /**
     * Assumes a node is selected. Opens AddendaValuesDialog on the node's JSON and value map; on
     * confirm it recomputes completeness and the tag text, then reloads that node so the tree
     * repaints it.
     */
    final void editSelected() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath()
                .getLastPathComponent();
        AddendaNode nodeData = (AddendaNode) node.getUserObject();
        // Las literales solo son elementos visuales.
        if (nodeData.literal) {
            return;
        }
        if (!nodeData.element.getBoolean("cv") && nodeData.element.getJSONArray("atrs").length() == 0) {
            JOptionPane.showMessageDialog(window,
                    "Al elemento no se asigna valor ni posee ningún atributo",
                    "Mensaje",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        AddendaValuesDialog dialog = new AddendaValuesDialog(window, nodeData.element, nodeData.attributes);
        if (dialog.showDialog()) {
            nodeData.updateComplete();
            nodeData.xml = renderTag(nodeData);
            ((DefaultTreeModel) tree.getModel()).reload(node);
        }
    }

    /**
     * Builds an element's one-line text: optional prefix and name, then each attribute as
     * name="value" with "?" for a missing value. It ends with the value and a closing tag when
     * "cv", " />" when there are no children, or just ">" when children follow. Example: p "ad", n
     * "Item", attribute "qty" set to "5", no value and no children give <ad:Item qty="5" />.
     */
    String renderTag(AddendaNode node) {
        StringBuilder tag = new StringBuilder("<");
        if (node.element.has("p")) {
            tag.append(node.element.getString("p")).append(":");
        }
        tag.append(node.element.getString("n"));
        // Check for attributes
        JSONArray attributes = node.element.getJSONArray("atrs");
        if (attributes.length() > 0) {
            for (int j = 0; j < attributes.length(); j++) {
                tag.append(" ");
                JSONObject attr = attributes.getJSONObject(j);
                if (attr.has("p")) {
                    tag.append(attr.getString("p")).append(":");
                }
                tag.append(attr.getString("n")).append("=");
                // Do Value
                String value = node.attributes.get(attr.getString("n"));
                tag.append("\"").append(value != null ? value : "?").append("\"");
            }
        }
        if (node.element.getBoolean("cv")) {
            tag.append(">");
            String value = node.attributes.get(node.element.getString("n"));
            tag.append(value != null ? value : "?");
            tag.append("</").append(node.element.getString("n")).append(">");
        } else if (node.element.getJSONArray("eles").length() == 0) {
            tag.append(" />");
        } else {
            tag.append(">");
        }
        return tag.toString();
    }

    /**
     * Inserts value at index, shifting the following entries one place to the right.
     */
    private static void insertAt(JSONArray array, int index, Object value) {
        // Shifts from the end so nothing is overwritten: [a,b,c] with index 1 and x becomes
        // put(3,c), put(2,b), put(1,x), giving [a,x,b,c]; an index equal to the length just
        // appends.
        for (int k = array.length(); k > index; --k) {
            array.put(k, array.get(k - 1));
        }
        array.put(index, value);
    }
}
