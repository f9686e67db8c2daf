/*
 * Describes one download request. Its kind and date range are fixed at creation through the
 * factory methods. Reference, signature, request id, status, message, package ids and download URL
 * are filled in later through setters and stay null until then.
 */
package com.belnovio.aux.download.model;

import java.time.LocalDateTime;
import java.util.List;

public class DownloadRequest {
    /**
     * The fields are package-private, so classes in this package can write them directly,
     * including type and both dates, which have no setters.
     */
    DownloadType type;
    LocalDateTime startDate;
    LocalDateTime endDate;

    String reference;
    String signature;
    String requestId;
    String status;
    String message;
    List<String> packageIds;
    String downloadUrl;

    /**
     * The constructor is private, so every instance comes from a factory that picks the
     * DownloadType. Nothing checks that either date is non-null or that startDate comes before
     * endDate.
     */
    private DownloadRequest(DownloadType type, LocalDateTime startDate, LocalDateTime endDate) {
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The factories differ only in the DownloadType they pass: for example, cfdiRequest(a, b)
     * yields type CFDI with the range a to b.
     */
    public static DownloadRequest metadataRequest(LocalDateTime startDate, LocalDateTime endDate) {
        return new DownloadRequest(DownloadType.Metadata, startDate, endDate);
    }

    public static DownloadRequest cfdiRequest(LocalDateTime startDate, LocalDateTime endDate) {
        return new DownloadRequest(DownloadType.CFDI, startDate, endDate);
    }

    public static DownloadRequest pdfRequest(LocalDateTime startDate, LocalDateTime endDate) {
        return new DownloadRequest(DownloadType.PDF, startDate, endDate);
    }

    public static DownloadRequest pdfCocemaRequest(LocalDateTime startDate, LocalDateTime endDate) {
        return new DownloadRequest(DownloadType.PDFCOCEMA, startDate, endDate);
    }

    public static DownloadRequest txtUuidRequest(LocalDateTime startDate, LocalDateTime endDate) {
        return new DownloadRequest(DownloadType.TXTUUIDMASIVA, startDate, endDate);
    }

    public DownloadType getType() {
        return type;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getPackageIds() {
        return packageIds;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through
     * getPackageIds.
     */
    public void setPackageIds(List<String> packageIds) {
        this.packageIds = packageIds;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
