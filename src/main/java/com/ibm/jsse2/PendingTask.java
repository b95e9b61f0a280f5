package com.ibm.jsse2;

import java.io.IOException;

/**
 * A step of the handshake handed to the application as a delegated task.
 * Subclasses implement Runnable and set status when they have run.
 */
abstract class PendingTask {

    // 0: pending, 1: done, 2: failed
    volatile int status;

    // the failure, when status is 2
    IOException error;

    int getStatus() {
        return status;
    }

    IOException getException() {
        return error;
    }
}
