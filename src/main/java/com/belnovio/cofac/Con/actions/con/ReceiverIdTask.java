/*
 * Runnable run on the Swing thread that lets the user pick a mail account through CfdiReportUtils.
 * It stores the result under the key "id" in the map that InvoiceAndSendTask reads.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.util2.CfdiReportUtils;

import java.util.Map;

class ReceiverIdTask implements Runnable {

  final Map result;

  final InvoiceAndSendTask parent;

  ReceiverIdTask(final InvoiceAndSendTask parent, final Map result) {
    this.parent = parent;
    this.result = result;
  }

  @Override
  public void run() {
    final int id = CfdiReportUtils
        .selectCorreoAccountId(parent.owner.getCompanyService(), parent.owner.getSession(), parent.owner.getWindow());
    this.result.put("id", id);
  }
}
