/*
 * Builds a tabbed Swing dialog of permission check boxes for one remote user. It loads the user's
 * stored comma-separated permission string into the boxes and, on confirm, writes the chosen keys
 * back through DataAccess. createContent calls one builder per tab; each builder creates its
 * boxes, registers them in the shared checkBoxes map under their permission keys, attaches a
 * listener to the tab's menu box and lays the boxes out. The license flags decide which tabs and
 * which boxes are built, and the update methods repeat those flags when they look boxes up by key.
 * The master box overrides the rest: it selects and disables every registered box, and on confirm
 * it replaces the whole list with ROL_TODO.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.DataAccess;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that edits one remote user's permission list. Each permission key maps to one check box
 * in checkBoxes. On confirm it saves either the selected keys or the single value "ROL_TODO".
 * License flags decide which boxes exist, so any lookup by key must use the same license condition
 * as the code that created that box.
 */
public class PermissionsDialog extends FormDialog {
    /**
     * Read only in onConfirm, which hands it the user's id and the list of chosen keys. Nothing in
     * this class reads permissions back from it; the stored string comes from remoteUser instead.
     */
    DataAccess          store;
    /**
     * Read three times: its name for the form title in the constructor, its permission string once
     * in createContent, and its id in onConfirm. Because the permission string is read only while
     * the content is built, a later change to it on this object does not change the boxes already
     * shown.
     */
    RemotoDto           remoteUser;
    /**
     * Its isPdv, isNomina and isContabilidad flags are read both while the tabs are built and
     * again on every menu click. A lookup by key succeeds only if a flag gives the same answer on
     * the click as it gave during the build. If a flag went from false to true in between,
     * checkBoxes.get would return null for a box that was never created.
     */
    LicenciaDto         license;
    /**
     * Maps each permission key to its check box; filled while createContent builds the tabs. If a
     * key is put twice, only the last box stays in the map. The earlier box would still be shown
     * but never read or saved.
     */
    Map<String, JCheckBox> checkBoxes = new HashMap<>();

    /**
     * Kept out of checkBoxes, so the loops in onAllPermissionsChanged and onConfirm never select,
     * disable or save it as a key. Its own selection alone decides whether ROL_TODO is written.
     */
    JCheckBox allPermissionsBox;
    /**
     * Not a child of any menu box, so no update method changes its enabled state. Only
     * onAllPermissionsChanged reaches it, through its entry in the map.
     */
    JCheckBox companiesPanelBox;
    /**
     * Filled in createContent in add order, so a tab's index shifts with the license flags. With
     * the PDV license the invoices tab is at index 2; without it, the same tab is at index 1.
     */
    JTabbedPane tabs;

    //companies tab
    JCheckBox companiesMenuBox;
    /**
     * Each box field is assigned inside the put call that registers it, so the field and the map
     * entry hold the same box. The fields are used for panel.add and for reading menu selections,
     * while the update methods reach the same boxes by key through the map.
     */
    JCheckBox clientsCatalogBox;
    JCheckBox agentsCatalogBox;
    JCheckBox bankAccountsCatalogBox;
    JCheckBox accountingAccountsCatalogBox;
    JCheckBox categoriesCatalogBox;
    JCheckBox attributesCatalogBox;
    JCheckBox attributeGroupsCatalogBox;
    JCheckBox productsCatalogBox;
    JCheckBox quotersCatalogBox;
    JCheckBox propertiesCatalogBox;
    JCheckBox charitiesCatalogBox;
    JCheckBox socialObjectsCatalogBox;
    JCheckBox rvoeCatalogBox;
    JCheckBox employeesCatalogBox;
    JCheckBox assimilatedCatalogBox;
    JCheckBox conceptsCatalogBox;
    JCheckBox holidaysCatalogBox;
    JCheckBox companySettingsBox;

    //pdv tab
    JCheckBox warehousesCatalogBox;
    /**
     * The PDV fields stay null unless pdvPanel ran, and createContent calls it only when
     * license.isPdv is true.
     */
    JCheckBox pdvMenuBox;
    JCheckBox tablesCatalogBox;
    JCheckBox serviceTypesCatalogBox;
    JCheckBox priceListsCatalogBox;
    JCheckBox inventoryMovementsBox;
    JCheckBox pendingDeliveryBox;
    JCheckBox stockBox;
    JCheckBox expiringProductsBox;
    JCheckBox cashCutsBox;
    JCheckBox serviceOrdersBox;
    JCheckBox salesTicketsBox;
    JCheckBox dispatchTicketsBox;
    JCheckBox soldProductsQueryBox;
    JCheckBox counterSalesBox;
    JCheckBox restaurantSalesBox;
    JCheckBox inventoryIntakeBox;
    JCheckBox preCutsBox;
    JCheckBox openDrawerBox;
    JCheckBox modifySalesBox;
    JCheckBox salesDiscountsBox;
    JCheckBox returnSalesBox;
    JCheckBox cancelSalesBox;
    JCheckBox reopenCashCutBox;
    JCheckBox holdSalesBox;
    JCheckBox cancelServiceOrdersBox;
    JCheckBox printTicketsBox;
    JCheckBox viewInternalCodeBox;
    JCheckBox viewStockBox;
    JCheckBox viewSalesBox;

    //invoices tab
    JCheckBox invoicesMenuBox;
    /**
     * receivedInvoicesBox stays null unless the PDV or accounting license is on. The other invoice
     * boxes are built together with the invoices tab, which createContent adds with no license
     * check.
     */
    JCheckBox payrollImportBox;
    JCheckBox quotesBox;
    JCheckBox issuedInvoicesBox;
    JCheckBox receivedInvoicesBox;
    JCheckBox cancelIssuedBox;

    //banking tab
    JCheckBox bankingMenuBox;
    /**
     * payablesBox, expensesBox, conciliateReceivedRepBox and bankMovementsBox stay null without
     * the accounting license. The other banking boxes are built whenever the banking tab is, and
     * createContent adds that tab with no license check.
     */
    JCheckBox receivablesBox;
    JCheckBox incomesBox;
    JCheckBox conciliateIssuedRepBox;
    JCheckBox payablesBox;
    JCheckBox expensesBox;
    JCheckBox conciliateReceivedRepBox;
    JCheckBox bankMovementsBox;
    JCheckBox monthLockBox;
    JCheckBox receivableAgingBox;

    //payroll tab
    JCheckBox payrollMenuBox;
    /**
     * The payroll fields are assigned only in payrollPanel, so they stay null unless
     * license.isNomina is true.
     */
    JCheckBox incidentsBox;
    JCheckBox fixedIncidentsBox;
    JCheckBox attendanceBox;
    JCheckBox overtimeBox;
    JCheckBox subcontractingBox;
    JCheckBox salaryChangesBox;
    JCheckBox vacationsBox;
    JCheckBox loansBox;
    JCheckBox savingsFundBox;
    JCheckBox savingsBoxBox;
    JCheckBox payrollCalcBox;
    JCheckBox settlementCalcBox;
    JCheckBox severanceCalcBox;
    JCheckBox annualCalcBox;
    JCheckBox batchImportBox;
    JCheckBox sutImportBox;
    JCheckBox perceptionsQueryBox;
    JCheckBox deductionsQueryBox;
    JCheckBox cfdiDuplicatesBox;

    //accounting tab
    JCheckBox accountingMenuBox;
    /**
     * The accounting fields are assigned only in accountingPanel, so they stay null unless
     * license.isContabilidad is true.
     */
    JCheckBox entriesBox;
    JCheckBox entryMovementsBox;
    JCheckBox assetDepreciationBox;
    JCheckBox yearCloseBox;
    JCheckBox electronicAccountingBox;
    JCheckBox fiscalCertificateBox;
    JCheckBox complianceOpinionBox;

    //taxes tab
    JCheckBox taxesMenuBox;
    /**
     * taxesMenuBox and payrollTaxBox exist whenever the taxes tab is built. The twelve calculation
     * boxes from businessActivityBox to annualDeterminationBox need isContabilidad, and
     * annualSalaryDeclarationBox needs isNomina.
     */
    JCheckBox payrollTaxBox;
    JCheckBox businessActivityBox;
    JCheckBox professionalServicesBox;
    JCheckBox leasingBox;
    JCheckBox fiscalIncorporationBox;
    JCheckBox simplifiedTrustBox;
    JCheckBox corporateCoefficientBox;
    JCheckBox corporateCashFlowBox;
    JCheckBox vatBox;
    JCheckBox iepsBox;
    JCheckBox ishBox;
    JCheckBox diotBox;
    JCheckBox annualDeterminationBox;
    JCheckBox annualSalaryDeclarationBox;

    //reports tab
    JCheckBox reportsMenuBox;
    /**
     * The report boxes fall into license groups. Two have no license check, the graph and ledger
     * reports need accounting, the sales and inventory reports need PDV, and the payroll reports
     * need payroll.
     */
    JCheckBox exportIssuedReceivedBox;
    JCheckBox salesSummaryBox;
    JCheckBox graphIssuedBox;
    JCheckBox graphReceivedBox;
    JCheckBox salesReportBox;
    JCheckBox productsReportBox;
    JCheckBox inventoryInOutBox;
    JCheckBox inventoryCostBox;
    JCheckBox salesProfitBox;
    JCheckBox payrollRayaBox;
    JCheckBox attendanceListBox;
    JCheckBox vacationsReportBox;
    JCheckBox salariesReportBox;
    JCheckBox bankMovementsReportBox;
    JCheckBox generalLedgerBox;
    JCheckBox auxAccountsBox;
    JCheckBox trialBalanceBox;
    JCheckBox trialBalanceAccumulatedBox;
    JCheckBox incomeStatementBox;
    JCheckBox balanceSheetBox;
    JCheckBox satTrialBalanceBox;

