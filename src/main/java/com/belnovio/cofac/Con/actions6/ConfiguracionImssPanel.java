/*
 * A Swing panel that edits a JSON object kept in the catalog under the key "__070__". Each
 * top-level key in that object is a registro patronal whose node holds "clase_riesgo", "clave_sub"
 * and numeric year keys that map to a risk premium. reloadData fills the registro combo and
 * loadRegistroSettings shows the chosen node in the other controls; after that, item events on the
 * combo drive the reload. Every edit method reads the object again from getCatalogoDao(), checks
 * that its target is still there, changes it and writes the whole object back with
 * setConfiguracionObjeto. The widgets are then patched directly. Renaming or deleting a registro
 * also rewrites each payroll employee that carries it.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.aux.catalog.RiesgoClaseRegistry;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.RiskPremiumDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PrimaRiesgo;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Panel de configuración para la información del IMSS.
 */
public class ConfiguracionImssPanel extends SessionAwarePanel implements ItemListener {


    /**
     * Property name passed to fireObjectChange each time loadRegistroSettings finishes, with the
     * selected registro, or null, as the new value.
     */
    private static final String SELECTED_KEY  = "rp_selected";
    /**
     * Holds plain Strings: a blank entry at index 0, then the registro keys in sorted order.
     * getSelectedRegistro casts the selection to String, so only Strings may be added.
     */
    JComboBox            registroCombo;
    /**
     * Holds NamedDescription items: a blank one at index 0, then the ones RiesgoClaseRegistry
     * adds. saveClaseSubdelegacion stores the selected item's name.
     */
    JComboBox            riesgoCombo;
    JTextField           subdelegacionField;
    LinkLabel            verClavesLink;
    /**
     * Rows are kept in reversed natural order of PrimaRiesgo and sorting is disabled, so row 0 is
     * the first element of that reversed list; addPrima reads row 0 to propose the next year.
     */
    PojoTable            primasTable;


