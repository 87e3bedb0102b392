package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** MigrationConfigParser reads every type and attribute of conf/mappings.xml. */
class MigrationConfigParserTest {

    static final String XML = "<mappings>"
            + "<configuration name=\"pdd\" type=\"dd\" class=\"x.DD\" pre-class=\"x.Pre\" post-class=\"x.Post\">"
            + "<file name=\"conf/P/data-dictionary.xml\" module=\"P\"/></configuration>"
            + "<configuration name=\"beans\" type=\"do-xml\" class=\"x.Xml\" listener=\"x.L\">"
            + "<file name=\"conf/P/bean.xml\" action=\"4\" preference=\"1\" populator=\"x.Pop\"/>"
            + "<file name=\"conf/P/service.xml\" action=\" 3 \" preference=\"2\"/></configuration>"
            + "<configuration name=\"pers\" type=\"pers-xml\" class=\"x.Pers\"><file name=\"conf/P/pc.xml\" action=\"5\"/></configuration>"
            + "<configuration name=\"old\" type=\"move\"><file name=\"a.xml\"/></configuration>"
            + "<configuration name=\"edd\" type=\"dd\" class=\"x.DD\" listener=\"x.DL\"/>"
            + "</mappings>";

    @Test
    void readsEveryTypeAndAttribute() throws Exception {
        MigrationConfigParser p = new MigrationConfigParser(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("pdd", "beans", "pers", "old", "edd"), List.copyOf(p.getConfigurationNames()));
        assertEquals(Map.of("pdd", "dd", "beans", "do-xml", "pers", "pers-xml", "old", "move", "edd", "dd"), p.getConfNameVsType());
        assertEquals(List.of("conf/P/bean.xml", "conf/P/service.xml"), p.getConfNameVsList().get("beans"));
        assertEquals(List.of(), p.getConfNameVsList().get("edd"));
        assertEquals(Map.of("pdd", "x.DD", "beans", "x.Xml", "pers", "x.Pers", "edd", "x.DD"), p.getConfNameVsClass());
        assertEquals(Map.of("pdd", "x.Pre"), p.getConfNameVsPreClass());
        assertEquals(Map.of("pdd", "x.Post"), p.getConfNameVsPostClass());
        assertEquals(Map.of("pdd", DefaultDDChangeListener.class.getName(), "beans", "x.L",
                "pers", DefaultDOXMLChangeListener.class.getName(), "edd", "x.DL"), p.getConfNameVsListener());
        assertEquals(Map.of("conf/P/bean.xml", 4, "conf/P/service.xml", 3, "conf/P/pc.xml", 5), p.getFileVsAction());
        assertEquals(Map.of("conf/P/bean.xml", 1, "conf/P/service.xml", 2), p.getFileVsPreference());
        assertEquals(Integer.class, p.getFileVsAction().get("conf/P/bean.xml").getClass());
        assertEquals(Map.of("conf/P/bean.xml", "x.Pop"), p.getFileVsPopulator());
        assertEquals(Map.of("conf/P/data-dictionary.xml", "P"), p.getDDFileVsModuleName());
        assertFalse(p.toString().isEmpty());
    }
}
