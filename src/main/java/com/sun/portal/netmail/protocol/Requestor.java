package com.sun.portal.netmail.protocol;

import java.io.Serializable;

// Requestor is the interface for delivering the results from client/server
// requests
public interface Requestor {
    // Called to indicate an operation has completed.
    public void opCompleted(Controller controller, int operation, Serializable[] args, Serializable[] result);
}
