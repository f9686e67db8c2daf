/*
 * Edits one payroll concept record in a modal form: its key, description, perception or deduction
 * type, virtual and capturable flags, a SAT key picked from a catalog, and four calculation tabs.
 * Each tab holds an enable box, a numeric position and a Groovy formula. Callers use loadDto,
 * which builds the layout through the base dialog (running createContent), copies the DTO into the
 * widgets and shows the dialog. On accept, onConfirm validates the widgets and packs the enabled
 * tabs into a JSON string stored in the DTO's extra field. It then saves or updates through
 * whichever backend was supplied, and getId reports the resulting id from currentId.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.jsyntaxpane.GroovySyntaxKit;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import jsyntaxpane.DefaultSyntaxKit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ConceptoNominaDialog extends FormDialog {
    /**
     * Preferred backend: when it is non-null it handles both the insert and the update branches of
     * onConfirm, and store is used only when it is null.
     */
    DataAccess service;
    RecordService store;
    /**
     * Id of the record being edited; it stays 0 for a new record until onConfirm stores the id
     * returned by the first save.
     */
    int currentId;

    JTextField keyField;
    JTextField descriptionField;
    JComboBox typeCombo;
    JCheckBox virtualCheck;
    JCheckBox capturableCheck;
    /**
     * SAT key picker whose item list is replaced by reloadSatCatalog, so the catalog it shows
     * always follows the selected type.
     */
    AutoCompletePanel<NamedDescription> satTable;

    /**
     * The four tabs use parallel groups of check box, position field and formula editor; the check
     * box decides whether that tab is written into the JSON extra on confirm, and it enables or
     * disables the other two.
     */
    JCheckBox nominaCheck;
    JCheckBox asimilablesCheck;
    JCheckBox aguinaldoCheck;
    JCheckBox finiquitoCheck;
    JTextField nominaPosField;
    JTextField asimilablesPosField;
    JTextField aguinaldoPosField;
    JTextField finiquitoPosField;
    JEditorPane nominaFormula;
    JEditorPane asimilablesFormula;
    JEditorPane aguinaldoFormula;
    JEditorPane finiquitoFormula;

    JTabbedPane tabs;

    public ConceptoNominaDialog(Window p,
                                DataAccess service,
                                RecordService store) {
        super(p);
        this.service = service;
        this.store = store;
        setTitle("Concepto de Nómina");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        keyField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();
        typeCombo = GuiUtils.createAutocompletionComboBox();

        virtualCheck = GuiUtils.createCheckBox(null);
        capturableCheck = GuiUtils.createCheckBox(null);

        satTable = new AutoCompletePanel<>(NamedDescription.class,
                new ArrayList<>(),
                new PojoColumn[]{
                        new DefaultPojoColumn("name", "Código").setSize("80"),
                        new DefaultPojoColumn("description", "Descripción").setSize("400")
                },
                new NamedDescriptionFormatter2(this));
        // These two strings are compared literally in reloadSatCatalog and loadDto, and any value
        // other than "Percepcion" selects the deduction catalog.
        typeCombo.addItem("Percepcion");
        typeCombo.addItem("Deduccion");
        typeCombo.setSelectedIndex(0);

        // Registers the content type that createTab later sets on each formula editor, so it must
        // run before the tabs are built below.
        DefaultSyntaxKit.registerContentType("cofac/groovy", GroovySyntaxKit.class.getName());
        nominaCheck = GuiUtils.createCheckBox("Habilitar");
        asimilablesCheck = GuiUtils.createCheckBox("Habilitar");
        aguinaldoCheck = GuiUtils.createCheckBox("Habilitar");
        finiquitoCheck = GuiUtils.createCheckBox("Habilitar");
        nominaPosField = GuiUtils.createTextField();
        asimilablesPosField = GuiUtils.createTextField();
        aguinaldoPosField = GuiUtils.createTextField();
        finiquitoPosField = GuiUtils.createTextField();
        nominaFormula = new JEditorPane();
        asimilablesFormula = new JEditorPane();
        aguinaldoFormula = new JEditorPane();
        finiquitoFormula = new JEditorPane();

        tabs = new JTabbedPane();
        tabs.addTab("Nómina", null, createTab(nominaCheck, nominaPosField, nominaFormula));
        tabs.addTab("Asimilables", null, createTab(asimilablesCheck, asimilablesPosField, asimilablesFormula));
        tabs.addTab("Aguinaldo", null, createTab(aguinaldoCheck, aguinaldoPosField, aguinaldoFormula));
        tabs.addTab("Finiquito", null, createTab(finiquitoCheck, finiquitoPosField, finiquitoFormula));

        String layoutSpecs = "[]2[]2[]2[]2[]2[]2[]2[]2[fill,grow]15[]";
        // Column one holds right-aligned labels, and the next two fixed columns are 100 and 450 px
        // wide. A field added with "span 2" is therefore 550 px wide, while the key field and the
        // type combo stay 100 px.
        JPanel form = new JPanel(new MigLayout("insets 10", "[][100!]0[450!]0[fill,grow]", layoutSpecs));

        form.add(GuiUtils.createBoldLabel("Clave (*)"), "r");
        form.add(keyField, "growx, wrap");

        form.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
        form.add(descriptionField, "span 2, growx, wrap");

        form.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        form.add(typeCombo, "growx, wrap");

        form.add(GuiUtils.createSimpleLabel("Virtual"), "r");
        form.add(virtualCheck, "wrap");

        form.add(GuiUtils.createSimpleLabel("Capturable"), "r");
        form.add(capturableCheck, "wrap");

        form.add(GuiUtils.createSimpleLabel("Clave SAT"), "r");
        form.add(satTable, "span 2, growx, wrap 15");

        form.add(GuiUtils.createSimpleLabel("Indique los cálculos donde se aplicará la fórmula"), "span 3, wrap");
        form.add(tabs, "span, grow, wrap 15");

        form.add(createAcceptCancelPanel(), "span, c");

        // Enter moves focus from key to description, type, the two flags and the SAT search field,
        // and then to the accept button. The combo is bound through its editor component rather
        // than the combo itself.
        bindEnterNavigation(keyField, descriptionField);
        bindEnterNavigation(descriptionField, typeCombo);
        bindEnterNavigation((JComponent) typeCombo.getEditor().getEditorComponent(), virtualCheck);
        bindEnterNavigation(virtualCheck, capturableCheck);
        bindEnterNavigation(capturableCheck, satTable.getSearchField());
        bindEnterNavigation(satTable.getSearchField(), getAcceptButton());

        // The direct reloadSatCatalog call fills the list for the initial selection, because
        // setSelectedIndex(0) ran before any item listener was attached.
        typeCombo.addItemListener(new ItemChangeListener(this));
        reloadSatCatalog();

        // Each box toggles its own position field and editor, and the immediate call after each
        // listener syncs that tab with the box's starting state.
        nominaCheck.addActionListener(e -> updateEnabled(nominaCheck, nominaPosField, nominaFormula));
        updateEnabled(nominaCheck, nominaPosField, nominaFormula);
        asimilablesCheck.addActionListener(e -> updateEnabled(asimilablesCheck, asimilablesPosField, asimilablesFormula));
        updateEnabled(asimilablesCheck, asimilablesPosField, asimilablesFormula);
        aguinaldoCheck.addActionListener(e -> updateEnabled(aguinaldoCheck, aguinaldoPosField, aguinaldoFormula));
        updateEnabled(aguinaldoCheck, aguinaldoPosField, aguinaldoFormula);
        finiquitoCheck.addActionListener(e -> updateEnabled(finiquitoCheck, finiquitoPosField, finiquitoFormula));
        updateEnabled(finiquitoCheck, finiquitoPosField, finiquitoFormula);
        return form;
    }

    /**
     * Lays out one calculation tab: the check box, a fixed 50 px position field and its caption on
     * the first row, then the formula editor in a scroll pane that fills the rest. The editor gets
     * the content type registered in createContent and a 12-point monospaced font.
     */
    private JComponent createTab(JCheckBox checkBox, JTextField posField, JEditorPane formulaPane) {
        JScrollPane scrollPane = new JScrollPane(formulaPane);
        scrollPane.setPreferredSize(new Dimension(50, 150));
        formulaPane.setContentType("cofac/groovy");
        formulaPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[]5[fill,grow]", "[]2[fill,grow]"));
        panel.add(checkBox);
        panel.add(posField, "w 50!");
        panel.add(GuiUtils.createSimpleLabel("(orden o posición)"), "growx, wrap");
        panel.add(scrollPane, "span, grow");
        return panel;
    }

    /**
     * Mirrors the check box into both inputs but leaves their text alone, so a formula typed
     * before unchecking stays visible; onConfirm ignores it because it reads only checked tabs.
     */
    private void updateEnabled(JCheckBox checkBox, JTextField posField, JEditorPane formulaPane) {
        posField.setEnabled(checkBox.isSelected());
        formulaPane.setEnabled(checkBox.isSelected());
    }

    // Fills the SAT key list from the catalog matching the selected type
    final void reloadSatCatalog() {
        String value = (String) typeCombo.getSelectedItem();
        // The list is cleared before refilling, so entries from the other catalog never mix in.
        satTable.getItems().clear();
        if ("Percepcion".equals(value)) {
            satTable.getItems().addAll(PerceptionTypeCatalog.operationCatalog.getEntries());
        } else {
            satTable.getItems().addAll(PayrollConceptCatalog.DEDUCTION_REGISTRY.getEntries());
        }
        // Drops any selection so a key from the previously shown catalog cannot stay chosen;
        // loadDto selects the stored key afterwards.
        satTable.select((NamedDescription) null);
    }

    /**
     * With null data the form opens empty and currentId keeps its value. Otherwise the type is set
     * first, so the SAT list and lookup below use the matching catalog. The method returns
     * whatever showDialog returns.
     */
    public boolean loadDto(ConceptoNominaDto data) {
        buildLayout();
        if (null != data) {
            currentId = data.getId();
            keyField.setText(data.getClave());
            descriptionField.setText(data.getDescripcion());
            typeCombo.setSelectedItem(data.getTipo());
            // Called directly so the list matches the loaded type even when setSelectedItem leaves
            // the selection unchanged and therefore fires no item event.
            reloadSatCatalog();
            virtualCheck.setSelected(data.isVirtual());
            capturableCheck.setSelected(data.isCapturable());

            // A missing or blank SAT key leaves ntu null, which clears the picker. Otherwise the
            // key is looked up in the catalog for the stored type, which is the same choice
            // reloadSatCatalog made.
            NamedDescription ntu = null;
            if (StringUtils.trimToNull(data.getSatClave()) != null) {
                if ("Percepcion".equals(data.getTipo())) {
                    ntu = PerceptionTypeCatalog.operationCatalog.findByName(data.getSatClave());
                }else {
                    ntu = PayrollConceptCatalog.DEDUCTION_REGISTRY.findByName(data.getSatClave());
                }
            }
            satTable.select(ntu);
            // extra is a JSON object with optional keys nomina, asimilables, aguinaldo and
            // finiquito, each holding pos and formu. For example, {"nomina":{"pos":3,"formu":"x"}}
            // ticks only the Nómina tab, shows 3 through ExcelFormat and enables its inputs, while
            // tabs without a key keep their built state.
            if (data.getExtra() != null) {
                JSONObject json = new JSONObject(data.getExtra());
                if (json.has("nomina")) {
                    nominaCheck.setSelected(true);
                    nominaPosField.setText(FormatUtils.ExcelFormat.format(json.getJSONObject("nomina").getBigDecimal("pos")));
                    nominaFormula.setText(json.getJSONObject("nomina").getString("formu"));
                    updateEnabled(nominaCheck, nominaPosField, nominaFormula);
                }
                if (json.has("asimilables")) {
                    asimilablesCheck.setSelected(true);
                    asimilablesPosField.setText(FormatUtils.ExcelFormat.format(json.getJSONObject("asimilables").getBigDecimal("pos")));
                    asimilablesFormula.setText(json.getJSONObject("asimilables").getString("formu"));
                    updateEnabled(asimilablesCheck, asimilablesPosField, asimilablesFormula);
                }
                if (json.has("aguinaldo")) {
                    aguinaldoCheck.setSelected(true);
                    aguinaldoPosField.setText(FormatUtils.ExcelFormat.format(json.getJSONObject("aguinaldo").getBigDecimal("pos")));
                    aguinaldoFormula.setText(json.getJSONObject("aguinaldo").getString("formu"));
                    updateEnabled(aguinaldoCheck, aguinaldoPosField, aguinaldoFormula);
                }
                if (json.has("finiquito")) {
                    finiquitoCheck.setSelected(true);
                    finiquitoPosField.setText(FormatUtils.ExcelFormat.format(json.getJSONObject("finiquito").getBigDecimal("pos")));
                    finiquitoFormula.setText(json.getJSONObject("finiquito").getString("formu"));
                    updateEnabled(finiquitoCheck, finiquitoPosField, finiquitoFormula);
                }
            }
        }
        keyField.requestFocus();
        return showDialog();
    }

    /**
     * Holds the loaded id, or the id the backend returned when a new record was saved in
     * onConfirm.
     */
    public int getId() {
        return currentId;
    }

    @Override
    protected void onConfirm() {
        String key = StringUtils.trimToNull(keyField.getText());
        if (null == key) {
            throw new RuntimeException("La clave es requerida");
        }
        String descr = StringUtils.trimToNull(descriptionField.getText());
        if (null == descr) {
            throw new RuntimeException("La descripcion es requerida");
        }
        String tipo = (String) typeCombo.getSelectedItem();

        // With no SAT selection, both SAT fields are stored as empty strings rather than null.
        String satKey = "";
        String satDescr = "";
        if (null != satTable.getValue()) {
            NamedDescription selected = satTable.getValue();
            satKey = selected.getName();
            satDescr = selected.getDescription();
        }

        // Only checked tabs add a key. Each needs a non-blank formula and a position that
        // FormatUtils.parse accepts with ExcelFormat, or confirm is rejected. An entry of "2" with
        // formula f becomes {"pos":2,"formu":"f"}, and the formula text is stored untrimmed.
        JSONObject props = new JSONObject();
        if (nominaCheck.isSelected()) {
            if (StringUtils.isBlank(nominaFormula.getText())) {
                throw new RuntimeException("La fórmula para el cálculo de nómina no esta definida");
            }
            BigDecimal pos = FormatUtils.parse(FormatUtils.ExcelFormat, nominaPosField.getText().trim());
            if (pos == null) {
                throw new RuntimeException("La posición del concepto para la fórmula de nómina es inválido");
            }
            JSONObject nominaJson = new JSONObject();
            nominaJson.put("pos", pos);
            nominaJson.put("formu", nominaFormula.getText());
            props.put("nomina", nominaJson);
        }
        if (asimilablesCheck.isSelected()) {
            if (StringUtils.isBlank(asimilablesFormula.getText())) {
                throw new RuntimeException("La fórmula para el cálculo de asimilables no esta definida");
            }
            BigDecimal pos = FormatUtils.parse(FormatUtils.ExcelFormat, asimilablesPosField.getText().trim());
            if (pos == null) {
                throw new RuntimeException("La posición del concepto para la fórmula de asimilables es inválido");
            }
            JSONObject asimilablesJson = new JSONObject();
            asimilablesJson.put("pos", pos);
            asimilablesJson.put("formu", asimilablesFormula.getText());
            props.put("asimilables", asimilablesJson);
        }
        if (aguinaldoCheck.isSelected()) {
            if (StringUtils.isBlank(aguinaldoFormula.getText())) {
                throw new RuntimeException("La fórmula para el cálculo de aguinaldo no esta definida");
            }
            BigDecimal pos = FormatUtils.parse(FormatUtils.ExcelFormat, aguinaldoPosField.getText().trim());
            if (pos == null) {
                throw new RuntimeException("La posición del concepto para la fórmula de aguinaldo es inválido");
            }
            JSONObject aguinaldoJson = new JSONObject();
            aguinaldoJson.put("pos", pos);
            aguinaldoJson.put("formu", aguinaldoFormula.getText());
            props.put("aguinaldo", aguinaldoJson);
        }
        if (finiquitoCheck.isSelected()) {
            if (StringUtils.isBlank(finiquitoFormula.getText())) {
                throw new RuntimeException("La fórmula para el cálculo de finiquito no esta definida");
            }
            BigDecimal pos = FormatUtils.parse(FormatUtils.ExcelFormat, finiquitoPosField.getText().trim());
            if (pos == null) {
                throw new RuntimeException("La posición del concepto para la fórmula de finiquito es inválido");
            }
            JSONObject finiquitoJson = new JSONObject();
            finiquitoJson.put("pos", pos);
            finiquitoJson.put("formu", finiquitoFormula.getText());
            props.put("finiquito", finiquitoJson);
        }


        ConceptoNominaDto dto = new ConceptoNominaDto();
        dto.setId(currentId);
        dto.setClave(key);
        dto.setDescripcion(descr);
        dto.setTipo(tipo);
        dto.setVirtual(virtualCheck.isSelected());
        dto.setCapturable(capturableCheck.isSelected());
        dto.setSatClave(satKey);
        dto.setSatDescripcion(satDescr);
        // When no tab is enabled, extra is stored as null instead of "{}", and loadDto treats that
        // as no tabs.
        dto.setExtra(props.length() > 0 ? props.toString() : null);
        // Id 0 takes the insert branch and keeps the backend-assigned id for getId; a nonzero id
        // takes the other branch. Both branches prefer service over store.
        if (dto.getId() == 0) {
            if (service != null) {
                currentId = service.saveConceptoNomina(dto);
            }else {
                currentId = store.saveConceptoNomina(dto);
            }
        } else {
            if (service != null) {
                service.updateConceptoNomina(dto);
            }else {
                store.deleteConceptoNomina(dto);
            }
        }
    }
}
