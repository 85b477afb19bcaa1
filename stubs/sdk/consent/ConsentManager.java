// Stand-in for the ad-consent SDK's ConsentManager (not served by any registry); no network;
// consent is not required, so no form is shown and the dismissed listener runs at once.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentManager {
    private ConsentManager() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    /**
     * With consent not required there is no form: the listener gets a null error on the main
     * looper, as after a form closed without error.
     */
    public static void loadConsentForm(Activity activity,
                                       final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
