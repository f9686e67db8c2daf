/*
 * Swing panel that lets the user attach an addenda to a CFDI either by filling in a stored
 * template or by typing raw XML, and converts that choice to and from JSON. In template mode the
 * selected addenda's definitions come from DataAccess and buildTree turns them into a JTree of
 * AttributeRow nodes whose values are edited on double click; in manual mode a syntax-highlighted
 * editor holds the inner XML. filterAddendas fills the combo, validateAddenda checks whichever
 * mode is active, and toJson and fromJson share the layout {"p": name, "v": {"eles": [...]}},
 * where "p" appears only for templates.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.cofac.dialogs.AddendaDialog2;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.jsyntaxpane.XmlSyntaxKit;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.certs.CfdiXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jsyntaxpane.DefaultSyntaxKit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Document.OutputSettings.Syntax;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Permite configurar las addendas registradas en Global para que sean asignadas al CFDI.
 */
public class AddendaPanel extends JPanel implements ActionListener {
    static {
        // Registering the XML kit once per class load makes it available before the constructor
        // calls setContentType("application/xml") on the editor.
        DefaultSyntaxKit.registerContentType("application/xml",
            XmlSyntaxKit.class.getName());
    }

    Window parentWindow;
    DataAccess repository;
    /**
     * Loaded once in the constructor; filterAddendas filters this list and never reloads it from
     * the repository.
     */
    List<AddendaDto> addendas;
    Supplier<IngresoDto> ingresoSupplier;
    Supplier<List<PartidaIngresoDto>> partidasSupplier;
    /**
     * When null, the sync button is never created, and runOnConfirm must not be called.
     */
    Runnable onConfirm;

    JPanel contentPanel;
    ButtonGroup modeGroup;
    JRadioButton templateRadio;
    JRadioButton manualRadio;
    JButton addButton;
    JPanel templatePanel;
    JPanel manualPanel;
    JComboBox addendaCombo;
    JTree tree;
    JEditorPane xmlEditor;

