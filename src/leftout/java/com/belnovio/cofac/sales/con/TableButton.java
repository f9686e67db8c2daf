/*
 * Links one restaurant table to its on-screen button and to the open tickets held for that table.
 * Pressing the button hands the whole TableButton to the panel's selectTable. The ticket list and
 * the button icon change together: the icon appears when the first ticket is added and is removed
 * when the last one leaves. Tables with an id of 0 or less get no button, and every button access
 * is guarded by that id check.
 */
package com.belnovio.cofac.sales.con;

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

import org.json.JSONObject;

final class TableButton implements ActionListener {

    JButton button;
    MesaVentaDto table;
    List<TicketTemporalDto> tickets;

    final RestaurantSales panel;

    TableButton(RestaurantSales panel, MesaVentaDto table, List<TicketTemporalDto> tickets) {
        this.panel = panel;
        this.table = table;
        // A fresh list is used, so the caller's list is not kept; its tickets are copied in one by
        // one through addTicket below.
        this.tickets = new ArrayList<>();
        if (table.getId() > 0) {
            button = new JButton();
            button.setHorizontalTextPosition(JButton.CENTER);
            button.setVerticalTextPosition(JButton.TOP);
            button.setVerticalAlignment(JButton.TOP);
            button.setText(table.getNombre());
            // The bounds must be set before tickets are added, because addTicket picks the icon
            // size from the button's width and height.
            button.setBounds(table.getPosicionx(), table.getPosiciony(), table.getAncho(), table.getAlto());
            button.setMargin(new Insets(0, 0, 0, 0));
            Font font;
            // The properties JSON must contain "txs" and "usar"; org.json's getInt and getBoolean
            // throw JSONException when a key is missing. The colour keys are read only when "usar"
            // is true.
            JSONObject props = new JSONObject(table.getPropiedades());
            // A null font name gives the default family; "txs" supplies the point size.
            font = new Font(null, Font.PLAIN, props.getInt("txs"));
            boolean usarColores = props.getBoolean("usar");
            if (usarColores) {
                int borde = props.getInt("bors");
                button.setBackground(new Color(props.getInt("bgc")));
                button.setForeground(new Color(props.getInt("fgc")));
                // The border uses "borc" as its colour, "bors" as its thickness and "borr" as its
                // rounded-corners flag.
                button.setBorder(BorderFactory.createLineBorder(new Color(props.getInt("borc")), borde,
                    props.getBoolean("borr")));
            }
            button.setFont(font);
            button.setFocusPainted(false);
            // The button is not focusable, so clicking it leaves keyboard focus where it was.
            button.setFocusable(false);
            button.addActionListener(this);
            if (tickets != null) {
                tickets.stream().forEach((ticket) -> {
                    addTicket(ticket);
                });
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        panel.selectTable(this, null);
    }

    int getTicketCount() {
        return tickets.size();
    }

    void addTicket(TicketTemporalDto ticket) {
        tickets.add(ticket);
        if (table.getId() > 0) {
            // The icon is set only on the transition from zero to one ticket. Example: a 40x60
            // button is at least 35 in both sides but under 50 in width, so it gets the 22x22
            // icon.
            if (tickets.size() == 1) {
                if (button.getWidth() >= 50 && button.getHeight() >= 50) {
                    button.setIcon(ResourceUtils.getImage("org/freedesktop/tango/32x32/apps/system-users.png"));
                } else if (button.getWidth() >= 35 && button.getHeight() >= 35) {
                    button.setIcon(ResourceUtils.getImage("org/freedesktop/tango/22x22/apps/system-users.png"));
                } else {
                    button.setIcon(ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/system-users.png"));
                }
            }
        }
    }

    void removeTicket(TicketTemporalDto ticket) {
        // Removal relies on the ticket's equals; if the ticket is not in the list, nothing changes
        // and the icon stays.
        tickets.remove(ticket);
        if (table.getId() > 0) {
            if (tickets.size() == 0) {
                button.setIcon(null);
            }
        }
    }

    List<TicketTemporalDto> getTickets() {
        // The live list is returned, so a caller that changes it bypasses the icon update.
        return tickets;
    }

    TicketTemporalDto getFirstTicket() {
        // Throws IndexOutOfBoundsException when the table has no tickets, so check getTicketCount
        // first.
        return tickets.get(0);
    }
}
