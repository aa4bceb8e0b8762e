/*
 * Runs ResourceDefinitionInstaller as a separate java process in a temporary folder. The folder
 * holds a copy of schema.dsml and a minimal resource.xml naming AcmeProfile. The test then checks
 * the three files the process leaves under profiles/AcmeProfile/iplanet: the attribute conf, the
 * object class conf and the LDIF.
 */
package com.ibm.itimagent.resourcedefinition;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceDefinitionInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The program reads schema.dsml from its working directory, so it runs in a JVM of its own
     * started in a folder that holds schema.dsml and resource.xml.
     */
    @Test
    public void installWritesProfileFiles() throws Exception {
        File dir = tmp.getRoot();
        Files.copy(Paths.get(getClass().getResource("/schema.dsml").toURI()), new File(dir, "schema.dsml").toPath());
        FileWriter w = new FileWriter(new File(dir, "resource.xml"));
        w.write("<?xml version=\"1.0\"?>\n<Resource><Name>AcmeProfile</Name></Resource>\n");
        w.close();
        // The child process uses this JVM's java binary and class path; its errors are merged into
        // its output, which is discarded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ResourceDefinitionInstaller.class.getName(),
                "resource.xml", "profiles").directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor returns false if the process is still running after 60 seconds, which fails the
        // test instead of letting it hang.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        File iplanet = new File(dir, "profiles/AcmeProfile/iplanet");
        String at = new String(Files.readAllBytes(new File(iplanet, "AcmeProfile-at.conf").toPath()));
        // The attribute file must begin with the line for erAcmeUid.
        assertTrue(at, at.startsWith("attribute erAcmeUid "));
        assertTrue(new File(iplanet, "AcmeProfile-oc.conf").length() > 0);
        assertTrue(new File(iplanet, "AcmeProfile.ldif").length() > 0);
    }
}
