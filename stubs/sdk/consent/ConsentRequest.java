// Stand-in for the ad-consent SDK's ConsentRequest (not served by any registry); no network.
package consent;

public class ConsentRequest {
    private ConsentRequest() {
    }

    public static class ConsentRequestBuilder {
        public ConsentRequest build() {
            return new ConsentRequest();
        }
    }
}
