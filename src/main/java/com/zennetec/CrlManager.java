/*
 * Keeps an in-memory index of certificate revocation lists read from a folder and refreshes them
 * from configured URLs. The public constructor reads the folder and sources from properties, loads
 * the static hash-to-URL map from crlHash.properties under baseDir, then calls loadCrls, which
 * parses each file (plain or nested), verifies it against an issuer certificate and rebuilds the
 * issuer maps and crlsByHash. updateExpired links loaded CRLs back to their URLs through matching
 * MD5 digest strings and passes expired or untraced sources to downloadCrls. Each successful
 * download records its digest in CrlConfig.hashToUrl, after which saveHashes and loadCrls run. The
 * digest strings must be computed the same way in both places for that link to hold.
 */
package com.zennetec;

import com.a.fileutil.FileOps;

import com.app.logging.LogWriter;
import com.evvavel.util.KeyStoreLookup;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;

/**
 * CrlManager manages the crl's
 */
public class CrlManager {
    /**
     * Folder scanned by loadCrls; set only by the public constructor, from the same crlPath
     * property that fills config.crlPath.
     */
    protected Path crlDir = null;
    /**
     * Supplies the retrieval sources and the folder downloadCrls writes into; setConfig can
     * replace it without touching crlDir, so the two folders may then differ.
     */
    protected CrlConfig config = new CrlConfig();
    /**
     * Wraps the key store given to the constructor; loadCrls asks it for candidate issuer
     * certificates by subject and for the principals each CRL is listed under in crlListsByIssuer.
     */
    protected KeyStoreLookup certStore;
    /**
     * Newest CRL per verified issuer certificate subject, judged by thisUpdate; replaced by a new
     * map at the end of each completed scan.
     */
    private Map<X500Principal, X509CRL> crlsByIssuer;
    /**
     * For each principal returned by certStore.getIssuerPrincipals, the CRLs seen under it, at
     * most one per CRL issuer name and each the newest of its name.
     */
    private Map<X500Principal, List<X509CRL>> crlListsByIssuer;
    /**
     * Key is the MD5 digest of a loaded file turned into a String with new String(byte[]);
     * updateExpired joins it with CrlConfig.hashToUrl to tell which source each loaded CRL came
     * from.
     */
    protected Map<String, X509CRL> crlsByHash;
    /**
     * Searched alias by alias, by signature alone, to find the issuer of a nested CRL.
     */
    protected KeyStore keyStore; //used in case of nested crl.
    private Path baseDir;  //directory holding crlHash.properties
    
    
    /**
     * Built by the protected constructor, so it starts with empty issuer maps and has no folder,
     * stores or base directory set.
     */
    public final static CrlManager INSTANCE = new CrlManager();
    
    /**
     * Only the issuer maps are created here; crlsByHash stays null until loadCrls opens a folder.
     */
    protected CrlManager() {
        crlsByIssuer = new HashMap<X500Principal, X509CRL>();
        crlListsByIssuer = new HashMap<X500Principal, List<X509CRL>>();
    }

