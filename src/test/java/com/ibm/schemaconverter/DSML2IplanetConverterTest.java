/*
 * Checks the DSML-to-Iplanet conversion in two ways. main over schema.dsml writes name-at.conf,
 * name-oc.conf and name.ldif into the output folder, with exact attribute lines and object class
 * blocks. SLAPDConfWriter on its own maps each syntax OID suffix to a keyword. A convert of a
 * missing file must throw and leave its output folder empty.
 */
package com.ibm.schemaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.directory.AttributeTypeDefinition;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DSML2IplanetConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File f) throws Exception {
        // Files are read as UTF-8, so the comparisons hold whatever the platform default charset
        // is.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * The program over the test DSML file writes the three files; a missing file fails and writes
     * none.
     */
    @Test
    public void convertWritesConfAndLdif() throws Exception {
        File out = tmp.newFolder("out");
        String dsml = new File(getClass().getResource("/schema.dsml").toURI()).getPath();
        // The arguments are the input file, the output folder and a base name; "acme" yields
        // acme-at.conf, acme-oc.conf and acme.ldif.
        DSML2IplanetConverter.main(new String[] { dsml, out.getPath(), "acme" });
        assertEquals("attribute erAcmeUid 1.3.6.1.4.1.6054.3.900.1 cis\n\n"
                + "attribute erAcmeQuota 1.3.6.1.4.1.6054.3.900.2 int\n\n",
                read(new File(out, "acme-at.conf")));
        String oc = read(new File(out, "acme-oc.conf"));
        assertTrue(oc, oc.startsWith("objectclass erAcmeAccount\n          superior erAccountItem\n"
                + "          oid 1.3.6.1.4.1.6054.3.900.10\n          requires\n               erAcmeUid\n"
                + "          allows\n               erAcmeQuota\n"));
        // Only the head of the erAcmeService block is checked, and it is written with superior
        // top.
        assertTrue(oc, oc.contains("objectclass erAcmeService\n          superior top\n"));
        String ldif = read(new File(out, "acme.ldif"));
        assertTrue(ldif, ldif.contains("dn: erAcmeUid=bob,o=acme\nobjectclass: top\n"
                + "objectclass: erAcmeAccount\nerAcmeUid: bob\n"));

        File none = tmp.newFolder("none");
        try {
            new DSML2IplanetConverter().convert(new File(tmp.getRoot(), "missing.dsml").getPath(), none, "acme");
            fail("convert returned normally");
        } catch (RuntimeException expected) {
        }
        // An empty folder shows that nothing was written before the failure.
        assertEquals(0, none.list().length);
    }

    @Test
    public void syntaxOidsMapToKeywords() {
        // Suffixes pair with keywords by index: 5 gives bin, 12 dn, 15 cis, 22, 23 and 50 tel, 26
        // and 40 ces, and 27 int.
        String[] suffixes = { "5", "12", "15", "22", "23", "26", "27", "50", "40" };
        String[] keywords = { "bin", "dn", "cis", "tel", "tel", "ces", "int", "tel", "ces" };
        Vector atds = new Vector();
        String expected = "";
        for (int i = 0; i < suffixes.length; i++) {
            AttributeTypeDefinition atd = new AttributeTypeDefinition();
            atd.setName("a" + i);
            atd.setOid("1." + i);
            atd.setSyntax("1.3.6.1.4.1.1466.115.121.1." + suffixes[i]);
            atds.addElement(atd);
            // Each attribute prints as "attribute name oid keyword" followed by a blank line, so
            // a0 gives "attribute a0 1.0 bin" and two newlines.
            expected += "attribute a" + i + " 1." + i + " " + keywords[i] + "\n\n";
        }
        StringWriter sw = new StringWriter();
        new SLAPDConfWriter(sw).printAttributeTypeDefinitions(atds);
        assertEquals(expected, sw.toString());
    }
}
