/*
 * Reloads the send-company users of the owning MailAccountAccessDialog once each list selection
 * change settles, and ignores intermediate adjusting events.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionRefresher implements ListSelectionListener {
  final MailAccountAccessDialog owner;

  SelectionRefresher(MailAccountAccessDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.loadSendCompanyUsers();
    }
  }
}
