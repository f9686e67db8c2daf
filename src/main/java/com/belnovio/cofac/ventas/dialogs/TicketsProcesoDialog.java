package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.Con.base.FormDialog;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Diálogo con la lista de tickets que están en proceso.
 *
 * @see com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto
 */
public class TicketsProcesoDialog extends FormDialog {

    List<TicketTemporalDto> tickets;
    /**
     * Null until a button is pressed; it stays null if the dialog closes any other way.
     */
    TicketTemporalDto seleccionado;

    /**
     * Crear diálogo, con la lista de tickets donde el usuario puede seleccionar uno para trabajarlo.
     *
     * @param owner   Parent del diálogo.
     * @param tickets Tickets disponibles.
     */
    public TicketsProcesoDialog(Window owner, List<TicketTemporalDto> tickets) {
        super(null);
        this.tickets = tickets;

        setTitle("Tickets en Proceso");
        setFormTitle("Tickets en Proceso");
        setFormDescription("Seleccione el ticket para trabajar");
    }

    @Override
    protected JComponent createContent() {
        // One fixed 400-pixel column in which each ticket becomes a full-width, 40-pixel-high
        // button. An empty list gives an empty panel.
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 1, gapy 15", "[400!]"));
        ActionListener listener = event -> select(event.getSource());

        for (TicketTemporalDto ticket : tickets) {
            TicketBoton boton = new TicketBoton(this, ticket);
            // Bold at the button's current size; a null family name gives the default font.
            boton.setFont(new Font(null, Font.BOLD, boton.getFont().getSize()));
            boton.addActionListener(listener);
            panel.add(boton, "h 40!, growx");
        }

        return panel;
    }

    private void select(Object source) {
        // The source is always a TicketBoton, since only those buttons get this listener.
        seleccionado = ((TicketBoton) source).ticket;
        confirm();
    }

    /**
     * @return Obtener ticket seleccionado.
     */
    public TicketTemporalDto getSeleccionado() {
        return seleccionado;
    }

}
