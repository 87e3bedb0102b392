import com.adventnet.persistence.DefaultDOXMLChangeListener;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.XML2DOUpdater;
import java.util.Properties;

/**
 * The product's first start, which is not part of this project: run from the product home as
 * "java -cp ... bin/FirstStart.java Module [DO-XML ...]". It makes the framework's tables (on an empty
 * database), registers the module from conf/Module/ and loads its DO-XMLs.
 */
public class FirstStart {
    public static void main(String[] args) throws Exception {
        // Init comes first, with empty properties; the later UpdateManagerUtil calls run after it.
        UpdateManagerUtil.init(new Properties());
        // DDUpdator calls equals on this property, so it must be set; 1 makes it read dictionaries
        // from the product home.
        System.setProperty("UpdateOperation", "1");
        UpdateManagerUtil.initializeMicKey();
        UpdateManagerUtil.addModuleWithoutConfFiles(args[0]);
        for (int i = 1; i < args.length; i++) {
            // A DO-XML reported as not loaded stops the start, and the files after it are not
            // loaded.
            if (!new XML2DOUpdater().addXml(args[i], new DefaultDOXMLChangeListener(), null)) {
                throw new IllegalStateException("not loaded: " + args[i]);
            }
        }
    }
}
