package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * The updator of a dd configuration.
 */
public class DDUpdator {

    protected List ddURLs = new ArrayList();

    protected PrePostDDChange ddChangeListener = null;

    public void addDDURL(String ddURL) {
	ddURLs.add(ddURL);
    }

    public void setDDChangeListener(PrePostDDChange ddChangeListener) {
	this.ddChangeListener = ddChangeListener;
    }

    public void update() throws Exception {
	throw new UnsupportedOperationException("not yet");
    }
}
