package com.adventnet.persistence.internal;

/**
 * Stand-in for the framework's Operation, written for this project from its callers: keeps the name of
 * the operation handler the framework is started with.
 */
public class Operation {

    private static String operationHandler;

    public static void setOperationHandler(String handlerName) {
        operationHandler = handlerName;
    }
}