    //global tab
    JCheckBox globalMenuBox;
    /**
     * The global boxes are built whenever the global tab is, except the vacation-table,
     * payroll-concept and payroll-period boxes, which need the payroll license, and
     * auditRecordsBox, which needs the PDV or accounting license.
     */
    JCheckBox isrWithholdingBox;
    JCheckBox isrProvisionsBox;
    JCheckBox isrAnnualBox;
    JCheckBox employmentSubsidyBox;
    JCheckBox minimumWageBox;
    JCheckBox umaUmiBox;
    JCheckBox globalHolidaysBox;
    JCheckBox exchangeRatesBox;
    JCheckBox inpcBox;
    JCheckBox article69BBox;
    JCheckBox fiscalLegendsBox;
    JCheckBox addendasBox;
    JCheckBox vacationTablesBox;
    JCheckBox payrollConceptsBox;
    JCheckBox payrollPeriodsBox;
    JCheckBox pdfTemplatesBox;
    JCheckBox remoteUsersBox;
    JCheckBox currenciesBox;
    JCheckBox mailAccountsBox;
    JCheckBox importLogBox;
    JCheckBox auditRecordsBox;
    JCheckBox massImportCfdiBox;
    JCheckBox massExportCfdiBox;
    JCheckBox globalSettingsBox;

    //sat tab
    JCheckBox satMenuBox;

    /**
     * remoteUser must be non-null, because its name is read here and its id and permission string
     * are read later. license must be non-null before createContent runs, since every panel
     * builder reads it.
     */
    public PermissionsDialog(Window owner, DataAccess store, RemotoDto remoteUser, LicenciaDto license) {
        // Java requires the superclass constructor to run first, so the three fields below are
        // assigned only after it returns.
        super(owner);
        this.store = store;
        this.remoteUser = remoteUser;
        this.license = license;
        // Sets a fixed window title, while the form title on the next line names the user whose
        // permissions are being edited.
        setTitle("Permisos");
        // If getNombre returns null, string concatenation yields the text null instead of
        // throwing. A null remoteUser, by contrast, throws a NullPointerException here, before any
        // content is built.
        setFormTitle("Permisos para: " + remoteUser.getNombre());
        setFormDescription("Asignación de permisos");
    }

    /**
     * Works in three phases: build every box and register it in the map, lay out and wire the
     * listeners, then copy the stored selection onto the boxes. The last phase depends on the
     * first, because it finds boxes only through the map.
     */
    @Override
    protected JComponent createContent() {
        // The master box is created here and wired only after the tabs exist. The update methods
        // and onAllPermissionsChanged read its selection, so it must exist before any of them can
        // run.
        allPermissionsBox = GuiUtils.createCheckBox("Todos los permisos");
        // This box sits outside the tabs but is keyed in the same map. That way the master box
        // toggles it and onConfirm saves it like any other permission.
        checkBoxes.put("ROL_CREAR_EDITAR_ELIMINAR_EMPRESA", companiesPanelBox = GuiUtils.createCheckBox("Habilitar panel de empresas"));
        // One tabbed pane holds a panel per module. The master box and the companies-panel box sit
        // above it, outside any tab.
        tabs = new JTabbedPane();
        // Each panel builder registers its boxes in checkBoxes while it builds the tab. All
        // builders must run before the master box is applied below. Tabs left out by the license
        // checks never put their keys into the map.
        tabs.addTab("Empresas", companiesPanel());
        // When pdvPanel is skipped, every PDV field stays null and none of its keys enters the
        // map, so stored PDV permissions find no box when they are loaded below.
        if (license.isPdv()) tabs.addTab("Punto de Venta", pdvPanel());
        // The invoices, banking, reports, global and SAT tabs are added whatever the license,
        // although some of the boxes inside them depend on the flags.
        tabs.addTab("Comprobantes", invoicesPanel());
        tabs.addTab("Bancos", bankingPanel());
        // The payroll boxes and their keys exist only when isNomina is true, because this is the
        // sole call to payrollPanel.
        if (license.isNomina()) tabs.addTab("Nomina", payrollPanel());
        // The accounting boxes and their keys exist only when isContabilidad is true, because this
        // is the sole call to accountingPanel.
        if (license.isContabilidad()) tabs.addTab("Contabilidad", accountingPanel());
        // With the PDV license alone, neither flag is set and the taxes tab is left out. With
        // either payroll or accounting the tab is built, and taxesPanel then picks its boxes flag
        // by flag.
        if (license.isNomina() || license.isContabilidad()) tabs.addTab("Impuestos", taxesPanel());
        tabs.addTab("Reportes", reportsPanel());
        tabs.addTab("Global", globalPanel());
        // The SAT tab is added last and holds a single menu box with no children.
        tabs.addTab("SAT", satPanel());
        // One fixed 700-pixel column. The row gaps are 2, 2 and 15 pixels, which leaves the wide
        // gap above the accept/cancel buttons.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[700!]", "[]2[]2[]15[]"));
        // Each wrap ends a row, so the master box, the companies-panel box, the tabs and the
        // buttons take the four rows that the row constraint spaces out.
        panel.add(allPermissionsBox, "wrap");
        panel.add(companiesPanelBox, "wrap");
        // grow lets the tabbed pane fill the fixed column width instead of shrinking to its
        // preferred size.
        panel.add(tabs, "grow, wrap");
        // The button row is the fourth row, centred within the fixed-width column.
        panel.add(createAcceptCancelPanel(), "align center");

        // Action events come only from user clicks, not from setSelected.
        allPermissionsBox.addActionListener(e -> onAllPermissionsChanged());
        // Only an exact "ROL_TODO" value checks the master box. A list that holds ROL_TODO next to
        // other entries is read as individual permissions, and ROL_TODO itself matches no box.
        // Calling equals on the literal keeps this comparison from throwing when the permission
        // string is null.
        allPermissionsBox.setSelected("ROL_TODO".equals(remoteUser.getPermiso()));
        // JCheckBox.setSelected does not fire an ActionEvent, so the listener added above does not
        // run for the line before. This explicit call applies the initial selected and enabled
        // state to every registered box.
        onAllPermissionsChanged();

        // Example: with the string ROL_TODO,ROL_MOSTRAR_MENU_SAT the master box stays clear, so
        // this branch runs and the SAT menu box ends up checked. A later confirm then writes only
        // ROL_MOSTRAR_MENU_SAT. With exactly ROL_TODO the branch is skipped, and every box stays
        // checked and disabled from the call above.
        if (!allPermissionsBox.isSelected()) {
            // Starts from all cleared, so only permissions found in the stored string end up
            // checked.
            for (JCheckBox checkBox : checkBoxes.values()) checkBox.setSelected(false);
            // The stored string is split once by the helper, and the loop below matches each
            // resulting entry against the keys that the builders registered.
            List<String> existingPermissions = CollectionUtils.stringCommaToStringList(remoteUser.getPermiso());
            // Entries are trimmed, so "ROL_A, ROL_B" matches both keys. Entries with no box in
            // this dialog are skipped. A duplicate entry just selects the same box again.
            for (String permission : existingPermissions)
                if (checkBoxes.containsKey(StringUtils.trimToEmpty(permission)))
                    checkBoxes.get(StringUtils.trimToEmpty(permission)).setSelected(true);
        }
        // By this point every listener is attached, and each box holds either its stored selection
        // or the master box's override.
        return panel;
    }

