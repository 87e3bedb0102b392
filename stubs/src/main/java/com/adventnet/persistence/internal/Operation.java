package com.adventnet.persistence.internal;

/**
 * Stand-in for the framework's Operation, written for this project from its callers: the framework is
 * started with the name of an operation handler, which the stand-in does not use.
 */
public class Operation {

    public static void setOperationHandler(String handlerName) {
    }
}