    public AddendaPanel(Window parent, DataAccess repository,
                        Supplier<IngresoDto> ingresoSupplier,
                        Supplier<List<PartidaIngresoDto>> partidasSupplier,
                        Runnable onConfirm) {
        this.parentWindow = parent;
        this.repository = repository;
        this.ingresoSupplier = ingresoSupplier;
        this.partidasSupplier = partidasSupplier;
        this.onConfirm = onConfirm;

        addendas = repository.listAddendas();

        modeGroup = new ButtonGroup();
        modeGroup.add(templateRadio = GuiUtils.createRadioButton("Utilizar Plantilla"));
        modeGroup.add(manualRadio = GuiUtils.createRadioButton("Capturar Manualmente"));

        addendaCombo = GuiUtils.createComboBox();

        DefaultMutableTreeNode rootNode;
        // The root row carries a fixed opening tag as its text, and its json later holds {"eles":
        // definitions}, which buildTree expands in place and toJson returns.
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode = new DefaultMutableTreeNode(
            (new AttributeRow(this, "<cfdi:Addenda xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\">"))), false);
        tree = new JTree(treeModel);

        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new ValidityTreeCellRenderer(this));

        templatePanel = new JPanel(new MigLayout("insets 0", "[]5[300!]5[fill,grow]",
            "[]5[fill,grow]"));
        templatePanel.add(GuiUtils.createBoldLabel("Seleccione una Addenda"));
        templatePanel.add(addendaCombo, "growx");

        // The hint depends on whether the repository holds any addenda at all, not on the later
        // filtering by RFC.
        if (addendas.size() > 0) {
            templatePanel.add(GuiUtils.createSimpleLabel("(DOBLE CLIC en los elementos para asignar o modificar la información)"),
                "wrap");
        } else {
            templatePanel.add(GuiUtils.createBoldLabel("Ingrese en Global -> Addendas para dar de alta algunas"), "wrap");
        }

        templatePanel.add(new JScrollPane(tree), "span, grow");

        xmlEditor = new JEditorPane();

        JScrollPane txtScroll = new JScrollPane(xmlEditor);

        txtScroll.setPreferredSize(new Dimension(50, 50));

        xmlEditor.setContentType("application/xml");
        xmlEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        manualPanel = new JPanel(
            new MigLayout("insets 0", "[fill,grow]", "[]2[fill,grow]"));
        manualPanel.add(
            GuiUtils.createBoldLabel("Ingrese un XML válido de la Addenda que desea integrar (lo que va dentro del nodo <cfdi:Addenda>)"),
            "wrap");
        manualPanel.add(txtScroll, "grow");

        setLayout(new MigLayout("insets 10",
            "[]30[]30[fill,grow]",
            "[]5[fill,grow]"));
        add(templateRadio);

        if (onConfirm == null) {
            add(manualRadio, "wrap");
        } else {
            add(manualRadio);
            add(addButton = GuiUtils.createButton(new SyncAddendaAction(this)),
                "growx 0, al l, wrap");
        }

        add(contentPanel = new JPanel(new BorderLayout()), "span, grow");

        // setSelected fires no ActionEvent, so contentPanel stays empty until showSelectedMode
        // runs through setEnabled or a radio click.
        templateRadio.setSelected(true);

        templateRadio.addActionListener(e -> showSelectedMode());
        manualRadio.addActionListener(e -> showSelectedMode());
        addendaCombo.addActionListener(this);

        tree.addMouseListener(new DoubleClickListener(this));
    }

    /**
     * Rebuilds the combo as a leading null entry followed by every addenda whose RFC list is null
     * (meaning it applies to any RFC) or contains rfc. With a null rfc only the blank entry
     * remains. The listener is detached during the rebuild so intermediate selection changes do
     * not each trigger a tree reload, and the tree is reloaded once at the end.
     */
    public void filterAddendas(String rfc) {
        addendaCombo.removeActionListener(this);
        addendaCombo.removeAllItems();

        ((DefaultComboBoxModel) addendaCombo.getModel()).addElement(null);

        if (rfc != null) {
            addendas.stream()
                .filter(dto -> dto.getRfcs() == null || dto.getRfcs().contains(rfc))
                .forEach(dto -> ((DefaultComboBoxModel) addendaCombo.getModel()).addElement(dto));
        }

        addendaCombo.setSelectedIndex(0);
        addendaCombo.addActionListener(this);

        loadAddendaTree();
    }

    /**
     * Swaps the single child of contentPanel; a disabled panel shows an empty area. updateUI
     * forces the layout and repaint after the swap.
     */
    private void showSelectedMode() {
        if (contentPanel.getComponentCount() > 0) {
            contentPanel.remove(0);
        }

        if (isEnabled()) {
            if (templateRadio.isSelected()) {
                contentPanel.add(templatePanel);
            } else {
                contentPanel.add(manualPanel);
            }
        }

        contentPanel.updateUI();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        loadAddendaTree();
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);

        if (!flag) {
            addendaCombo.setSelectedItem(null);
            xmlEditor.setText(null);
        }

        templateRadio.setEnabled(flag);
        manualRadio.setEnabled(flag);

        if (addButton != null) {
            addButton.setEnabled(flag);
        }

        showSelectedMode();
    }

    /**
     * Signals each failure as a RuntimeException with a user-facing message and returns normally
     * when the active mode is valid.
     */
    public void validateAddenda() {
        if (templateRadio.isSelected()) {
            if (addendaCombo.getSelectedItem() == null) {
                throw new RuntimeException("La addenda no ha sido seleccionada");
            }

            validateNode((DefaultMutableTreeNode) tree.getModel().getRoot());
        } else {
            String xml = xmlEditor.getText().trim();

            if (StringUtils.isBlank(xml)) {
                throw new RuntimeException("El XML de la addenda está vacío");
            }

            // The code supplies its own <Addenda> wrapper below, so input that already carries a
            // declaration or an Addenda root would be nested twice or be malformed.
            if (StringUtils.startsWith(xml,
                "<?xml")) {
                throw new RuntimeException("El XML de la addenda no puede contener la cabecera <?xml ... />");
            }

            if (StringUtils.startsWith(xml,
                "<cfdi:Addenda")) {
                throw new RuntimeException("El XML no puede iniciar con la raíz <cfdi:Addenda ... />");
            }

            if (StringUtils.startsWith(xml,
                "<Addenda")) {
                throw new RuntimeException("El XML no puede iniciar con la raíz <Addenda ... />");
            }

            // Wrapping the fragment gives it a single root, so several sibling elements parse as
            // one document; for example "<a/><b/>" becomes "<Addenda>\n<a/><b/>\n</Addenda>".
            StringBuilder str = new StringBuilder();
            str.append("<Addenda>");
            str.append(System.getProperty("line.separator"));
            str.append(xml);
            str.append(System.getProperty("line.separator"));
            str.append("</Addenda>");

            try {
                DocumentBuilder builder = createXmlBuilder();

                builder.parse(new InputSource(new StringReader(str.toString())));
            } catch (SAXException | IOException e) {
                throw new RuntimeException(e);
            }

            // The second parse, with jsoup, checks the structure: loose text directly inside the
            // wrapper, or no nodes at all, is rejected.
            Element buff = CfdiXml.parseXml(str.toString()).selectFirst("Addenda");

            if (StringUtils.isNoneBlank(buff.ownText())) {
                throw new RuntimeException("Estructura inválida, existen elementos sin apertura ni cierre de las etiquetas");
            }

            if (buff.childNodeSize() == 0) {
                throw new RuntimeException("Estructura inválida, no existen elementos");
            }
        }
    }

    /**
     * Builds a validating, namespace-aware parser with the Xerces schema features switched on;
     * with dynamic validation a grammar is applied only when the document declares one, and
     * reported problems go to XmlErrorLogger.
     */
    private DocumentBuilder createXmlBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setValidating(true);
        factory.setNamespaceAware(true);

        try {
            factory.setFeature("http://apache.org/xml/features/validation/schema", true);
            factory.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            factory.setFeature("http://apache.org/xml/features/honour-all-schemaLocations",
                true);

            DocumentBuilder builder = factory.newDocumentBuilder();

            builder.setErrorHandler(new XmlErrorLogger(this));

            return builder;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first check that fails on the first attribute key mapped to null in any row not
     * flagged manual, closing-tag rows included.
     */
    private void validateNode(DefaultMutableTreeNode node) {
        AttributeRow row = (AttributeRow) node.getUserObject();

        if (!row.manual) {
            for (String key : row.attributes.keySet()) {
                if (row.attributes.get(key) == null) {
                    throw new RuntimeException("Algunos valores no han sido asignados en la addenda");
                }
            }
        }

        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); ++i) {
                validateNode((DefaultMutableTreeNode) node.getChildAt(i));
            }
        }
    }

    /**
     * Template mode returns the addenda name as "p" and the root row's expanded JSON as "v";
     * manual mode reparses the editor text and returns only "v" with one "eles" entry per
     * top-level element, so fromJson can tell the modes apart by the presence of "p".
     */
    public JSONObject toJson() {
        if (templateRadio.isSelected()) {
            AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            AttributeRow row = (AttributeRow) root.getUserObject();

            return (new JSONObject()).put("p", addenda.getNombre())
                .put("v", row.json);
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("<Addenda>");
        buffer.append(xmlEditor.getText().trim());
        buffer.append("</Addenda>");

        Element xmlAddenda = CfdiXml.parseXml(buffer.toString()).selectFirst("Addenda");
        JSONArray eles = new JSONArray();
        JSONObject json;

        for (Element child : xmlAddenda.children()) {
            eles.put(elementToJson(child));
        }

        json = new JSONObject();
        json.put("eles", eles);

        return (new JSONObject()).put("v", json);
    }

    /**
     * Restores the state written by toJson. In template mode it selects the combo entry whose name
     * equals "p" and rebuilds the tree from the saved "v"; in manual mode it regenerates indented
     * XML text from the saved elements.
     */
    public void fromJson(JSONObject json) {
        JSONArray eles;

        if (json.has("p")) {
            templateRadio.setSelected(true);
            contentPanel.add(templatePanel);

            String nombre = json.getString("p");

            // Detaching the listener stops the selection from reloading the tree from repository
            // definitions, which would discard the saved values.
            addendaCombo.removeActionListener(this);

            // The loop starts at 1 because index 0 is the null entry added by filterAddendas. If
            // no name matches, the selection stays as it was and the tree is rebuilt only when
            // some item is selected.
            for (int i = 1, n = addendaCombo.getItemCount(); i < n; ++i) {
                AddendaDto addenda = (AddendaDto) addendaCombo.getItemAt(i);

                if (addenda.getNombre().equals(nombre)) {
                    addendaCombo.setSelectedIndex(i);
                    break;
                }
            }

            addendaCombo.addActionListener(this);

            if (addendaCombo.getSelectedItem() != null) {
                tree.setEnabled(true);

                DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
                AttributeRow row = (AttributeRow) root.getUserObject();

                // Saved elements with "lp" were already expanded and cleared to false when they
                // were first built, so this rebuild does not repeat them per partida a second
                // time.
                row.json = json.getJSONObject("v");

                buildTree(model, root,
                    row.json.getJSONArray("eles"), ingresoSupplier.get(),
                    partidasSupplier.get());

                for (int i = 0; i < tree.getRowCount(); ++i) {
                    tree.expandRow(i);
                }
            }
        } else {
            manualRadio.setSelected(true);
            contentPanel.add(manualPanel);

            eles = json.getJSONObject("v").getJSONArray("eles");

            // jsoup's XML parser with pretty printing and two-space indentation produces readable
            // editor text; each top-level child is written on its own line.
            Document xmlAddenda = Jsoup.parse("<Addenda/>", "", Parser.xmlParser());
            Element root;

            xmlAddenda.outputSettings().syntax(Syntax.xml);
            xmlAddenda.outputSettings().prettyPrint(true);
            xmlAddenda.outputSettings().indentAmount(2);

            root = xmlAddenda.select("Addenda").first();

            appendElements(root, eles);

            StringBuilder buffer = new StringBuilder();

            for (Element element : root.children()) {
                if (buffer.length() > 0) {
                    buffer.append(System.getProperty("line.separator"));
                }

                buffer.append(element.toString());
            }

            xmlEditor.setText(buffer.toString());
        }
    }

    /**
     * Adds one tree node per element, and after any element that has children it adds their
     * subtree and then a sibling row holding the closing tag. It mutates eles in place, replacing
     * each element marked "lp" with one copy per partida. For example, with two partidas, [T(lp),
     * Z] becomes [T0, T1, Z]; T0 is shown in this iteration and T1 and Z in the next ones. The lp,
     * cv, atrs and eles keys are read with org.json getters, which throw when a key is absent.
     */
    private void buildTree(DefaultTreeModel model,
                           DefaultMutableTreeNode root, JSONArray eles, IngresoDto ingreso,
                           List<PartidaIngresoDto> partidas) {
        JSONObject json1, ele, ele1;

        for (int i = 0; i < eles.length(); ++i) {
            ele = eles.getJSONObject(i);

            // Un elemento marcado con "lp" se repite por cada partida, evaluando sus valores como plantillas
            if (ele.getBoolean("lp")) {
                eles.remove(i);

                for (int j = 0, m = partidas.size(); j < m; ++j) {
                    ele1 = new JSONObject(ele.toString());
                    ele1.put("lp", false);

                    // Copies go in at i, i+1, and so on, in partida order, where the template used
                    // to be.
                    insertAt(eles, i + j, ele1);

                    // Each copy gets a fresh engine and context, with $par bound to the partida
                    // and $pos to its 1-based position.
                    VelocityEngine velocity = new VelocityEngine();
                    VelocityContext context = VentaCfdiHelper.createTemplateContext(
                        velocity);

                    context.put("par", partidas.get(j));
                    context.put("pos", new Integer(j + 1));

                    // The element value is evaluated only when the element carries a value, while
                    // every attribute value is always evaluated.
                    if (ele1.getBoolean("cv")) {
                        StringWriter writer = new StringWriter();

                        velocity.evaluate(context, writer, "log", ele1.getString("v"));

                        ele1.put("v", writer.toString());
                    }

                    if (ele1.getJSONArray("atrs").length() > 0) {
                        JSONArray atrs = ele1.getJSONArray("atrs");

                        for (int k = 0; k < atrs.length(); ++k) {
                            json1 = atrs.getJSONObject(k);

                            StringWriter writer = new StringWriter();

                            velocity.evaluate(context, writer, "log", json1.getString("v"));

                            json1.put("v", writer.toString());
                        }
                    }
                }

                // With no partidas nothing took the template's place, so the element now at this
                // index is handled by the next iteration.
                if (partidas.isEmpty()) {
                    --i;
                    continue;
                }

                // ele is now the first copy; its lp is false, so it falls through to node creation
                // like any other element.
                ele = eles.getJSONObject(i);
            }

            DefaultMutableTreeNode eleNode = new DefaultMutableTreeNode(
                new AttributeRow(this, ele));

            model.insertNodeInto(eleNode, root, root.getChildCount());

            if (ele.getJSONArray("eles").length() > 0) {
                buildTree(model, eleNode, ele.getJSONArray("eles"),
                    ingreso, partidas);

                // The closing tag uses the element's prefix and name, for example "</x:Item>" for
                // p "x" and n "Item".
                StringBuilder closingTag = new StringBuilder("</");

                if (ele.has("p")) {
                    closingTag.append(ele.getString("p"));
                    closingTag.append(":");
                }

                closingTag.append(ele.getString("n"));
                closingTag.append(">");

                model.insertNodeInto(
                    new DefaultMutableTreeNode(new AttributeRow(this, closingTag.toString())),
                    root, root.getChildCount());
            }
        }
    }

    /**
     * Clears the tree and the root JSON, then, if an addenda is selected, fetches its definitions
     * by id, expands them with the current ingreso and partidas from the suppliers, and expands
     * every row. The tree is disabled when nothing is selected.
     */
    private void loadAddendaTree() {
        AddendaDto addenda = (AddendaDto) addendaCombo.getSelectedItem();
        DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();

        root.removeAllChildren();
        ((AttributeRow) root.getUserObject()).json = null;
        treeModel.reload();

        if (addenda != null) {
            AttributeRow row;
            JSONArray definitions = repository.buildEmpresaJson(addenda.getId());

            row = (AttributeRow) root.getUserObject();
            row.json = (new JSONObject()).put("eles", definitions);

            buildTree(treeModel, root,
                row.json.getJSONArray("eles"), ingresoSupplier.get(),
                partidasSupplier.get());

            // getRowCount grows as rows expand, so this loop also reaches the rows that earlier
            // expansions have just revealed and opens every level.
            for (int i = 0; i < tree.getRowCount(); ++i) {
                tree.expandRow(i);
            }
        }

        tree.setEnabled(addenda != null);
    }

    /**
     * Opens the value dialog for the selected row. Rows flagged manual, and elements that have
     * neither a value nor attributes, are not editable. After the dialog is confirmed the row's
     * text is regenerated and only that node is reloaded, so the renderer shows the new values.
     */
    final void editSelectedNode() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
        AttributeRow row = (AttributeRow) node.getUserObject();

        if (row.manual) {
            return;
        }

        if (!row.json.getBoolean("cv") &&
            row.json.getJSONArray("atrs").length() == 0) {
            JOptionPane.showMessageDialog(parentWindow,
                "Al elemento no se asigna valor ni posee ningún atributo",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);

            return;
        }

        AddendaDialog2 dialog = new AddendaDialog2(parentWindow, row.json,
            row.attributes);

        if (dialog.mostrarDialogo()) {
            row.updateComplete();
            row.text = toOpeningTag(row);
            ((DefaultTreeModel) tree.getModel()).reload(node);
        }
    }

    /**
     * Renders a row's display text. Attribute values are looked up in row.attributes by the
     * attribute's bare name and the element value by the element's own name, with "?" for anything
     * unset. For example, n "Item" with attribute id unset and no value or children gives "<Item
     * id=\"?\" />"; with cv true and value 5 it gives "<Item id=\"?\">5</Item>".
     */
    String toOpeningTag(AttributeRow row) {
        StringBuilder buffer = new StringBuilder("<");

        if (row.json.has("p")) {
            buffer.append(row.json.getString("p"));
            buffer.append(":");
        }

        buffer.append(row.json.getString("n"));

        JSONArray attrs = row.json.getJSONArray("atrs");

        if (attrs.length() > 0) {
            for (int i = 0; i < attrs.length(); ++i) {
                buffer.append(" ");

                JSONObject attr = attrs.getJSONObject(i);

                if (attr.has("p")) {
                    buffer.append(attr.getString("p"));
                    buffer.append(":");
                }

                buffer.append(attr.getString("n"));
                buffer.append("=\"");

                String value = row.attributes.get(attr.getString("n"));

                buffer.append((value != null ? value : "?"));
                buffer.append("\"");
            }
        }

        if (row.json.getBoolean("cv")) {
            buffer.append(">");

            String value = row.attributes.get(row.json.getString("n"));

            buffer.append((value != null ? value : "?"));
            buffer.append("</");
            buffer.append(row.json.getString("n"));
            buffer.append(">");
        } else {
            // An element with children is left open, because buildTree adds its closing tag as a
            // separate row after the subtree.
            if (row.json.getJSONArray("eles").length() == 0) {
                buffer.append(" />");
            } else {
                buffer.append(">");
            }
        }

        return buffer.toString();
    }

    /**
     * Recursively turns JSON element definitions into jsoup child elements, joining the prefix and
     * name with a colon and copying each attribute's "v"; text is set only when cv is true.
     */
    private void appendElements(Element root, JSONArray eles) {
        Element newNode;

        for (int i = 0; i < eles.length(); ++i) {
            JSONObject ele = eles.getJSONObject(i);
            StringBuilder nodeName = new StringBuilder();

            if (ele.has("p")) {
                nodeName.append(ele.getString("p"));
                nodeName.append(":");
            }

            nodeName.append(ele.getString("n"));

            newNode = root.appendElement(nodeName.toString());

            if (ele.getBoolean("cv")) {
                newNode.text(ele.getString("v"));
            }

            JSONArray atrs = ele.getJSONArray("atrs");

            for (int j = 0; j < atrs.length(); ++j) {
                JSONObject atr = atrs.getJSONObject(j);
                StringBuilder attrName = new StringBuilder();

                if (atr.has("p")) {
                    attrName.append(atr.getString("p"));
                    attrName.append(":");
                }

                attrName.append(atr.getString("n"));
                newNode.attr(attrName.toString(), atr.getString("v"));
            }

            JSONArray elements = ele.getJSONArray("eles");

            if (elements.length() > 0) {
                appendElements(newNode, elements);
            }
        }
    }

    /**
     * Inverse of appendElements for manually typed XML. A name is split at its first colon only
     * when that colon is not the first character, so "cfdi:Item" gives p "cfdi" and n "Item".
     * Trimmed own text that is not empty sets cv, and values and attributes always get type
     * "Alfanumérico" and lp false.
     */
    private JSONObject elementToJson(Element ele) {
        JSONArray atrs;
        JSONArray eles;
        JSONObject json = new JSONObject();

        String nodeName = ele.nodeName();
        String value = StringUtils.trimToNull(ele.ownText());
        int pos;

        pos = StringUtils.indexOf(nodeName,
            ':');

        if (pos > 0) {
            json.put("p", StringUtils.substring(nodeName, 0, pos));
            json.put("n", StringUtils.substring(nodeName, pos + 1));
        } else {
            json.put("n", nodeName);
        }

        json.put("lp", false);
        json.put("cv", value != null);

        if (value != null) {
            json.put("tp", "Alfanumérico");
            json.put("v", value);
        }

        atrs = new JSONArray();

        for (Attribute atr : ele.attributes()) {
            pos = StringUtils.indexOf(atr.getKey(),
                ':');

            JSONObject json2 = new JSONObject();

            if (pos > 0) {
                json2.put("p", StringUtils.substring(atr.getKey(), 0, pos));
                json2.put("n", StringUtils.substring(atr.getKey(), pos + 1));
            } else {
                json2.put("n", atr.getKey());
            }

            json2.put("tp", "Alfanumérico");
            json2.put("v", atr.getValue());

            atrs.put(json2);
        }

        json.put("atrs", atrs);
        eles = new JSONArray();

        for (Element child : ele.children()) {
            eles.put(elementToJson(child));
        }

        json.put("eles", eles);

        return json;
    }

    /**
     * Calls onConfirm with no null check; only the sync button, which exists only when onConfirm
     * was given, is expected to reach it.
     */
    final void runOnConfirm() {
        onConfirm.run();
    }

    /**
     * Inserts value at index, shifting the following entries one place to the right.
     */
    private static void insertAt(JSONArray array, int index, Object value) {
        // Shifts entries right from the end down to index; for example, [A,B,C] with X at 1
        // becomes [A,X,B,C].
        for (int k = array.length(); k > index; --k) {
            array.put(k, array.get(k - 1));
        }

        array.put(index, value);
    }
}
