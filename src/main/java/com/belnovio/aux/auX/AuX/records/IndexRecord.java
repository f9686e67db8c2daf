/*
 * Package-private mutable record of one index entry: a position, start and end dates, page size
 * and number, total, row number, status and code, tied to the client that produced it. The
 * constructor only assigns fields and checks none of them.
 */
package com.belnovio.aux.auX.AuX.records;

import java.util.Date;

final class IndexRecord {
    public int index;
    public Date startDate;
    public Date endDate;
    public int pageSize;
    public int pageNumber;
    public int total;
    public int rowNumber;
    public int status;
    public int code;
    final CfdiPortalClient source;
    IndexRecord(final CfdiPortalClient source, int index, final java.util.Date startDate, int pageSize, int pageNumber, int total, final java.util.Date endDate, int rowNumber, int status, int code) {
        this.source = source;
        this.index = index;
        this.startDate = startDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.total = total;
        this.endDate = endDate;
        this.rowNumber = rowNumber;
        this.status = status;
        this.code = code;
    }
}