    /**
     * Built whatever the license. Inside it, license branches decide which catalog boxes exist,
     * and both the adds below and updateCompaniesEnabled must follow the same branches.
     */
    private JPanel companiesPanel() {
        // The menu box is itself registered under a key, so whether the menu is allowed is saved
        // like any other permission. updateCompaniesEnabled changes only the children, never this
        // box.
        checkBoxes.put("ROL_MOSTRAR_MENU_EMPRESA", companiesMenuBox = GuiUtils.createCheckBox("Habilitar Menu Empresas"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_PERSONA", clientsCatalogBox = GuiUtils.createCheckBox("Catálogo de Clientes/Proveedores"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_AGENTEVENTAS", agentsCatalogBox = GuiUtils.createCheckBox("Catálogo de Agentes de Ventas"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_CUENTABANCARIA", bankAccountsCatalogBox = GuiUtils.createCheckBox("Catálogo de Cuentas Bancarias"));
        // Created only with the accounting license. The field stays null otherwise, so the add
        // below and updateCompaniesEnabled test the same flag.
        if (license.isContabilidad())
            checkBoxes.put("ROL_MOSTRAR_EMPRESA_CUENTACONTABLE", accountingAccountsCatalogBox = GuiUtils.createCheckBox("Catálogo de Cuentas Contables"));
        // These three exist only with the PDV license. Their add calls and enable calls are
        // guarded the same way.
        if (license.isPdv()) {
            checkBoxes.put("ROL_MOSTRAR_EMPRESA_CATEGORIA", categoriesCatalogBox = GuiUtils.createCheckBox("Catálogo de Categorias"));
            checkBoxes.put("ROL_MOSTRAR_EMPRESA_ATRIBUTO", attributesCatalogBox = GuiUtils.createCheckBox("Catálogo de Atributos"));
            checkBoxes.put("ROL_MOSTRAR_EMPRESA_GRUPOATRIBUTO", attributeGroupsCatalogBox = GuiUtils.createCheckBox("Catálogo de Grupos de Atributos"));
        }
        // The boxes from here to the end of the registration block are created whatever the
        // license, so their lookups in updateCompaniesEnabled need no checks.
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_PRODUCTO", productsCatalogBox = GuiUtils.createCheckBox("Catálogo de Productos y Servicios"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_COTIZADOR", quotersCatalogBox = GuiUtils.createCheckBox("Catálogo de Cotizadores"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_INMUEBLE", propertiesCatalogBox = GuiUtils.createCheckBox("Catálogo de Inmuebles"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_DONATARIA", charitiesCatalogBox = GuiUtils.createCheckBox("Catálogo de Donatarias Autorizadas"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_DONATARIAOBJETOSOCIAL", socialObjectsCatalogBox = GuiUtils.createCheckBox("Catálogo de Objetos Sociales"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_RVOE", rvoeCatalogBox = GuiUtils.createCheckBox("Catálogo de Claves RVOE"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_EMPLEADO", employeesCatalogBox = GuiUtils.createCheckBox("Catálogo de Empleados"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_ASIMILADOS", assimilatedCatalogBox = GuiUtils.createCheckBox("Catálogo de Asimilados a Salarios"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_CONCEPTO", conceptsCatalogBox = GuiUtils.createCheckBox("Catálogo de Conceptos"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_DIAFESTIVO", holidaysCatalogBox = GuiUtils.createCheckBox("Catálogo de Dias Festivos"));
        checkBoxes.put("ROL_MOSTRAR_EMPRESA_CONFIGURACIONES", companySettingsBox = GuiUtils.createCheckBox("Configuraciones"));
        // Runs only when the user clicks the menu box. When the dialog opens, the children's
        // enabled state is not derived from the menu box.
        companiesMenuBox.addActionListener(e -> updateCompaniesEnabled());

        // One column, with every child indented 30 pixels under the menu box.
        var panel = new JPanel(new MigLayout("insets 5"));
        // The add order sets the screen order from top to bottom. It is independent of the order
        // the keys were put into the map, which onConfirm does not use anyway.
        panel.add(companiesMenuBox, "wrap");
        panel.add(clientsCatalogBox, "gapleft 30, wrap");
        panel.add(agentsCatalogBox, "gapleft 30, wrap");
        panel.add(bankAccountsCatalogBox, "gapleft 30, wrap");
        if (license.isContabilidad()) panel.add(accountingAccountsCatalogBox, "gapleft 30, wrap");
        if (license.isPdv()) {
            panel.add(categoriesCatalogBox, "gapleft 30, wrap");
            panel.add(attributesCatalogBox, "gapleft 30, wrap");
            panel.add(attributeGroupsCatalogBox, "gapleft 30, wrap");
        }
        panel.add(productsCatalogBox, "gapleft 30, wrap");
        panel.add(quotersCatalogBox, "gapleft 30, wrap");
        panel.add(propertiesCatalogBox, "gapleft 30, wrap");
        panel.add(charitiesCatalogBox, "gapleft 30, wrap");
        panel.add(socialObjectsCatalogBox, "gapleft 30, wrap");
        panel.add(rvoeCatalogBox, "gapleft 30, wrap");
        // From here on, rows wrap with a zero gap, so the last five boxes sit closer together than
        // the rows above.
        panel.add(employeesCatalogBox, "gapleft 30, wrap 0");
        panel.add(assimilatedCatalogBox, "gapleft 30, wrap 0");
        panel.add(conceptsCatalogBox, "gapleft 30, wrap 0");
        panel.add(holidaysCatalogBox, "gapleft 30, wrap 0");
        panel.add(companySettingsBox, "gapleft 30, wrap 0");
        return panel;
    }

    /**
     * Child boxes are enabled only when the menu box is checked and "all permissions" is not.
     * Disabling leaves a child's selection as it is, so onConfirm still saves a checked but
     * disabled child. Each license check here must match the one in companiesPanel. Otherwise
     * checkBoxes.get returns null for a box that was never created, and setEnabled throws.
     */
    private void updateCompaniesEnabled() {
        // Example: with the menu checked and the master clear, this gives true and true, which is
        // true, so the children become editable. With the menu cleared, or the master checked, it
        // gives false.
        var enabled = companiesMenuBox.isSelected() && !allPermissionsBox.isSelected();
        // Lookups go by literal key. Each string must be identical to the one used in
        // companiesPanel; otherwise get returns null and setEnabled throws.
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_PERSONA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_AGENTEVENTAS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_CUENTABANCARIA").setEnabled(enabled);
        if (license.isContabilidad()) checkBoxes.get("ROL_MOSTRAR_EMPRESA_CUENTACONTABLE").setEnabled(enabled);
        if (license.isPdv()) {
            checkBoxes.get("ROL_MOSTRAR_EMPRESA_CATEGORIA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_EMPRESA_ATRIBUTO").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_EMPRESA_GRUPOATRIBUTO").setEnabled(enabled);
        }
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_PRODUCTO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_COTIZADOR").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_INMUEBLE").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_DONATARIA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_DONATARIAOBJETOSOCIAL").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_RVOE").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_EMPLEADO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_ASIMILADOS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_CONCEPTO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_DIAFESTIVO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_EMPRESA_CONFIGURACIONES").setEnabled(enabled);
    }

    /**
     * Called only when the PDV license is on. Every key in this method is registered without any
     * inner license check, so updatePdvEnabled can look each one up directly.
     */
    private JPanel pdvPanel() {
        // As in the other tabs, the menu box has its own saved key and is never disabled by its
        // own update method.
        checkBoxes.put("ROL_MOSTRAR_MENU_PDV", pdvMenuBox = GuiUtils.createCheckBox("Habilitar Menu PDV"));
        checkBoxes.put("ROL_MOSTRAR_PDV_ALMACEN", warehousesCatalogBox = GuiUtils.createCheckBox("Catálogo de Almacenes"));
        checkBoxes.put("ROL_MOSTRAR_PDV_PISOS_MESAS", tablesCatalogBox = GuiUtils.createCheckBox("Catálogo de Pisos y Mesas"));
        checkBoxes.put("ROL_MOSTRAR_PDV_TIPO_ORDENES", serviceTypesCatalogBox = GuiUtils.createCheckBox("Catálogo de Tipos de Servicios"));
        checkBoxes.put("ROL_MOSTRAR_PDV_LISTA_PRECIO", priceListsCatalogBox = GuiUtils.createCheckBox("Listas de Precios"));
        checkBoxes.put("ROL_MOSTRAR_PDV_MOVIMIENTOS", inventoryMovementsBox = GuiUtils.createCheckBox("Movimientos de Inventario"));
        checkBoxes.put("ROL_MOSTRAR_PDV_EXISTENCIAS", stockBox = GuiUtils.createCheckBox("Existencia de Productos"));
        checkBoxes.put("ROL_MOSTRAR_PDV_POR_CADUCAR", expiringProductsBox = GuiUtils.createCheckBox("Productos por Caducar"));
        checkBoxes.put("ROL_MOSTRAR_PDV_MOVIMIENTOS_VIRTUALES", pendingDeliveryBox = GuiUtils.createCheckBox("Producto Vendido por Entregar"));
        checkBoxes.put("ROL_MOSTRAR_PDV_LISTADO_CORTES", cashCutsBox = GuiUtils.createCheckBox("Cortes de Caja"));
        checkBoxes.put("ROL_MOSTRAR_PDV_LISTADO_ORDENES", serviceOrdersBox = GuiUtils.createCheckBox("Órdenes de Servicio"));
        checkBoxes.put("ROL_MOSTRAR_PDV_LISTADO_VENTAS", salesTicketsBox = GuiUtils.createCheckBox("Tickets de Ventas"));
        checkBoxes.put("ROL_MOSTRAR_PDV_LISTADO_REMISIONES", dispatchTicketsBox = GuiUtils.createCheckBox("Tickets de Remisiones"));
        checkBoxes.put("ROL_MOSTRAR_PDV_PRODUCTOS_VENDIDOS_CONSULTA", soldProductsQueryBox = GuiUtils.createCheckBox("Productos Vendidos (Consulta)"));
        checkBoxes.put("ROL_MOSTRAR_PDV_VENTAS_MOSTRADOR", counterSalesBox = GuiUtils.createCheckBox("Realizar Ventas de Mostrador"));
        checkBoxes.put("ROL_MOSTRAR_PDV_VENTAS_RESTAURANTE", restaurantSalesBox = GuiUtils.createCheckBox("Realizar Ventas para Restaurante"));
        // Keys in this tab use more than one prefix. Each key is stored exactly as written, and
        // matching on load is exact after trimming, so a misspelled key leaves its box unchecked
        // when the dialog opens.
        checkBoxes.put("PDV_PERMISO_REALIZAR_INGRESO_INVENTARIO", inventoryIntakeBox = GuiUtils.createCheckBox("Realizar Ingresos al Inventario desde Ventas"));
        checkBoxes.put("ROL_PDV_ESPECIAL_REALIZAR_PRECORTES", preCutsBox = GuiUtils.createCheckBox("Realizar PreCortes"));
        checkBoxes.put("ROL_PDV_ESPECIAL_ABRIR_CAJON_DINERO", openDrawerBox = GuiUtils.createCheckBox("Abrir Cajón de Dinero sin Hacer una Venta"));
        checkBoxes.put("PDV_PERMISO_MODIFICAR_PRODUCTOS", modifySalesBox = GuiUtils.createCheckBox("Modificar Productos en una Venta"));
        checkBoxes.put("PDV_PERMISO_REALIZAR_DESCUENTOS", salesDiscountsBox = GuiUtils.createCheckBox("Realizar Descuentos en una Venta"));
        checkBoxes.put("ROL_PDV_ESPECIAL_DEVOLVER_VENTAS", returnSalesBox = GuiUtils.createCheckBox("Devolver Ventas"));
        checkBoxes.put("ROL_PDV_ESPECIAL_CANCELAR_VENTAS", cancelSalesBox = GuiUtils.createCheckBox("Cancelar Ventas"));
        checkBoxes.put("ROL_PDV_ESPECIAL_REABRIR_CORTE_CAJA", reopenCashCutBox = GuiUtils.createCheckBox("Reabrir Cortes de Caja"));
        checkBoxes.put("ROL_PDV_ESPECIAL_PONER_VENTAS_EN_ESPERA", holdSalesBox = GuiUtils.createCheckBox("Poner Ventas en Espera"));
        checkBoxes.put("ROL_PDV_ESPECIAL_CANCELAR_ORDENES_DE_SERVICIO_TERMINADAS", cancelServiceOrdersBox = GuiUtils.createCheckBox("Cancelar Ordenes de Servicio Terminadas"));
        checkBoxes.put("ROL_PDV_ESPECIAL_IMPRIMIR_TICKETS_EN_PROCESO", printTicketsBox = GuiUtils.createCheckBox("Imprimir Tickets en Proceso"));
        checkBoxes.put("PDV_PERMISO_VER_CODIGO_INTERNO", viewInternalCodeBox = GuiUtils.createCheckBox("Ver Código Interno en Ventas de Mostrador"));
        checkBoxes.put("PDV_PERMISO_VER_EXISTENCIA_PRODUCTOS", viewStockBox = GuiUtils.createCheckBox("Ver Existencia en Ventas de Mostrador"));
        checkBoxes.put("PDV_PERMISO_VER_VENTAS_REALIZADAS", viewSalesBox = GuiUtils.createCheckBox("Ver Ventas Realizadas en Ventas de Mostrador"));
        // The listener runs only on a user click. One menu box governs both columns, the catalog
        // boxes on the left and the special permissions on the right.
        pdvMenuBox.addActionListener(e -> updatePdvEnabled());

        // Three columns: the menu column, a vertical separator, and the special-permissions
        // column.
        var panel = new JPanel(new MigLayout("insets 5", "[]10[]10[]"));
        // This is the first cell of the first row; the separator and the label complete that row.
        panel.add(pdvMenuBox);
        // The separator spans every row. In each later row the first box lands in the left column
        // and the second box skips past the separator into the right one.
        panel.add(new JSeparator(SwingConstants.VERTICAL), "spany, growy");
        // The label is the right-hand heading, and its wrap starts the paired rows that follow.
        panel.add(GuiUtils.createSimpleLabel("Permisos Especiales"), "wrap 0");

        // Each row pairs a left-hand box with a special permission on the right. Only the
        // right-hand add ends the row, and it wraps with no extra gap.
        panel.add(warehousesCatalogBox, "gapleft 30");
        panel.add(inventoryIntakeBox, "gapleft 30, wrap 0");
        panel.add(tablesCatalogBox, "gapleft 30");
        panel.add(preCutsBox, "gapleft 30, wrap 0");
        panel.add(serviceTypesCatalogBox, "gapleft 30");
        panel.add(openDrawerBox, "gapleft 30, wrap 0");
        panel.add(priceListsCatalogBox, "gapleft 30");
        panel.add(modifySalesBox, "gapleft 30, wrap 0");
        panel.add(inventoryMovementsBox, "gapleft 30");
        panel.add(salesDiscountsBox, "gapleft 30, wrap 0");
        panel.add(pendingDeliveryBox, "gapleft 30");
        panel.add(returnSalesBox, "gapleft 30, wrap 0");
        panel.add(stockBox, "gapleft 30");
        panel.add(cancelSalesBox, "gapleft 30, wrap 0");
        panel.add(expiringProductsBox, "gapleft 30");
        panel.add(reopenCashCutBox, "gapleft 30, wrap 0");
        panel.add(cashCutsBox, "gapleft 30");
        panel.add(holdSalesBox, "gapleft 30, wrap 0");
        panel.add(serviceOrdersBox, "gapleft 30");
        panel.add(cancelServiceOrdersBox, "gapleft 30, wrap 0");
        panel.add(serviceOrdersBox, "gapleft 30");
        panel.add(printTicketsBox, "gapleft 30, wrap 0");
        panel.add(salesTicketsBox, "gapleft 30");
        panel.add(viewInternalCodeBox, "gapleft 30, wrap 0");
        panel.add(dispatchTicketsBox, "gapleft 30");
        panel.add(viewStockBox, "gapleft 30, wrap 0");
        panel.add(soldProductsQueryBox, "gapleft 30");
        panel.add(viewSalesBox, "gapleft 30, wrap 0");
        // The last two boxes have no right-hand partner, so each one ends its own row.
        panel.add(counterSalesBox, "gapleft 30, wrap");
        panel.add(restaurantSalesBox, "gapleft 30, wrap");
        return panel;
    }

    /**
     * Same rule as the companies tab. No license checks are needed, because the PDV tab and its
     * listener exist only when pdvPanel was built.
     */
    private void updatePdvEnabled() {
        // This covers the left-hand catalog boxes and the right-hand special permissions alike,
        // since both columns hang under the one PDV menu box.
        var enabled = pdvMenuBox.isSelected() && !allPermissionsBox.isSelected();
        // Each key must match pdvPanel exactly. Because this tab exists only with the PDV license,
        // a mismatch here, not a license flag, is what would make get return null.
        checkBoxes.get("ROL_MOSTRAR_PDV_ALMACEN").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_PISOS_MESAS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_TIPO_ORDENES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_LISTA_PRECIO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_MOVIMIENTOS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_MOVIMIENTOS_VIRTUALES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_EXISTENCIAS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_POR_CADUCAR").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_LISTADO_CORTES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_LISTADO_ORDENES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_LISTADO_VENTAS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_LISTADO_REMISIONES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_PRODUCTOS_VENDIDOS_CONSULTA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_VENTAS_MOSTRADOR").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_PDV_VENTAS_RESTAURANTE").setEnabled(enabled);
        checkBoxes.get("PDV_PERMISO_REALIZAR_INGRESO_INVENTARIO").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_REALIZAR_PRECORTES").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_ABRIR_CAJON_DINERO").setEnabled(enabled);
        checkBoxes.get("PDV_PERMISO_MODIFICAR_PRODUCTOS").setEnabled(enabled);
        checkBoxes.get("PDV_PERMISO_REALIZAR_DESCUENTOS").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_DEVOLVER_VENTAS").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_CANCELAR_VENTAS").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_REABRIR_CORTE_CAJA").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_PONER_VENTAS_EN_ESPERA").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_CANCELAR_ORDENES_DE_SERVICIO_TERMINADAS").setEnabled(enabled);
        checkBoxes.get("ROL_PDV_ESPECIAL_IMPRIMIR_TICKETS_EN_PROCESO").setEnabled(enabled);
        checkBoxes.get("PDV_PERMISO_VER_CODIGO_INTERNO").setEnabled(enabled);
        checkBoxes.get("PDV_PERMISO_VER_EXISTENCIA_PRODUCTOS").setEnabled(enabled);
        checkBoxes.get("PDV_PERMISO_VER_VENTAS_REALIZADAS").setEnabled(enabled);
    }