    @Override
    public String getTitle() { return ""; }

  
    @Override
    public String getDescription() {  return "";  }
    
    
    /**
     * Builds the widgets and the layout only. It loads no data and does not register this panel as
     * the registro combo's item listener; reloadData does both.
     */
    @Override
    protected JComponent createComponent() {

        // components
        registroCombo = GuiUtils.createComboBox();
        riesgoCombo = GuiUtils.createComboBox();
        subdelegacionField = GuiUtils.createTextField();
        primasTable = new PojoTable(PrimaRiesgo.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("anio", "Año"),
                        new DefaultPojoColumn("desde", "Desde", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("hasta", "Hasta", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("prima", "Prima de Riesgo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
                },
                false,
                true
        );
        // With user sorting disabled the rows stay in the order the code set, which addPrima
        // depends on when it reads row 0.
        primasTable.setSortingType(PojoTable.SORTING_DISABLED);
        primasTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A tiny preferred viewport keeps the table from asking for height, so the last
        // "fill,grow" row of the main layout sets its size.
        primasTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane pane = new JScrollPane(primasTable);
        // The JScrollPane constructor has already placed the table in its viewport, so the parent
        // is that viewport and the white background fills the area below short tables.
        Container cont = primasTable.getParent();
        cont.setBackground(Color.white);

        // llena las clases de riesgo desde el catálogo
        riesgoCombo.addItem(new NamedDescription("", "", false));
        RiesgoClaseRegistry.INSTANCE.fillComboBox(riesgoCombo);

        // el link a la información de las claves de riesgos
        verClavesLink = GuiUtils.createLinkLabel(Color.blue);
        verClavesLink.setText("Ver Claves");

        // tooltips
        registroCombo.setToolTipText("Clave del registro patronal");
        riesgoCombo.setToolTipText("Tipo de clase del seguro de riesgos");
        subdelegacionField.setToolTipText("Clave de la subdelegación asignada al domicilio del patrón");

        // panel de botones de prima de riesgo
        JPanel primasButtons = new JPanel(new MigLayout("insets 0", "[]5[]5[]"));
        primasButtons.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddRiskPremiumAction(this))));
        primasButtons.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditPrimaAction(this))));
        primasButtons.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteRiskPremiumAction(this))));

        // panel principal
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[]5[]5[]5[fill,grow]", "[]5[]5[]5[]5[]15[]5[fill,grow]"));

        // separador
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones sobre la Información ante el IMSS"), "span, wrap");

        // controles para el registro patronal
        panel.add(GuiUtils.createButton(new AddEmployerRegistryAction(this)), "skip 1");
        panel.add(GuiUtils.createButton(new EditEmployerRegistrationAction(this)));
        panel.add(GuiUtils.createButton(new DeleteRegistroAction(this)), "wrap");
        panel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        panel.add(registroCombo, "span 3, growx, wrap");

        // y los otros controles
        panel.add(GuiUtils.createSimpleLabel("Clase de Riesgo"), "al r");
        panel.add(riesgoCombo, "span 2, growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveAction2(this))), "spany 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Clave Subdelegación"), "al r");
        panel.add(subdelegacionField, "growx");
        panel.add(verClavesLink, "wrap");

        // los botones de la tabla de primas
        panel.add(primasButtons, "span 4, al l, wrap");
        panel.add(pane, "span 4, grow");


        // eventos
        verClavesLink.addMouseListener(new LogoClickAdapter(this));


        return panel;
    }



    /**
     * Returns null both for the blank entry and when nothing is selected, which is how the other
     * methods test for "no registro". An item that is only spaces is also treated as null.
     */
    final String getSelectedRegistro() {
        return StringUtils.trimToNull((String) registroCombo.getSelectedItem());
    }


    // --------------------------------------------------------------------------------------------------------------


    @Override
    public void itemStateChanged(ItemEvent e) {
        // A JComboBox fires DESELECTED for the old item and SELECTED for the new one on each
        // change. Ignoring the first keeps loadRegistroSettings to one run per change.
        if (e.getStateChange() != ItemEvent.SELECTED) return;

        // actualizar el panel
        loadRegistroSettings();
    }


    /**
     * Shows a fixed, filterable list of states and subdelegations. If the user confirms a row,
     * only its two-digit clave is copied into subdelegacionField. The same clave, for example
     * "01", occurs under many states, so the state is not kept.
     */
    final void loadSubdelegaciones() {

        // ConceptoNominaDto is reused as a row holder: descripcion holds the state, clave the
        // subdelegation key and tipo the subdelegation name. The column definitions below map
        // those three properties to Estado, Clave and Subdelegación.
        List<ConceptoNominaDto> dataSource = new ArrayList<ConceptoNominaDto>();
        dataSource.add(createSubdelegacion("Aguascalientes", "01", "Aguascalientes Norte"));
        dataSource.add(createSubdelegacion("Aguascalientes", "19", "Aguascalientes Sur"));
        dataSource.add(createSubdelegacion("Baja California Norte", "01", "Mexicali"));
        dataSource.add(createSubdelegacion("Baja California Norte", "02", "Tecate"));
        dataSource.add(createSubdelegacion("Baja California Norte", "03", "Ensenada"));
        dataSource.add(createSubdelegacion("Baja California Norte", "04", "San Luis Rio Colorado"));
        dataSource.add(createSubdelegacion("Baja California Norte", "05", "Tijuana"));
        dataSource.add(createSubdelegacion("Baja California Sur", "01", "La Paz"));
        dataSource.add(createSubdelegacion("Baja California Sur", "08", "Los Cabos"));
        dataSource.add(createSubdelegacion("Campeche", "01", "Campeche"));
        dataSource.add(createSubdelegacion("Campeche", "04", "Ciudad del Carmen"));
        dataSource.add(createSubdelegacion("Coahuila", "03", "Saltillo"));
        dataSource.add(createSubdelegacion("Coahuila", "09", "Torreón"));
        dataSource.add(createSubdelegacion("Coahuila", "11", "Cd Acuña"));
        dataSource.add(createSubdelegacion("Coahuila", "12", "Piedras Negras"));
        dataSource.add(createSubdelegacion("Coahuila", "17", "Monclova"));
        dataSource.add(createSubdelegacion("Coahuila", "23", "Sabinas"));
        dataSource.add(createSubdelegacion("Colima", "01", "Colima"));
        dataSource.add(createSubdelegacion("Colima", "03", "Manzanillo"));
        dataSource.add(createSubdelegacion("Colima", "07", "Tecomán"));
        dataSource.add(createSubdelegacion("Chiapas", "01", "Tuxtla Gutierrez"));
        dataSource.add(createSubdelegacion("Chiapas", "02", "Tapachula"));
        dataSource.add(createSubdelegacion("Chihuahua", "01", "Chihuahua"));
        dataSource.add(createSubdelegacion("Chihuahua", "03", "Cd Cuauthemoc"));
        dataSource.add(createSubdelegacion("Chihuahua", "05", "Cd Delicias"));
        dataSource.add(createSubdelegacion("Chihuahua", "08", "Nuevo Casas Grandes"));
        dataSource.add(createSubdelegacion("Chihuahua", "10", "Juárez 1"));
        dataSource.add(createSubdelegacion("Chihuahua", "22", "Hidalgo de Parral"));
        dataSource.add(createSubdelegacion("Chihuahua", "60", "Juárez 2"));
        dataSource.add(createSubdelegacion("Durango", "01", "Durango"));
        dataSource.add(createSubdelegacion("Durango", "13", "Gómez Palacio"));
        dataSource.add(createSubdelegacion("Guanajuato", "01", "Guanajuato"));
        dataSource.add(createSubdelegacion("Guanajuato", "05", "Irapuato"));
        dataSource.add(createSubdelegacion("Guanajuato", "08", "Celaya"));
        dataSource.add(createSubdelegacion("Guanajuato", "14", "Salamanca"));
        dataSource.add(createSubdelegacion("Guanajuato", "17", "León"));
        dataSource.add(createSubdelegacion("Guerrero", "01", "Chilpanchingo"));
        dataSource.add(createSubdelegacion("Guerrero", "02", "Acapulco"));
        dataSource.add(createSubdelegacion("Guerrero", "03", "Iguala"));
        dataSource.add(createSubdelegacion("Guerrero", "13", "Zihuatanejo"));
        dataSource.add(createSubdelegacion("Hidalgo", "01", "Pachuca"));
        dataSource.add(createSubdelegacion("Hidalgo", "05", "Tulancingo"));
        dataSource.add(createSubdelegacion("Hidalgo", "07", "Cd Sagagún"));
        dataSource.add(createSubdelegacion("Hidalgo", "10", "Tula de Allende"));
        dataSource.add(createSubdelegacion("Jalisco", "12", "Tepatitlán de M."));
        dataSource.add(createSubdelegacion("Jalisco", "15", "Ocotlán"));
        dataSource.add(createSubdelegacion("Jalisco", "22", "Cd Guzmán"));
        dataSource.add(createSubdelegacion("Jalisco", "38", "Guadalajara Hidalgo"));
        dataSource.add(createSubdelegacion("Jalisco", "39", "Guadalajara Libertad"));
        dataSource.add(createSubdelegacion("Jalisco", "40", "Guadalajara Juárez"));
        dataSource.add(createSubdelegacion("Jalisco", "50", "Puerto Vallarta"));
        dataSource.add(createSubdelegacion("Estado de México Oriente", "06", "Tlanepantla"));
        dataSource.add(createSubdelegacion("Estado de México Oriente", "54", "Ecatepec"));
        dataSource.add(createSubdelegacion("Estado de México Oriente", "80", "Los Reyes la Paz"));
        dataSource.add(createSubdelegacion("Estado de México Poniente", "01", "Toluca"));
        dataSource.add(createSubdelegacion("Estado de México Poniente", "05", "Naucalpan"));
        dataSource.add(createSubdelegacion("Michoacan", "03", "Morelia"));
        dataSource.add(createSubdelegacion("Michoacan", "09", "Uruapan"));
        dataSource.add(createSubdelegacion("Michoacan", "13", "Zamora"));
        dataSource.add(createSubdelegacion("Michoacan", "17", "Zitácuaro"));
        dataSource.add(createSubdelegacion("Michoacan", "27", "Cárdenas"));
        dataSource.add(createSubdelegacion("Morelos", "01", "Cuernavaca"));
        dataSource.add(createSubdelegacion("Morelos", "11", "Cuatla"));
        dataSource.add(createSubdelegacion("Morelos", "15", "Zacatepec"));
        dataSource.add(createSubdelegacion("Nayarit", "01", "Tepic"));
        dataSource.add(createSubdelegacion("Nuevo León", "06", "Montemorelos"));
        dataSource.add(createSubdelegacion("Nuevo León", "08", "Apodaca"));
        dataSource.add(createSubdelegacion("Nuevo León", "31", "2 NE Monterrey"));
        dataSource.add(createSubdelegacion("Nuevo León", "32", "1 NO Monterrey"));
        dataSource.add(createSubdelegacion("Nuevo León", "33", "4 SE Monterrey"));
        dataSource.add(createSubdelegacion("Nuevo León", "34", "3 SO Monterrey"));
        dataSource.add(createSubdelegacion("Oaxaca", "02", "Oaxaca"));
        dataSource.add(createSubdelegacion("Oaxaca", "03", "Salina Cruz"));
        dataSource.add(createSubdelegacion("Oaxaca", "04", "Tuxtepec"));
        dataSource.add(createSubdelegacion("Oaxaca", "53", "Huatulco"));
        dataSource.add(createSubdelegacion("Puebla", "01", "Puebla Norte"));
        dataSource.add(createSubdelegacion("Puebla", "05", "Teziután"));
        dataSource.add(createSubdelegacion("Puebla", "06", "Tehuacán"));
        dataSource.add(createSubdelegacion("Puebla", "08", "Izúcar de Matamoros"));
        dataSource.add(createSubdelegacion("Puebla", "22", "Puebla Sur"));
        dataSource.add(createSubdelegacion("Querétaro", "01", "Querétaro"));
        dataSource.add(createSubdelegacion("Querétaro", "03", "San Juan del Rio"));
        dataSource.add(createSubdelegacion("Quintana Roo", "01", "Chetumal"));
        dataSource.add(createSubdelegacion("Quintana Roo", "02", "Cozumel"));
        dataSource.add(createSubdelegacion("Quintana Roo", "07", "Cancún"));
        dataSource.add(createSubdelegacion("San Luis Potosí", "01", "S.L.P. Oriente"));
        dataSource.add(createSubdelegacion("San Luis Potosí", "03", "Matehuala"));
        dataSource.add(createSubdelegacion("San Luis Potosí", "05", "Cd Valles"));
        dataSource.add(createSubdelegacion("San Luis Potosí", "60", "S.L.P. Poniente"));
        dataSource.add(createSubdelegacion("Sinaloa", "01", "Culiacán"));
        dataSource.add(createSubdelegacion("Sinaloa", "03", "Los Mochis"));
        dataSource.add(createSubdelegacion("Sinaloa", "04", "Guasave"));
        dataSource.add(createSubdelegacion("Sinaloa", "05", "Mazatlán"));
        dataSource.add(createSubdelegacion("Sonora", "01", "Hermosillo"));
        dataSource.add(createSubdelegacion("Sonora", "03", "Guaymas"));
        dataSource.add(createSubdelegacion("Sonora", "07", "Novojoa"));
        dataSource.add(createSubdelegacion("Sonora", "10", "Nogales"));
        dataSource.add(createSubdelegacion("Sonora", "13", "Caborca"));
        dataSource.add(createSubdelegacion("Sonora", "51", "Agua Prieta"));
        dataSource.add(createSubdelegacion("Sonora", "57", "Nocosaria de García"));
        dataSource.add(createSubdelegacion("Sonora", "70", "Cd Obregón"));
        dataSource.add(createSubdelegacion("Tabasco", "01", "Villa Hermosa"));
        dataSource.add(createSubdelegacion("Tabasco", "02", "Cárdenas"));
        dataSource.add(createSubdelegacion("Tamaulipas", "01", "Cd Victoria"));
        dataSource.add(createSubdelegacion("Tamaulipas", "04", "Reynosa"));
        dataSource.add(createSubdelegacion("Tamaulipas", "10", "Tampico"));
        dataSource.add(createSubdelegacion("Tamaulipas", "13", "Cd Mante"));
        dataSource.add(createSubdelegacion("Tamaulipas", "18", "Nuevo Laredo"));
        dataSource.add(createSubdelegacion("Tamaulipas", "19", "Matamoros"));
        dataSource.add(createSubdelegacion("Tlaxcala", "01", "Tlaxcala"));
        dataSource.add(createSubdelegacion("Veracruz Norte", "02", "Jalapa"));
        dataSource.add(createSubdelegacion("Veracruz Norte", "07", "Poza Rica"));
        dataSource.add(createSubdelegacion("Veracruz Norte", "09", "Martínez de la Torre"));
        dataSource.add(createSubdelegacion("Veracruz Norte", "12", "Veracruz Puerto"));
        dataSource.add(createSubdelegacion("Veracruz Norte", "25", "Lerdo de Tejada"));
        dataSource.add(createSubdelegacion("Veracruz Sur", "02", "Córdoba"));
        dataSource.add(createSubdelegacion("Veracruz Sur", "03", "Orizaba"));
        dataSource.add(createSubdelegacion("Veracruz Sur", "38", "Cosamaloapan"));
        dataSource.add(createSubdelegacion("Veracruz Sur", "45", "Coatzacoalcos"));
        dataSource.add(createSubdelegacion("Yucatán", "01", "Mérida Norte"));
        dataSource.add(createSubdelegacion("Yucatán", "33", "Mérida Sur"));
        dataSource.add(createSubdelegacion("Zacatecas", "01", "Zacatecas"));
        dataSource.add(createSubdelegacion("Zacatecas", "09", "Fresnillo"));
        dataSource.add(createSubdelegacion("Norte de Valle de México", "11", "Magdalena de las Salinas"));
        dataSource.add(createSubdelegacion("Norte de Valle de México", "16", "Polanco"));
        dataSource.add(createSubdelegacion("Norte de Valle de México", "54", "Santa Ma la Ribera"));
        dataSource.add(createSubdelegacion("Norte de Valle de México", "56", "Guerrero"));
        dataSource.add(createSubdelegacion("Norte de Valle de México", "57", "Centro"));
        dataSource.add(createSubdelegacion("Sur de Valle de México", "01", "San Angel"));
        dataSource.add(createSubdelegacion("Sur de Valle de México", "06", "Del Valle"));
        dataSource.add(createSubdelegacion("Sur de Valle de México", "11", "Santa Anita"));
        dataSource.add(createSubdelegacion("Sur de Valle de México", "54", "Churubusco"));
        dataSource.add(createSubdelegacion("Sur de Valle de México", "58", "Piedad Narvarte"));

        // The dialog gets the full list up front, and its columns read the same three properties
        // that createSubdelegacion fills.
        FilterableTableDialog<ConceptoNominaDto> dialog = new FilterableTableDialog<ConceptoNominaDto>(getWindow(),
                dataSource,
                ConceptoNominaDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("descripcion", "Estado"),
                        new DefaultPojoColumn("clave", "Clave"),
                        new DefaultPojoColumn("tipo", "Subdelegación")
                }
        );
        dialog.setTitle("Subdelegaciones");
        dialog.setFormTitle("Listado de Subdelegaciones por Estado");
        dialog.setFormDescription("Seleccione una fila");
        dialog.buildLayout();
        dialog.setSize(500, 500);
        // showWithoutData returns true only when a row was chosen and confirmed; on cancel the
        // field keeps its text.
        if (dialog.showWithoutData()) subdelegacionField.setText(dialog.getSelectedPojo().getClave());
    }



    /**
     * Packs one subdelegation row into the descripcion, clave and tipo fields of a
     * ConceptoNominaDto, as the dialog's columns expect.
     */
    private ConceptoNominaDto createSubdelegacion(String estado, String clave, String subdelegacion) {
        ConceptoNominaDto conceptoNomina = new ConceptoNominaDto();
        conceptoNomina.setDescripcion(estado);
        conceptoNomina.setClave(clave);
        conceptoNomina.setTipo(subdelegacion);
        return conceptoNomina;
    }


    /**
     * Builds the row for one premium year Y. The calendar starts at January 1 of Y at midnight,
     * and adding two months gives March 1 of Y. Adding a year and subtracting a day then gives the
     * last day of February of Y+1, which is the 29th when Y+1 is a leap year. So each row covers
     * March of its year through February of the next.
     */
    private PrimaRiesgo createPrima(int year, BigDecimal prima) {
        PrimaRiesgo primaRiesgo = new PrimaRiesgo(year, prima);
        Calendar cal = DateUtils.getCalendar();
        cal.set(Calendar.YEAR, year);
        // Day of year 1 together with the zeroed time fields makes "desde" exactly midnight,
        // whatever the calendar held before.
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, 2);   // 1º de marzo del año
        primaRiesgo.setDesde(cal.getTime());

        // hasta
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);     // último día de febrero del año siguiente
        primaRiesgo.setHasta(cal.getTime());

        return primaRiesgo;
    }


    /**
     * Reads the selected registro's node from the stored configuration and fills the class combo,
     * the subdelegation field and the premium table. It enables or disables those controls and
     * finally fires SELECTED_KEY. It has three outcomes: no selection, which clears and disables
     * the controls; a key missing from storage, which disables the controls and shows an error; or
     * the normal load.
     */
    private void loadRegistroSettings() {
        // obtener el registro patronal seleccionado
        String selectedRegistro = getSelectedRegistro();




        // cargar la configuración del registro
        if (selectedRegistro != null) {
            // The configuration is read fresh here instead of being cached, so another session's
            // edits show up on the next selection.
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            // The key can be missing when another session deleted or renamed the registro after
            // this combo was filled.
            if (json.has(selectedRegistro)) {
                JSONObject registroJson = json.getJSONObject(selectedRegistro);




                // obtener los datos
                String claseRiesgo = "";
                String claveSub = "";
                List<PrimaRiesgo> rp = new ArrayList<PrimaRiesgo>();
                // Any key other than "clase_riesgo" and "clave_sub" is treated as a year. It must
                // parse as an int, or Integer.parseInt throws NumberFormatException and the load
                // stops.
                for (String key : registroJson.keySet()) {
                    if ("clase_riesgo".equals(key)) claseRiesgo = registroJson.getString(key);
                    else if ("clave_sub".equals(key)) claveSub = registroJson.getString(key);
                    else {
                        rp.add(createPrima(Integer.parseInt(key), registroJson.getBigDecimal(key)));
                    }
                }
                // Sorting by PrimaRiesgo's natural order and then reversing gives the order the
                // table keeps; addPrima and its own re-sort follow the same rule.
                Collections.sort(rp);
                Collections.reverse(rp);




                // cargar los datos
                if (claseRiesgo.length() == 0) riesgoCombo.setSelectedIndex(0);
                else riesgoCombo.setSelectedItem(RiesgoClaseRegistry.INSTANCE.findByName(claseRiesgo));
                // Above, an empty class selects index 0. Otherwise the registry's match is
                // selected, and Swing keeps the old selection if that object is not one of the
                // combo's items.
                subdelegacionField.setText(claveSub);
                primasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(rp));
                riesgoCombo.setEnabled(true);
                subdelegacionField.setEnabled(true);
                verClavesLink.setEnabled(true);
            }

            // el registro ya no existe en la configuración
            else {
                // In this branch the premium table and the field text are left as they were; only
                // the controls are disabled before the error dialog.
                riesgoCombo.setEnabled(false);
                subdelegacionField.setEnabled(false);
                verClavesLink.setEnabled(false);
                JOptionPane.showMessageDialog(getWindow(), "El Registro Patronal fué eliminado", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }


        // no hay registro seleccionado
        else {
            // Index -1 leaves no item selected, so a later save would read a null selection and
            // store an empty class.
            riesgoCombo.setSelectedIndex(-1);
            subdelegacionField.setText(null);
            primasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
            riesgoCombo.setEnabled(false);
            subdelegacionField.setEnabled(false);
            verClavesLink.setEnabled(false);
        }

        // notificar el registro seleccionado
        fireObjectChange(SELECTED_KEY, null, selectedRegistro);
    }




    // --------------------------------------------------------------------------------------------------------------
    // api



    @Override
    protected void reloadData() {
        // habilita o deshabilita el combo del registro patronal
        registroCombo.setEnabled(getPermissions().canEdit());

        // cargar los registros patronales
        registroCombo.removeItemListener(this);
        // The listener was removed first so that clearing and refilling fire no loads; a single
        // explicit load follows.
        registroCombo.removeAllItems();
        // The blank first entry means "no registro". getSelectedRegistro trims it to null, and
        // loadRegistroSettings then clears and disables the controls.
        registroCombo.addItem("");
        // Users without edit permission get only the blank entry, so the panel stays in its
        // cleared, disabled state for them.
        if (getPermissions().canEdit()) {
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            List<String> registros = new ArrayList<String>();
            for (String key : json.keySet()) registros.add(key);
            Collections.sort(registros);
            for (String reg : registros) registroCombo.addItem(reg);
        }
        // Every reload starts with no registro selected, and loadRegistroSettings then fires
        // SELECTED_KEY with null.
        registroCombo.setSelectedIndex(0);
        loadRegistroSettings();
        // Because the listener is removed at the top and added again here, repeated reloads never
        // register this panel twice.
        registroCombo.addItemListener(this);
    }


    /**
     * Asks for a new registro key, refuses it if the stored configuration already has it, and
     * stores a node whose "clase_riesgo" is empty. The key is then added to the combo and
     * selected. The duplicate check throws a RuntimeException rather than showing a dialog.
     */
    final void addRegistro() {
        TextCaptureDialog dialog = new TextCaptureDialog(getWindow(), 8, 15);
        dialog.setTitle("Registro Patronal");
        dialog.setFormTitle("Nuevo Registro Patronal");
        dialog.setFormDescription("Indique el registro patronal");
        if (dialog.showEmpty()) {
            String registro = dialog.getText();

            // obtener el registro patronal de la configuración
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            if (json.has(registro))
                throw new RuntimeException("El registro patronal ya existe, cierre y abra la pantalla de configuraciones del IMSS para actualizar");

            // crear el nuevo nodo
            JSONObject propiedadesJson = new JSONObject();
            // With only an empty class in the node, loadRegistroSettings shows the blank class, an
            // empty subdelegation and no premium rows.
            propiedadesJson.put("clase_riesgo", "");
            json.put(registro, propiedadesJson);

            // guardar configuración
            getRecordService().setConfiguracionObjeto("__070__", json);

            // y cargarlo en la pantalla
            registroCombo.removeItemListener(this);
            // The listener is off during addItem and setSelectedItem, so the explicit
            // loadRegistroSettings below is the only load.
            registroCombo.addItem(registro);
            registroCombo.setSelectedItem(registro);
            registroCombo.addItemListener(this);
            loadRegistroSettings();
        }
    }


    /**
     * Renames the selected registro key. The old node is moved under the new key, the whole object
     * is saved, and every payroll employee that carried the old key gets the new one. The combo
     * entry is then replaced in place.
     */
    final void renameRegistro() {
        // obtener el registro patronal original
        String selected = getSelectedRegistro();


        // dialogo para capturar el registro patronal
        TextCaptureDialog dialog = new TextCaptureDialog(getWindow(), 8, 15);
        dialog.setTitle("Registro Patronal");
        dialog.setFormTitle("Nuevo Registro Patronal");
        dialog.setFormDescription("Indique el registro patronal");
        if (dialog.showWithText(selected)) {
            String modified = dialog.getText();
            // An unchanged name returns before anything is read or saved.
            if (selected.equals(modified)) return;

            // reemplazar el registro en la configuración
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            if (!json.has(selected))
                throw new RuntimeException("El registro patronal original fué eliminado, cierre y abra la pantalla de configuraciones del IMSS para actualizar");
            // The node is taken out under the old key and put back under the new one, so its
            // class, subdelegation and premiums move with it.
            JSONObject rpJson = (JSONObject) json.remove(selected);
            // This check runs after the remove, but the object is only changed in memory until it
            // is saved, so throwing here stores nothing.
            if (json.has(modified))
                throw new RuntimeException("El registro patronal modificado ya existe, cierre y abra la pantalla de configuraciones del IMSS para actualizar");
            json.put(modified, rpJson);

            // guardar los cambios
            getRecordService().setConfiguracionObjeto("__070__", json);

            // actualizar el registro patronal de los empleados
            List<EmpleadoNominaDto> empleados = getCatalogoDao().findEmpleadosNomina(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.registropatronal", selected)}), null, -1, -1);
            // Employees are updated one by one after the configuration was saved. If an update
            // throws, the rename is already stored and the remaining employees keep the old key.
            for (EmpleadoNominaDto empleado : empleados) {
                empleado.setRegistroPatronal(modified);
                getRecordService().updateEmpleadoNomina(empleado, null, null);
            }

            // cargar el nuevo registro
            registroCombo.removeItemListener(this);
            // The new key goes in at the old one's index, so the entry keeps its place rather than
            // moving into sorted order.
            int index = registroCombo.getSelectedIndex();
            registroCombo.removeItem(selected);
            registroCombo.insertItemAt(modified, index);
            registroCombo.addItemListener(this);
            loadRegistroSettings();
        }
    }


    /**
     * After OK/Cancel confirmation, removes the selected registro from the stored object, sets
     * each employee that had it to an empty registro, and drops it from the combo. Choosing
     * anything but OK returns before any read or write.
     */
    final void deleteRegistro() {
        // confirmar
        if (JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar el registro patronal seleccionado?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.OK_OPTION) return;

        // obtener el registro patronal original
        String registro = getSelectedRegistro();

        // eliminar el registro de la configuración
        JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
        if (!json.has(registro))
            throw new RuntimeException("El registro patronal ya fué eliminado, cierre y abra la pantalla de configuraciones del IMSS para actualizar");
        // Removing the key also drops its class, subdelegation and every premium year stored under
        // it.
        json.remove(registro);

        // guardar los cambios
        getRecordService().setConfiguracionObjeto("__070__", json);

        // quitar el registro patronal a los empleados
        List<EmpleadoNominaDto> empleados = getCatalogoDao().findEmpleadosNomina(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.registropatronal", registro)}), null, -1, -1);
        // Employees get the empty string, the same value the combo's blank entry stands for.
        for (EmpleadoNominaDto empleado : empleados) {
            empleado.setRegistroPatronal("");
            getRecordService().updateEmpleadoNomina(empleado, null, null);
        }

        // quitar el registro del combo
        registroCombo.removeItemListener(this);
        // Selecting index 0, the blank entry, afterwards makes the explicit load clear and disable
        // the controls.
        registroCombo.removeItem(registro);
        registroCombo.setSelectedIndex(0);
        registroCombo.addItemListener(this);
        loadRegistroSettings();
    }


    /**
     * Stores the chosen class name and the subdelegation key into the selected registro's node,
     * leaving its premium years untouched, then confirms with a message. Validation errors are
     * thrown as RuntimeException before anything is written.
     */
    final void saveClaseSubdelegacion() {
        // - modifica el json que contiene la información del registro patronal, la clase de riesgo y la subdelegación

        // obtener el registro patronal original
        String selectedRegistro = getSelectedRegistro();


        // el registro objetivo
        JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
        if (!json.has(selectedRegistro))
            throw new RuntimeException("El registro patronal ya fué eliminado, cierre y abra la pantalla de configuraciones del IMSS para actualizar");


        // obtener los datos
        String claseRiesgo = "";
        // A null selection and the blank first item both give "" as the stored class.
        if (riesgoCombo.getSelectedItem() != null)
            claseRiesgo = ((NamedDescription) riesgoCombo.getSelectedItem()).getName();
        String clave = StringUtils.trimToEmpty(subdelegacionField.getText());
        // The text is trimmed first, so " 7 " is saved as "7", while "123" is rejected; an empty
        // field is allowed and saved as "".
        if (clave.length() > 2) throw new RuntimeException("La subdelegación debe ser de dos dígitos como máximo");


        // guardar los cambios, actualizar la información
        JSONObject registroJson = json.getJSONObject(selectedRegistro);
        registroJson.put("clase_riesgo", claseRiesgo);
        registroJson.put("clave_sub", clave);
        // The whole configuration object is written back, not just this node, so it must have been
        // read fresh above.
        getRecordService().setConfiguracionObjeto("__070__", json);


        // todo bien
        JOptionPane.showMessageDialog(getWindow(),
                "La clase y subdelegación han sido guardadas",
                "Información",
                JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Adds a premium year to the selected registro. The dialog is offered the year after row 0's
     * year, or 0 when the table is empty. Once the year is stored, the table is rebuilt from its
     * current rows plus the new one instead of being reloaded.
     */
    final void addPrima() {
        int consiguienteAnio = 0;
        // If row 0 holds year N, the dialog starts at N+1.
        if (primasTable.getRowCount() > 0)
            consiguienteAnio = ((PrimaRiesgo) primasTable.getPojoModel().getPojo(0)).getAnio() + 1;


        // obtener el registro patronal original
        String selectedRegistro = getSelectedRegistro();


        // dialogo
        RiskPremiumDialog riskPremiumDialog = new RiskPremiumDialog(getWindow(), consiguienteAnio, null);
        // The registro is looked up only after the dialog closes with OK, so a registro deleted
        // elsewhere while the dialog was open is still detected.
        if (riskPremiumDialog.showDialog()) {
            int anio = riskPremiumDialog.getYear();
            BigDecimal prima = riskPremiumDialog.getRisk();


            // el registro objetivo
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            if (!json.has(selectedRegistro))
                throw new RuntimeException("El registro patronal ya fué eliminado, cierre y abra la pantalla de configuraciones del IMSS para actualizar");


            // validar que el año no exista ya
            JSONObject registroJson = json.getJSONObject(selectedRegistro);
            // Years are stored as decimal-string keys, the same form loadRegistroSettings parses
            // back.
            if (registroJson.has(Integer.toString(anio)))
                throw new RuntimeException("El año ya fue capturado, actualiza el listado de primas cambiando de registro patronal");


            // guardar los cambios
            registroJson.put(Integer.toString(anio), prima);
            // The premium is stored as a number under the year key; loadRegistroSettings reads it
            // back with getBigDecimal.
            getRecordService().setConfiguracionObjeto("__070__", json);


            // ordenar el listado
            List<PrimaRiesgo> primas = new ArrayList<PrimaRiesgo>();
            // Rows come from the table, not from the stored object, so years that another session
            // added do not appear until the registro is selected again.
            for (int i = 0; i < primasTable.getRowCount(); i++) primas.add((PrimaRiesgo) primasTable.getPojoModel().getPojo(i));
            primas.add(createPrima(anio, prima));
            Collections.sort(primas);
            Collections.reverse(primas);
            // The list is sorted and reversed like in loadRegistroSettings, so the new year lands
            // in the same place a reload would put it.
            primasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(primas));
        }
    }


    /**
     * Changes the premium of the selected row's year. The dialog gets that row's year and premium,
     * and only the returned premium is used, so the year itself cannot be changed. The save fails
     * with a RuntimeException if the registro or the year has since been removed from storage.
     */
    final void editPrima() {
        // obtener el registro patronal original
        String selectedRegistro = getSelectedRegistro();


        // prima de riesgo que se está editando
        PrimaRiesgo primaRiesgo = (PrimaRiesgo) primasTable.getSelectedPojo();


        // dialogo
        RiskPremiumDialog riskPremiumDialog = new RiskPremiumDialog(getWindow(), primaRiesgo.getAnio(), primaRiesgo.getPrima());
        // Only getRisk is read from the dialog; the key written below is the row's original year.
        if (riskPremiumDialog.showDialog()) {
            BigDecimal prima = riskPremiumDialog.getRisk();


            // el registro objetivo
            JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
            if (!json.has(selectedRegistro))
                throw new RuntimeException("El registro patronal ya fué eliminado, cierre y abra la pantalla de configuraciones del IMSS para actualizar");


            // validar que el año siga existiendo
            JSONObject registroJson = json.getJSONObject(selectedRegistro);
            // Checking the stored object, not the table, catches a year that another session
            // already deleted.
            if (!registroJson.has(Integer.toString(primaRiesgo.getAnio())))
                throw new RuntimeException("El año ya fue eliminado, cambie de registro patronal para actualizar");


            // guardar los cambios
            registroJson.put(Integer.toString(primaRiesgo.getAnio()), prima);
            // The premium object is saved before the table's PrimaRiesgo is changed, so a failed
            // save leaves the row showing the old value.
            getRecordService().setConfiguracionObjeto("__070__", json);


            // todo bien, actualizar el pojo que ya venia en el dataSource
            primaRiesgo.setPrima(prima);
            primasTable.getPojoModel().updatePojo(prima);
        }
    }


    /**
     * After OK/Cancel confirmation, removes the selected row's year from the stored registro node
     * and then from the table.
     */
    final void deletePrima() {
        // confirmar
        if (JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar la prima de riesgo seleccionada?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE)
                != JOptionPane.OK_OPTION) return;


        // obtener el registro patronal original
        String selectedRegistro = getSelectedRegistro();


        // prima de riesgo que se está eliminando
        PrimaRiesgo primaRiesgo = (PrimaRiesgo) primasTable.getSelectedPojo();


        // el registro objetivo
        JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
        // The same staleness checks as in editPrima run before anything is removed.
        if (!json.has(selectedRegistro))
            throw new RuntimeException("El registro patronal ya fué eliminado, cierre y abra la pantalla de configuraciones del IMSS para actualizar");


        // validar que el año siga existiendo
        JSONObject registroJson = json.getJSONObject(selectedRegistro);
        // Only the stored copy is checked; a year already gone from storage stops the delete with
        // a RuntimeException and the row stays in the table.
        if (!registroJson.has(Integer.toString(primaRiesgo.getAnio())))
            throw new RuntimeException("El año ya fue eliminado, cambie de registro patronal para actualizar");


        // eliminar el año y guardar los cambios
        registroJson.remove(Integer.toString(primaRiesgo.getAnio()));
        // The row leaves the table only after the save, so the table never drops a year that is
        // still stored.
        getRecordService().setConfiguracionObjeto("__070__", json);


        // todo bien, eliminar el pojo
        primasTable.getPojoModel().deletePojo(primaRiesgo);
    }
}
