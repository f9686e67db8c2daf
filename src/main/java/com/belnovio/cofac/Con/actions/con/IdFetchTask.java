/*
 * Runnable that gets a correo account id from CfdiReportUtils, using the company service, session
 * and window reached through owner.owner. Because run returns nothing, it stores the boxed result
 * in the given map under the key id.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.util2.CfdiReportUtils;

import java.util.Map;

class IdFetchTask implements Runnable {
    final Map idMap;
    final SaleStampPrintTask owner;

    IdFetchTask(SaleStampPrintTask owner, Map idMap) {
        this.owner = owner;
        this.idMap = idMap;
    }

    @Override
    public void run() {
        int id = CfdiReportUtils.selectCorreoAccountId(owner.owner.getCompanyService(), owner.owner.getSession(), owner.owner.getWindow());
        idMap.put("id", id);
    }
}
