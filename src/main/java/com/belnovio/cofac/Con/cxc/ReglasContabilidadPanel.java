/*
 * Builds a company settings screen with seven print-date checkboxes and a table of rules for
 * generating concepts, then writes both back through the company service. createComponent must run
 * first. It creates the widgets, sets each box from existsByName on its setting name, and flattens
 * one stored JSON object, nested by documento and aplicaPara with numbered entries, into table
 * rows. Adding or editing a rule opens PolicyRuleDialog with a token map chosen by the rule's
 * documento, and the resulting DTO is pushed into the table model. guardarConfiguracion stores the
 * flags, then rebuilds the nested JSON from the table rows in row order.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.Con.policyrule.PolicyRuleDialog;
import com.belnovio.cofac.dto.common.ReglaConceptoPolizaDto;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Edits the print-date flags and the rules for generating pólizas and asientos concepts, all
 * stored as company settings.
 */
public class ReglasContabilidadPanel extends AbstractController {

    /**
     * Seven checkboxes, one for each printed document named in its label, and each tied to a
     * separate boolean company setting.
     */
    JCheckBox noImprimirFechaPolizas;
    JCheckBox noImprimirFechaMayor;
    JCheckBox noImprimirFechaAuxiliares;
    JCheckBox noImprimirFechaBalanza;
    JCheckBox noImprimirFechaResultados;
    JCheckBox noImprimirFechaBalance;
    JCheckBox noImprimirFechaBalanzaSat;
    /**
     * Its model holds the editable rule rows and is what construirConfiguracionReglas serializes,
     * so the row order decides the stored indices.
     */
    PojoTable<ReglaConceptoPolizaDto> reglasTable;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Creates every widget, loads the saved values into them and lays them out. The other methods
     * of this class use the fields assigned here, so this must have run before any of them.
     */
    @Override
    protected JComponent createComponent() {
        noImprimirFechaPolizas = GuiUtils.createCheckBox("No imprimir fecha en las pólizas");
        noImprimirFechaMayor = GuiUtils.createCheckBox("No imprimir fecha en el libro mayor");
        noImprimirFechaAuxiliares = GuiUtils.createCheckBox("No imprimir fecha en los movimientos auxiliares");
        noImprimirFechaBalanza = GuiUtils.createCheckBox("No imprimir fecha en la balanza de comprobación");
        noImprimirFechaResultados = GuiUtils.createCheckBox("No imprimir fecha en el estado de resultados");
        noImprimirFechaBalance = GuiUtils.createCheckBox("No imprimir fecha en el balance general");
        noImprimirFechaBalanzaSat = GuiUtils.createCheckBox("No imprimir fecha en la balanza de comprobación del SAT");

        // The column order here is the display order. The value in the condicion column is the
        // JSON text that the load loop puts into the DTO.
        reglasTable = new PojoTable<>(ReglaConceptoPolizaDto.class, new PojoColumn[]{
                new DefaultPojoColumn("documento", "Documento", "Documento al que aplica la Regla"),
                new DefaultPojoColumn("aplicaPara", "Aplica Para", "Indica a que tipo de concepto aplica la regla"),
                new DefaultPojoColumn("condicion", "Condición", "Condición de la plantilla"),
                new DefaultPojoColumn("plantilla", "Plantilla", "Plantilla que se aplicará para generar el concepto")
        }, false, true);
        JScrollPane pane = new JScrollPane(reglasTable);
        // The table's parent is the viewport only after it is wrapped in the JScrollPane above, so
        // this call must stay after that line.
        reglasTable.getParent().setBackground(Color.WHITE);

        // Each setting key here must match the key written for the same checkbox in
        // guardarConfiguracion, or the saved flag will not load back.
        noImprimirFechaPolizas.setSelected(getCompanyService().existsByName("__156__"));
        noImprimirFechaMayor.setSelected(getCompanyService().existsByName("__155__"));
        noImprimirFechaAuxiliares.setSelected(getCompanyService().existsByName("__150__"));
        noImprimirFechaBalanza.setSelected(getCompanyService().existsByName("__151__"));
        noImprimirFechaResultados.setSelected(getCompanyService().existsByName("__152__"));
        noImprimirFechaBalance.setSelected(getCompanyService().existsByName("__153__"));
        noImprimirFechaBalanzaSat.setSelected(getCompanyService().existsByName("__154__"));

        // Rows are collected in load order: by documento in the fixed list below, then Póliza
        // before Asiento, then by index.
        List<ReglaConceptoPolizaDto> reglasConceptoPoliza = new ArrayList<>();

        // The whole rule set is a single JSON setting, kept separate from the seven boolean flags.
        JSONObject reglasJson = getCompanyService().findJsonObjectByName("__157__");

        // Stored rules are grouped by documento, then by aplicaPara, then indexed "0", "1", ...
        for (String documentoString : CollectionUtils.toList(new String[]{"Cuenta Por Cobrar", "Cuenta Por Pagar", "Ingreso", "Egreso", "Activo Fijo"})) {
            // Only these five documento names are looked up. Any other top-level key in the stored
            // object is ignored and never reaches the table, and a documento that is absent adds
            // no rows.
            if (reglasJson.has(documentoString)) {
                JSONObject documentoJson = reglasJson.getJSONObject(documentoString);
                // In the same way, only Póliza and Asiento are read, in that order, so within one
                // documento every Póliza rule lands above that documento's Asiento rules.
                for (String aplicaPara : CollectionUtils.toList(new String[]{"Póliza", "Asiento"})) {
                    if (documentoJson.has(aplicaPara)) {
                        JSONObject aplicaJson = documentoJson.getJSONObject(aplicaPara);
                        // Keys are read densely as "0" up to length-1, matching how
                        // construirConfiguracionReglas numbers them. A missing key in that range
                        // makes getJSONObject throw.
                        for (int i = 0; i < aplicaJson.length(); i++) {
                            JSONObject plantillaJson = aplicaJson.getJSONObject(Integer.toString(i));
                            // A new DTO is made for each stored entry. documento and aplicaPara
                            // come from the enclosing keys, not from the entry, which holds only
                            // plantilla and an optional condicion.
                            ReglaConceptoPolizaDto reglaConceptoPolizaDto = new ReglaConceptoPolizaDto();
                            reglaConceptoPolizaDto.setDocumento(documentoString);
                            reglaConceptoPolizaDto.setAplicaPara(aplicaPara);
                            // The condition is optional. It is stored as a JSON object but kept in
                            // the DTO as its string form, and it is parsed again on save.
                            if (plantillaJson.has("condicion")) {
                                reglaConceptoPolizaDto.setCondicion(plantillaJson.getJSONObject("condicion").toString());
                            }
                            // The plantilla is required, and getString throws if it is absent.
                            reglaConceptoPolizaDto.setPlantilla(plantillaJson.getString("plantilla"));
                            reglasConceptoPoliza.add(reglaConceptoPolizaDto);
                        }
                    }
                }
            }
        }

        // The table is filled once, after the whole object has been parsed. If a getJSONObject or
        // getString call above throws, this line is never reached and createComponent fails.
        reglasTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(reglasConceptoPoliza));

