package de.norvovex.kuronomics.api;

/** Outcome of an API operation. */
public record OperationResult(Status status, String message) {
    /** Operation outcome classes. */
    public enum Status {
        /**
         * successful() treats ALREADY_APPLIED as success but not STORAGE_UNCERTAIN.
         */
        SUCCESS, ALREADY_APPLIED, NOT_FOUND, DENIED, INVALID, INSUFFICIENT_FUNDS, STORAGE_UNCERTAIN
    }

    /** Returns whether the operation succeeded or was already applied. */
    public boolean successful() { return status == Status.SUCCESS || status == Status.ALREADY_APPLIED; }
}
