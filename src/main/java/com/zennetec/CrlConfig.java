package com.zennetec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A mechanism to persist mapping from crl hashes to their source urls.
 * The hash is the MD5 digest of the crl, turned into a String with new String(byte[]).
 * 
 * In the properties file every entry is written as
 * crlHash.N - hash of the crl,
 * crlURL.N - the url the crl was retrieved from
 *
 */
public class CrlConfig {
    public String crlPath = "";
    /**
     * Filled by CrlManager; when empty, updateExpired downloads nothing.
     */
    public CrlSource[] retrievalUrls = new CrlSource[0];
        
    // hashToUrl maps crl hashes to the URL from which they were retrieved
    public static final Map<String, String> hashToUrl = new HashMap<String, String>();
    
    /////////////////////////////////////////////////////////////////////////////////////
    /////  saving hashes
    /////////////////////////////////////////////////////////////////////////////////////
    public static void store (Path path) throws IOException {
        Properties prop = new Properties();     

        // Indices run from 0 without gaps because load stops at the first missing crlHash.N.
        // HashMap order means an entry's index can change between saves.
        int i=0;
        for (Map.Entry<String, String> entry : hashToUrl.entrySet()) {
            prop.setProperty( "crlHash."+i, entry.getKey());
            prop.setProperty( "crlURL."+i, entry.getValue() );
            i++;            
        }
      
        OutputStream os = null;
        try {
            os = Files.newOutputStream(path);
            // Properties escapes unusual characters, so the digest strings read back unchanged.
            // Only FileNotFoundException is swallowed; other write errors reach the caller.
            prop.store(os,"");
        }catch (FileNotFoundException e) {
            // nothing is written in this case
        }finally {
            if (os != null) {
                try {
                    os.close();
                }catch (Exception e) {
                    
                }
            }
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////
    /////  Loading hashes
    /////////////////////////////////////////////////////////////////////////////////////
    public static void load (Path path) throws IOException {
        // A missing file leaves hashToUrl as it was.
        if (Files.exists(path) ) {
            InputStream is = null;
    
            try {
                is = Files.newInputStream(path);
                Properties prop = new Properties();     
                prop.load(is);
                is.close();

                int i=0;
                String hash;
                // Reading stops at the first absent index, and a missing URL reads as "". Entries
                // are merged into the static map, which is never cleared here.
                while ( (hash = prop.getProperty("crlHash."+i)) != null) {
                    String urlStr = prop.getProperty("crlURL."+i,"");
                    hashToUrl.put(hash, urlStr);
                    i++;
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    }catch (Exception e) {
                        
                    }
                }
            }
        }
        
    }
}
