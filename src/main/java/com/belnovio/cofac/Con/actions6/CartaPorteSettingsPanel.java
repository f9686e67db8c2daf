/*
 * Adds a permit section to a tax and folio settings screen for Carta Porte generation, made up of
 * a permit-type selector and a permit-number field. addToggleButtons builds the permit panel
 * through nextPosition and registers it with the taxes and folios panels as three cards, and
 * showSelectedCard shows the card of the selected toggle. updateState enables the permit controls
 * only while isCheckBoxSelected is true and then loads them from keys __298__ and __299__;
 * otherwise it empties them. addRetentionTax, run by the SaveDefaultsAction2 button, checks the
 * number and writes both keys back.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.catalog.TransportPermit;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * Pantalla de configuración para la generación de Cartas Porte.
 */
public class CartaPorteSettingsPanel extends ImpuestosFoliosPanel {

    /**
     * Holds the permit controls; it is created in nextPosition and registered as the
     * "valores_panel" card.
     */
    JPanel permitPanel;

    /**
     * Toggle that shows the permit card; applyPermitState enables it only while isCheckBoxSelected
     * is true.
     */
    JToggleButton valuesToggle;

    /** The field for the permit type */
    AutoCompletePanel< NamedDescription > permitTypeSelector;
    /**  Permit Number */
    JTextField permitNumberField;

