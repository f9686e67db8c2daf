/*
 * Swing form for the transport section of a carta porte: international transport (direction,
 * country, route), cargo insurance and a read-only total distance, with tabs holding the client
 * and carrier sub-panels. loadExtra fills the controls from a CartaPorte20Extra,
 * checkRequiredFields throws at the first missing value, and buildExtra writes a new
 * CartaPorte20Extra. Each of these handles its own fields first and then passes the same extra to
 * both sub-panels. The sub-panels are linked through callbacks and property events: the client
 * panel reads transporteFlags, the carrier panel asks the client panel about hazardous material,
 * and distance changes in the client panel update the total field here.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.sat.catalogos.CatalogoPaises;
import com.belnovio.sat.catalogos.transporte.CatalogoVias;
import com.belnovio.cfdi.SatUtil;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CartaPorteTransportePanel extends JPanel {
    Window owner;
    /**
     * Shared lazy catalog source, handed unchanged to both sub-panels.
     */
    CatalogoCache catalogo;
    /**
     * Holds SatUtil.SI at index 0 and SatUtil.NO at index 1; updateTransporteEnabled tests these
     * positions rather than the values.
     */
    JComboBox<String> tipoTransporteCombo;
    JComboBox<String> direccionCombo;
    EntityChooserPanel<NamedDescription> paisOrigenTabla;
    JComboBox<String> viaTransporteCombo;
    /**
     * Set read-only in the constructor; it is written only by loadExtra and by the client panel's
     * distancia_recorrida event.
     */
    BigDecimalTextField distanciaField;
    JComboBox<String> tipoSeguroCombo;
    JTextField aseguradoraField;
    JTextField polizaField;
    BigDecimalTextField primaField;
    JTabbedPane tabs;
    CartaPorteEditorPanel clientePanel;
    TransportistaPanel transportistaPanel;

    /**
     * Same as the three-argument constructor, then hands the client panel the callbacks for
     * merchandise added, edited and removed.
     */
    public CartaPorteTransportePanel(Window owner, CatalogoCache catalogo, BiConsumer<JComponent, JComponent> binder, Consumer<CartaPorte20MercanciaExtra> onAdded, BiConsumer<Integer, CartaPorte20MercanciaExtra> onEdited, Consumer<int[]> onRemoved) {
        this(owner, catalogo, binder);
        clientePanel.setListeners(onAdded, onEdited, onRemoved);
    }

    public CartaPorteTransportePanel(Window owner, CatalogoCache catalogo, BiConsumer<JComponent, JComponent> binder) {
        this.owner = owner;
        this.catalogo = catalogo;
        tipoTransporteCombo = GuiUtils.createComboBox(Arrays.asList(SatUtil.SI, SatUtil.NO));
        direccionCombo = GuiUtils.createComboBox(Arrays.asList(SatUtil.ENTRA, SatUtil.SALE));
        // Country chooser over the full country catalog, with code and name columns, that renders
        // a selection as "code - name".
        paisOrigenTabla = new EntityChooserPanel<>(
                NamedDescription.class,
                CatalogoPaises.PAISES.listAll(),
                new PojoColumn[]{
                        new DefaultPojoColumn("name", "Código").setSize("40"),
                        new DefaultPojoColumn("description", "Nombre").setSize("300")
                },
                i -> i.getName() + " - " + i.getDescription()
        );
        viaTransporteCombo = GuiUtils.createComboBox(Arrays.<NamedDescription>asList(CatalogoVias.VIA_TRANSPORTE));
        distanciaField = GuiUtils.createBigDecimal();
        // These three literals are also the values stored in the extra and compared in
        // checkRequiredFields, buildExtra and updateSeguroFields, so renaming one means changing
        // every comparison.
        tipoSeguroCombo = GuiUtils.createComboBox(Arrays.asList("Sin Seguro", "Cliente", "Transportista"));
        aseguradoraField = GuiUtils.createTextField();
        polizaField = GuiUtils.createTextField();
        primaField = GuiUtils.createBigDecimal();

        // The client panel gets this::transporteFlags so it can read the international and
        // direction choice at any time; the carrier panel gets a method reference that asks the
        // client panel whether any merchandise is hazardous.
        clientePanel = new CartaPorteEditorPanel(owner, catalogo, this::transporteFlags, binder);
        transportistaPanel = new TransportistaPanel(owner, catalogo, clientePanel::hasMaterialPeligroso, binder);
        tabs = new JTabbedPane();
        tabs.addTab("Información del Cliente", ResourceUtils.getImage("com/famfamfam/silk/user_suit.png"), clientePanel, "Información del Cliente");
        tabs.addTab("Información del Transportista", ResourceUtils.getImage("com/famfamfam/silk/lorry.png"), transportistaPanel, "Información del Transportista");

        JPanel seguroPanel = new JPanel(new MigLayout("insets 0", "[]4[100!] 20 []4[193!] 20 []4[120!] 20 []4[85!]"));
        seguroPanel.add(GuiUtils.createBoldLabel("Tipo de Seguro de Carga"));
        seguroPanel.add(tipoSeguroCombo, "growx");
        seguroPanel.add(GuiUtils.createSimpleLabel("Aseguradora"));
        seguroPanel.add(aseguradoraField, "growx");
        seguroPanel.add(GuiUtils.createSimpleLabel("Póliza"));
        seguroPanel.add(polizaField, "growx");
        seguroPanel.add(GuiUtils.createSimpleLabel("Prima"));
        seguroPanel.add(primaField, "growx");

        // Construccion del layout
        setLayout(new MigLayout("insets 10 0 0 0", "[]5[50!] 20 []2[130!] 20 []2[200!] 5 [300,fill,grow]", "[]3[]3[]3[fill,grow]"));
        add(GuiUtils.createBoldLabel("Transporte Internacional"), "al r, gapleft 10");
        add(tipoTransporteCombo, "growx");
        add(GuiUtils.createSimpleLabel("Entra o Sale"), "al r");
        add(direccionCombo, "growx");
        add(GuiUtils.createSimpleLabel("País de Origen o Destino"), "al r");
        add(paisOrigenTabla, "growx, wrap");

        add(GuiUtils.createSimpleLabel("Vía de Transporte"), "skip 2, al r");
        add(viaTransporteCombo, "growx");
        add(GuiUtils.createBoldLabel("Total Distancia en KM"), "al r");
        add(GuiUtils.setReadOnly(distanciaField), "w 120!, wrap");

        add(seguroPanel, "span, gapleft 10, wrap");
        add(tabs, "span, grow");
        // The binder receives the international controls pairwise in the order type, direction,
        // country chooser, route, linking each control to the next one.
        binder.accept(tipoTransporteCombo, direccionCombo);
        binder.accept(direccionCombo, paisOrigenTabla.getComponent());
        binder.accept(paisOrigenTabla.getComponent(), viaTransporteCombo);

        // Listeners
        tipoTransporteCombo.setSelectedIndex(1);
        // The default NO is selected before this listener is attached, so that first selection
        // does not run updateTransporteEnabled.
        tipoTransporteCombo.addActionListener(actionEvent -> updateTransporteEnabled());
        tipoSeguroCombo.setSelectedIndex(0);
        tipoSeguroCombo.addActionListener(actionEvent -> updateSeguroFields());
        // Called directly because the listener above was attached after the default was chosen; it
        // leaves insurer, policy and premium non-editable for Sin Seguro.
        updateSeguroFields();

        // The carrier panel listens for material_peligroso on the client panel, and
        // distancia_recorrida changes are copied into the total distance field.
        clientePanel.addPropertyChangeListener("material_peligroso", transportistaPanel);
        clientePanel.addPropertyChangeListener("distancia_recorrida", this::onDistanciaChanged);
    }

    public void loadExtra(CartaPorte20Extra extra) {
        // A missing flag is treated as NO. updateTransporteEnabled then resets the dependent
        // controls, so the saved direction, country and route are applied after it, and only when
        // the flag is SI.
        tipoTransporteCombo.setSelectedItem(ObjectUtils.defaultIfNull(extra.getTransporteInternacional(), SatUtil.NO));
        updateTransporteEnabled();
        if (SatUtil.SI.equals(extra.getTransporteInternacional())) {
            direccionCombo.setSelectedItem(extra.getDireccion());
            paisOrigenTabla.select(CatalogoPaises.PAISES.findByCodigo(extra.getPaisOrigen()));
            viaTransporteCombo.setSelectedItem(CatalogoVias.CATALOGO.findByCodigo(extra.getTipoTransporte()));
        }
        // The stored total is passed through NumericUtils.safeBg before it is shown.
        distanciaField.setValue(NumericUtils.safeBg(extra.getTotalDistanciaEnKm()));
        tipoSeguroCombo.setSelectedItem(ObjectUtils.defaultIfNull(extra.getTipoSeguroCarga(), "Sin Seguro"));
        // Runs before insurer, policy and premium are filled, so the clearing it does for the
        // selected type cannot erase the loaded values.
        updateSeguroFields();
        aseguradoraField.setText(extra.getAseguradoraCarga());
        polizaField.setText(extra.getPolizaCarga());
        primaField.setValue(extra.getPrimaCarga());
        clientePanel.loadCartaPorte(extra);
        transportistaPanel.loadExtra(extra);
    }

    /**
     * Checks top to bottom and throws a RuntimeException with a Spanish message at the first
     * missing value, so only one problem is reported per call; the sub-panels are checked last.
     */
    public void checkRequiredFields() {
        if (SatUtil.SI.equals(tipoTransporteCombo.getSelectedItem())) {
            if (direccionCombo.getSelectedItem() == null)
                throw new RuntimeException("Entra o Sale del transporte es requerido");
            if (paisOrigenTabla.getSelected() == null)
                throw new RuntimeException("País de origen es requerido");
            if (viaTransporteCombo.getSelectedItem() == null)
                throw new RuntimeException("Vía de Transporte es requerido");
        }
        // Any type other than Sin Seguro needs insurer and policy text; whitespace-only text
        // counts as empty because of trim.
        if (!"Sin Seguro".equals(tipoSeguroCombo.getSelectedItem())) {
            if (aseguradoraField.getText().trim().length() == 0)
                throw new RuntimeException("La aseguradora del seguro de la carga es requerida");
            if (polizaField.getText().trim().length() == 0)
                throw new RuntimeException("La póliza del seguro de la carga es requerida");
            // The premium is required only when the carrier takes the insurance: the value goes
            // through safeBg and is rejected when zero or negative, so 0.00 throws and 150.00
            // passes.
            if ("Transportista".equals(tipoSeguroCombo.getSelectedItem()))
                if (NumericUtils.lteZero(NumericUtils.safeBg((BigDecimal) primaField.getValue())))
                    throw new RuntimeException("La prima del seguro de la carga entre el cliente y transportista es requerida cuando el seguro lo contrata el transportista");
        }
        clientePanel.checkRequiredFields();
        transportistaPanel.checkRequiredFields();
    }

    /**
     * Builds a fresh extra from the current controls and expects checkRequiredFields to have
     * passed: with SI chosen and no country or route selected, the getName calls throw
     * NullPointerException.
     */
    public CartaPorte20Extra buildExtra() {
        CartaPorte20Extra extra = new CartaPorte20Extra();
        extra.setTransporteInternacional((String) tipoTransporteCombo.getSelectedItem());
        if (SatUtil.SI.equals(extra.getTransporteInternacional())) {
            extra.setDireccion((String) direccionCombo.getSelectedItem());
            extra.setPaisOrigen(paisOrigenTabla.getSelected().getName());
            extra.setTipoTransporte(((NamedDescription) viaTransporteCombo.getSelectedItem()).getName());
        }
        extra.setTotalDistanciaEnKm((BigDecimal) distanciaField.getValue());
        extra.setTipoSeguroCarga((String) tipoSeguroCombo.getSelectedItem());
        // Insurer and policy are stored trimmed only when insured, and the premium only for
        // Transportista, so the fields that don't apply to the chosen type stay unset in the
        // extra.
        if (!"Sin Seguro".equals(tipoSeguroCombo.getSelectedItem())) {
            extra.setAseguradoraCarga(aseguradoraField.getText().trim());
            extra.setPolizaCarga(polizaField.getText().trim());
            if ("Transportista".equals(extra.getTipoSeguroCarga()))
                extra.setPrimaCarga((BigDecimal) primaField.getValue());
        }
        clientePanel.saveToCartaPorte(extra);
        transportistaPanel.saveToCartaPorte(extra);
        return extra;
    }

    // Izquierda: si el transporte es internacional; derecha: si la mercancia entra
    private Pair<Boolean, Boolean> transporteFlags() {
        // Direction is read only for international transport: SI with ENTRA gives (true, true), SI
        // with SALE gives (true, false), and NO gives (false, false).
        if (SatUtil.NO.equals(tipoTransporteCombo.getSelectedItem())) {
            return Pair.of(Boolean.FALSE, Boolean.FALSE);
        }
        return Pair.of(Boolean.TRUE, SatUtil.ENTRA.equals(direccionCombo.getSelectedItem()));
    }

    /**
     * Index 1 (NO) clears direction, country and route; index 0 (SI) preselects the first
     * direction and the first route, leaving the country for the user. The three controls are
     * enabled only for SI.
     */
    private void updateTransporteEnabled() {
        if (tipoTransporteCombo.getSelectedIndex() == 1) {
            direccionCombo.setSelectedIndex(-1);
            paisOrigenTabla.select((NamedDescription) null);
            viaTransporteCombo.setSelectedIndex(-1);
        } else {
            direccionCombo.setSelectedIndex(0);
            viaTransporteCombo.setSelectedIndex(0);
        }
        direccionCombo.setEnabled(tipoTransporteCombo.getSelectedIndex() == 0);
        paisOrigenTabla.setEnabled(tipoTransporteCombo.getSelectedIndex() == 0);
        viaTransporteCombo.setEnabled(tipoTransporteCombo.getSelectedIndex() == 0);
    }

    /**
     * Sin Seguro clears insurer, policy and premium, Cliente clears only the premium, and
     * Transportista keeps all three. Insurer and policy are editable for any insured type, the
     * premium only for Transportista.
     */
    private void updateSeguroFields() {
        String selected = (String) tipoSeguroCombo.getSelectedItem();
        if ("Sin Seguro".equals(selected)) {
            aseguradoraField.setText(null);
            polizaField.setText(null);
            primaField.setValue(null);
        } else if ("Cliente".equals(selected)) {
            primaField.setValue(null);
        }
        aseguradoraField.setEditable(!"Sin Seguro".equals(selected));
        polizaField.setEditable(!"Sin Seguro".equals(selected));
        primaField.setEditable("Transportista".equals(selected));
    }

    /**
     * Handles the client panel's distancia_recorrida event; the new value must be a BigDecimal or
     * null, otherwise the cast throws ClassCastException.
     */
    private void onDistanciaChanged(PropertyChangeEvent evt) {
        distanciaField.setValue((BigDecimal) evt.getNewValue());
    }
}
