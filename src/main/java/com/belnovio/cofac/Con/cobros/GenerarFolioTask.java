/*
 * Single-step task that obtains an account id from CfdiReportUtils.selectCorreoAccountId. It uses
 * the parent's owner's company service and session, together with the parent's progress object.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ComputeTask;

class GenerarFolioTask extends ComputeTask {

    final StampAndMailTask parent;

    GenerarFolioTask(StampAndMailTask parent) {
        this.parent = parent;
    }

    @Override
    public Integer compute() {
        // The parent's fields are read when compute runs, not at construction, so they must be set
        // by then.
        return CfdiReportUtils.selectCorreoAccountId(
                parent.owner.getCompanyService(),
                parent.owner.getSession(),
                parent.progress
        );
    }

}