        // Two columns with no gap between them, the second filling and growing. Components added
        // without span, such as the checkboxes, each take only the first cell of their row.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]0[500,fill,grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones para Contabilidad"), "span, growx, wrap 15");
        panel.add(noImprimirFechaPolizas, "wrap");
        panel.add(noImprimirFechaMayor, "wrap");
        panel.add(noImprimirFechaAuxiliares, "wrap");
        panel.add(noImprimirFechaBalanza, "wrap");
        panel.add(noImprimirFechaResultados, "wrap");
        panel.add(noImprimirFechaBalance, "wrap");
        // wrap 20 leaves a wider gap before the rules heading.
        panel.add(noImprimirFechaBalanzaSat, "wrap 20");


        // A nested zero-inset panel keeps the three rule buttons side by side in one cell,
        // independent of the outer column sizes.
        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0"));
        // Each action is built with a reference to this panel, which gives it access to
        // package-level methods such as modificarReglaSeleccionada.
        buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarReglaMenuAction(this))));
        buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyRuleAction(this))));
        buttonsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteRuleAction(this))));

        panel.add(GuiUtils.createBoldLabel("Reglas para Autogeneración de Conceptos en Pólizas y Asientos"), "wrap 5");
        panel.add(buttonsPanel, "span, wrap 5");
        // The "h 200!" constraint fixes the table height at 200 px, so the rules list scrolls
        // instead of growing.
        panel.add(pane, "span, growx, h 200!, wrap 20");

        // Within this class, company settings are written only in guardarConfiguracion, so changes
        // to checkboxes or rows are not stored before it runs.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveRuleAction(this))));

        return panel;
    }

    /**
     * A fresh map is built on each call. Insertion order is kept, so tokens reach PolicyRuleDialog
     * in the order listed.
     */
    private LinkedHashMap<String, NamedDescription> getPlaceholdersCuentaPorCobrar() {
        LinkedHashMap<String, NamedDescription> linkedMap = new LinkedHashMap<>();
        // Each value is a NamedDescription of a label, a second string and false. For example,
        // ${MES} here carries Mes de la CxC and 10.
        linkedMap.put("${CONT_RFC}", new NamedDescription("RFC Cliente", "XAXX010101000", false));
        linkedMap.put("${CONT_NOMBRE}", new NamedDescription("Nombre Cliente", "Público en General", false));
        linkedMap.put("${AÑO}", new NamedDescription("Año de la CxC", "2020", false));
        linkedMap.put("${MES}", new NamedDescription("Mes de la CxC", "10", false));
        linkedMap.put("${MES_LETRA}", new NamedDescription("Mes de la CxC (letra)", "OCTUBRE", false));
        linkedMap.put("${DIA}", new NamedDescription("Día de la CxC", "10", false));
        linkedMap.put("${CONCEPTO}", new NamedDescription("Concepto de la CxC", "CFDI F45", false));
        linkedMap.put("${FOLIO}", new NamedDescription("Folio/Serie del CFDI", "F45", false));
        linkedMap.put("${UUID}", new NamedDescription("UUID del CFDI", "AAAAAAAA-7019-4A6F-BDDA-DE83E4B9E865", false));
        linkedMap.put("${TIPO_COMP}", new NamedDescription("Tipo de Comprobante", "ingreso", false));
        linkedMap.put("${COMENTARIOS}", new NamedDescription("Comentarios de la Cuenta", "Comentarios de ejemplo", false));
        return linkedMap;
    }

    /**
     * Same eleven tokens as the CxC map, in the same order, with supplier wording instead of
     * client wording.
     */
    private LinkedHashMap<String, NamedDescription> getPlaceholdersCuentaPorPagar() {
        LinkedHashMap<String, NamedDescription> linkedMap = new LinkedHashMap<>();
        linkedMap.put("${CONT_RFC}", new NamedDescription("RFC Proveedor", "AAA010101B01", false));
        linkedMap.put("${CONT_NOMBRE}", new NamedDescription("Nombre Proveedor", "Proveedor Ejemplo SA de CV", false));
        linkedMap.put("${AÑO}", new NamedDescription("Año de la CxP", "2020", false));
        linkedMap.put("${MES}", new NamedDescription("Mes de la CxP", "10", false));
        linkedMap.put("${MES_LETRA}", new NamedDescription("Mes de la CxP (letra)", "OCTUBRE", false));
        linkedMap.put("${DIA}", new NamedDescription("Día de la CxP", "10", false));
        linkedMap.put("${CONCEPTO}", new NamedDescription("Concepto de la CxP", "CFDI F45", false));
        linkedMap.put("${FOLIO}", new NamedDescription("Folio/Serie del CFDI", "F45", false));
        linkedMap.put("${UUID}", new NamedDescription("UUID del CFDI", "AAAAAAAA-7019-4A6F-BDDA-DE83E4B9E865", false));
        linkedMap.put("${TIPO_COMP}", new NamedDescription("Tipo de Comprobante", "ingreso", false));
        linkedMap.put("${COMENTARIOS}", new NamedDescription("Comentarios de la Cuenta", "Comentarios de ejemplo", false));
        return linkedMap;
    }

    /**
     * Thirteen tokens. Compared with the CxC map it adds ${TD}, ${CONT_CUENTA}, ${FORMA_PAGO},
     * ${NO_OPERACION} and ${CUENTA}, and it drops ${FOLIO}, ${UUID} and ${TIPO_COMP}.
     */
    private LinkedHashMap<String, NamedDescription> getPlaceholdersIngreso() {
        LinkedHashMap<String, NamedDescription> linkedMap = new LinkedHashMap<>();
        linkedMap.put("${TD}", new NamedDescription("Documento Origen", "CfdiEmitido", false));
        linkedMap.put("${CONT_RFC}", new NamedDescription("RFC Cliente", "XAXX010101000", false));
        linkedMap.put("${CONT_NOMBRE}", new NamedDescription("Nombre Cliente", "Público en General", false));
        linkedMap.put("${CONT_CUENTA}", new NamedDescription("Cuenta Cliente", "111111111111111111", false));
        linkedMap.put("${AÑO}", new NamedDescription("Año del Ingreso", "2020", false));
        linkedMap.put("${MES}", new NamedDescription("Mes del Ingreso", "10", false));
        linkedMap.put("${MES_LETRA}", new NamedDescription("Mes del Ingreso (letra)", "OCTUBRE", false));
        linkedMap.put("${DIA}", new NamedDescription("Día del Ingreso", "10", false));
        linkedMap.put("${CONCEPTO}", new NamedDescription("Concepto del Ingreso", "CFDI F45", false));
        linkedMap.put("${FORMA_PAGO}", new NamedDescription("Forma de Pago", "03", false));
        linkedMap.put("${NO_OPERACION}", new NamedDescription("No Operación", "34434", false));
        linkedMap.put("${CUENTA}", new NamedDescription("Cuenta Empresa", "222222222222222222", false));
        linkedMap.put("${COMENTARIOS}", new NamedDescription("Comentarios del Ingreso", "Comentarios de ejemplo", false));
        return linkedMap;
    }

    /**
     * Same thirteen tokens as the Ingreso map, in the same order. Only the NamedDescription texts
     * differ, for example ${TD} carries CfdiRecibido.
     */
    private LinkedHashMap<String, NamedDescription> getPlaceholdersEgreso() {
        LinkedHashMap<String, NamedDescription> linkedMap = new LinkedHashMap<>();
        linkedMap.put("${TD}", new NamedDescription("Documento Origen", "CfdiRecibido", false));
        linkedMap.put("${CONT_RFC}", new NamedDescription("RFC Beneficiario", "AAA010101B01", false));
        linkedMap.put("${CONT_NOMBRE}", new NamedDescription("Nombre Beneficiario", "Público en General", false));
        linkedMap.put("${CONT_CUENTA}", new NamedDescription("Cuenta Beneficiario", "111111111111111111", false));
        linkedMap.put("${AÑO}", new NamedDescription("Año del Egreso", "2020", false));
        linkedMap.put("${MES}", new NamedDescription("Mes del Egreso", "10", false));
        linkedMap.put("${MES_LETRA}", new NamedDescription("Mes del Egreso (letra)", "OCTUBRE", false));
        linkedMap.put("${DIA}", new NamedDescription("Día del Egreso", "10", false));
        linkedMap.put("${CONCEPTO}", new NamedDescription("Concepto del Egreso", "CFDI F45", false));
        linkedMap.put("${FORMA_PAGO}", new NamedDescription("Forma de Pago", "03", false));
        linkedMap.put("${NO_OPERACION}", new NamedDescription("No Operación", "34434", false));
        linkedMap.put("${CUENTA}", new NamedDescription("Cuenta Empresa", "222222222222222222", false));
        linkedMap.put("${COMENTARIOS}", new NamedDescription("Comentarios del Egreso", "Comentarios de ejemplo", false));
        return linkedMap;
    }

    /**
     * Seven tokens. ${FOLIO} also appears in the CxC and CxP maps, and the four date tokens appear
     * in every map, while ${ALIAS} and ${DESCRIPCION} appear only here.
     */
    private LinkedHashMap<String, NamedDescription> getPlaceholdersActivoFijo() {
        LinkedHashMap<String, NamedDescription> linkedMap = new LinkedHashMap<>();
        linkedMap.put("${FOLIO}", new NamedDescription("Folio ActivoFijo", "03443", false));
        linkedMap.put("${ALIAS}", new NamedDescription("Alias Activo Fijo", "Chevy C3", false));
        linkedMap.put("${DESCRIPCION}", new NamedDescription("Descripción Activo Fijo", "Vehículo de asistencia", false));
        linkedMap.put("${AÑO}", new NamedDescription("Año de Depreciación", "2020", false));
        linkedMap.put("${MES}", new NamedDescription("Mes de Depreciación", "10", false));
        linkedMap.put("${MES_LETRA}", new NamedDescription("Mes de Depreciación (letra)", "OCTUBRE", false));
        linkedMap.put("${DIA}", new NamedDescription("Día de Depreciación", "10", false));
        return linkedMap;
    }

    /**
     * The five agregarRegla methods differ only in documento string, token map and title. The
     * documento string must be one of the five names the load loop looks up, or a saved rule will
     * not be read back.
     */
    final void agregarReglaCuentaPorCobrar() {
        abrirDialogoNuevaRegla("Cuenta Por Cobrar", getPlaceholdersCuentaPorCobrar(), "Nueva Regla para CxC");
    }

    final void agregarReglaCuentaPorPagar() {
        abrirDialogoNuevaRegla("Cuenta Por Pagar", getPlaceholdersCuentaPorPagar(), "Nueva Regla para CxP");
    }

    final void agregarReglaIngreso() {
        abrirDialogoNuevaRegla("Ingreso", getPlaceholdersIngreso(), "Nueva Regla para Ingresos");
    }

    final void agregarReglaEgreso() {
        abrirDialogoNuevaRegla("Egreso", getPlaceholdersEgreso(), "Nueva Regla para Egresos");
    }

    final void agregarReglaActivoFijo() {
        abrirDialogoNuevaRegla("Activo Fijo", getPlaceholdersActivoFijo(), "Nueva Regla para Activos Fijos");
    }

    /**
     * A row is added only when loadDto returns true. The documento is fixed by the caller through
     * the DTO constructor, and the rest is filled by saveToDto.
     */
    private void abrirDialogoNuevaRegla(String documento, LinkedHashMap<String, NamedDescription> placeholders, String formTitle) {
        // A dialog is built on each call with the map it is given, so each documento type offers
        // only its own tokens.
        PolicyRuleDialog dialog = new PolicyRuleDialog(getBusinessContext(), placeholders);
        dialog.setFormTitle(formTitle);
        if (dialog.loadDto(null)) {
            ReglaConceptoPolizaDto regla = dialog.saveToDto(new ReglaConceptoPolizaDto(documento));
            // The inserted row is included in the next save, and its position in the table decides
            // its index within its group.
            reglasTable.getPojoModel().insertPojo(regla);
        }
    }

    /**
     * Expects a selected row, because the documento of the selection decides which placeholders
     * and title the dialog gets.
     */
    final void modificarReglaSeleccionada() {
        ReglaConceptoPolizaDto regla = reglasTable.getSelectedPojo();
        LinkedHashMap<String, NamedDescription> placeholdersMap;
        String formTitle;
        // Matching is by exact string, the same names used when rules are loaded and added. Any
        // documento other than the first four, including null, falls through to the Activo Fijo
        // branch.
        if ("Cuenta Por Cobrar".equals(regla.getDocumento())) {
            placeholdersMap = getPlaceholdersCuentaPorCobrar();
            formTitle = "Modificar Regla para CxC";
        } else if ("Cuenta Por Pagar".equals(regla.getDocumento())) {
            placeholdersMap = getPlaceholdersCuentaPorPagar();
            formTitle = "Modificar Regla para CxP";
        } else if ("Ingreso".equals(regla.getDocumento())) {
            placeholdersMap = getPlaceholdersIngreso();
            formTitle = "Modificar Regla para Ingresos";
        } else if ("Egreso".equals(regla.getDocumento())) {
            placeholdersMap = getPlaceholdersEgreso();
            formTitle = "Modificar Regla para Egresos";
        } else {
            placeholdersMap = getPlaceholdersActivoFijo();
            formTitle = "Modificar Regla para Activos Fijos";
        }
        // Same dialog setup as for a new rule, except that loadDto receives the existing DTO
        // instead of null.
        PolicyRuleDialog dialog = new PolicyRuleDialog(getBusinessContext(), placeholdersMap);
        dialog.setFormTitle(formTitle);
        if (dialog.loadDto(regla)) {
            // saveToDto writes into the same object shown in the table, and updatePojo then
            // refreshes that row.
            regla = dialog.saveToDto(regla);
            reglasTable.getPojoModel().updatePojo(regla);
        }
    }

    /**
     * The confirmation is asked before the selection is read, so it appears even when no row is
     * selected.
     */
    final void eliminarReglasSeleccionadas() {
        int wouldYouLikeToDeleteTheseProducts = JOptionPane.showConfirmDialog(getBusinessContext(),
                "¿Desea eliminar las reglas seleccionadas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which equals YES_OPTION (both 0).
        // Any other result, including closing the dialog, cancels the delete.
        if (wouldYouLikeToDeleteTheseProducts != JOptionPane.YES_OPTION) {
            return;
        }
        // Rows are removed one at a time from the model. The remaining rows keep their relative
        // order, which becomes their index order on the next save.
        for (ReglaConceptoPolizaDto reglaSeleccionada : reglasTable.getSelectedPojos()) {
            reglasTable.getPojoModel().deletePojo(reglaSeleccionada);
        }
    }

    // Groups the table rows by documento and aplicaPara; returns null when the table is empty.
    private JSONObject construirConfiguracionReglas() {
        // Indices restart at "0" for each documento and aplicaPara pair and follow the table row
        // order. After a delete the remaining rules are renumbered without gaps, which the loading
        // loop relies on.
        JSONObject reglasJson = null;
        if (reglasTable.getRowCount() > 0) {
            reglasJson = new JSONObject();
            // Rows are visited once in table order, and groups are created the first time a
            // documento or aplicaPara is met. For example, rows Ingreso/Póliza A, Egreso/Asiento
            // B, Ingreso/Póliza C give Ingreso.Póliza {0: A, 1: C} and Egreso.Asiento {0: B}. On
            // reload Ingreso is read before Egreso, so the table order becomes A, C, B.
            for (int i = 0; i < reglasTable.getRowCount(); i++) {
                ReglaConceptoPolizaDto reglaConceptoPolizaDto = reglasTable.getPojoModel().getPojo(i);
                if (!reglasJson.has(reglaConceptoPolizaDto.getDocumento())) {
                    reglasJson.put(reglaConceptoPolizaDto.getDocumento(), new JSONObject());
                }
                JSONObject documentoJson = reglasJson.getJSONObject(reglaConceptoPolizaDto.getDocumento());
                if (!documentoJson.has(reglaConceptoPolizaDto.getAplicaPara())) {
                    documentoJson.put(reglaConceptoPolizaDto.getAplicaPara(), new JSONObject());
                }
                JSONObject arrayJson = documentoJson.getJSONObject(reglaConceptoPolizaDto.getAplicaPara());
                JSONObject objetoJson = new JSONObject()
                        .put("plantilla", reglaConceptoPolizaDto.getPlantilla());
                if (reglaConceptoPolizaDto.getCondicion() != null) {
                    // The condition string is parsed back into a JSON object, so a string that is
                    // not a JSON object throws here.
                    objetoJson.put("condicion", new JSONObject(reglaConceptoPolizaDto.getCondicion()));
                }
                // The index is the group's current size. For example, the third rule in an
                // Ingreso/Póliza group is stored under "2".
                arrayJson.put(Integer.toString(arrayJson.length()), objetoJson);
            }
        }
        return reglasJson;
    }

    /**
     * Writes happen in a fixed order: the seven flags, then the rules object, then the message. If
     * building the rules object throws, for example on a condicion string that is not a JSON
     * object, the flags are already stored while the rules and the message are not.
     */
    final void guardarConfiguracion() {
        // These keys must match the ones read in createContentPanel.
        getCompanyService().setFlag("__156__", noImprimirFechaPolizas.isSelected());
        getCompanyService().setFlag("__155__", noImprimirFechaMayor.isSelected());
        getCompanyService().setFlag("__150__", noImprimirFechaAuxiliares.isSelected());
        getCompanyService().setFlag("__151__", noImprimirFechaBalanza.isSelected());
        getCompanyService().setFlag("__152__", noImprimirFechaResultados.isSelected());
        getCompanyService().setFlag("__153__", noImprimirFechaBalance.isSelected());
        getCompanyService().setFlag("__154__", noImprimirFechaBalanzaSat.isSelected());

        // When the table has no rows this stores null.
        getCompanyService().setJsonObject("__157__", construirConfiguracionReglas());

        // Shown only after both kinds of setting have been written without an exception.
        JOptionPane.showMessageDialog(getWindow(), "Las configuraciones se han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

};