    ////////////////////////////////////////////////////////////////
    //    Initializing
    ////////////////////////////////////////////////////////////////
    public CrlManager(Properties autodownload, Path baseDir, KeyStore keystore) throws Exception {
        // Assigned first because loadCrls, called at the end, needs certStore and keyStore, and
        // saveHashes needs baseDir.
        this.baseDir = baseDir;
        this.keyStore = keystore;
        this.certStore = new KeyStoreLookup(keystore);

        //Validate properties
        String crlDirStr = autodownload.getProperty("crlPath");
        // A missing crlPath, or one that is not an existing directory, stops construction with a
        // plain Exception.
        if (crlDirStr == null) {
            throw new Exception("Path to crl folder must be defined");
        } else {
            crlDir = Paths.get(autodownload.getProperty("crlPath"));
            if (!Files.isDirectory(crlDir)) {
                throw new Exception("Crl path either doesn't exist or is not a directory");
            }
            // The string form is kept because downloadCrls builds file paths with
            // Paths.get(config.crlPath, fileName).
            config.crlPath = crlDirStr;
        }

        String urlStr;
        List<CrlSource> retrievalUrlList = new ArrayList<CrlSource>();
         int i = 0;
         // Indexes are read from 0 upward and the scan stops at the first gap: keys
         // crlRetrievalUrl.0, .1 and .3 yield two sources. A missing crlRetrievalFileName.N
         // becomes the empty string, which downloadCrls skips.
         while ( (urlStr = autodownload.getProperty("crlRetrievalUrl."+i)) != null ) {
             String fileName = autodownload.getProperty("crlRetrievalFileName."+i, "");
             retrievalUrlList.add(new CrlSource(urlStr, fileName));
             i++;
         }
         // With no sources, retrievalUrls keeps its empty array, so updateExpired finds nothing to
         // download and returns true.
         if (retrievalUrlList.isEmpty()) {
             LogWriter.log("WARNING: No url for crl retrieval is defined");
         } else {
            this.config.retrievalUrls = new CrlSource[retrievalUrlList.size()];
            retrievalUrlList.toArray(this.config.retrievalUrls);
         }
        
        
        //Load hashes
        Path hashFile = baseDir.resolve("crlHash.properties");
        // A failed read is only logged. load adds to the static CrlConfig.hashToUrl without
        // clearing it, so entries from earlier loads stay in the map.
        try {
            CrlConfig.load(hashFile);
        }catch (Exception e) {
            LogWriter.log(e);
        }
        
        //Load Crls
        loadCrls();
    }
    
    /**
     * Writes every hashToUrl entry under indexes 0 to n-1; errors are logged and swallowed so
     * downloadCrls still goes on to reload.
     */
    protected void saveHashes() {
        try {
            CrlConfig.store ( this.baseDir.resolve("crlHash.properties") );
        }catch (Exception e) {
            LogWriter.log(e);
        }
    }

    /**
     * Returns the map itself; each completed scan assigns a new map to the field, so a reference
     * held by a caller keeps the older contents.
     */
    public Map<X500Principal, X509CRL> getCrlsByIssuer() {
        return crlsByIssuer;
    }

    /**
     * Likewise the map itself, which the next completed scan swaps out.
     */
    public Map<X500Principal, List<X509CRL>> getCrlListsByIssuer() {
        return crlListsByIssuer;
    }

    ////////////////////////////////////////////////////////////////
    //    Crl Retrival  
    ////////////////////////////////////////////////////////////////
    public boolean updateExpired(Date now) {     
        // A source is downloaded when its loaded CRL has passed nextUpdate or when no loaded CRL
        // can be traced to it. Example: sources A, B, C; hashToUrl maps h1 to A and h2 to B; both
        // are loaded, h1 past nextUpdate, h2 not. A goes to the expired list, B leaves the set, C
        // stays in it, so A and C are downloaded.
        CrlSource[] autodownUrls = config.retrievalUrls;
        Set<CrlSource> autodownUrlSet = new HashSet<CrlSource>(Arrays.asList(autodownUrls));
        
        List<CrlSource> expiredUrlList = new ArrayList<CrlSource>();
        //For each crl that is expired, add the the respective source urls to the list of urls to retrieve 
        for (Map.Entry<String,String> entry : CrlConfig.hashToUrl.entrySet() ) {
            X509CRL crl = this.crlsByHash.get( entry.getKey() );
            
            // Hashes with no loaded CRL, such as the old digest of a file replaced by a later
            // download, are skipped.
            if (crl == null) {
                continue;
            }
            
            CrlSource matchingSpec = null;
            // Matching is by exact URL string and stops at the first configured source with that
            // URL.
            for (int i=0; i< autodownUrls.length; i++ ) {
                if (autodownUrls[i].getUrl().equals(entry.getValue())) {
                    matchingSpec = autodownUrls[i];
                    break;
                }
              
            }
            // A hash recorded for a URL that is no longer configured is ignored.
            if (matchingSpec != null) {
                autodownUrlSet.remove(matchingSpec);
                // Strictly after: a CRL whose nextUpdate equals now still counts as current.
                if (now.after(crl.getNextUpdate()) ) {
        LogWriter.logValue(crl.getNextUpdate());
        LogWriter.logValue(crl.getIssuerDN());
        LogWriter.log(matchingSpec.getUrl());        
                    expiredUrlList.add(matchingSpec);
                }
            }
               
        }  
        
        //add all the urls that haven't been renewed
        expiredUrlList.addAll(autodownUrlSet);
        
        // Stays true when nothing needs downloading.
        boolean allSucceeds = true;
        if (!expiredUrlList.isEmpty()) {
            CrlSource[] expiredUrls = new CrlSource[expiredUrlList.size()];
            expiredUrlList.toArray(expiredUrls);
            
            //retrieve the crl's from the urls
            allSucceeds = downloadCrls(expiredUrls);
        }

        return allSucceeds;
    }
    
