/*
 * Reads a resource definition XML file, takes the text of its Name element, and creates a
 * directory of that name under a profiles directory. It then converts the DSML file "schema.dsml"
 * into an "iplanet" subdirectory of that directory. The parser does all its work in its
 * constructor, so getName() can be read right after construction. Any exception prints its stack
 * trace and ends the JVM with status 1.
 */
package com.ibm.itimagent.resourcedefinition;

import com.ibm.directory.Entry;
import com.ibm.itimagent.resourcedefinition.xml.ResourceDefinitionSAXParser;
import com.ibm.schemaconverter.DSML2IplanetConverter;
import com.ibm.schemaconverter.DSMLConverter;

import java.io.File;
import java.io.FileInputStream;

public class ResourceDefinitionInstaller
{
    private Entry serviceProfile;

    public ResourceDefinitionInstaller()
    {
        // Object classes are added in the order top, erObjectProfileItem, erServiceProfileItem; a
        // failure is only printed, and construction still completes.
        serviceProfile = new Entry();
        try
        {
            serviceProfile.addObjectClass("top");
            serviceProfile.addObjectClass("erObjectProfileItem");
            serviceProfile.addObjectClass("erServiceProfileItem");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        ResourceDefinitionInstaller resourceDefinitionInstaller = new ResourceDefinitionInstaller();
        // args[0] is the definition file path and args[1] the profiles directory; with fewer than
        // two arguments this throws ArrayIndexOutOfBoundsException before any file is touched.
        resourceDefinitionInstaller.install(args[0], args[1]);
    }

    private void install(String resourceDefinitionFileName, String profilesDir)
    {
        try
        {
            FileInputStream fis = new FileInputStream(resourceDefinitionFileName);
            ResourceDefinitionSAXParser rdSAXParser = new ResourceDefinitionSAXParser(fis);
            if(rdSAXParser.getName() == null)
            {
            }
            System.out.println("creating directory");
            File profileDir = new File(profilesDir);
            // A document with no Name element leaves the name null, which File rejects with a
            // NullPointerException that the catch below turns into exit status 1.
            File resourceDir = new File(profileDir, rdSAXParser.getName());
            // mkdirs also creates missing parent directories, and its result is ignored, so an
            // existing directory is reused.
            resourceDir.mkdirs();
            install(resourceDir, "iplanet", rdSAXParser.getName(), "schema.dsml", new DSML2IplanetConverter());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Example: profilesDir "profiles" and name "Foo" yield profiles/Foo/iplanet holding
     * Foo-at.conf, Foo-oc.conf and Foo.ldif; mkdir makes one level only, which works because
     * resourceDir already exists.
     */
    private void install(File resourceDir, String iplanetStr, String name, String schemaFileName, DSMLConverter dsmlConverter)
    {
        try
        {
            File iplanetDir = new File(resourceDir, iplanetStr);
            iplanetDir.mkdir();
            dsmlConverter.convert(schemaFileName, iplanetDir, name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
