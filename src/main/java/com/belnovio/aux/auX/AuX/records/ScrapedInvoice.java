package com.belnovio.aux.auX.AuX.records;

import com.belnovio.common.util.FormatUtils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Invoice row extracted from an HTML search result table.
 * A row has at least 14 cells; the cells at index 14, 15 and 16 are optional.
 */
public final class ScrapedInvoice {

    /**
     * Create a ScrapedInvoice from a search result table row.
     *
     * @param row table row cells
     */
    ScrapedInvoice(Elements row) {
        // Cells 0 to 13 are read by position, so their order must match the table columns, and a
        // row with fewer than 14 cells makes row.get throw.
        final Element folioCell = row.get(0);
        final Element uuidCell = row.get(1);
        final Element issueDateCell = row.get(2);
        final Element issuerRfcCell = row.get(3);
        final Element receiverRfcCell = row.get(4);
        final Element issuerNameCell = row.get(5);
        final Element receiverNameCell = row.get(6);
        final Element statusCell = row.get(7);
        final Element statusDetailCell = row.get(8);
        final Element cancelDateCell = row.get(9);
        final Element cancelReasonCell = row.get(10);
        final Element cancelReasonDescCell = row.get(11);
        final Element validityCell = row.get(12);
        final Element processStateCell = row.get(13);

        // The trailing cells are optional. When absent, their fields stay null rather than empty,
        // which is what the cancellation check below tests for.
        Element cancellationTimestampCell = null;
        if (row.size() > 14) {
            cancellationTimestampCell = row.get(14);
        }
        Element substitutionFolioCell = null;
        if (row.size() > 15) {
            substitutionFolioCell = row.get(15);
        }
        Element cancelAckCell = null;
        if (row.size() > 16) {
            cancelAckCell = row.get(16);
        }

        // All five folio-related values come from inputs and buttons inside the first cell. Each
        // is null when its element is not found there.
        this.folios = findFolios(folioCell);
        this.foliosUrl = findFoliosUrl(folioCell);
        this.downloadParams = findDownloadParams(folioCell);
        this.acuseParams = findAcuseParams(folioCell);
        this.addendaParams = findAddendaParams(folioCell);
        // The UUID is stored upper-cased. Since textOf never returns null, this field is never
        // null when built from a row.
        this.uuid = StringUtils.upperCase(textOf(uuidCell));
        this.issueDate = textOf(issueDateCell);
        this.issuerRfc = textOf(issuerRfcCell);
        this.receiverRfc = textOf(receiverRfcCell);
        this.issuerName = textOf(issuerNameCell);
        this.receiverName = textOf(receiverNameCell);
        this.status = textOf(statusCell);
        this.statusDetail = textOf(statusDetailCell);
        this.cancelDate = textOf(cancelDateCell);
        this.cancelReason = cancelReasonCell != null ? textOf(cancelReasonCell) : null;
        this.cancelReasonDesc = textOf(cancelReasonDescCell);
        this.validity = textOf(validityCell);
        this.processState = textOf(processStateCell);
        this.cancellationTimestamp = cancellationTimestampCell != null ? textOf(cancellationTimestampCell) : null;
        this.substitutionFolio = substitutionFolioCell != null ? textOf(substitutionFolioCell) : null;
        this.cancelAck = cancelAckCell != null ? textOf(cancelAckCell) : null;
        // extra is only ever filled in later through setExtra.
        this.extra = null;

        // A valid invoice whose process state is "En proceso" is shown as "En Proceso"
        if ("Vigente".equals(this.validity) && "En proceso".equals(this.processState)) {
            this.validity = "En Proceso";
        }
        // If cancelled but no timestamp recorded, use current time
        if ("Cancelado".equals(this.validity) && this.cancellationTimestamp == null) {
            this.cancellationTimestamp = FormatUtils.FullDateTimeSecsFormat.format(new Date());
        }
    }

