/*
 * Mutable record of an export task: an id with start and end times, set through the constructor or
 * the setters. The fields are package-private, and nothing checks their order or whether they are
 * present.
 */
package com.belnovio.aux.download.model;

import java.time.LocalDateTime;

public class ExportTask {

    String taskId;

    LocalDateTime startTime;

    LocalDateTime endTime;

    public ExportTask() {
    }

    /**
     * Takes each value as given; a null id or time is accepted.
     */
    public ExportTask(String taskId, LocalDateTime startTime, LocalDateTime endTime) {
        this.taskId = taskId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }
}
