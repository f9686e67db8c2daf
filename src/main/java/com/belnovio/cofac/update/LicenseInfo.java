/*
 * Read-only holder of license data, built through the protected constructor by this package or by
 * subclasses. Besides the getters, it works out two answers from the end date: how many whole days
 * remain, and whether the license still counts as valid.
 */
package com.belnovio.cofac.update;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LicenseInfo {

    private String name;
    private Date startDate;
    private Date endDate;
    private int userLimit;
    private int branchLimit;
    private boolean trial;
    private boolean suspended;
    private boolean offline;
    private boolean readOnly;

    protected LicenseInfo(String name, Date startDate, Date endDate, int userLimit, int branchLimit, boolean trial, boolean suspended, boolean offline, boolean readOnly) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userLimit = userLimit;
        this.branchLimit = branchLimit;
        this.trial = trial;
        this.suspended = suspended;
        this.offline = offline;
        this.readOnly = readOnly;
    }

    public boolean hasName() {
        return StringUtils.trimToEmpty(getName()).length() > 0;
    }

    /**
     * Valid before the end date and, once past it, while the days overdue stay below
     * getBranchLimit: with a limit of 5, an end date 3 days ago gives -3 and is valid, while 5
     * days ago gives -5 and is not.
     */
    public boolean isValid() {
        int days = daysRemaining();
        if (days < 0) {
            // asegurar que solo tenga maximo un numero de dias
            return Math.abs(days) < getBranchLimit();
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public int getBranchLimit() {
        return branchLimit;
    }

    /**
     * Integer division truncates toward zero, so anything less than a full day past the end still
     * gives 0; endDate must not be null.
     */
    public int daysRemaining() {
        long now = System.currentTimeMillis();
        return (int) (((endDate.getTime() - now) / 1000 / 60 / 60 / 24));
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

}
