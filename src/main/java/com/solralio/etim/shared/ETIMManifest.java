package com.solralio.etim.shared;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A class for determining the version of ETIM inside the executing .jar (or
 * the string "Development Build" if etim.jar does not have a valid
 * manifest).
 */
public final class ETIMManifest
{
  public static final String VERSION;
  public static final String LAST_UPDATED;

  private static final java.util.Map<String, String> values;

  static
  {
    values = new HashMap<String, String>();
    String version = "Development Build";
    String lastUpdated = "Unknown";
    // Scope declaration is here so that it can be succesfully closed
    // no matter where inside the conditional the code succeeds or fails
    JarFile etimJar = null;
    try
    {
      // The relative path resolves against the working directory, so starting elsewhere keeps the
      // development defaults.
      final File etimJarFile = new File("lib/etim.jar");
      etimJar = new JarFile(etimJarFile);
      final Manifest manifest = etimJar.getManifest();
      // A jar without a manifest keeps the development defaults
      if (null != manifest)
      {
        final Attributes attr = manifest.getMainAttributes();
        String key;
        for (java.util.Map.Entry<Object, Object> entry : attr.entrySet())
        {
          key = entry.getKey().toString();
          // Every main attribute is kept by name, not just Version and Last-Updated.
          values.put(key, entry.getValue().toString());
          if ("Version".equals(key))
          {
            version = entry.getValue().toString();
          }
          else if ("Last-Updated".equals(key))
          {
            lastUpdated = entry.getValue().toString();
          }
        }
      }
    }
    catch (IOException e)
    {
      // Covers a jar that is missing or unreadable, and the defaults stay in place.
      System.out.println("Manifest could not be read, marking as Development Version");
    }
    finally
    {
      if (null != etimJar)
      {
        try
        {
          etimJar.close();
        }
        catch (IOException e)
        {
          // Nothing can be done if the jar cannot be closed.
        }
      }
    }
    // These are assigned after the try block so that each final field is set exactly once on every
    // path.
    VERSION = version;
    LAST_UPDATED = lastUpdated;
  }

  public static String get(String key)
  {
    // Returns null for an unknown key or when no manifest was read.
    return values.get(key);
  }

  private ETIMManifest()
  {
    // Prevent instantiation
  }
}
