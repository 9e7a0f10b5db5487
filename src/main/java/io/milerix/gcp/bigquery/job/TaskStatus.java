/*
 * Immutable record of one task's outcome: a success flag, id, description, message and an optional
 * failure cause, all set once in the constructor.
 */
package io.milerix.gcp.bigquery.job;

import org.apache.commons.lang3.StringUtils;

public class TaskStatus {
    private final boolean isSuccessful;
    private final String taskId;
    private final String description;
    private final String message;
    private final Throwable failureCause;

    public TaskStatus(boolean isSuccess, String taskId, String description,
                      String message, Throwable failureCause) {
        this.isSuccessful = isSuccess;
        this.taskId = taskId;
        this.description = description;
        this.message = message;
        this.failureCause = failureCause;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        // A null, empty or whitespace-only message comes back as an empty string, so this getter
        // never returns null; toString still prints the raw stored value.
        return StringUtils.isBlank(message) ? "" : message;
    }

    public Throwable getFailureCause() {
        return failureCause;
    }

    @Override
    public String toString() {
        // The failure cause is left out of this text; callers that need the stack trace must read
        // getFailureCause.
        return "TaskStatus{" +
                "isSuccessFull=" + isSuccessful +
                ", taskId='" + taskId + '\'' +
                ", description='" + description + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
