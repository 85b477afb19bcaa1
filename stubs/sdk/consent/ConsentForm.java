// Stand-in for the ad-consent SDK's ConsentForm (not served by any registry); no network; consent
// is never required here, so no form is ever shown.
package consent;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