    /**
     * Each source is saved to config.crlPath under its file name while its MD5 digest is computed;
     * the result is true only when every source succeeds, and any success triggers saving the
     * hashes and a reload.
     */
    private boolean downloadCrls(CrlSource[] sources ) { 
        LogWriter.log("Downloading crls");
        int BUFFER_LENGTH = 10240;
        byte[] buffer = new byte [BUFFER_LENGTH];   
        
        int numOfSuccessfulDownloaded = 0; //return value
        
        //for storing intermediate result
        Path bakFile=null, existingCrlFile=null;
    
        //for calculating the hash of the new crl
        MessageDigest crlMD=null; 
        
        byte[] digest=null;  
        
        DigestOutputStream dos = null;
        InputStream is = null;
        Path newCrlFile = null;
        URL url;
        URLConnection conn;
        try {
            // Every Java SE platform is required to support MD5, so a lookup failure is treated as
            // impossible.
            crlMD = MessageDigest.getInstance("MD5");
        }catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i=0; i<sources.length; i++) {
            // Without a file name the path would be the CRL folder itself; the source fails.
            if (sources[i].getFileName().isEmpty()) {
                LogWriter.log("No file name is defined for the crl from "+sources[i].getUrl());
                continue;
            }
            //Saving existing version
            existingCrlFile = Paths.get(config.crlPath, sources[i].getFileName() );
            // Reset per source so a backup from an earlier source is never deleted on behalf of
            // this one.
            bakFile=null;
            if (Files.exists(existingCrlFile)) {
                bakFile = existingCrlFile.resolveSibling(existingCrlFile.getFileName().toString()+".bak");
                try {
                    // If the move fails, newOutputStream later truncates the old file in place,
                    // since its default options create or truncate.
                    FileOps.moveFileWithRetry(existingCrlFile, bakFile);
                }catch (Exception e) { 
                    // the download is attempted anyway
                }
            }
            newCrlFile = Paths.get(config.crlPath, sources[i].getFileName() );
            is = null;
            dos = null;
            LogWriter.log("Retrieving crl from "+sources[i].getUrl());
            try {
                url = new URL(sources[i].getUrl());
                conn = url.openConnection();
                conn.setDoInput(true);
                is = conn.getInputStream();
                
                //writing to file while simultaneously hashing
                dos = new DigestOutputStream(
                        Files.newOutputStream(
                            newCrlFile
                        ),
                        crlMD);
                dos.on(true);//to start the digest
                int count=0;
                // read with a non-empty buffer returns at least one byte or -1 at end of stream,
                // so the loop ends only at end of stream.
                while ((count = is.read(buffer)) > 0) {
                    dos.write(buffer,0,count);
                    dos.flush();
                }
                
                //If everything succeeded
                // delete backed up version
                if (bakFile!=null) {
                    // The backup is dropped only after the whole body has been written.
                    FileOps.deleteWithRetry(bakFile);
                }
                
                //store the new hash to properties
                digest = crlMD.digest();
                // Same new String(byte[]) conversion as in loadCrls, so equal digest bytes give
                // equal keys.
                CrlConfig.hashToUrl.put(new String(digest), sources[i].getUrl());
                
                crlMD.reset();
                numOfSuccessfulDownloaded++;
                 
            } catch (Exception e) {
                LogWriter.log(e);
                // Closed before the delete so the file is not held open; finally closes it again
                // and swallows any error.
                if (dos!=null) {
                    try {
                        dos.close();
                    } catch (Exception ee) {
                        
                    }
                }

                //removing the partially written crl
                try {
                    // Only the new file is removed; the .bak copy, if any, keeps the earlier
                    // content.
                    FileOps.deleteWithRetry(newCrlFile);
                }catch (Exception ee) {
                    
                }
                
            } finally {
                // Runs on failure too, so bytes of an aborted download don't enter the next
                // source's digest.
                crlMD.reset();
                if (is!=null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        
                    }
                }
                
                if (dos!=null) {
                    try {
                        dos.close();
                    } catch (Exception e) {
                        
                    }
                }
            }
        }
        
        //Persist the hash to local store
        if ( numOfSuccessfulDownloaded > 0) {
            // saveHashes persists the new digests before loadCrls rescans the folder and rebuilds
            // crlsByHash, so the next updateExpired call can match them.
            saveHashes();
            loadCrls();
        }
        // A source skipped for lacking a file name counts as a failure; with three sources and two
        // successes this is false, yet the two still get saved and loaded.
        return numOfSuccessfulDownloaded == sources.length;
    }
    
    protected void logLoadingCrls() {
        LogWriter.log("Loading CRL's from ", crlDir);
    }
    
    protected void logMissingKeyUsage (String crlName) {
        LogWriter.log("WARNING: KeyUsage extension is missing from issuer certificate for crl: ", crlName, ". Assuming correct");
    }
    
    protected void logMissingCrlSign (String crlName) {
        LogWriter.log("The crlSign flag is not present in KeyUsage extension in issuer certificate for crl: ", crlName);
    }
    
    /**
     * Each folder entry is tried as a plain CRL first and, on any exception in parsing or issuer
     * lookup, as a nested CRL read from the whole file. Accepted CRLs go into local issuer maps
     * that replace the fields only when the scan finishes.
     */
    protected void loadCrls() {
        logLoadingCrls();
        // When the folder is gone nothing changes, crlsByHash included.
        if (Files.isDirectory(crlDir)) {
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(crlDir);) {

                Map<X500Principal, X509CRL> issuerToCrlMap = new HashMap<X500Principal, X509CRL>();
                Map<X500Principal, List<X509CRL>> issuerToCrlListMap = new HashMap<X500Principal, List<X509CRL>>();
                //reset hash
                crlsByHash = new HashMap<String, X509CRL>();
                X509CRL newCrl;
                MessageDigest crlMD = MessageDigest.getInstance("MD5");

                // Every entry is tried, including any leftover .bak file; entries that can't be
                // read or parsed are logged and skipped.
                for (Path path: dir ) {
                    ////  Parse crl files
                    InputStream is = null;
                    InputStream fileInput = null;
                    
                    try {
                        LogWriter.log("File: " + path.getFileName());
                        byte[] fileBytes = null;
                        is = new BufferedInputStream(Files.newInputStream(path));
                        X509Certificate issuerCert;
                        //Try to parse as normal crl
                        try {
                            newCrl = CrlParser.parse(is);
                            LogWriter.log("Crl generated");
                            //Find the crl issuer cert
                            issuerCert = findIssuerCert(newCrl, path);
                            LogWriter.log("Issuer cert located");
                        } 
                        catch (Exception ex) {
                            //Not a plain crl: read the whole file and try it as a nested crl
                            is.close();
                            // The buffered stream was partly consumed by the failed parse, so the
                            // file is read again from the start; a non-null fileBytes also marks
                            // this path for hashing below.
                            fileBytes = new byte[(int)Files.size(path)];
                            fileInput = Files.newInputStream(path);
                            fileInput.read(fileBytes);
                            is = new ByteArrayInputStream(fileBytes);
                            // Throws when the file isn't in the expected nested layout, which
                            // lands in the outer catch and skips the file.
                            newCrl = parseNestedCrl(is);
                        
                            // No subject lookup here: any key store certificate whose key verifies
                            // the signature is taken.
                            issuerCert = findIssuerCertInKeyStore(newCrl, path);
                        }

                        // A skipped file gets no crlsByHash entry, so updateExpired treats its
                        // source as never loaded and downloads it on every call.
                        if (issuerCert == null) {
                            continue; //no issuer found. Continue;
                        }
                        
                        //Check for keyUsage
                        boolean[] keyUsage = issuerCert.getKeyUsage();
                        
                        // A missing extension is accepted with a warning; only an extension
                        // present without cRLSign rejects the CRL.
                        if (keyUsage == null)  {
                            logMissingKeyUsage(path.getFileName().toString());
                        } else {
                            //check for crlSign field (bit 6 of KeyUsage)
                            if (!keyUsage[6]) {
                                logMissingCrlSign(path.getFileName().toString());
                                continue;
                            }
                        } 

                        //If the new crl is more recent, than store it
                        X509CRL existingCrl = issuerToCrlMap.get(issuerCert.getSubjectX500Principal());
                        // An older thisUpdate is replaced; on a tie the file met first wins, and
                        // DirectoryStream sets no order.
                        if (existingCrl == null || existingCrl.getThisUpdate().before(newCrl.getThisUpdate())) {
                            issuerToCrlMap.put(issuerCert.getSubjectX500Principal(), newCrl);
                        }
                                            
                        //Find all possible issuers of this crl.
                        //If there is more than one crl from a given source, store the most recent
                        try {
                            // An exception from getIssuerPrincipals or the list updates is
                            // swallowed, so the CRL still enters crlsByIssuer and crlsByHash.
                            X500Principal[] rootIssuers = certStore.getIssuerPrincipals(issuerCert.getSubjectX500Principal());

                            for (int i=0; i<rootIssuers.length; i++) {
                                List<X509CRL> issuerCrls = issuerToCrlListMap.get(rootIssuers[i]);
                                if (issuerCrls == null) {
                                    //if this is the first crl for this issuer, create the list for this certifcate
                                    issuerCrls = new ArrayList<X509CRL>();
                                    issuerCrls.add(newCrl);
                                    issuerToCrlListMap.put(rootIssuers[i], issuerCrls);
                                } else {

                                    boolean match = false;
                                    //if there are more than one crl from this source store the more recent
                                    for (int crlIndex=0; crlIndex<issuerCrls.size(); crlIndex++) {
                                        X509CRL tempCrl = issuerCrls.get(crlIndex);
                                        // Entries are matched by CRL issuer name, keeping each
                                        // list to one CRL per name; an older newcomer is neither
                                        // stored nor added.
                                        if ( tempCrl.getIssuerX500Principal().equals(newCrl.getIssuerX500Principal())) {
                                            match = true;
                                            if ( tempCrl.getThisUpdate().before( newCrl.getThisUpdate() ) ) {
                                                issuerCrls.set(crlIndex, newCrl);
                                            }
                                        }
                                    }

                                    //if there aren't any crls from this source, add it
                                    if (!match) {
                                        issuerCrls.add(newCrl);
                                    }  
                                }
                            }
                        } catch (Exception e) {
                            
                        }
                            
                            
                        // Plain CRLs are hashed from their encoded form, nested ones from the
                        // whole file, since the extracted CRL is only part of what was downloaded.
                        if (fileBytes==null) {
                            //Store crl hash    
                            crlMD.update(newCrl.getEncoded());
                        } else {
                            crlMD.update(fileBytes);
                        }
                        // Files with identical digests share one key; the later one overwrites.
                        crlsByHash.put(new String( crlMD.digest() ), newCrl);
                        LogWriter.log("updated hash to crl");
                        //clear for subsequent calculation.             
                        crlMD.reset();                           

                    } catch (Exception e) {
                        // Reached by read errors and by nested parse failures; nothing is recorded
                        // for this file.
                        logReadException(path);
                        LogWriter.log(e);
                        continue;
                    }
                    finally { //close streams for next iteration
                        if (fileInput!=null) {
                            try {
                            fileInput.close();
                            } catch (Exception e) {
                            }
                        }
                        if (is!=null) {
                            try {
                            is.close();
                            } catch (Exception e) {
                            }
                        }           
                    }
                          
                }
     
                // Swapped in only after every entry is processed, so readers see either the old
                // maps or the complete new ones.
                crlsByIssuer = issuerToCrlMap;
                crlListsByIssuer = issuerToCrlListMap;
                
            } catch (Exception ex) {
                // the previously loaded issuer maps stay in place
                LogWriter.log(ex);
            } 
          
        }
    } 
    
    protected void logReadException(Path path) {
        LogWriter.log("Exception while trying to read CRL from ", path, ".Continuing");
    }

    /**
     * Candidates are certificates whose subject equals the CRL issuer name; the first whose public
     * key verifies the CRL signature is returned. Example: with three candidates where only the
     * second verifies, the loop breaks at i = 1; if none verifies, i ends at 3 and null is
     * returned after logging.
     */
    private X509Certificate findIssuerCert(X509CRL crl, Path path) {
        //Find the crl issuer cert
        X509Certificate[] issuerCerts = certStore.findCertificatesBySubject(crl.getIssuerX500Principal());
        int i=0;

        if (issuerCerts.length == 0 ) {
            //if the issuer of the crl cannot be identified, go to the next crl. Log the exception
            logUnknownIssuer(crl.getIssuerDN().getName(), path.getFileName().toString());
            return null;
        }

        //Verify signature of crl to ensure that the cert is the issuer
        LogWriter.log("Verify signature of crl");    
        for (i=0; i<issuerCerts.length ; i++) {
        
            try {
                crl.verify(issuerCerts[i].getPublicKey());
                //Got the issuer
                break;
            }catch (Exception e) { 
                //do nothing. Keep trying each issuer certificate identified                 
            }
        }
        if (i == issuerCerts.length) {
            logInvalidSignature(path.getFileName().toString());
            return null;
        }
        LogWriter.log("returning issuer cert");
        return issuerCerts[i];

    }
    
    protected void logUnknownIssuer(String issuerDn, String crlName) {
        String msg = java.text.MessageFormat.format(
                "Unknown issuer ({0}) for CRL {1}. Ignoring it.", 
                issuerDn, crlName);
        LogWriter.log(msg);
    }
    
    protected void logInvalidSignature(String crlFileName) {
        String msg = java.text.MessageFormat.format(
                "CRL {0} has an invalid signature. Ignoring it.", crlFileName);
        LogWriter.log(msg);
    }
    
    /**
     * Walks a fixed chain of ASN.1 tags and positions down to an octet string holding a DER CRL,
     * then parses it with CrlParser. A missing element, wrong tag number or short sequence throws
     * Exception, and an element of an unexpected type throws ClassCastException; both reach the
     * caller unwrapped.
     */
    private static BcCrl parseNestedCrl(InputStream is) {
        try {
            ASN1InputStream ais = new ASN1InputStream(is);
            DERObject obj = ais.readObject();
            ais.close();
            // The outer object must be tagged [2] and wrap a sequence of at least three elements
            // whose third is itself a sequence.
            if (!(obj instanceof ASN1TaggedObject)) {
                throw new Exception("Doesn't contain a CRL");
            }
            ASN1TaggedObject taggObj = (ASN1TaggedObject) obj;
            if (taggObj.getTagNo() != 2) {
                throw new Exception("Doesn't contain a CRL");
            }
            //Get initial set of the sequence
            ASN1Sequence seq = (ASN1Sequence) taggObj.getObject();
            
            if (seq.size() < 3 || !(seq.getObjectAt(2) instanceof ASN1Sequence)) {
                throw new Exception("Doesn't contain a CRL");
            }
            seq = (ASN1Sequence) seq.getObjectAt(2);
            
            // Its third element holds the octets processed next.
            ASN1OctetString decryptedData = (ASN1OctetString) seq.getObjectAt(2); 
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] decryptedBytes = decryptedData.getOctets();
            // The first byte is replaced with 0x30, the universal SEQUENCE tag, keeping the length
            // and content bytes, so the data parses as a SEQUENCE whatever tag it had.
            baos.write(0x30);
            baos.write(decryptedBytes, 1, decryptedBytes.length - 1);
            baos.flush();
            baos.close();

            ais = new ASN1InputStream(new ByteArrayInputStream(baos.toByteArray()));
            // get a sequence from the input stream, containing the crl nested inside
            seq = (ASN1Sequence)ais.readObject();
            ais.close();
            //find the element tagged [3]
            taggObj = null;
            // Every element must be tagged; the first tagged [3] is kept, and reaching the last
            // one without it throws. An empty sequence leaves taggObj null for the check below.
            for (int i=0; i<seq.size(); i++) {
                taggObj = (ASN1TaggedObject) seq.getObjectAt(i);
                if (taggObj.getTagNo() == 3 ) {
                    break;
                }
                if (i+1 == seq.size()) {
                    throw new Exception("Doesn't contain a CRL");
                }
            }
            if (taggObj == null) {
                throw new Exception("Doesn't contain a CRL");
            }

            // getInstance with false reads the [3] object as an implicitly tagged sequence; its
            // first element must be tagged [2].
            taggObj = (ASN1TaggedObject) ASN1Sequence.getInstance(taggObj, false).getObjectAt(0);
            if (taggObj.getTagNo() != 2) {
                throw new Exception("Doesn't contain a CRL");
            }
            seq = (ASN1Sequence) taggObj.getObject();

            taggObj = (ASN1TaggedObject) seq.getObjectAt(0) ;
            seq = (ASN1Sequence) ((ASN1TaggedObject) ((ASN1Sequence) ((ASN1TaggedObject) seq.getObjectAt(1)).getObject()).getObjectAt(0)).getObject();
            seq = (ASN1Sequence) ((ASN1TaggedObject) seq.getObjectAt(1)).getObject();

            // The first element of the [2] sequence, saved above, is opened the same way; inside
            // it [0] must wrap [2], which wraps the octet string parsed next.
            taggObj = (ASN1TaggedObject) ASN1Sequence.getInstance(taggObj, false).getObjectAt(0);
            if (taggObj.getTagNo() != 0) {
                throw new Exception("Doesn't contain a CRL");
            }
            taggObj = (ASN1TaggedObject) taggObj.getObject();
            if (taggObj.getTagNo() != 2) {
                throw new Exception ("Doesn't contain a CRL"); 
            }

            ASN1OctetString crlBlob = (ASN1OctetString) taggObj.getObject();
            ASN1InputStream seqais = new ASN1InputStream(new ByteArrayInputStream(crlBlob.getOctets()));
            seq = (ASN1Sequence) seqais.readObject();
            seqais.close();

            //the first octet string of this sequence wraps the crl
            ASN1OctetString content = null;
            // Only the first octet string counts; later ones are ignored.
            for (int i=0; i<seq.size(); i++) {
                if (seq.getObjectAt(i) instanceof ASN1OctetString) {
                    content = (ASN1OctetString) seq.getObjectAt(i);
                    break;
                }
            }
            if (content == null) {
                throw new Exception("Doesn't contain a CRL");
            }

            seqais = new ASN1InputStream(new ByteArrayInputStream(content.getOctets()));
            // These octets hold a tagged sequence whose first element is an octet string with the
            // CRL bytes.
            seq = (ASN1Sequence) ((ASN1TaggedObject) seqais.readObject()).getObject();
            seqais.close();

            byte[] crlBytes = ((ASN1OctetString) seq.getObjectAt(0)).getOctets();
            
            return CrlParser.parse(new ByteArrayInputStream(crlBytes));

        } catch (Throwable t) {
            // rethrow checked exceptions without wrapping them
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Every alias is tried in enumeration order, with no subject check, and the first certificate
     * whose key verifies the CRL is returned; an alias without a certificate fails inside the try
     * and is passed over.
     */
    private X509Certificate findIssuerCertInKeyStore(X509CRL crl, Path path) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

            //Verify signature of crl to ensure that the cert is the issuer
            try {
                crl.verify(cert.getPublicKey());
                return cert;
            }catch (Exception e) { 
                //do nothing. Keep trying each issuer certificate identified                 
            }       
        }
        // Unlike findIssuerCert, a failed search here is always reported as an unknown issuer.
        logUnknownIssuer(crl.getIssuerDN().getName(), path.getFileName().toString());
        return null;
    }

    public CrlConfig getConfig() {
        return config;
    }

    /**
     * Replaces the folder and sources used by downloads and updateExpired; crlDir, read by
     * loadCrls, keeps its constructor value.
     */
    public void setConfig(CrlConfig config) {
        this.config = config;
    }

    /**
     * Throws its argument unchanged: the cast to T is erased, and at a call such as throw
     * sneakyThrow(t) T is inferred as RuntimeException, so checked exceptions pass without a
     * throws clause. The RuntimeException return type lets callers write throw, so the compiler
     * sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
