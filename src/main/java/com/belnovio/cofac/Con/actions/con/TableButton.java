/*
 * Wraps one restaurant table as a Swing button, placed at the table's stored bounds and styled
 * from its JSON properties, and tracks the temporary tickets on it. Clicking the button selects
 * the table in RestaurantSalesPanel. Adding the first ticket sets an icon sized to the button, and
 * removing the last ticket clears it. Tables whose id is 0 or below get no button.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.json.JSONObject;

final class TableButton implements ActionListener {

    /**
     * Stays null when the table id is not positive; addTicket and removeTicket guard every use
     * with the same id check.
     */
    JButton button;
    MesaVentaDto table;
    List<TicketTemporalDto> tickets;
    final RestaurantSalesPanel controller;

    TableButton(RestaurantSalesPanel controller, MesaVentaDto table, List tickets) {
        this.controller = controller;
        this.table = table;
        // A fresh list is always created, but the given tickets are copied into it only inside the
        // positive-id branch, so for other tables it starts empty.
        this.tickets = new ArrayList<TicketTemporalDto>();
        if (table.getId() > 0) {
            button = new JButton();
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.TOP);
            button.setVerticalAlignment(SwingConstants.TOP);
            button.setText(table.getNombre());
            button.setBounds(table.getPosicionx(), table.getPosiciony(), table.getAncho(), table.getAlto());
            button.setMargin(new Insets(0, 0, 0, 0));
            // txs sets the font size. When usar is true, bgc, fgc and borc are RGB ints, bors is
            // the border thickness and borr enables rounded corners. A missing key makes getInt or
            // getBoolean throw JSONException.
            JSONObject properties = new JSONObject(table.getPropiedades());
            Font font = new Font(null, Font.PLAIN, properties.getInt("txs"));
            if (properties.getBoolean("usar")) {
                int bordersize = properties.getInt("bors");
                button.setBackground(new Color(properties.getInt("bgc")));
                button.setForeground(new Color(properties.getInt("fgc")));
                button.setBorder(BorderFactory.createLineBorder(new Color(properties.getInt("borc")), bordersize, properties.getBoolean("borr")));
            }
            button.setFont(font);
            button.setFocusPainted(false);
            button.setFocusable(false);
            button.addActionListener(this);
            if (tickets != null) {
                tickets.stream().forEach((t) -> {
                    this.addTicket((TicketTemporalDto) t);
                });
            }

        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
            controller.seleccionarMesa(this, null);
    }

    int getTicketCount() {
        return tickets.size();
    }

    void addTicket(TicketTemporalDto ticket) {
        tickets.add(ticket);
        if (table.getId() > 0 && tickets.size() == 1) {
            // Width and height come from setBounds in the constructor. For example, a 60x40 button
            // fails the 50 test, passes the 35 test, and gets the 22x22 icon.
            if (button.getWidth() >= 50 && button.getHeight() >= 50) {
                button.setIcon(ResourceUtils.getImage("org/freedesktop/tango/32x32/apps/system-users.png"));
            } else if (button.getWidth() >= 35 && button.getHeight() >= 35) {
                button.setIcon(ResourceUtils.getImage("org/freedesktop/tango/22x22/apps/system-users.png"));
            } else {
                button.setIcon(ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/system-users.png"));
            }
        }
    }

    void removeTicket(TicketTemporalDto ticket) {
        tickets.remove(ticket);
        if (table.getId() > 0 && tickets.size() == 0) {
            button.setIcon(null);
        }
    }
    
    List<TicketTemporalDto> getTickets(){
        // Returns the live internal list, so changes made through it skip the icon updates in
        // addTicket and removeTicket.
        return tickets;
    }
    
    TicketTemporalDto getFirstTicket(){
        // Needs getTicketCount above 0; on an empty list, get(0) throws IndexOutOfBoundsException.
        return tickets.get(0);
    }
}
