/*
 * Shows the aliases of a Java key store and the names held in an external certificate store as one
 * sorted Swing list model. The UI can look up an entry's certificate, delete it from its backing
 * store, and find the entry of the other kind with the same name. Entries are wrapped in two
 * private classes so each name's origin survives sorting. The set is filled at construction and
 * refilled by reload, so changes made directly to either store show only after reload.
 */
package com.zalrorel.download;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evvavel.util.CertificateWrapper;

class KeyStoreListModel
        extends AbstractListModel<Object> {

    private final KeyStore keyStore;
    private final AttributeCertificateStore externalKeys;
    /**
     * List indices are positions in EntryComparator order, so each index-based method walks the
     * set from its start.
     */
    private final Set<Object> entries;
    private static Logger logger = LoggerFactory.getLogger(KeyStoreListModel.class);

    public KeyStoreListModel(KeyStore store, AttributeCertificateStore externalStore) {
        keyStore = store;
        externalKeys = externalStore;
        // The comparator sorts by toString(); a key store alias and an external key with the same
        // name both stay, the key store entry first.
        this.entries = new TreeSet<Object>(new EntryComparator());
        loadEntries();
    }

    /**
     * Adds to the existing set; reload clears it first. A failure is logged and keeps whatever was
     * added before it.
     */
    private void loadEntries() {
        try {
            // Both loops share one try, so an exception from the key store skips the external
            // names too.
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                entries.add(new KeyStoreEntry(aliases.nextElement()));
            }

            for (Iterator<String> i = externalKeys.keys(); i.hasNext();) {
                entries.add(new ExternalEntry(i.next()));
            }
        } catch (Exception e) {
            logger.error("Initializing", e);
        }
    }

    /**
     * Get the certificate of the given key store entry.
     *
     * @param entry The list entry we need to examine.
     * @return The certificate of that entry, or null if it is not a key store entry.
     * @throws java.security.KeyStoreException
     */
    public Certificate getCertificate(Object entry)
            throws KeyStoreException {
        if (!(entry instanceof KeyStoreEntry)) {
            return null;
        }
        // KeyStore returns null when the alias no longer exists in the store.
        return keyStore.getCertificate(((KeyStoreEntry) entry).alias);
    }

    public CertificateWrapper getExternalKey(Object node) {
        if (!(node instanceof ExternalEntry)) {
            return null;
        }

        // The entry's name is the key it was loaded under from the external store.
        return externalKeys.getCertificate(node.toString());
    }

    /**
     * This is a linear walk, costing index steps per call. An index at or past getSize() makes
     * next() throw NoSuchElementException.
     */
    public Object getElementAt(int index) {
        Iterator t = entries.iterator();
        for (int i = 0; i < index; i++) {
            t.next();
        }

        return t.next();
    }

    public int getSize() {
        // The size is that of the listed set, which reload brings in line with the stores.
        return entries.size();
    }

    /**
     * The position is counted before anything changes, so the removal event reports the index
     * listeners last saw.
     */
    void removeEntry(Object entry) {
        try {
            int entryIndex = 0;
            Iterator t = entries.iterator();
            while (t.hasNext()) {
                Object tmp = t.next();
                if (tmp.equals(entry)) {
                    break;
                }

                entryIndex++;
            }
            
            // The backing store is changed before the set. If the store throws, the catch logs it
            // and the list keeps the entry without firing an event.
            if (entry instanceof KeyStoreEntry) {
                keyStore.deleteEntry(entry.toString());
            } else {
                externalKeys.remove(entry.toString());
            }

            // After a match the loop breaks with t on that element, so remove() drops it from the
            // set.
            t.remove();
            this.fireIntervalRemoved(this, entryIndex, entryIndex);
        } catch (Exception e) {
            logger.error("Removing entry '{}'", entry, e);
        }
    }

    /**
     * Returns the entry of the opposite kind with the same name, or null when there is none. For
     * example, key store alias "a" finds external entry "a". Any argument that is not a
     * KeyStoreEntry, null included, searches the key store entries.
     */
    public Object findEntry(String alias, Object currentEntry) {
        if ((currentEntry instanceof KeyStoreEntry)) {
            // Searching for non-KeyStore results
            for (Iterator t = entries.iterator(); t.hasNext();) {
                Object tmp = t.next();
                if ((tmp instanceof ExternalEntry) && (tmp.toString().equals(alias))) {
                    return tmp;
                }
            }
        } else {
            // Searching for KeyStore results
            for (Iterator t = entries.iterator(); t.hasNext();) {
                Object tmp = t.next();
                if ((tmp instanceof KeyStoreEntry) && (tmp.toString().equals(alias))) {
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * Equality and hash use only the alias and the exact class, so a KeyStoreEntry never equals an
     * ExternalEntry with the same name.
     */
    private static class KeyStoreEntry {

        String alias;

        KeyStoreEntry(String alias) {
            this.alias = alias;
        }

        public String toString() {
            return alias;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((alias == null) ? 0 : alias.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            KeyStoreEntry other = (KeyStoreEntry) obj;
            if (alias == null) {
                if (other.alias != null)
                    return false;
            } else if (!alias.equals(other.alias))
                return false;
            return true;
        }
    }

    /**
     * Mirrors KeyStoreEntry for external names, and the distinct class is what the instanceof
     * checks above test.
     */
    private static class ExternalEntry {

        String name;

        ExternalEntry(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ExternalEntry other = (ExternalEntry) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }
    }

    /**
     * Listeners get one removal event for the old range, then one addition event for the new
     * range. Any exception here is dropped, while loadEntries logs its own.
     */
    public void reload() {
        try {
            int removed = entries.size();
            entries.clear();
            fireIntervalRemoved(this, 0, removed - 1);
            loadEntries();
            fireIntervalAdded(this, 0, entries.size() - 1);
        } catch (Exception e) {
        }
    }

    /**
     * The TreeSet relies on this comparator instead of equals, so two entries count as one only if
     * they have the same name and kind.
     */
    private class EntryComparator
            implements Comparator<Object> {

        public int compare(Object entry1, Object entry2) {
            int byName = entry1.toString().compareTo(entry2.toString());
            // A tie on name puts the key store entry first, because false sorts before true. For
            // example, alias "b" comes before external "b", which comes before alias "c".
            return byName != 0 ? byName : Boolean.compare(entry1 instanceof ExternalEntry, entry2 instanceof ExternalEntry);
        }
    }

    /**
     * Returns the first alias, in the store's enumeration order, whose certificate matches the
     * holder serial number and issuer in cw. Aliases without a certificate are skipped, and null
     * means no match. The cast requires every certificate in the store to be X.509.
     */
    public String findAlias(CertificateWrapper cw)
            throws KeyStoreException {
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            // Skip the own key entry
            if (alias.equals("ownKey")) {
                continue;
            }
            Certificate cert = keyStore.getCertificate(alias);
            if (cert != null) {
                if ((cw.getHolderSerialNumber().equals(((X509Certificate) cert).getSerialNumber())) &&
                        (cw.getHolderIssuer().equals(((X509Certificate) cert).getIssuerX500Principal()))) {
                    return alias;
                }
            }
        }
        return null;
    }
}
