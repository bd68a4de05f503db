/*
 * Static helpers that locate where a class was loaded from and read a whole file into memory. The
 * class cannot be instantiated.
 */
package com.zalrorel.viperclients.common;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class FileUtils
{
    private FileUtils()
    {
    }
    
    /**
     * Tries to locate root of class structure. If clientClass resides in jar archive, returns jar location.
     * @return directory where class structure should exist or location of jar where class resides.
     * Null if lookup has failed.
     */
    public static File locateClassRoot(Class<?> clientClass)
    {
        String className = clientClass.getName().replace('.', '/');
        int idx = className.indexOf('/');
        // depth ends as the number of '/' separators in the class path: 4 for
        // com.zalrorel.viperclients.common.FileUtils, and 0 for a class with no package.
        int depth = 0;
        while (idx > -1)
        {
        	idx = className.indexOf("/", idx + 1);
        	depth++;
        }
        String classFile = ClassLoader.getSystemResource(className + ".class").getFile();
        File res = null;
        int bangIdx = classFile.indexOf(".jar!");
        if (bangIdx >= 0)
        {
        	// For file:/dir/x.jar!/a/B.class, the cut at the last '/' before ".jar!" gives
        	// file:/dir. The result is therefore the directory holding the jar, after the file:
        	// prefix is removed and escapes such as %20 are URL-decoded.
        	String jarFileName = classFile.substring(0, classFile.lastIndexOf('/', bangIdx));
            try
            {
            	if (jarFileName.startsWith("file:"))
            		jarFileName = jarFileName.substring(5);
                res = new File(URLDecoder.decode(jarFileName, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        else
        {
            try
            {
                File dir = new File(URLDecoder.decode(classFile, "UTF-8"));
                // The loop takes depth + 1 parent steps, which strip the class file and each
                // package directory: from root/com/zalrorel/viperclients/common/FileUtils.class,
                // five steps reach root.
                for (int i = 0; i <= depth; i++)
                    dir = dir.getParentFile();
                res = dir;
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        return res;
    }
    
    /**
     * @param input File to read
     * @return byte content of file
     */
    public static byte[] readFileBytes(File input) throws IOException
    {
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(input);
            // The buffer is sized from the reported file length cast to int; readFully throws
            // EOFException if fewer bytes can be read.
            byte[] result = new byte[(int) input.length()];
            new DataInputStream(fin).readFully(result);
            return result;
        }
        finally
        {   
            if (fin != null)
        	{
            	try
            	{
            		fin.close();
            	}
            	catch (IOException ignored)
            	{
            	}
        	}
        }
    }
}