    /**
     * Create a ScrapedInvoice from separately given cells.
     *
     * @param folioCell     cell holding the folio inputs
     * @param uuidCell      UUID cell
     * @param dateCell      issue date cell
     * @param rfcCell       cell read through getReceiverRfc
     * @param nameCell      receiver name cell
     * @param timestampCell cancellation timestamp cell
     * @param reasonCell    cancellation date cell
     * @param descCell      cancellation reason cell (optional)
     * @param foliosCell    substitution folio cell (optional)
     * @param folios2Cell   cell read through getCancelAck (optional)
     */
    ScrapedInvoice(Element folioCell, Element uuidCell, Element dateCell, Element rfcCell, Element nameCell,
                      Element timestampCell, Element reasonCell, Element descCell,
                      Element foliosCell, Element folios2Cell) {
        // Fields not fed by these cells, such as foliosUrl, the parameter strings, validity and
        // processState, stay null. Every cell except descCell, foliosCell and folios2Cell must be
        // non-null, since textOf reads it directly.
        this.folios = findFolios(folioCell);
        this.uuid = StringUtils.upperCase(textOf(uuidCell));
        this.issueDate = textOf(dateCell);
        this.receiverRfc = textOf(rfcCell);
        this.receiverName = textOf(nameCell);
        this.cancellationTimestamp = textOf(timestampCell);
        this.cancelDate = textOf(reasonCell);
        this.cancelReason = descCell != null ? textOf(descCell) : null;
        this.substitutionFolio = foliosCell != null ? textOf(foliosCell) : null;
        this.cancelAck = folios2Cell != null ? textOf(folios2Cell) : null;
    }

    String folios;
    String foliosUrl;
    String downloadParams;
    String acuseParams;
    String addendaParams;
    String uuid;
    String issueDate;
    String issuerRfc;
    String receiverRfc;
    String issuerName;
    String receiverName;
    String status;
    String statusDetail;
    String cancelDate;
    String cancelReason;
    String cancelReasonDesc;
    String validity;
    String processState;
    String cancellationTimestamp;
    String substitutionFolio;
    String cancelAck;
    String extra;

    /**
     * Extract the folio value from the hidden input.
     *
     * @param folioCell cell containing the folio inputs
     * @return folio value, or null if not found
     */
    String findFolios(Element folioCell) {
        // Only the first matching input is used. An input without a value attribute gives an empty
        // string, not null.
        final Element folios = folioCell.select("input[id=ListaFolios]").first();
        if (folios == null) {
            return null;
        }
        return folios.attr("value");
    }

    /**
     * Extract the folio URL value from the hidden input.
     *
     * @param folioCell cell containing the URL inputs
     * @return folio URL value, or null if not found
     */
    String findFoliosUrl(Element folioCell) {
        final Element folios = folioCell.select("input[id=ListaFoliosUrl]").first();
        if (folios == null) {
            return null;
        }
        return folios.attr("value");
    }

    /**
     * Extract download parameters from the button's onclick attribute.
     *
     * @param folioCell cell containing the download button
     * @return download parameters, or null if not found
     */
    String findDownloadParams(Element folioCell) {
        final Element folios = folioCell.select("span[id=BtnDescarga]").first();
        if (folios == null) {
            return null;
        }
        // Takes the text between the first and second single quote, e.g. "f('abc123');" gives
        // "abc123". With no quote at all, the whole attribute minus its last character is
        // returned, since StringUtils reads an end index of -1 as counting from the end.
        final String onClick = folios.attr("onclick");
        final String prefix = StringUtils.substring(onClick, StringUtils.indexOf(onClick, "'") + 1);
        return StringUtils.substring(prefix, 0, StringUtils.indexOf(prefix, "'"));
    }

    /**
     * Extract acknowledgement parameters from the button's onclick attribute.
     *
     * @param folioCell cell containing the acknowledgement button
     * @return acknowledgement parameters, or null if not found
     */
    String findAcuseParams(Element folioCell) {
        final Element folios = folioCell.select("span[id=BtnRecuperaAcuse]").first();
        if (folios == null) {
            return null;
        }
        // Same quote-to-quote extraction as findDownloadParams.
        final String onClick = folios.attr("onclick");
        final String prefix = StringUtils.substring(onClick, StringUtils.indexOf(onClick, "'") + 1);
        return StringUtils.substring(prefix, 0, StringUtils.indexOf(prefix, "'"));
    }

