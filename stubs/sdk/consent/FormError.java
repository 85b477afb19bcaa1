// Stand-in for the ad-consent SDK's FormError (not served by any registry); no network; consent is
// never required here, so nothing creates one.
package consent;

public class FormError {
    private String message;

    public String getMessage() {
        return message;
    }
}
