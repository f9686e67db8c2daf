/*
 * Parses a pipe-separated approval code into RFC, approval number, folio range, seal, approval
 * date and validity date. Each part is checked, and a bad part throws a RuntimeException naming
 * the offending value. All parsing happens in the constructor, so a newly built instance has
 * passed these checks, though the setters let callers change the values afterwards.
 */
package com.belnovio.aux.auX.folio;

import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ApprovalCode {
    String rfc;
    int approvalNumber;
    int folioStart;
    int folioEnd;
    String seal;
    Date approvalDate;
    Date validUntil;

    public ApprovalCode(String value) {
        // split drops trailing empty parts, so a code ending in empty fields has fewer than eight
        // parts and is rejected; the first part, args[0], is never read. For example,
        // "A|B|1|2|3|S|T|U" splits into eight parts.
        String[] args = value != null ? value.split("\\|") : null;
        if(args == null || args.length != 8) {
            throw new RuntimeException("La cadena del codigo está mal formada: "+value);
        }
        setRfc(StringUtils.trimToEmpty(args[1]));
        // An empty or whitespace-only RFC fails here, because trimToEmpty reduces it to an empty
        // string.
        if(getRfc().length() == 0) {
            throw new RuntimeException("El rfc es inválido: "+args[1]);
        }
        try {
            // Integer.parseInt does not trim, so a value with surrounding spaces such as " 12" is
            // rejected, and values outside the int range also throw NumberFormatException.
            setApprovalNumber(Integer.parseInt(args[2]));
        }
        catch(NumberFormatException nfe) {
            throw new RuntimeException("El número de aprobación es inválido: "+args[2]);
        }
        try {
            setFolioStart(Integer.parseInt(args[3]));
        }
        catch(NumberFormatException nfe) {
            throw new RuntimeException("El folio inicial es inválido: "+args[3]);
        }
        try {
            setFolioEnd(Integer.parseInt(args[4]));
        }
        catch(NumberFormatException nfe) {
            throw new RuntimeException("El folio final es inválido: "+args[4]);
        }
        // The seal is only trimmed, and an empty seal is accepted.
        setSeal(StringUtils.trimToEmpty(args[5]));
        setApprovalDate(FormatUtils.parse(FormatUtils.TimestampInverseFormat,args[6]));
        // A null from FormatUtils.parse is treated as an unparseable approval date.
        if(getApprovalDate() == null) {
            throw new RuntimeException("La fecha de aprobación es inválida: "+args[6]);
        }
        // The parsed date passes through DateUtils.dateEndDay before it is stored, and a null
        // result is rejected by the check below.
        setValidUntil(DateUtils.dateEndDay(FormatUtils.parse(FormatUtils.SimpleDateFormat,args[7])));
        if(getValidUntil() == null) {
            throw new RuntimeException("La fecha de vigencia es inválida: "+args[7]);
        }
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public int getApprovalNumber() {
        return approvalNumber;
    }

    public void setApprovalNumber(int approvalNumber) {
        this.approvalNumber = approvalNumber;
    }

    public int getFolioStart() {
        return folioStart;
    }

    public void setFolioStart(int folioStart) {
        this.folioStart = folioStart;
    }

    public int getFolioEnd() {
        return folioEnd;
    }

    public void setFolioEnd(int folioEnd) {
        this.folioEnd = folioEnd;
    }

    public String getSeal() {
        return seal;
    }

    public void setSeal(String seal) {
        this.seal = seal;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(Date approvalDate) {
        this.approvalDate = approvalDate;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }
}
