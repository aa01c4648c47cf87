/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud.registration;

import java.util.LinkedHashSet;
import java.util.Set;

/** The device's registration: its contact key and tags, changed through an Editor. */
public final class RegistrationManager {
    private String contactKey;
    private final Set<String> tags = new LinkedHashSet<>();

    public Editor edit() {
        return new Editor();
    }

    /** Collects changes to the registration; commit applies them. */
    public final class Editor {
        private String contactKey;
        private final Set<String> added = new LinkedHashSet<>();
        private final Set<String> removed = new LinkedHashSet<>();

        private Editor() {
        }

        public Editor setContactKey(String contactKey) {
            this.contactKey = contactKey;
            return this;
        }

        public Editor addTag(String tag) {
            removed.remove(tag);
            added.add(tag);
            return this;
        }

        public Editor removeTag(String tag) {
            added.remove(tag);
            removed.add(tag);
            return this;
        }

        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (contactKey != null) {
                    RegistrationManager.this.contactKey = contactKey;
                }
                tags.addAll(added);
                tags.removeAll(removed);
            }
            return true;
        }
    }
}