    /**
     * Extract addenda parameters from the button's onclick attribute.
     *
     * @param folioCell cell containing the addenda button
     * @return addenda parameters, or null if not found
     */
    String findAddendaParams(Element folioCell) {
        final Element folios = folioCell.select("span[id=BtnAddenda]").first();
        if (folios == null) {
            return null;
        }
        final String onClick = folios.attr("onclick");
        // The value starts after the first '=' rather than a quote and ends at the next quote,
        // e.g. "x?id=42';" gives "42". If a quote follows '=' directly, the result is empty.
        final String substring = StringUtils.substring(onClick, StringUtils.indexOf(onClick, "=") + 1);
        return StringUtils.substring(substring, 0, StringUtils.indexOf(substring, "'"));
    }

    /**
     * Extract text from an HTML element by joining the first node of each child element.
     *
     * @param element the element to extract text from
     * @return concatenated text content
     */
    String textOf(Element element) {
        // Joins the first node of each child element in order, with no separator. A cell with no
        // children gives an empty string, never null.
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < element.childNodeSize(); i++) {
            final Element child = element.child(i);
            if (child.childNodeSize() > 0) {
                builder.append(child.childNode(0).toString());
            }
        }
        return builder.toString();
    }

    /**
     * Get the folio value.
     * @return folios string
     */
    public String getFolios() {
        return folios;
    }

    /**
     * Get the folio URL value.
     * @return URLs string
     */
    public String getFoliosUrl() {
        return foliosUrl;
    }

    /**
     * Get parameters for downloading the invoice file.
     * @return download parameters
     */
    public String getDownloadParams() {
        return downloadParams;
    }

    /**
     * Get parameters for retrieving the invoice acknowledgement.
     * @return acknowledgement parameters
     */
    public String getAcuseParams() {
        return acuseParams;
    }

    /**
     * Get parameters for retrieving the invoice addenda.
     * @return addenda parameters
     */
    public String getAddendaParams() {
        return addendaParams;
    }

    /**
     * Get the invoice UUID.
     * @return UUID
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Get the invoice issue date.
     * @return issue date string
     */
    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Get the value read from the receiver RFC cell.
     * @return receiver RFC field value
     */
    public String getIssuerRfc() {
        return receiverRfc;
    }

    /**
     * Get the value read from the issuer RFC cell.
     * @return issuer RFC field value
     */
    public String getReceiverRfc() {
        return issuerRfc;
    }

    /**
     * Get the issuer's name.
     * @return issuer name
     */
    public String getIssuerName() {
        return issuerName;
    }

    /**
     * Get the receiver's name.
     * @return receiver name
     */
    public String getReceiverName() {
        return receiverName;
    }

    /**
     * Get the status.
     * @return status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Get the status detail.
     * @return status detail
     */
    public String getStatusDetail() {
        return statusDetail;
    }

    /**
     * Get the cancellation date.
     * @return cancel date
     */
    public String getCancelDate() {
        return cancelDate;
    }

    /**
     * Get the cancellation reason.
     * @return cancel reason
     */
    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * Get the cancellation reason description.
     * @return cancel reason description
     */
    public String getCancelReasonDesc() {
        return cancelReasonDesc;
    }

    /**
     * Get the validity state (Vigente, Cancelado, etc.).
     * @return validity state
     */
    public String getValidity() {
        return validity;
    }

    /**
     * Get the process state.
     * @return process state
     */
    public String getProcessState() {
        return processState;
    }

    /**
     * Get the cancellation timestamp.
     * @return cancellation timestamp
     */
    public String getCancellationTimestamp() {
        return cancellationTimestamp;
    }

    /**
     * Get the substitution folio.
     * @return substitution folio
     */
    public String getSubstitutionFolio() {
        return substitutionFolio;
    }

    /**
     * Get cancellation acknowledgement data.
     * @return cancel acknowledgement
     */
    public String getCancelAck() {
        return cancelAck;
    }

    /**
     * Get any extra data attached to this invoice.
     * @return extra data
     */
    public String getExtra() {
        return extra;
    }

    /**
     * Set extra data for this invoice.
     * @param extra extra data to attach
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Get the display status, converting "Vigente" with "En proceso" to "En Proceso".
     * @return the effective status for display
     */
    public String getDisplayStatus() {
        // Returns null when validity was never set, as for objects built by the cell-by-cell
        // constructor.
        if ("Vigente".equals(this.validity) && "En proceso".equals(this.processState)) {
            return "En Proceso";
        }
        return this.validity;
    }
}
