package com.belnovio.aux.auX.AuX.records;

import org.json.JSONObject;

/**
 * Summary of an invoice read from a JSON record.
 * Contains invoice metadata, totals, and status information.
 */
public final class InvoiceSummary {

    /**
     * Parse an invoice record from JSON.
     *
     * @param json JSON object containing invoice fields
     */
    InvoiceSummary(JSONObject json) {
        // optString gives an empty string for a missing key or a JSON null, so none of these
        // fields is null. A missing key and an empty value cannot be told apart, and non-string
        // values are turned into their text form.
        this.uuid = json.optString("Uuid");
        this.issueDate = json.optString("FechaEmision");
        this.issuerRfc = json.optString("RfcEmisor");
        this.receiverRfc = json.optString("RfcReceptor");
        this.issuerName = json.optString("NombreEmisor");
        this.receiverName = json.optString("NombreReceptor");
        this.statusCode = json.optString("Estatus");
        this.state = json.optString("Estado");
        this.cancelDate = json.optString("FechaCancelacion");
        this.reason = json.optString("Motivo");
        this.reasonDescription = json.optString("DescripcionMotivo");
        this.substituteFolio = json.optString("FolioSustitucion");
        // Amounts are kept as the text taken from the JSON; no number parsing happens here.
        this.total = json.optString("MontoTotOperacion");
        this.retained = json.optString("MontoTotRetenido");
        this.acuseParams = json.optString("ParametrosAcuse");
        this.detailParams = json.optString("ParametrosDetalle");
        this.downloadParams = json.optString("ParametrosDescarga");
        this.bulkDownloadParams = json.optString("ParametrosDescargaMasiva");
    }

    String uuid;
    String issueDate;
    String issuerRfc;
    String receiverRfc;
    String issuerName;
    String receiverName;
    String statusCode;
    String state;
    String cancelDate;
    String reason;
    String reasonDescription;
    String substituteFolio;
    String total;
    String retained;
    String acuseParams;
    String detailParams;
    String downloadParams;
    String bulkDownloadParams;
    /**
     * cancellationNote is not read from the JSON and stays null until setCancellationNote is
     * called.
     */
    String cancellationNote;

    /**
     * Get the invoice UUID.
     * @return UUID
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Get the invoice issue date.
     * @return issue date
     */
    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Get the issuer's RFC.
     * @return issuer RFC
     */
    public String getIssuerRfc() {
        return issuerRfc;
    }

    /**
     * Get the receiver's RFC.
     * @return receiver RFC
     */
    public String getReceiverRfc() {
        return receiverRfc;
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
     * Get the status code.
     * @return status code ("1" means Vigente)
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Get the invoice state.
     * @return state
     */
    public String getState() {
        return state;
    }

    /**
     * Get the cancellation date, if applicable.
     * @return cancel date
     */
    public String getCancelDate() {
        return cancelDate;
    }

    /**
     * Get the cancellation reason code.
     * @return reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * Get the cancellation reason description.
     * @return reason description
     */
    public String getReasonDescription() {
        return reasonDescription;
    }

    /**
     * Get the substitution folio, if applicable.
     * @return substitution folio
     */
    public String getSubstituteFolio() {
        return substituteFolio;
    }

    /**
     * Get the invoice total amount.
     * @return total
     */
    public String getTotal() {
        return total;
    }

    /**
     * Get the retained amount.
     * @return retained
     */
    public String getRetained() {
        return retained;
    }

    /**
     * Get the acknowledgement parameters.
     * @return acknowledgement parameters
     */
    public String getAcuseParams() {
        return acuseParams;
    }

    /**
     * Get the detail parameters.
     * @return detail parameters
     */
    public String getDetailParams() {
        return detailParams;
    }

    /**
     * Get the download parameters.
     * @return download parameters
     */
    public String getDownloadParams() {
        return downloadParams;
    }

    /**
     * Get the bulk download parameters.
     * @return bulk download parameters
     */
    public String getBulkDownloadParams() {
        return bulkDownloadParams;
    }

    /**
     * Get the cancellation note.
     * @return cancellation note
     */
    public String getCancellationNote() {
        return cancellationNote;
    }

    /**
     * Set the cancellation note.
     * @param note cancellation note to set
     */
    public void setCancellationNote(String note) {
        this.cancellationNote = note;
    }

    /**
     * Get the status label for display.
     * @return "Vigente" if status code is "1", "Cancelado" otherwise
     */
    public String getStatusLabel() {
        // Every code other than "1" is labelled "Cancelado", including the empty string from a
        // missing "Estatus" key.
        if ("1".equals(statusCode)) {
            return "Vigente";
        }
        return "Cancelado";
    }
}
