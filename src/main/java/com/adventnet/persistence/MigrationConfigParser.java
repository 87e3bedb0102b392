package com.adventnet.persistence;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class MigrationConfigParser {
    public MigrationConfigParser(InputStream in) throws Exception { throw new UnsupportedOperationException("not yet"); }
    public HashMap getConfNameVsType() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getConfNameVsList() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getConfNameVsClass() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getConfNameVsPreClass() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getConfNameVsPostClass() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getConfNameVsListener() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getFileVsAction() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getFileVsPreference() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getFileVsPopulator() { throw new UnsupportedOperationException("not yet"); }
    public HashMap getDDFileVsModuleName() { throw new UnsupportedOperationException("not yet"); }
    public Collection getConfigurationNames() { throw new UnsupportedOperationException("not yet"); }
}
