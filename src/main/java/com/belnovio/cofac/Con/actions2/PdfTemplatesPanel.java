/*
 * Settings panel for PDF templates. A settings tab assigns template names to document types, and
 * one editor tab per template lets its text be downloaded, edited and saved. Custom template names
 * are kept as a comma-separated list under __135__. Each template's text is stored under a key
 * joined from __136__ and the template's name. Type-to-template assignments are stored as a JSON
 * object under __120__. Action objects and editor panels are given this panel, and the
 * package-private methods below do the work: each rewrites the stored value and then refreshes the
 * affected grid or tab.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.jidesoft.swing.JideTabbedPane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

import jsyntaxpane.DefaultSyntaxKit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PdfTemplatesPanel extends BaseContentPanel {
    /**
     * Tab 0 is the settings tab, which deleteTemplate selects before removing another tab.
     */
    JTabbedPane tabs;
    /**
     * Grid panels keyed by template type, built in createSettingsPanel and refilled in place by
     * assignTemplate and removeTemplate.
     */
    Map<String, JPanel> templatePanels;

    @Override
    public String getTitle() {
        return "Global » Plantillas PDF";
    }

    @Override
    public String getDescription() {
        return "Plantillas para la generación de PDF's";
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent buildBody() {
        // Initialises the jsyntaxpane kits before any editor tab below is created.
        DefaultSyntaxKit.initKit();

        List tplList = CollectionUtils.toList(StringUtils.split(getCompanyService().findNameToken("__135__"), ','));
        tabs = new JideTabbedPane();
        tabs.addTab("Configuraciones", SwingHelper.createScrollPane(createSettingsPanel()));
        // The four Def_ tabs are fixed, and addTemplate rejects their names; custom tabs follow in
        // stored order and pass null as their third argument.
        tabs.addTab("Def_Cotización", new TemplateEditorPanel(this, "Def_Cotización", "Cotizacion"));
        tabs.addTab("Def_CFDI", new TemplateEditorPanel(this, "Def_CFDI", "Cfdi"));
        tabs.addTab("Def_Nómina", new TemplateEditorPanel(this, "Def_Nómina", "Nomina"));
        tabs.addTab("Def_Retenciones", new TemplateEditorPanel(this, "Def_Retenciones", "Retenciones"));
        for (Object tpl : tplList) {
            String tplName = (String) tpl;
            tabs.addTab(tplName, new TemplateEditorPanel(this, tplName, null));
        }
        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[fill,grow]"));
        panel.add(tabs, "grow");
        return panel;
    }

    private JPanel createSettingsPanel() {
        // config maps each document type to an object whose keys are "1".."n" and whose values are
        // template names, e.g. {"Factura":{"1":"A","2":"B"}}.
        JSONObject config = getCompanyService().findJsonObjectByName("__120__");
        List templateTypes = CollectionUtils.toList("Factura", "Global", "Honorarios", "Arrendamiento", "Nota de Crédito", "Donativo", "Escuelas", "Traslado", "Carta Porte", "Nómina", "Pago");
        templatePanels = new HashMap<>();
        // create panels
        templatePanels.put("Cotizacion", fillTemplateButtons(config, "Cotizacion", createGridPanel()));
        // Grids are made for Cotizacion, each of the eleven types listed above and Retenciones;
        // the layout code below fetches them by the same keys.
        templateTypes.forEach((tplType) -> {
            JPanel panel = templatePanels.put(tplType.toString(), fillTemplateButtons(config, tplType.toString(), createGridPanel()));
        });
        templatePanels.put("Retenciones", fillTemplateButtons(config, "Retenciones", createGridPanel()));
        // setup global
        JPanel globals = new JPanel(new MigLayout("insets 5", "[]5[]5[fill,grow]"));
        // create button
        globals.add(GuiUtils.createButton(new AddTemplateAction(this)), "span, al l, wrap");
        globals.add(new JSeparator(JSeparator.HORIZONTAL), "span, growx, wrap");
        // cotizacion group
        globals.add(GuiUtils.createBoldLabel("Cotizacion"));
        globals.add(GuiUtils.createButton(new AssignTemplateAction(this, "Cotizacion")));
        globals.add(templatePanels.get("Cotizacion"), "growx, wrap");
        globals.add(new JSeparator(JSeparator.HORIZONTAL), "span, growx, wrap");
        // create templateType groups
        templateTypes.forEach((tplType) -> {
            globals.add(GuiUtils.createBoldLabel(tplType.toString()));
            globals.add(GuiUtils.createButton(new AssignTemplateAction(this, tplType.toString())));
            globals.add(templatePanels.get(tplType.toString()), "growx, wrap");
        });
        globals.add(new JSeparator(JSeparator.HORIZONTAL), "span, growx, wrap");
        // retencion group
        globals.add(GuiUtils.createBoldLabel("Retenciones"));
        globals.add(GuiUtils.createButton(new AssignTemplateAction(this, "Retenciones")));
        globals.add(templatePanels.get("Retenciones"), "growx, wrap");
        return globals;
    }

    private JPanel createGridPanel() {
        // Four fixed 100-pixel columns with 3-pixel gaps, one template button per cell.
        return new JPanel(new MigLayout("insets 0", "[100!]3[100!]3[100!]3[100!]"));
    }

    private JPanel fillTemplateButtons(JSONObject config, String tplType, JPanel grid) {
        // Clearing first lets the same grid be refilled after every assignment or removal.
        grid.removeAll();
        // With no entry, or an empty one, the grid shows the default note: Cotización for
        // Cotizacion, Retenciones for Retenciones, and CFDI for every other type.
        if (!config.has(tplType) || config.getJSONObject(tplType).length() == 0) {
            grid.add(GuiUtils.createSimpleLabel("Plantilla Predeterminada para " + ("Cotizacion".equals(tplType) ? "Cotización" : ("Retenciones".equals(tplType) ? "Retenciones" : "CFDI"))));
        } else {
            JSONObject templates = config.getJSONObject(tplType);
            // Keys are read as "1" up to length, so numbering must stay contiguous from 1;
            // assignTemplate appends and removeTemplate renumbers to keep it so. Each button wraps
            // a RemoveTemplateAction for that type and name.
            for (int i = 1; i <= templates.length(); i++) {
                grid.add(GuiUtils.createButton(new TemplateMenuAction(this, new RemoveTemplateAction(this, tplType, templates.getString(Integer.toString(i))))), "growx");
            }
        }
        return grid;
    }

    // ACTIONS
    void assignTemplate(String tplType) {
        // The choices are the four Def_ names first, then the custom names in stored order.
        List tplList = CollectionUtils.stringCommaToStringList(getCompanyService().findNameToken("__135__"));
        tplList.add(0, "Def_Cotización");
        tplList.add(1, "Def_CFDI");
        tplList.add(2, "Def_Nómina");
        tplList.add(3, "Def_Retenciones");
        JSONObject config = getCompanyService().findJsonObjectByName("__120__");
        ListSelectorDialog<String> dialog = new ListSelectorDialog(getWindow(), tplList, (o) -> o);
        dialog.setTitle("Asignar Plantilla");
        dialog.setFormTitle("Asignar Plantilla para " + tplType);
        dialog.setFormDescription("Seleccione una plantilla");
        if (dialog.showDialog()) {
            String tpl = dialog.getSelected();
            // Assigning a name already in the category throws before anything is saved; a missing
            // category is created empty.
            if (config.has(tplType)) {
                JSONObject templates = config.getJSONObject(tplType);
                for (int i = 1; i <= templates.length(); i++) {
                    if (tpl.equals(templates.getString(Integer.toString(i)))) {
                        throw new RuntimeException("La plantilla ya fué registrada en la categoria");
                    }
                }
            } else {
                config.put(tplType, new JSONObject());
            }
            // Appends at length+1: with keys "1" and "2" present, the new name goes under "3".
            config.getJSONObject(tplType).put(Integer.toString(config.getJSONObject(tplType).length() + 1), tpl);
            // The whole config is written back, then only this type's grid is rebuilt and
            // revalidated.
            getCompanyService().setJsonObject("__120__", config);
            JPanel panel = templatePanels.get(tplType);
            fillTemplateButtons(config, tplType, panel);
            panel.revalidate();
        }
    }

    /**
     * Empties the type's entries while collecting every name other than tpl, then either drops the
     * type or writes the remaining names back under keys renumbered from 1.
     */
    void removeTemplate(String tplType, String tpl) {
        JSONObject config = getCompanyService().findJsonObjectByName("__120__");
        JSONObject templates = config.getJSONObject(tplType);
        List tplList = new ArrayList<>();
        // entries are removed while iterating, so the count is taken up front
        int count = templates.length();
        for (int i = 1; i <= count; i++) {
            Object key = templates.remove(Integer.toString(i));
            if (!tpl.equals(key)) {
                tplList.add((String) key);
            }
        }
        // Example: {"1":"A","2":"B","3":"C"} without B becomes {"1":"A","2":"C"}; removing the
        // only name deletes the type, so the default note shows again.
        if (tplList.size() == 0) {
            config.remove(tplType);
        } else {
            for (int i = 0; i < tplList.size(); i++) {
                templates.put(Integer.toString(i + 1), tplList.get(i));
            }
        }
        getCompanyService().setJsonObject("__120__", config);
        JPanel panel = templatePanels.get(tplType);
        fillTemplateButtons(config, tplType, panel);
        panel.revalidate();
    }

    final void addTemplate() {
        List tplList = Stream.of(StringUtils.split(getCompanyService().findNameToken("__135__"), ',')).collect(Collectors.toList());
        TextCaptureDialog dialog = new TextCaptureDialog(getWindow(), 3, 50);
        dialog.setTitle("Nueva Plantilla");
        dialog.setFormTitle("Nueva Plantilla");
        dialog.setFormDescription("Escriba el nombre de la plantilla");
        if (dialog.showWithText(null)) {
            String tpl = dialog.getText();
            // The name is checked against the four Def_ names and the stored custom names; a match
            // with either throws and nothing is saved.
            if ("Def_Cotización".equals(tpl) || "Def_CFDI".equals(tpl) || "Def_Nómina".equals(tpl) || "Def_Retenciones".equals(tpl)) {
                throw new RuntimeException("El nombre de la nueva plantilla no puede ser: " + tpl);
            } else if (tplList.contains(tpl)) {
                throw new RuntimeException("El nombre de la nueva plantilla ya existe");
            }
            // The new name is appended, the list is rejoined with commas and saved, and a new
            // editor tab is opened for it without rebuilding the panel.
            tplList.add(tpl);
            getCompanyService().setText("__135__", (String) tplList.stream().collect(Collectors.joining(",")));
            tabs.addTab(tpl, new TemplateEditorPanel(this, tpl, null));
            javax.swing.JOptionPane.showMessageDialog(getWindow(), "La nueva plantilla fue agregada", "Mensaje", javax.swing.JOptionPane.WARNING_MESSAGE);
        }
    }

    void deleteTemplate(TemplateEditorPanel panel) {
        // Anything but OK, including closing the dialog, leaves everything unchanged.
        if (javax.swing.JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la plantilla '" + panel.templateName + "'?", "Confirmación", javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) {
            return;
        }
        // proceed to delete
        List tplList = Stream.of(StringUtils.split(getCompanyService().findNameToken("__135__"), ',')).collect(Collectors.toList());
        // Removes the name from the stored list and deletes its stored text.
        tplList.remove(panel.templateName);
        getCompanyService().setText("__135__", (String) tplList.stream().collect(Collectors.joining(",")));
        getCompanyService().removeKey(CodeConstants.join("__136__", panel.templateName));
        // The tab is found by component identity; the first tab is selected before removal so the
        // selection never rests on the tab being removed.
        for (int i = 0; i < tabs.getComponentCount(); i++) {
            if (tabs.getComponentAt(i) == panel) {
                tabs.setSelectedIndex(0);
                tabs.removeTabAt(i);
                break;
            }
        }
    }

    void downloadTemplate(TemplateEditorPanel panel) {
        // The downloaded text replaces the editor content and is saved straight away under the
        // same key that saveTemplate uses.
        String xml = getAppService().downloadTemplate(panel.template);
        panel.editor.setText(xml);
        getCompanyService().setText(CodeConstants.join("__136__", panel.templateName), xml);
        javax.swing.JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido descargada", "Información", javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    void saveTemplate(TemplateEditorPanel panel) {
        // Surrounding whitespace is trimmed before storing, overwriting the previous text saved
        // for this name.
        String xml = StringUtils.trimToEmpty(panel.editor.getText());
        getCompanyService().setText(CodeConstants.join("__136__", panel.templateName), xml);
        javax.swing.JOptionPane.showMessageDialog(getWindow(), "La plantilla ha sido guardada", "Información", javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }
}
