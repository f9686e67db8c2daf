/*
 * Panel that shows, for each document category, the templates assigned to it. The assignments are
 * kept as one JSON object read with jsonObjetoPorClave and written with setConfiguracionObjeto
 * under the same key. Each category maps to an object whose keys run "1", "2" and so on, with
 * template names as values. createComponent builds the layout once and stores each category's
 * sub-panel in templatePanels. After that, reloadData, assignTemplate and removeTemplate refill
 * those sub-panels in place through fillTemplateButtons. The latter two read the JSON fresh,
 * change it, save it and redraw only the affected category.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import jsyntaxpane.DefaultSyntaxKit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class TemplateSettingsPanel extends SessionAwarePanel {

    /**
     * Keyed by category label and filled in createTemplatesPanel. reloadData, assignTemplate and
     * removeTemplate all need buildContent to have run first.
     */
    Map<String, JPanel> templatePanels;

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
        // The jsyntaxpane kit is initialized before the panel is built, and the first fill uses
        // JSON read directly inside createTemplatesPanel.
        DefaultSyntaxKit.initKit();
        return this.createTemplatesPanel();
    }

    @Override
    protected void reloadData() {
        JSONObject json = null;
        // json stays null without edit permission. fillTemplateButtons reads json only inside its
        // own canEdit branch, so in that case the null is never used.
        if (getPermissions().canEdit()) {
            json = getCatalogoDao().jsonObjetoPorClave("__270__");
        }
        // These labels must match the keys put in createTemplatesPanel. An unknown label yields a
        // null panel, which fillTemplateButtons cannot clear.
        fillTemplateButtons(json, "Cotizacion", this.templatePanels.get("Cotizacion"));
        fillTemplateButtons(json, "Factura", this.templatePanels.get("Factura"));
        fillTemplateButtons(json, "Global", this.templatePanels.get("Global"));
        fillTemplateButtons(json, "Honorarios", this.templatePanels.get("Honorarios"));
        fillTemplateButtons(json, "Arrendamiento", this.templatePanels.get("Arrendamiento"));
        fillTemplateButtons(json, "Nota de Crédito", this.templatePanels.get("Nota de Crédito"));
        fillTemplateButtons(json, "Donativo", this.templatePanels.get("Donativo"));
        fillTemplateButtons(json, "Escuelas", this.templatePanels.get("Escuelas"));
        fillTemplateButtons(json, "Traslado", this.templatePanels.get("Traslado"));
        fillTemplateButtons(json, "Carta Porte", this.templatePanels.get("Carta Porte"));
        fillTemplateButtons(json, "Nómina", this.templatePanels.get("Nómina"));
        fillTemplateButtons(json, "Pago", this.templatePanels.get("Pago"));
        fillTemplateButtons(json, "Retenciones", this.templatePanels.get("Retenciones"));
    }

    private JPanel createTemplatesPanel() {
        JSONObject json = getCatalogoDao().jsonObjetoPorClave("__270__");
        // These eleven categories share the block between the two separators. Cotizacion sits
        // above that block and Retenciones below it.
        List<String> cfdiCategories = CollectionUtils.toList(new String[]{"Factura", "Global", "Honorarios", "Arrendamiento",
                "Nota de Crédito", "Donativo", "Escuelas", "Traslado", "Carta Porte", "Nómina", "Pago"});

        // A fresh map replaces any earlier one, so sub-panels from a previous build are no longer
        // reachable by reloadData or the template actions.
        templatePanels = new HashMap<>();

        templatePanels.put("Cotizacion", fillTemplateButtons(json, "Cotizacion", this.createLayoutPanel()));

        cfdiCategories.forEach((final String category) -> {
            JPanel previous = templatePanels.put(category, fillTemplateButtons(json, category, this.createLayoutPanel()));
        });

        templatePanels.put("Retenciones", fillTemplateButtons(json, "Retenciones", this.createLayoutPanel()));

        // There are three columns: a bold category label, an assign button, and the category
        // sub-panel, which takes the remaining width. Each row ends with wrap.
        JPanel layoutPanel = new JPanel(new MigLayout("insets 5", "[]5[]5[fill,grow]"));
        layoutPanel.add(GuiUtils.createBoldLabel("Cotizacion"));
        layoutPanel.add(GuiUtils.createButton(new AssignTemplateAction(this, "Cotizacion")));
        layoutPanel.add(templatePanels.get("Cotizacion"), "growx, wrap");
        // The separator spans every column, splitting Cotizacion from the CFDI block.
        layoutPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap");

        cfdiCategories.forEach((final String category) -> {
            layoutPanel.add(GuiUtils.createBoldLabel(category));
            layoutPanel.add(GuiUtils.createButton(new AssignTemplateAction((this), category)));
            layoutPanel.add(templatePanels.get(category), "growx, wrap");
        });

        layoutPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap");

        layoutPanel.add(GuiUtils.createBoldLabel("Retenciones"));
        layoutPanel.add(GuiUtils.createButton(new AssignTemplateAction((this), "Retenciones")));
        layoutPanel.add(templatePanels.get("Retenciones"), "growx, wrap");

        return layoutPanel;
    }

    private JPanel createLayoutPanel() {
        // Sub-panel for template buttons, with four fixed 100-pixel columns and 3-pixel gaps. Zero
        // insets keep it flush with its row in the outer layout.
        return new JPanel(new MigLayout("insets 0", "[100!]3[100!]3[100!]3[100!]"));
    }

    /**
     * Clears the panel and refills it, then returns that same panel so a caller can fill and store
     * it in one expression. Buttons are read by keys "1" up to the object's length, so the
     * numbering must stay contiguous, which assignTemplate and removeTemplate both maintain.
     */
    private JPanel fillTemplateButtons(JSONObject json, String category, JPanel panel) {
        panel.removeAll();
        if (getPermissions().canEdit()) {
            if (json.has(category) && json.getJSONObject(category).length() != 0) {
                final JSONObject templates = json.getJSONObject(category);
                // For example, {"1":"A","2":"B"} has length 2 and yields buttons for A then B,
                // each of which can remove its own name.
                for (int i = 1; i <= templates.length(); i++) {
                    panel.add(GuiUtils.createButton(new TemplateNameAction(this, new RemoveTemplateAction(this, category, templates.getString(Integer.toString(i)))))
                            , "growx");
                }
            } else {
                // A missing or empty category shows a default label. Cotizacion gives
                // "Cotización", Retenciones gives "Retenciones", and every other category gives
                // "CFDI", so "Pago" shows "Plantilla Predeterminada para CFDI".
                panel.add(GuiUtils.createSimpleLabel("Plantilla Predeterminada para " + ("Cotizacion".equals(category) ? "Cotización" : "Retenciones".equals(category) ? "Retenciones" : "CFDI")));
            }
        } else {
            // Without edit permission the panel holds only the no-argument simple label, and json
            // is never read.
            panel.add(GuiUtils.createSimpleLabel());
        }
        return panel;
    }

    void assignTemplate(String category) {
        // The comma-separated name list is split with commons-lang, which drops empty tokens. The
        // four default names are then placed in front, so "A,B" becomes Def_Cotización, Def_CFDI,
        // Def_Nómina, Def_Retenciones, A, B.
        final String[] templates = StringUtils.split(getCompanyService().findNameToken("__135__"), ',');
        final List<String> templatesList = Stream.of(templates).collect(Collectors.toList());
        templatesList.add(0, "Def_Cotización");
        templatesList.add(1, "Def_CFDI");
        templatesList.add(2, "Def_Nómina");
        templatesList.add(3, "Def_Retenciones");

        final JSONObject json = getCatalogoDao().jsonObjetoPorClave("__270__");

        // The identity mapper shows each entry as its own string.
        final ListSelectorDialog<String> dialog = new ListSelectorDialog<>(getWindow(), templatesList, (e) -> e);
        dialog.setTitle("Asignar Plantilla");
        dialog.setFormTitle("Asignar Plantilla para " + category);
        dialog.setFormDescription("Seleccione una plantilla");
        // If the dialog is cancelled, nothing is changed or saved.
        if (dialog.showDialog()) {
            final String template = dialog.getSelected();
            if (json.has(category)) {
                final JSONObject templateObj = json.getJSONObject(category);
                // A name already present in this category aborts with an exception before anything
                // is saved. Other categories may still hold the same name.
                for (int i = 1; i <= templateObj.length(); i++) {
                    if (template.equals(templateObj.getString(Integer.toString(i)))) {
                        throw new RuntimeException("La plantilla ya fué registrada en la categoria");
                    }
                }
            } else {
                json.put(category, new JSONObject());
            }
            // The new name goes under the next key. With "1" and "2" present it is stored as "3",
            // which keeps the numbering contiguous for fillTemplateButtons.
            json.getJSONObject(category).put(Integer.toString(json.getJSONObject(category).length() + 1), template);
            getRecordService().setConfiguracionObjeto("__270__", json);

            // revalidate is needed because fillTemplateButtons replaced the sub-panel's children
            // after layout.
            final JPanel pnlCategory = templatePanels.get(category);
            fillTemplateButtons(json, category, pnlCategory);
            pnlCategory.revalidate();
        }
    }

    /**
     * Every key is taken out and the survivors are rewritten. For example, removing "B" from
     * {"1":"A","2":"B","3":"C"} keeps A and C, which become "1":"A","2":"C".
     */
    void removeTemplate(String category, String name) {
        final JSONObject json = getCatalogoDao().jsonObjetoPorClave("__270__");
        final JSONObject templateObj = json.getJSONObject(category);
        final List<String> templatesNames = new ArrayList<>();
        // Keys are removed while iterating, so the count is taken beforehand
        final int count = templateObj.length();
        for (int i = 1; i <= count; i++) {
            final Object prop = templateObj.remove(Integer.toString(i));
            // Each removed value is compared to name, so a name stored under two keys is dropped
            // both times.
            if (!name.equals(prop)) {
                templatesNames.add((String) prop);
            }
        }
        if (templatesNames.size() == 0) {
            // Deleting the key, rather than leaving an empty object, makes the category fall back
            // to its default label.
            json.remove(category);
        } else {
            // Renumber the remaining templates starting at "1"
            for (int i = 0; i < templatesNames.size(); i++) {
                templateObj.put(Integer.toString(i + 1), templatesNames.get(i));
            }
        }
        getRecordService().setConfiguracionObjeto("__270__", json);
        final JPanel pnlCategory = templatePanels.get(category);
        fillTemplateButtons(json, category, pnlCategory);
        pnlCategory.revalidate();
    }
}
