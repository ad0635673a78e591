// Stand-in for MoPub's SDK: the user's consent to personal data and who hears of its changes.
package com.mopub.common.privacy;

import java.util.LinkedHashSet;
import java.util.Set;

public class PersonalInfoManager {

    public enum ConsentStatus { UNKNOWN, EXPLICIT_YES, EXPLICIT_NO }

    public interface ConsentStatusChangeListener {
        void onConsentStateChange(ConsentStatus oldStatus, ConsentStatus newStatus);
    }

    private static final PersonalInfoManager INSTANCE = new PersonalInfoManager();

    private final Set<ConsentStatusChangeListener> listeners = new LinkedHashSet<>();
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static PersonalInfoManager getInstance() {
        return INSTANCE;
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return consentStatus;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        listeners.add(listener);
    }

    public void grantConsent() {
        change(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent() {
        change(ConsentStatus.EXPLICIT_NO);
    }

    private void change(ConsentStatus newStatus) {
        ConsentStatus oldStatus = consentStatus;
        consentStatus = newStatus;
        for (ConsentStatusChangeListener listener : listeners) {
            listener.onConsentStateChange(oldStatus, newStatus);
        }
    }
}