    /**
     * Built whatever the license. Only the received-invoices box depends on a flag, and that flag
     * is the PDV or accounting one.
     */
    private JPanel invoicesPanel() {
        checkBoxes.put("ROL_MOSTRAR_MENU_COMPROBANTES", invoicesMenuBox = GuiUtils.createCheckBox("Habilitar Menu Comprobantes"));
        checkBoxes.put("ROL_MOSTRAR_COMPROBANTES_IMPORTACIONCFDINOMINAS", payrollImportBox = GuiUtils.createCheckBox("Crear CFDI de Nóminas (Importación)"));
        checkBoxes.put("ROL_MOSTRAR_COMPROBANTES_COTIZACION", quotesBox = GuiUtils.createCheckBox("Cotizaciones"));
        checkBoxes.put("ROL_MOSTRAR_COMPROBANTES_EMISION", issuedInvoicesBox = GuiUtils.createCheckBox("Comprobantes Emitidos"));
        // The received-invoices box exists only with the PDV or accounting license. Its add call
        // and updateInvoicesEnabled repeat this exact condition.
        if (license.isPdv() || license.isContabilidad())
            checkBoxes.put("ROL_MOSTRAR_COMPROBANTES_RECEPCION", receivedInvoicesBox = GuiUtils.createCheckBox("Comprobantes Recibidos"));
        checkBoxes.put("ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS", cancelIssuedBox = GuiUtils.createCheckBox("Poder Cancelar CFDIs Emitidos"));
        // The listener is attached after every invoice box exists, and it fires only on user
        // clicks.
        invoicesMenuBox.addActionListener(e -> updateInvoicesEnabled());

        // Same three-column layout as the PDV tab: menu column, spanning separator, then special
        // permissions.
        var panel = new JPanel(new MigLayout("insets 5", "[]10[]10[]"));
        // The menu box starts the first row, followed by the separator and the special-permissions
        // label.
        panel.add(invoicesMenuBox);
        panel.add(new JSeparator(SwingConstants.VERTICAL), "spany, growy");
        panel.add(GuiUtils.createSimpleLabel("Permisos Especiales"), "wrap 0");
        // Only the first row pairs two boxes; the rows after it use the left column alone.
        panel.add(payrollImportBox, "gapleft 30");
        panel.add(cancelIssuedBox, "gapleft 30, wrap 0");
        // From here on, the rows hold a single box and wrap with the default gap.
        panel.add(quotesBox, "gapleft 30, wrap");
        panel.add(issuedInvoicesBox, "gapleft 30, wrap");
        if (license.isPdv() || license.isContabilidad())
            panel.add(receivedInvoicesBox, "gapleft 30, wrap 0");
        return panel;
    }

