package com.adventnet.db.adapter.mysql;

import java.io.IOException;

/**
 * Stand-in for the framework's MySqlDBInitializer, written for this project from its callers.
 */
public class MySqlDBInitializer {

    public void stopDBServer(String[] args) throws IOException { throw new UnsupportedOperationException("not yet"); }
}
