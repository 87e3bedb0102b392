package com.adventnet.persistence.xml;

import java.net.URL;

/**
 * Stand-in for the framework's DynamicValueHandlerRepositry, written for this project from its callers.
 */
public class DynamicValueHandlerRepositry {

    public void parse(URL url) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
