package com.adventnet.mfw;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Stand-in for the framework's server Starter, written for this project from its callers.
 */
public class Starter {

    /** Whether the port can be bound on this machine, i.e. no server holds it. */
    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