    public CartaPorteSettingsPanel( ) {
        super();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    protected String getTaxesTitle() {
        return "Configuraciones para la Generación de Cartas Porte";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero Cartas Porte";
    }

    @Override
    protected String getCategory() {
        return "__0207__";
    }

    @Override
    protected String getCatalogKey() {
        return "Carta Porte";
    }

    @Override
    protected JPanel addToggleButtons( JPanel togglesPanel ) {
        // nextPosition runs before this.permitPanel is read, because Java evaluates arguments from
        // left to right, so the card is registered with the panel that nextPosition just built.
        this.registerCard( nextPosition(), this.permitPanel, "valores_panel" );
        registerCard( createTaxesTab(), getTaxesPanel(), "imps_panel" );
        registerCard( createFoliosTab(), getFoliosPanel(), "folios_panel" );
        // A null togglesPanel is replaced by a new panel with a horizontal BoxLayout; a panel that
        // is passed in is reused, and the toggles are appended to it.
        if ( togglesPanel == null ) {
            togglesPanel = new JPanel();
            togglesPanel.setLayout( new BoxLayout( togglesPanel, BoxLayout.X_AXIS ) );
        }
        togglesPanel.add( valuesToggle );
        // 10-pixel struts separate the three toggles, which appear in the order values, taxes,
        // folios.
        togglesPanel.add( Box.createHorizontalStrut( 10 ) );
        togglesPanel.add( getTaxesToggle() );
        togglesPanel.add( Box.createHorizontalStrut( 10 ) );
        togglesPanel.add( getFoliosToggle() );
        return togglesPanel;
    }

    @Override
    protected void selectTaxesToggle() {
        // Makes the permit toggle, not the taxes toggle, the default selection.
        setSelectedToggle( valuesToggle );
    }

    protected JToggleButton nextPosition() {
        this.valuesToggle = new JToggleButton( "Valores");
        // Entries come from TransportPermit.registryA and are listed in two columns 80 and 500
        // wide; a chosen entry shows as name/description, so name "A" with description "B" gives
        // "A/B".
        this.permitTypeSelector = new AutoCompletePanel<>(
                NamedDescription.class,
                TransportPermit.registryA.getEntries(),
                new PojoColumn [ ] {
                        new DefaultPojoColumn( "name", "Clave" ).setSize( "80" ),
                        new DefaultPojoColumn( "description", "Descripción" ).setSize( "500" )
                },
                tuple -> tuple.getName() + "/" + tuple.getDescription() );
        this.permitNumberField = GuiUtils.createTextField();
        this.permitPanel = new JPanel( new MigLayout( "insets 0", "[][500!]" ) );
        this.permitPanel.add( GuiUtils.createSimpleLabel( "Tipo de Permiso SCT" ) );
        this.permitPanel.add( this.permitTypeSelector, "growx, wrap" );
        this.permitPanel.add( GuiUtils.createSimpleLabel( "Número de Permiso SCT" ) );
        this.permitPanel.add( this.permitNumberField, "w 150!, wrap" );
        this.permitPanel.add( GuiUtils.reporteForm( GuiUtils.createButton( new SaveDefaultsAction2( this ) ) ), "skip 1, align l");
        // Each non-null selection moves the search field's caret back to position 0; clearing the
        // selection leaves the caret where it is.
        this.permitTypeSelector.addPropertyChangeListener( "elemento", ( final PropertyChangeEvent evt ) -> {
            if ( evt.getNewValue() != null ) {  this.permitTypeSelector.getSearchField().setCaretPosition( 0 ); }
        } );
        return this.valuesToggle;
    }

    @Override
    protected void showSelectedCard() {
        // The superclass runs first; then exactly one card is shown. The permit card wins if
        // several toggles report selected, and folios is shown when neither the permit nor the
        // taxes toggle is selected.
        super.showSelectedCard();
        if ( this.valuesToggle.isSelected() ) {
            ( ( CardLayout ) getCardPanel().getLayout() ).show( getCardPanel(), "valores_panel" );
        } else if ( getTaxesToggle().isSelected() ) {
            ( ( CardLayout ) getCardPanel().getLayout() ).show( getCardPanel(), "imps_panel" );
        } else {
            ( ( CardLayout ) getCardPanel().getLayout() ).show( getCardPanel(), "folios_panel" );
        }
    }

    @Override
    protected void updateState() {
        final boolean selected = isCheckBoxSelected();
        // The permit state is applied before the superclass updates its own state.
        this.applyPermitState( selected );
        super.updateState();
    }

    private void applyPermitState( final boolean selected ) {
        this.valuesToggle.setEnabled( selected );
        this.permitTypeSelector.setEnabled( selected );
        this.permitNumberField.setEnabled( selected );
        if ( selected ) {
            final String ptypeKey = getCatalogoDao().nombrePorClave( "__298__" );
            final String pnumber = getCatalogoDao().nombrePorClave( "__299__" );
            // An empty stored type leaves the selector's current value as it is; otherwise the
            // entry is looked up by its name.
            if ( ptypeKey.length() > 0 ) {
                this.permitTypeSelector.select( TransportPermit.registryA.findByName( ptypeKey ) );
            }
            this.permitNumberField.setText( pnumber );
        } else {
            // The cast picks the NamedDescription overload of select for the null argument.
            this.permitTypeSelector.select( ( NamedDescription ) null );
            this.permitNumberField.setText( null );
        }
    }

    /**
     * Guarda el tipo y el número de permiso SCT.
     */
    final void addRetentionTax() {
        // An empty number skips the format check and is saved as an empty string.
        final String pnumber = this.permitNumberField.getText().trim();
        // The number must be 1 to 50 characters long and contain no '|': "ABC-123" passes, while
        // "A|B" and any 51-character value fail.
        if ( pnumber.length() > 0 && ! Pattern.matches( "[^|]{1,50}", pnumber ) ) {
            throw new RuntimeException( "El formato del número de permiso es incorrecto y debe estar entre 1 y 50 caracteres" );
        }
        // Stores the selected entry's name, which applyPermitState later looks up with findByName,
        // or an empty string when nothing is selected.
        getRecordService().setConfiguracionTexto("__298__", this.permitTypeSelector.getValue() != null ? this.permitTypeSelector.getValue().getName() : "");
        getRecordService().setConfiguracionTexto("__299__", pnumber);
        // If the check above throws, neither write happens and this message is not shown.
        JOptionPane.showMessageDialog( this.getWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE );
    }

}
