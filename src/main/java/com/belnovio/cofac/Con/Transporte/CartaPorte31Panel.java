/*
 * Edits a document's transport complement in one Swing panel: header fields for international
 * transport, isthmus poles and cargo insurance sit above three tabs for goods, carrier and customs
 * regimes. loadFromExtra fills the widgets from a CartaPorte31Extra. validateData throws a
 * RuntimeException with a Spanish message on the first missing required value, and toExtra builds
 * a new extra, so toExtra should follow a passing validateData. Combo listeners enable, reset or
 * clear dependent fields, and the child panels read the international and direction state through
 * transporteFlags. Distance and hazardous-material changes reach this panel and the carrier tab as
 * property change events from the goods panel.
 */
package com.belnovio.cofac.Con.Transporte;

import static com.belnovio.certs.ConstantsHolder.ENTRA;
import static com.belnovio.certs.ConstantsHolder.NO;
import static com.belnovio.certs.ConstantsHolder.SALE;
import static com.belnovio.certs.ConstantsHolder.SI;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.common.util.ResourceUtils.getImage;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.catalog.Ports;
import com.belnovio.catalog.TransportModes;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class CartaPorte31Panel extends JPanel {

    Window parent;
    CatalogCache cache;
    JComboBox<String> transporteInternacionalCombo;
    JComboBox<String> direccionCombo;
    AutoCompletePanel<NamedDescription> paisOrigenPicker;
    JComboBox<String> viaTransporteCombo;
    BigDecimalTextField distanciaKmField;
    JComboBox<String> tipoSeguroCombo;
    JTextField aseguradoraField;
    JTextField polizaField;
    BigDecimalTextField primaField;
    JComboBox<String> istmoCombo;
    PojoComboPanel<NamedDescription> poloOrigenPicker;
    PojoComboPanel<NamedDescription> poloDestinoPicker;
    /**
     * Tab index 2 holds regimenPanel; updateDireccionState enables it only while international
     * transport is selected.
     */
    JTabbedPane tabs;
    CartaPorteMercanciasPanel mercanciasPanel;
    CartaPorte31TransportePanel transportistaPanel;
    CustomsRegimenPanel regimenPanel;

    /**
     * Builds the full panel through the three-argument constructor, then hands the goods callbacks
     * to mercanciasPanel, which by then exists.
     */
    public CartaPorte31Panel(
        Window parent,
        CatalogCache cache,
        BiConsumer<JComponent, JComponent> linker,
        Consumer<CartaPorte30MercanciaExtra> addMercanciaListener,
        BiConsumer<Integer, CartaPorte30MercanciaExtra> editMercanciaListener,
        Consumer<int[]> selectionChangedListener
    ) {
        this(parent, cache, linker);
        mercanciasPanel.setCallbacks(addMercanciaListener, editMercanciaListener, selectionChangedListener);
    }

    /**
     * Order matters: every widget and all three tabs must exist before updateDireccionState and
     * updateSeguroState run, because they touch the pickers and tab index 2.
     */
    public CartaPorte31Panel(Window parent, CatalogCache cache, BiConsumer<JComponent, JComponent> linker) {
        this.parent = parent;
        this.cache = cache;
        // Index 0 is SI and index 1 is NO; updateDireccionState tests these indices rather than
        // the values.
        this.transporteInternacionalCombo = GuiUtils.createComboBox(CollectionUtils.toList(SI, NO));
        // ENTRA at index 0 becomes the initial direction whenever international transport is
        // switched on, and it makes the second flag of transporteFlags true.
        this.direccionCombo = GuiUtils.createComboBox(CollectionUtils.toList(ENTRA, SALE));
        this.paisOrigenPicker =
            new AutoCompletePanel<>(
                NamedDescription.class,
                CountryCodes2.allCountries.getEntries(),
                new PojoColumn[] {
                    new DefaultPojoColumn("name", "Código").setSize("40"),
                    new DefaultPojoColumn("description", "Nombre").setSize("300"),
                },
                p -> p.getName() + " - " + p.getDescription()
            );
        // Holds a single road mode, which updateDireccionState selects at index 0 when transport
        // is international.
        this.viaTransporteCombo = GuiUtils.createComboBox(CollectionUtils.toList(TransportModes.RoadTransport));
        this.distanciaKmField = GuiUtils.createBigDecimal();
        this.istmoCombo = GuiUtils.createComboBox(CollectionUtils.toList(SI, NO));
        this.poloOrigenPicker =
            new PojoComboPanel<>(
                NamedDescription.class,
                Ports.mainList.getEntries(),
                new PojoColumn[] {
                    new DefaultPojoColumn("name", "Código").setSize("40"),
                    new DefaultPojoColumn("description", "Nombre").setSize("400"),
                },
                p -> p.getName() + " - " + p.getDescription()
            );
        this.poloDestinoPicker =
            new PojoComboPanel<>(
                NamedDescription.class,
                Ports.mainList.getEntries(),
                new PojoColumn[] {
                    new DefaultPojoColumn("name", "Código").setSize("40"),
                    new DefaultPojoColumn("description", "Nombre").setSize("400"),
                },
                p -> p.getName() + " - " + p.getDescription()
            );
        // These three literals are compared verbatim in updateSeguroState, validateData and
        // toExtra, so a renamed entry must change there too.
        this.tipoSeguroCombo = GuiUtils.createComboBox(CollectionUtils.toList("Sin Seguro", "Cliente", "Transportista"));
        this.aseguradoraField = GuiUtils.createTextField();
        this.polizaField = GuiUtils.createTextField();
        this.primaField = GuiUtils.createBigDecimal();
        // The goods panel gets transporteFlags as a method reference, so it reads the current
        // combo state each time it asks rather than a copy.
        this.mercanciasPanel = new CartaPorteMercanciasPanel(parent, cache, this::transporteFlags, linker);
        // The carrier panel asks the goods panel whether any hazardous material is present.
        this.transportistaPanel =
            new CartaPorte31TransportePanel(parent, cache, mercanciasPanel::hasMaterialPeligroso, linker);
        this.regimenPanel = new CustomsRegimenPanel(parent, cache, this::transporteFlags);
        this.tabs = new JTabbedPane();
        // Tabs are added in the order goods, carrier, regimes; the indices 1 and 2 used in
        // updateDireccionState depend on this order.
        this.tabs.addTab(
                "Información del Cliente",
                getImage("com/famfamfam/silk/user_suit.png"),
                mercanciasPanel,
                "Información del Cliente"
            );
        this.tabs.addTab(
                "Información del Transportista",
                getImage("com/famfamfam/silk/lorry.png"),
                transportistaPanel,
                "Información del Transportista"
            );
        this.tabs.addTab(
                "Regimenes Aduaneros",
                getImage("com/famfamfam/silk/script.png"),
                regimenPanel,
                "Regímenes aduaneros aplicables"
            );
        // setup
        JPanel polizaPanel = new JPanel(new MigLayout("insets 0", "[]4[150!] 20 []4[90!]"));
        polizaPanel.add(createSimpleLabel("Póliza"));
        polizaPanel.add(polizaField, "growx");
        polizaPanel.add(createSimpleLabel("Prima"));
        polizaPanel.add(primaField, "growx");

        // Seven columns hold three label and field pairs plus a growing last column, and the fifth
        // row grows so the tabs fill the remaining height.
        setLayout(new MigLayout("insets 10 0 0 0", "[]5[100!] 20 []2[200!] 20 []2[200!] 5 [100,fill,grow]", "[]3[]3[]3[]3[fill,grow]"));
        add(createBoldLabel("Transporte Internacional"), "al r");
        add(transporteInternacionalCombo, "w 50!");
        add(createSimpleLabel("Entra o Sale"), "al r");
        add(direccionCombo, "w 150!, wrap");
        add(createBoldLabel("Total Distancia en KM"), "al r");
        add(setReadOnly(distanciaKmField), "w 80!");
        add(createSimpleLabel("Vía de Transporte"), "al r");
        add(viaTransporteCombo, "w 150!");
        add(createSimpleLabel("País de Origen o Destino"), "al r");
        add(paisOrigenPicker, "growx, wrap");
        add(createBoldLabel("ISTMO de Tehuantepec"), "al r");
        add(istmoCombo, "w 50!");
        add(createSimpleLabel("Polo Origen"), "al r");
        add(poloOrigenPicker, "growx");
        add(createSimpleLabel("Polo Destino"), "al r");
        add(poloDestinoPicker, "growx, wrap");
        add(createBoldLabel("Tipo de Seguro de Carga"), "al r");
        add(tipoSeguroCombo, "growx");
        add(createSimpleLabel("Aseguradora"), "al r");
        add(aseguradoraField, "growx");
        // The policy subpanel spans the last label and field columns of the insurance row.
        add(polizaPanel, "span 2, growx, wrap");
        add(tabs, "span, grow");
        // tab order
        linker.accept(transporteInternacionalCombo, direccionCombo);
        linker.accept(direccionCombo, viaTransporteCombo);
        // The country picker is linked through its search field, the component that actually takes
        // typed input.
        linker.accept(viaTransporteCombo, paisOrigenPicker.getSearchField());
        linker.accept(paisOrigenPicker.getSearchField(), istmoCombo);
        linker.accept(istmoCombo, poloOrigenPicker);
        linker.accept(poloOrigenPicker, poloDestinoPicker);
        linker.accept(poloDestinoPicker, tipoSeguroCombo);
        linker.accept(tipoSeguroCombo, aseguradoraField);
        linker.accept(aseguradoraField, polizaField);
        linker.accept(polizaField, primaField);
        linker.accept(primaField, tabs);
        // nav and actions
        transporteInternacionalCombo.setSelectedIndex(1);
        transporteInternacionalCombo.addActionListener(e -> updateDireccionState());
        updateDireccionState();
        // Registered after the initial updateDireccionState, so the initial direction reset does
        // not clear regimes; later resets do, through this listener.
        direccionCombo.addActionListener(e -> onDireccionChanged());
        // Unlike the other two combos, the isthmus combo gets no initial update here;
        // loadFromExtra runs updateIstmoState.
        istmoCombo.addActionListener(e -> updateIstmoState());
        tipoSeguroCombo.setSelectedIndex(0);
        tipoSeguroCombo.addActionListener(e -> updateSeguroState());
        updateSeguroState();
        // propagate changes from the mercancias panel
        mercanciasPanel.addPropertyChangeListener("material_peligroso", transportistaPanel);
        // The distance total is computed in the goods panel and only pushed into the read-only
        // field here.
        mercanciasPanel.addPropertyChangeListener("distancia_recorrida", this::onDistanciaChanged);
    }

    /**
     * Each section sets its controlling combo and runs its update method before the saved values
     * are applied, because those update methods reset or clear the dependent fields.
     */
    public void loadFromExtra(CartaPorte31Extra extra) {
        // transporte internacional
        transporteInternacionalCombo.setSelectedItem(defaultIfNull(extra.getTransporteInternacional(), NO));
        updateDireccionState();
        if (SI.equals(extra.getTransporteInternacional())) {
            direccionCombo.setSelectedItem(extra.getDireccion());
            paisOrigenPicker.select(CountryCodes2.allCountries.find(extra.getPaisOrigen()));
            // The saved mode is looked up in TransportModes.listTwo, while the combo was filled
            // from TransportModes.RoadTransport.
            viaTransporteCombo.setSelectedItem(TransportModes.listTwo.find(extra.getTipoTransporte()));
        }
        distanciaKmField.setValue(safeBg(extra.getTotalDistanciaEnKm()));
        // istmo
        istmoCombo.setSelectedItem(extra.getRegistroIstmo());
        updateIstmoState();
        if (extra.getUbicacionPoloOrigen() != null) {
            // Saved poles are looked up in Ports.backupList, although both pickers list
            // Ports.mainList.
            poloOrigenPicker.select(Ports.backupList.find(extra.getUbicacionPoloOrigen()));
        }
        if (extra.getUbicacionPoloDestino() != null) {
            poloDestinoPicker.select(Ports.backupList.find(extra.getUbicacionPoloDestino()));
        }
        // seguro de la carga
        tipoSeguroCombo.setSelectedItem(defaultIfNull(extra.getTipoSeguroCarga(), "Sin Seguro"));
        updateSeguroState();
        aseguradoraField.setText(extra.getAseguradoraCarga());
        polizaField.setText(extra.getPolizaCarga());
        primaField.setValue(extra.getPrimaCarga());
        // restore mercancias & others
        mercanciasPanel.populate(extra);
        transportistaPanel.populate(extra);
        regimenPanel.loadRegimenes(extra);
    }

    /**
     * Checks run header first, then goods, carrier and regimes, and the first failure ends the
     * method with its exception.
     */
    public void validateData() {
        if (SI.equals(transporteInternacionalCombo.getSelectedItem())) {
            // requerido para transporte internacional
            if (direccionCombo.getSelectedItem() == null) {
                throw new RuntimeException("Entra o Sale del transporte es requerido");
            }
            if (paisOrigenPicker.getValue() == null) {
                throw new RuntimeException("País de origen es requerido");
            }
            if (viaTransporteCombo.getSelectedItem() == null) {
                throw new RuntimeException("Vía de Transporte es requerido");
            }
        }
        if (SI.equals(istmoCombo.getSelectedItem())) {
            // requerido con registro ISTMO
            if (poloOrigenPicker.getValue() == null) {
                throw new RuntimeException("La ubicación del polo de origen del ISTMO de Tehuantepec es requerido");
            }
            if (poloDestinoPicker.getValue() == null) {
                throw new RuntimeException("La ubicación del polo destino del ISTMO de Tehuantepec es requerido");
            }
        }
        // Any type other than "Sin Seguro", including no selection, requires a non-blank insurer
        // and policy.
        if (!"Sin Seguro".equals(tipoSeguroCombo.getSelectedItem())) {
            // requerido cuando cualquier seguro está activado
            if (aseguradoraField.getText().trim().length() == 0) {
                throw new RuntimeException("La aseguradora del seguro de la carga es requerida");
            }
            if (polizaField.getText().trim().length() == 0) {
                throw new RuntimeException("La póliza del seguro de la carga es requerida");
            }
            // The premium is checked only for "Transportista", and an empty field passes through
            // safeBg before the lteZero test.
            if (
                "Transportista".equals(tipoSeguroCombo.getSelectedItem()) &&
                NumericUtils.lteZero(safeBg(primaField.getValue()))
            ) {
                throw new RuntimeException(
                    "La prima del seguro de la carga entre el cliente y transportista es requerida cuando el seguro lo contrata el transportista"
                );
            }
        }
        // Child panels validate only after every header check has passed.
        mercanciasPanel.validateCartaPorte();
        transportistaPanel.checkRequiredFields();
        regimenPanel.validateRegimenes();
    }

    /**
     * Values are copied only for active sections: direction, country and mode only for SI, insurer
     * and policy only when insured, premium only for "Transportista"; distance and the isthmus
     * flag are always copied.
     */
    public CartaPorte31Extra toExtra() {
        CartaPorte31Extra extra = new CartaPorte31Extra();
        extra.setTransporteInternacional((String) transporteInternacionalCombo.getSelectedItem());
        if (SI.equals(extra.getTransporteInternacional())) {
            extra.setDireccion((String) direccionCombo.getSelectedItem());
            // Dereferences the picker value without a null check and relies on validateData having
            // required a country for SI.
            extra.setPaisOrigen(paisOrigenPicker.getValue().getName());
            extra.setTipoTransporte(((NamedDescription) viaTransporteCombo.getSelectedItem()).getName());
        }
        extra.setRegistroIstmo((String) istmoCombo.getSelectedItem());
        // Poles are copied whenever selected, whatever the isthmus flag says; updateIstmoState
        // clears them on NO.
        if (poloOrigenPicker.getValue() != null) {
            extra.setUbicacionPoloOrigen(poloOrigenPicker.getValue().getName());
        }
        if (poloDestinoPicker.getValue() != null) {
            extra.setUbicacionPoloDestino(poloDestinoPicker.getValue().getName());
        }
        extra.setTotalDistanciaEnKm(distanciaKmField.getValue());
        extra.setTipoSeguroCarga((String) tipoSeguroCombo.getSelectedItem());
        if (!"Sin Seguro".equals(tipoSeguroCombo.getSelectedItem())) {
            extra.setAseguradoraCarga(aseguradoraField.getText().trim());
            extra.setPolizaCarga(polizaField.getText().trim());
            if ("Transportista".equals(extra.getTipoSeguroCarga())) {
                extra.setPrimaCarga(primaField.getValue());
            }
        }
        // The child panels write into the same extra before it is returned.
        mercanciasPanel.writeTo(extra);
        transportistaPanel.writeTo(extra);
        regimenPanel.saveRegimenes(extra);
        return extra;
    }

    /**
     * The left value means international and the right means incoming: NO gives (false, false), SI
     * with SALE gives (true, false), SI with ENTRA gives (true, true); no selection counts as
     * international.
     */
    private Pair<Boolean, Boolean> transporteFlags() {
        if (NO.equals(transporteInternacionalCombo.getSelectedItem())) {
            return Pair.of(false, false);
        }
        return Pair.of(true, ENTRA.equals(direccionCombo.getSelectedItem()));
    }

    /**
     * Index 1 (NO) clears direction, country and mode; any other index selects the first direction
     * and first mode, and the fields and regime tab are enabled only at index 0.
     */
    private void updateDireccionState() {
        if (transporteInternacionalCombo.getSelectedIndex() == 1) {
            // clear selections
            direccionCombo.setSelectedIndex(-1);
            paisOrigenPicker.select((NamedDescription) null);
            viaTransporteCombo.setSelectedIndex(-1);
        } else {
            // initial selections
            direccionCombo.setSelectedIndex(0);
            viaTransporteCombo.setSelectedIndex(0);
        }
        direccionCombo.setEnabled(transporteInternacionalCombo.getSelectedIndex() == 0);
        paisOrigenPicker.setEnabled(transporteInternacionalCombo.getSelectedIndex() == 0);
        viaTransporteCombo.setEnabled(transporteInternacionalCombo.getSelectedIndex() == 0);
        tabs.setEnabledAt(2, transporteInternacionalCombo.getSelectedIndex() == 0);
        // Leaves the regime tab whenever this runs with that tab selected, so a disabled tab is
        // never left showing.
        if (tabs.getSelectedIndex() == 2) {
            tabs.setSelectedIndex(1);
        }
        if (transporteInternacionalCombo.getSelectedIndex() == 1) {
            // Regimes depend on the international state, so switching to NO discards them.
            regimenPanel.clearRegimenes();
        }
    }

    private void onDireccionChanged() {
        // Regimes depend on the direction through transporteFlags, so any direction change
        // discards them.
        regimenPanel.clearRegimenes();
        if (direccionCombo.getSelectedItem() == null) {
            return;
        }
    }

    /**
     * NO clears both poles, SI enables them, and no selection disables them while keeping any
     * selected pole.
     */
    private void updateIstmoState() {
        var selectedItem = (String) istmoCombo.getSelectedItem();
        if (NO.equals(selectedItem)) {
            poloOrigenPicker.select((NamedDescription) null);
            poloDestinoPicker.select((NamedDescription) null);
        }
        poloOrigenPicker.setEnabled(SI.equals(selectedItem));
        poloDestinoPicker.setEnabled(SI.equals(selectedItem));
    }

    /**
     * "Sin Seguro" clears and locks insurer, policy and premium; "Cliente" clears only the premium
     * and keeps it locked; "Transportista" unlocks all three.
     */
    private void updateSeguroState() {
        var selectedItem = (String) tipoSeguroCombo.getSelectedItem();
        if ("Sin Seguro".equals(selectedItem)) {
            aseguradoraField.setText(null);
            polizaField.setText(null);
            primaField.setValue(null);
        } else if ("Cliente".equals(selectedItem)) {
            primaField.setValue(null);
        }
        aseguradoraField.setEditable(!"Sin Seguro".equals(selectedItem));
        polizaField.setEditable(!"Sin Seguro".equals(selectedItem));
        primaField.setEditable("Transportista".equals(selectedItem));
    }

    /**
     * The event comes from the goods panel's "distancia_recorrida" property, and its new value
     * must be a BigDecimal or null.
     */
    private void onDistanciaChanged(PropertyChangeEvent evt) {
        distanciaKmField.setValue((BigDecimal) evt.getNewValue());
    }
}
