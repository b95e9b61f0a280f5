/*
 * Holds the immutable result of one engine call: a status from the enum below and two byte counts,
 * all fixed by the constructor and read through getters, with toString joining all three for
 * logging.
 */
package com.ibm.jsse2;

/**
 * The outcome of one wrap or unwrap call of a ProtoSSLEngine.
 */
public final class ProtoSSLEngineResult {

    public enum Status {
        OK,
        CLOSED,
        BUFFER_OVERFLOW,
        BUFFER_UNDERFLOW,
        HS_NEED_WRAP,
        HS_NEED_UNWRAP,
        HS_NEED_TASK,
        HS_FINISHED
    }

    private final Status status;

    /**
     * Count of input bytes the call took, stored as given with no range check.
     */
    private final int bytesConsumed;

    private final int bytesProduced;

    public ProtoSSLEngineResult(Status status, int bytesConsumed, int bytesProduced) {
        this.status = status;
        this.bytesConsumed = bytesConsumed;
        this.bytesProduced = bytesProduced;
    }

    public Status getStatus() {
        return status;
    }

    public int inBytesConsumed() {
        return bytesConsumed;
    }

    public int outBytesProduced() {
        return bytesProduced;
    }

    public String toString() {
        return "Status = " + status + " bytesConsumed = " + bytesConsumed
            + " bytesProduced = " + bytesProduced;
    }
}