    /**
     * Enabled only when the invoices menu is checked and "all permissions" is not. The license
     * check must match invoicesPanel.
     */
    private void updateInvoicesEnabled() {
        // Example: with the invoices menu checked and the master clear, the result is true; the
        // received-invoices lookup is then reached only under the same license pair that created
        // it.
        var enabled = invoicesMenuBox.isSelected() && !allPermissionsBox.isSelected();
        checkBoxes.get("ROL_MOSTRAR_COMPROBANTES_IMPORTACIONCFDINOMINAS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_COMPROBANTES_COTIZACION").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_COMPROBANTES_EMISION").setEnabled(enabled);
        if (license.isPdv() || license.isContabilidad())
            checkBoxes.get("ROL_MOSTRAR_COMPROBANTES_RECEPCION").setEnabled(enabled);
        checkBoxes.get("ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS").setEnabled(enabled);
    }


    /**
     * Built whatever the license. Only the payables, expenses, received-REP and bank-movement
     * boxes depend on the accounting flag.
     */
    private JPanel bankingPanel() {
        checkBoxes.put("ROL_MOSTRAR_MENU_BANCOS", bankingMenuBox = GuiUtils.createCheckBox("Habilitar Menu Bancos"));
        checkBoxes.put("ROL_MOSTRAR_BANCOS_CUENTAPORCOBRAR", receivablesBox = GuiUtils.createCheckBox("Cuentas por Cobrar"));
        checkBoxes.put("ROL_MOSTRAR_BANCOS_COBROREALIZADO", incomesBox = GuiUtils.createCheckBox("Ingresos Realizados (cobros, devoluciones, etc)"));
        checkBoxes.put("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGOEMITIDOS", conciliateIssuedRepBox = GuiUtils.createCheckBox("Conciliar REP's Emitidos"));

        // These four boxes require the accounting license. The add calls and updateBankingEnabled
        // use the same check, since the fields stay null without it.
        if (license.isContabilidad()) {
            checkBoxes.put("ROL_MOSTRAR_BANCOS_CUENTAPORPAGAR", payablesBox = GuiUtils.createCheckBox("Cuentas por Pagar"));
            checkBoxes.put("ROL_MOSTRAR_BANCOS_PAGOREALIZADO", expensesBox = GuiUtils.createCheckBox("Egresos Realizados (pagos, compras, devoluciones, etc)"));
            checkBoxes.put("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGORECIBIDOS", conciliateReceivedRepBox = GuiUtils.createCheckBox("Conciliar REP's Recibidos"));
            checkBoxes.put("ROL_MOSTRAR_BANCOS_MOVIMIENTOSBANCARIOS", bankMovementsBox = GuiUtils.createCheckBox("Movimientos Bancarios"));
        }

        // These two boxes are created whatever the license and close the list after the
        // accounting-only group.
        checkBoxes.put("ROL_MOSTRAR_BANCOS_STATUSEJERCICIO", monthLockBox = GuiUtils.createCheckBox("Bloqueo de Meses"));
        checkBoxes.put("ROL_MOSTRAR_BANCOS_ANTIGUEDAD_SALDOS_CLIENTES", receivableAgingBox = GuiUtils.createCheckBox("Antigüedad de Saldos de Clientes"));
        // The listener is attached after all banking boxes exist, so any update it triggers finds
        // the licensed keys in the map.
        bankingMenuBox.addActionListener(e -> updateBankingEnabled());

        // One column: the menu box on top and every child indented 30 pixels below it.
        var panel = new JPanel(new MigLayout("insets 5"));
        panel.add(bankingMenuBox, "wrap");
        panel.add(receivablesBox, "gapleft 30, wrap");
        panel.add(incomesBox, "gapleft 30, wrap");
        panel.add(conciliateIssuedRepBox, "gapleft 30, wrap");
        if (license.isContabilidad()) {
            panel.add(payablesBox, "gapleft 30, wrap");
            panel.add(expensesBox, "gapleft 30, wrap");
            panel.add(conciliateReceivedRepBox, "gapleft 30, wrap");
            panel.add(bankMovementsBox, "gapleft 30, wrap");
        }
        // The last two rows wrap with a zero gap, like the tail of the companies tab.
        panel.add(monthLockBox, "gapleft 30, wrap 0");
        panel.add(receivableAgingBox, "gapleft 30, wrap 0");
        return panel;
    }

    /**
     * Same menu-and-master rule. The accounting-only keys are looked up only under the same
     * license check that created them.
     */
    private void updateBankingEnabled() {
        // Example: with the accounting license off and the menu checked, five children are enabled
        // and the four accounting keys are skipped, because they were never put into the map.
        var enabled = bankingMenuBox.isSelected() && !allPermissionsBox.isSelected();
        checkBoxes.get("ROL_MOSTRAR_BANCOS_CUENTAPORCOBRAR").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_BANCOS_COBROREALIZADO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGOEMITIDOS").setEnabled(enabled);
        if (license.isContabilidad()) {
            checkBoxes.get("ROL_MOSTRAR_BANCOS_CUENTAPORPAGAR").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_BANCOS_PAGOREALIZADO").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGORECIBIDOS").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_BANCOS_MOVIMIENTOSBANCARIOS").setEnabled(enabled);
        }
        checkBoxes.get("ROL_MOSTRAR_BANCOS_STATUSEJERCICIO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_BANCOS_ANTIGUEDAD_SALDOS_CLIENTES").setEnabled(enabled);
    }

    /**
     * Built only when the payroll license is on. updatePayrollEnabled therefore looks up every key
     * here without license checks.
     */
    private JPanel payrollPanel() {
        // There is no inner license check here, so every payroll key is registered whenever this
        // builder runs.
        checkBoxes.put("ROL_MOSTRAR_MENU_NOMINA", payrollMenuBox = GuiUtils.createCheckBox("Habilitar Menu Nomina"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_INCIDENCIA", incidentsBox = GuiUtils.createCheckBox("Incidencias del Periodo"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_INCIDENCIAFIJA", fixedIncidentsBox = GuiUtils.createCheckBox("Incidencias Fijas"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_ASISTENCIA", attendanceBox = GuiUtils.createCheckBox("Capturar Asistencia"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_TIEMPOEXTRA", overtimeBox = GuiUtils.createCheckBox("Capturar Tiempo Extra"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_SUBCONTRATACION", subcontractingBox = GuiUtils.createCheckBox("Subcontratación"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_EVENTOSALARIO", salaryChangesBox = GuiUtils.createCheckBox("Cambios de Salario"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_VACACIONES", vacationsBox = GuiUtils.createCheckBox("Vacaciones y Prima Vacacional"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_PRESTAMOS", loansBox = GuiUtils.createCheckBox("Préstamos"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_FONDO_AHORRO", savingsFundBox = GuiUtils.createCheckBox("Fondo de Ahorro"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CAJA_AHORRO", savingsBoxBox = GuiUtils.createCheckBox("Caja de Ahorro"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CALCULONOMINA", payrollCalcBox = GuiUtils.createCheckBox("Cálculos de Nómina"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CALCULOFINIQUITO", settlementCalcBox = GuiUtils.createCheckBox("Cálculo de Finiquito"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CALCULOINDEMNIZACION", severanceCalcBox = GuiUtils.createCheckBox("Cálculo de Indemnización"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CALCULOANUAL", annualCalcBox = GuiUtils.createCheckBox("Cálculo Anual"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CARGABATCHDISPMAG", batchImportBox = GuiUtils.createCheckBox("Carga Batch DispMag/IDSE"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_IMPORTACIONESSUA", sutImportBox = GuiUtils.createCheckBox("Importaciones al SUA"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CONSULTAPERCEPCIONES", perceptionsQueryBox = GuiUtils.createCheckBox("Percepciones (Consulta)"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_CONSULTADEDUCCIONES", deductionsQueryBox = GuiUtils.createCheckBox("Deducciones (Consulta)"));
        checkBoxes.put("ROL_MOSTRAR_NOMINA_DUPLICIDAD_CFDIS", cfdiDuplicatesBox = GuiUtils.createCheckBox("Duplicidad de CFDI's"));
        // The listener is attached after the whole payroll group is registered.
        payrollMenuBox.addActionListener(e -> updatePayrollEnabled());

        // One column of indented children under the menu box, with default gaps throughout.
        var panel = new JPanel(new MigLayout("insets 5"));
        panel.add(payrollMenuBox, "wrap");
        panel.add(incidentsBox, "gapleft 30, wrap");
        panel.add(fixedIncidentsBox, "gapleft 30, wrap");
        panel.add(attendanceBox, "gapleft 30, wrap");
        panel.add(overtimeBox, "gapleft 30, wrap");
        panel.add(subcontractingBox, "gapleft 30, wrap");
        panel.add(salaryChangesBox, "gapleft 30, wrap");
        panel.add(vacationsBox, "gapleft 30, wrap");
        panel.add(loansBox, "gapleft 30, wrap");
        panel.add(savingsFundBox, "gapleft 30, wrap");
        panel.add(savingsBoxBox, "gapleft 30, wrap");
        panel.add(payrollCalcBox, "gapleft 30, wrap");
        panel.add(settlementCalcBox, "gapleft 30, wrap");
        panel.add(severanceCalcBox, "gapleft 30, wrap");
        panel.add(annualCalcBox, "gapleft 30, wrap");
        panel.add(batchImportBox, "gapleft 30, wrap");
        panel.add(sutImportBox, "gapleft 30, wrap");
        panel.add(perceptionsQueryBox, "gapleft 30, wrap");
        panel.add(deductionsQueryBox, "gapleft 30, wrap");
        panel.add(cfdiDuplicatesBox, "gapleft 30, wrap");
        return panel;
    }

    /**
     * Enabled only when the payroll menu is checked and "all permissions" is not.
     */
    private void updatePayrollEnabled() {
        // The lookups are unconditional because payrollPanel registers each of these keys without
        // any inner check.
        var enabled = payrollMenuBox.isSelected() && !allPermissionsBox.isSelected();
        checkBoxes.get("ROL_MOSTRAR_NOMINA_INCIDENCIA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_INCIDENCIAFIJA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_ASISTENCIA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_TIEMPOEXTRA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_SUBCONTRATACION").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_EVENTOSALARIO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_VACACIONES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_PRESTAMOS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_FONDO_AHORRO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CAJA_AHORRO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CALCULONOMINA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CALCULOFINIQUITO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CALCULOINDEMNIZACION").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CALCULOANUAL").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CARGABATCHDISPMAG").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_IMPORTACIONESSUA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CONSULTAPERCEPCIONES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_CONSULTADEDUCCIONES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_NOMINA_DUPLICIDAD_CFDIS").setEnabled(enabled);
    }

    /**
     * Built only when the accounting license is on, so every key here exists whenever
     * updateAccountingEnabled runs.
     */
    private JPanel accountingPanel() {
        // There is no inner license check, so all eight accounting keys, the menu included, enter
        // the map together.
        checkBoxes.put("ROL_MOSTRAR_MENU_CONTABILIDAD", accountingMenuBox = GuiUtils.createCheckBox("Habilitar Menu Contabilidad"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_POLIZA", entriesBox = GuiUtils.createCheckBox("Pólizas"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_POLIZAMOVIMIENTO", entryMovementsBox = GuiUtils.createCheckBox("Movimientos (Consulta)"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_ACTIVOFIJO", assetDepreciationBox = GuiUtils.createCheckBox("Depreciación de Activos Fijos"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_STATUSEJERCICIO", yearCloseBox = GuiUtils.createCheckBox("Cierre de Ejercicios"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_CONTABILIDADELECTRONICA", electronicAccountingBox = GuiUtils.createCheckBox("Contabilidad Electrónica"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_CONSTANCIA_SITUACION_FISCAL", fiscalCertificateBox = GuiUtils.createCheckBox("Constancia de Situación Fiscal"));
        checkBoxes.put("ROL_MOSTRAR_CONTABILIDAD_OPINION_CUMPLIMIENTO", complianceOpinionBox = GuiUtils.createCheckBox("Opinión de Cumplimiento (D32)"));
        // The listener is attached only after every child key it looks up has been registered.
        accountingMenuBox.addActionListener(e -> updateAccountingEnabled());

        // This uses the same one-column indented layout as the payroll tab.
        var panel = new JPanel(new MigLayout("insets 5"));
        panel.add(accountingMenuBox, "wrap");
        panel.add(entriesBox, "gapleft 30, wrap");
        panel.add(entryMovementsBox, "gapleft 30, wrap");
        panel.add(assetDepreciationBox, "gapleft 30, wrap");
        panel.add(yearCloseBox, "gapleft 30, wrap");
        panel.add(electronicAccountingBox, "gapleft 30, wrap");
        panel.add(fiscalCertificateBox, "gapleft 30, wrap");
        panel.add(complianceOpinionBox, "gapleft 30, wrap");

        return panel;
    }

    /**
     * Enabled only when the accounting menu is checked and "all permissions" is not.
     */
    private void updateAccountingEnabled() {
        // Example: with the accounting menu checked and the master clear, all seven children
        // become editable; clearing the menu makes them read-only but keeps their ticks.
        var enabled = accountingMenuBox.isSelected() && !allPermissionsBox.isSelected();
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_POLIZA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_POLIZAMOVIMIENTO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_ACTIVOFIJO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_STATUSEJERCICIO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_CONTABILIDADELECTRONICA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_CONSTANCIA_SITUACION_FISCAL").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_CONTABILIDAD_OPINION_CUMPLIMIENTO").setEnabled(enabled);
    }

    /**
     * createContent reaches this only when the payroll or accounting license is on. The inner
     * checks still decide which boxes exist, and updateTaxesEnabled must use the same ones.
     */
    private JPanel taxesPanel() {
        // The menu box is registered first, before any of the flag-dependent children.
        checkBoxes.put("ROL_MOSTRAR_MENU_IMPUESTOS", taxesMenuBox = GuiUtils.createCheckBox("Habilitar Menu Impuestos"));
        // Given the caller's own condition, this check holds whenever taxesPanel runs, so
        // payrollTaxBox is created together with the tab.
        if (license.isNomina() || license.isContabilidad())
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_IMPUESTOSOBRENOMINA", payrollTaxBox = GuiUtils.createCheckBox("Impuesto Sobre Nómina"));
        // The calculation boxes need the accounting flag, and they go to the left column below.
        if (license.isContabilidad()) {
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOACTIVIDADEMPRESARIAL", businessActivityBox = GuiUtils.createCheckBox("Actividad Empresarial"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSERVICIOSPROFESIONALES", professionalServicesBox = GuiUtils.createCheckBox("Servicios Profesionales"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOARRENDAMIENTO", leasingBox = GuiUtils.createCheckBox("Arrendamiento"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOINCORPORACIONFISCAL", fiscalIncorporationBox = GuiUtils.createCheckBox("Incorporación Fiscal"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA", simplifiedTrustBox = GuiUtils.createCheckBox("Simplificado de Confianza"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALCOEFICIENTE", corporateCoefficientBox = GuiUtils.createCheckBox("Persona Moral con Coeficiente"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALFLUJOEFECTIVO", corporateCashFlowBox = GuiUtils.createCheckBox("Persona Moral con Flujo de Efectivo"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOIVA", vatBox = GuiUtils.createCheckBox("Cálculo de IVA"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULOSIMPLIFICADOIEPS", iepsBox = GuiUtils.createCheckBox("Cálculo de IEPS"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOISH", ishBox = GuiUtils.createCheckBox("Cálculo de ISH"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTODIOT", diotBox = GuiUtils.createCheckBox("DIOT (Operaciones con Terceros)"));
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL", annualDeterminationBox = GuiUtils.createCheckBox("Determinación Anual"));
        }
        // The annual salary declaration needs the payroll flag, and it is the only box placed in
        // the right column.
        if (license.isNomina())
            checkBoxes.put("ROL_MOSTRAR_IMPUESTOS_DECLARACIONANUALSUELDOSSALARIOS", annualSalaryDeclarationBox = GuiUtils.createCheckBox("Declaración Anual de Sueldos y Salarios"));
        // The listener is attached after all the flag-dependent boxes are created.
        taxesMenuBox.addActionListener(e -> updateTaxesEnabled());

        // The menu box spans both columns. Below it, a left and a right subpanel form the two
        // columns.
        var panel = new JPanel(new MigLayout("insets 5", "[]10[]"));
        // span makes the menu box cover both columns of the outer panel, and wrap moves the two
        // subpanels to the next row.
        panel.add(taxesMenuBox, "span, wrap");
        // The subpanels use zero insets, so their 30-pixel indent lines up with the children in
        // the other tabs.
        var leftPanel = new JPanel(new MigLayout("insets 0"));
        var rightPanel = new JPanel(new MigLayout("insets 0"));

        // The same condition that created payrollTaxBox guards its add; without it, a null field
        // would be passed to add.
        if (license.isNomina() || license.isContabilidad()) leftPanel.add(payrollTaxBox, "gapleft 30, wrap");
        if (license.isContabilidad()) {
            leftPanel.add(businessActivityBox, "gapleft 30, wrap");
            leftPanel.add(professionalServicesBox, "gapleft 30, wrap");
            leftPanel.add(leasingBox, "gapleft 30, wrap");
            leftPanel.add(fiscalIncorporationBox, "gapleft 30, wrap");
            leftPanel.add(simplifiedTrustBox, "gapleft 30, wrap");
            leftPanel.add(corporateCoefficientBox, "gapleft 30, wrap");
            leftPanel.add(corporateCashFlowBox, "gapleft 30, wrap");
            leftPanel.add(vatBox, "gapleft 30, wrap");
            leftPanel.add(iepsBox, "gapleft 30, wrap");
            leftPanel.add(ishBox, "gapleft 30, wrap");
            leftPanel.add(diotBox, "gapleft 30, wrap");
            leftPanel.add(annualDeterminationBox, "gapleft 30, wrap");
        }
        // The right column holds only the payroll-licensed declaration box, so without that
        // license it stays empty.
        if (license.isNomina()) rightPanel.add(annualSalaryDeclarationBox, "gapleft 30, wrap");

        // Aligning to the top keeps the shorter column from centering against the longer one.
        panel.add(leftPanel, "aligny top");
        panel.add(rightPanel, "aligny top");
        return panel;
    }

    /**
     * Same menu-and-master rule. Each check copies taxesPanel, so no lookup can hit a box that was
     * never created.
     */
    private void updateTaxesEnabled() {
        // Example: with accounting on and payroll off, the payroll-tax box and the twelve
        // calculation boxes are updated, and the declaration lookup is skipped.
        var enabled = taxesMenuBox.isSelected() && !allPermissionsBox.isSelected();
        if (license.isNomina() || license.isContabilidad())
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_IMPUESTOSOBRENOMINA").setEnabled(enabled);
        if (license.isContabilidad()) {
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOACTIVIDADEMPRESARIAL").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSERVICIOSPROFESIONALES").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOARRENDAMIENTO").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOINCORPORACIONFISCAL").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALCOEFICIENTE").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALFLUJOEFECTIVO").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOIVA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULOSIMPLIFICADOIEPS").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOISH").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTODIOT").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL").setEnabled(enabled);
        }
        if (license.isNomina())
            checkBoxes.get("ROL_MOSTRAR_IMPUESTOS_DECLARACIONANUALSUELDOSSALARIOS").setEnabled(enabled);

    }

    /**
     * Built whatever the license. Four license blocks decide which report keys exist, and the adds
     * and updateReportsEnabled follow the same blocks.
     */
    private JPanel reportsPanel() {
        checkBoxes.put("ROL_MOSTRAR_MENU_REPORTES", reportsMenuBox = GuiUtils.createCheckBox("Habilitar Menu Reportes"));
        checkBoxes.put("ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS", exportIssuedReceivedBox = GuiUtils.createCheckBox("Exportar Emitidos/Recibos"));
        checkBoxes.put("ROL_MOSTRAR_REPORTES_RESUMENVENTAS", salesSummaryBox = GuiUtils.createCheckBox("Resumen de Ventas"));
        // The graph boxes exist only with the accounting license. The left-column adds and
        // updateReportsEnabled repeat this check.
        if (license.isContabilidad()) {
            checkBoxes.put("ROL_MOSTRAR_REPORTES_GRAFICAEMITIDOS", graphIssuedBox = GuiUtils.createCheckBox("Graficar Emitidos"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_GRAFICARECIBIDOS", graphReceivedBox = GuiUtils.createCheckBox("Graficar Recibidos"));
        }
        // The point-of-sale report boxes exist only with the PDV license.
        if (license.isPdv()) {
            checkBoxes.put("ROL_MOSTRAR_REPORTES_VENTA", salesReportBox = GuiUtils.createCheckBox("Por Ventas (Ventas de Mostrador)"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_VENTAPRODUCTO", productsReportBox = GuiUtils.createCheckBox("Por Productos (Ventas de Mostrador)"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_INVENTARIOENTRADASSALIDAS", inventoryInOutBox = GuiUtils.createCheckBox("Entradas y Salidas (Inventario)"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_INVENTARIOCOSTOACTUAL", inventoryCostBox = GuiUtils.createCheckBox("Costo Actual de Inventario"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_INVENTARIOUTILIDADES", salesProfitBox = GuiUtils.createCheckBox("Utilidades por Ventas"));
        }
        // The payroll report boxes exist only with the payroll license.
        if (license.isNomina()) {
            checkBoxes.put("ROL_MOSTRAR_REPORTES_LISTARAYANOMINA", payrollRayaBox = GuiUtils.createCheckBox("Lista de Raya Tabular"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_ASISTENCIANOMINA", attendanceListBox = GuiUtils.createCheckBox("Lista de Asistencia"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_VACACIONESPRIMA", vacationsReportBox = GuiUtils.createCheckBox("Vacaciones y Prima Vacacional"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_SALARIOSVIGENTES", salariesReportBox = GuiUtils.createCheckBox("Salarios Vigentes"));
        }
        // These accounting reports fill the right column, which stays empty without the accounting
        // license.
        if (license.isContabilidad()) {
            checkBoxes.put("ROL_MOSTRAR_REPORTES_MOVIMIENTOSBANCARIOS", bankMovementsReportBox = GuiUtils.createCheckBox("Movimientos Bancarios"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_LIBROMAYOR", generalLedgerBox = GuiUtils.createCheckBox("Libro Mayor"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_MOVIMIENTOSAUXILIARES", auxAccountsBox = GuiUtils.createCheckBox("Movimientos de Cuentas Auxiliares"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACION", trialBalanceBox = GuiUtils.createCheckBox("Balanza de Comprobación"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONACUMULADA", trialBalanceAccumulatedBox = GuiUtils.createCheckBox("Balanza de Comprobación Acumulada"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_ESTADORESULTADOS", incomeStatementBox = GuiUtils.createCheckBox("Estado de Resultados"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_BALANCEGENERAL", balanceSheetBox = GuiUtils.createCheckBox("Balance General"));
            checkBoxes.put("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONSAT", satTrialBalanceBox = GuiUtils.createCheckBox("SAT Balanza de Comprobación"));
        }
        // The listener is attached after every report box is created; it runs only on later user
        // clicks.
        reportsMenuBox.addActionListener(e -> updateReportsEnabled());

        // Two columns with a 10-pixel gap: the menu box spans both, and the two subpanels sit
        // beneath it.
        var panel = new JPanel(new MigLayout("insets 5", "[]10[]"));
        panel.add(reportsMenuBox, "span, wrap");
        var leftPanel = new JPanel(new MigLayout("insets 0"));
        var rightPanel = new JPanel(new MigLayout("insets 0"));

        // These two boxes are built whatever the license and head the left column.
        leftPanel.add(exportIssuedReceivedBox, "gapleft 30, wrap");
        leftPanel.add(salesSummaryBox, "gapleft 30, wrap");
        if (license.isContabilidad()) {
            leftPanel.add(graphIssuedBox, "gapleft 30, wrap");
            leftPanel.add(graphReceivedBox, "gapleft 30, wrap");
        }
        if (license.isPdv()) {
            leftPanel.add(salesReportBox, "gapleft 30, wrap");
            leftPanel.add(productsReportBox, "gapleft 30, wrap");
            leftPanel.add(inventoryInOutBox, "gapleft 30, wrap");
            leftPanel.add(inventoryCostBox, "gapleft 30, wrap");
            leftPanel.add(salesProfitBox, "gapleft 30, wrap");
        }
        // The payroll reports are appended at the bottom of the left column when the flag is set.
        if (license.isNomina()) {
            leftPanel.add(payrollRayaBox, "gapleft 30, wrap");
            leftPanel.add(attendanceListBox, "gapleft 30, wrap");
            leftPanel.add(vacationsReportBox, "gapleft 30, wrap");
            leftPanel.add(salariesReportBox, "gapleft 30, wrap");
        }
        // The accounting ledger reports go to the right column; without this flag the right
        // subpanel is empty.
        if (license.isContabilidad()) {
            rightPanel.add(bankMovementsReportBox, "gapleft 30, wrap");
            rightPanel.add(generalLedgerBox, "gapleft 30, wrap");
            rightPanel.add(auxAccountsBox, "gapleft 30, wrap");
            rightPanel.add(trialBalanceBox, "gapleft 30, wrap");
            rightPanel.add(trialBalanceAccumulatedBox, "gapleft 30, wrap");
            rightPanel.add(incomeStatementBox, "gapleft 30, wrap");
            rightPanel.add(balanceSheetBox, "gapleft 30, wrap");
            rightPanel.add(satTrialBalanceBox, "gapleft 30, wrap");
        }

        // As in the taxes tab, both subpanels are top-aligned so a short column does not drift
        // down beside a long one.
        panel.add(leftPanel, "aligny top");
        panel.add(rightPanel, "aligny top");
        return panel;
    }

    /**
     * Same menu-and-master rule. The license groups mirror reportsPanel one for one.
     */
    private void updateReportsEnabled() {
        // Example: with PDV on and accounting off, the two base reports and the five sales and
        // inventory boxes are updated, and both accounting blocks are skipped.
        var enabled = reportsMenuBox.isSelected() && !allPermissionsBox.isSelected();
        checkBoxes.get("ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_REPORTES_RESUMENVENTAS").setEnabled(enabled);
        if (license.isContabilidad()) {
            checkBoxes.get("ROL_MOSTRAR_REPORTES_GRAFICAEMITIDOS").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_GRAFICARECIBIDOS").setEnabled(enabled);
        }
        if (license.isPdv()) {
            checkBoxes.get("ROL_MOSTRAR_REPORTES_VENTA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_VENTAPRODUCTO").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_INVENTARIOENTRADASSALIDAS").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_INVENTARIOCOSTOACTUAL").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_INVENTARIOUTILIDADES").setEnabled(enabled);
        }
        if (license.isNomina()) {
            checkBoxes.get("ROL_MOSTRAR_REPORTES_LISTARAYANOMINA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_ASISTENCIANOMINA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_VACACIONESPRIMA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_SALARIOSVIGENTES").setEnabled(enabled);
        }
        if (license.isContabilidad()) {
            checkBoxes.get("ROL_MOSTRAR_REPORTES_MOVIMIENTOSBANCARIOS").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_LIBROMAYOR").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_MOVIMIENTOSAUXILIARES").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACION").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONACUMULADA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_ESTADORESULTADOS").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_BALANCEGENERAL").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONSAT").setEnabled(enabled);
        }
    }

    /**
     * Built whatever the license. The payroll flag and the PDV-or-accounting pair are its only
     * license branches.
     */
    private JPanel globalPanel() {
        checkBoxes.put("ROL_MOSTRAR_MENU_GLOBAL", globalMenuBox = GuiUtils.createCheckBox("Habilitar Menu Global"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_ISRRETENCIONES", isrWithholdingBox = GuiUtils.createCheckBox("Tablas de ISR para Retenciones"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_ISRPROVISIONES", isrProvisionsBox = GuiUtils.createCheckBox("Tablas de ISR para Provisiones y Cálculos"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_ISRANUAL", isrAnnualBox = GuiUtils.createCheckBox("Tablas de ISR Anuales"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_SUBSIDIOEMPLEO", employmentSubsidyBox = GuiUtils.createCheckBox("Tablas de Subsidio al Empleo"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_SALARIOMINIMO", minimumWageBox = GuiUtils.createCheckBox("Salarios Mínimos"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_UMA_UMI", umaUmiBox = GuiUtils.createCheckBox("UMA's y UMI's"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_DIAFESTIVO", globalHolidaysBox = GuiUtils.createCheckBox("Dias Festivos"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_TIPOCAMBIO", exchangeRatesBox = GuiUtils.createCheckBox("Tipos de Cambio"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_INPC", inpcBox = GuiUtils.createCheckBox("INPC's"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_ARTICULO69", article69BBox = GuiUtils.createCheckBox("Artículo 69-B"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_LEYENDAFISCAL", fiscalLegendsBox = GuiUtils.createCheckBox("Leyendas Fiscales"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_ADDENDAS", addendasBox = GuiUtils.createCheckBox("Addendas"));
        // These three exist only with the payroll license. The left-column adds and
        // updateGlobalEnabled use the same check.
        if (license.isNomina()) {
            checkBoxes.put("ROL_MOSTRAR_GLOBAL_TABLAVACACIONES", vacationTablesBox = GuiUtils.createCheckBox("Tablas de Vacaciones"));
            checkBoxes.put("ROL_MOSTRAR_GLOBAL_CONCEPTONOMINA", payrollConceptsBox = GuiUtils.createCheckBox("Conceptos de Nómina"));
            checkBoxes.put("ROL_MOSTRAR_GLOBAL_PERIODOSFORMULASNOMINA", payrollPeriodsBox = GuiUtils.createCheckBox("Periodos y Fórmulas de Nómina"));
        }
        // This box is created whatever the license and follows the optional payroll group in the
        // left column.
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_PLANTILLASXSL", pdfTemplatesBox = GuiUtils.createCheckBox("Plantillas PDF"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_REMOTO", remoteUsersBox = GuiUtils.createCheckBox("Catálogo de Usuarios Remotos"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_MONEDA", currenciesBox = GuiUtils.createCheckBox("Catálogo de Monedas"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_CUENTACORREO", mailAccountsBox = GuiUtils.createCheckBox("Catálogo de Cuentas de Correo"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_AUDITORIA", importLogBox = GuiUtils.createCheckBox("Registro de Importación"));
        // This key exists only with the PDV or accounting license. The right-column add and
        // updateGlobalEnabled repeat the check.
        if (license.isPdv() || license.isContabilidad())
            checkBoxes.put("ROL_MOSTRAR_GLOBAL_REGISTROIMPORTACION", auditRecordsBox = GuiUtils.createCheckBox("Registros de Auditoría"));
        // The mass-import, mass-export and settings boxes are created whatever the license and end
        // the right column.
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT", massImportCfdiBox = GuiUtils.createCheckBox("Importación Masiva de CFDI's"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_EXPORTACIONMASIVA", massExportCfdiBox = GuiUtils.createCheckBox("Exportación Masiva de CFDI's"));
        checkBoxes.put("ROL_MOSTRAR_GLOBAL_CONFIGURACIONES", globalSettingsBox = GuiUtils.createCheckBox("Configuraciones Globales"));
        // The listener is attached after every global key, licensed or not, has been registered.
        globalMenuBox.addActionListener(e -> updateGlobalEnabled());

        // The menu box spans both columns, and the two subpanels form the columns beneath it.
        var panel = new JPanel(new MigLayout("insets 5", "[]10[]"));
        panel.add(globalMenuBox, "span, wrap");
        var leftPanel = new JPanel(new MigLayout("insets 0"));
        var rightPanel = new JPanel(new MigLayout("insets 0"));

        // The left column starts with the tax and wage tables, which need no license.
        leftPanel.add(isrWithholdingBox, "gapleft 30, wrap");
        leftPanel.add(isrProvisionsBox, "gapleft 30, wrap");
        leftPanel.add(isrAnnualBox, "gapleft 30, wrap");
        leftPanel.add(employmentSubsidyBox, "gapleft 30, wrap");
        leftPanel.add(minimumWageBox, "gapleft 30, wrap");
        leftPanel.add(umaUmiBox, "gapleft 30, wrap");
        leftPanel.add(globalHolidaysBox, "gapleft 30, wrap");
        leftPanel.add(exchangeRatesBox, "gapleft 30, wrap");
        leftPanel.add(inpcBox, "gapleft 30, wrap");
        leftPanel.add(article69BBox, "gapleft 30, wrap");
        leftPanel.add(fiscalLegendsBox, "gapleft 30, wrap");
        leftPanel.add(addendasBox, "gapleft 30, wrap");
        if (license.isNomina()) {
            leftPanel.add(vacationTablesBox, "gapleft 30, wrap");
            leftPanel.add(payrollConceptsBox, "gapleft 30, wrap");
            leftPanel.add(payrollPeriodsBox, "gapleft 30, wrap");
        }
        // These three boxes follow the optional payroll group, so their vertical position depends
        // on isNomina.
        leftPanel.add(pdfTemplatesBox, "gapleft 30, wrap");
        leftPanel.add(remoteUsersBox, "gapleft 30, wrap");
        leftPanel.add(currenciesBox, "gapleft 30, wrap");

        // The right column needs no license, apart from the single audit-records box inside it.
        rightPanel.add(mailAccountsBox, "gapleft 30, wrap");
        rightPanel.add(importLogBox, "gapleft 30, wrap");
        if (license.isPdv() || license.isContabilidad())
            rightPanel.add(auditRecordsBox, "gapleft 30, wrap");
        rightPanel.add(massImportCfdiBox, "gapleft 30, wrap");
        rightPanel.add(massExportCfdiBox, "gapleft 30, wrap");
        rightPanel.add(globalSettingsBox, "gapleft 30, wrap");

        // Top alignment keeps the two subpanels starting at the same height.
        panel.add(leftPanel, "aligny top");
        panel.add(rightPanel, "aligny top");
        return panel;
    }

    /**
     * Same menu-and-master rule. The two license checks must stay in step with globalPanel.
     */
    private void updateGlobalEnabled() {
        // Example: with payroll off and PDV on, the payroll lookups are skipped and the
        // audit-records lookup runs; each branch matches the one that registered those keys.
        var enabled = globalMenuBox.isSelected() && !allPermissionsBox.isSelected();
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_ISRRETENCIONES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_ISRPROVISIONES").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_ISRANUAL").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_SUBSIDIOEMPLEO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_SALARIOMINIMO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_UMA_UMI").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_DIAFESTIVO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_TIPOCAMBIO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_INPC").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_ARTICULO69").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_LEYENDAFISCAL").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_ADDENDAS").setEnabled(enabled);
        if (license.isNomina()) {
            checkBoxes.get("ROL_MOSTRAR_GLOBAL_TABLAVACACIONES").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_GLOBAL_CONCEPTONOMINA").setEnabled(enabled);
            checkBoxes.get("ROL_MOSTRAR_GLOBAL_PERIODOSFORMULASNOMINA").setEnabled(enabled);
        }
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_PLANTILLASXSL").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_REMOTO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_MONEDA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_CUENTACORREO").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_AUDITORIA").setEnabled(enabled);
        if (license.isPdv() || license.isContabilidad())
            checkBoxes.get("ROL_MOSTRAR_GLOBAL_REGISTROIMPORTACION").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_EXPORTACIONMASIVA").setEnabled(enabled);
        checkBoxes.get("ROL_MOSTRAR_GLOBAL_CONFIGURACIONES").setEnabled(enabled);
    }

    /**
     * The SAT tab holds only its menu box. It has no children to enable or disable, so it gets no
     * listener or update method.
     */
    private JPanel satPanel() {
        // This key is registered like every other menu, so it is saved and loaded through the same
        // map.
        checkBoxes.put("ROL_MOSTRAR_MENU_SAT", satMenuBox = GuiUtils.createCheckBox("Habilitar Menu SAT"));
        // The two-column constraint has no effect beyond span, since the panel holds a single box.
        var panel = new JPanel(new MigLayout("insets 5", "[]10[]"));
        panel.add(satMenuBox, "span, wrap");
        return panel;
    }

    /**
     * When checked, every box is selected and disabled, so no single permission can be changed.
     * When unchecked, every box is enabled again and keeps its current selection. The per-menu
     * enable rules are applied only when the matching menu box is clicked.
     */
    private void onAllPermissionsChanged() {
        // setSelected fires no ActionEvent, so checking the menu boxes here does not run their
        // update methods.
        if (allPermissionsBox.isSelected())
            for (JCheckBox checkBox : checkBoxes.values()) checkBox.setSelected(true);
        // Example: master checked gives false, so every registered box is disabled; master cleared
        // gives true, and every box becomes editable, including children whose menu is unchecked.
        var enabled = !allPermissionsBox.isSelected();
        // This iterates the map values, so the master box, which is not in the map, keeps its own
        // enabled state.
        for (JCheckBox checkBox : checkBoxes.values()) checkBox.setEnabled(enabled);
    }

    @Override
    protected void onConfirm() {
        // Produces either the single value "ROL_TODO" or every selected key, or an empty list when
        // nothing is selected. A box that is disabled but still checked counts as selected. Order
        // follows HashMap iteration, not screen order. Keys with no box in the map are not
        // written, so a stored permission for a module not licensed here, or any unrecognised
        // entry, is dropped by this save.
        List<String> values = new ArrayList<>();
        // When the master is checked, the individual boxes are ignored even though they are all
        // checked; the list then holds the single value ROL_TODO.
        if (allPermissionsBox.isSelected()) values.add("ROL_TODO");
        else {
            // Iterates the keys and looks each box up again. Only the builders put entries into
            // the map, so every key seen here has a non-null box.
            for (String id : checkBoxes.keySet()) {
                if (checkBoxes.get(id).isSelected()) values.add(id);
            }
        }
        // Passes the user's id together with the built list. With the master clear and nothing
        // checked, the list is empty and is still passed.
        store.setListForId(remoteUser.getId(), values);
    }

}
