package api;

/**
 * Result of ApiClient.post, called on the main thread.
 */
public interface ApiCallback {
    /**
     * Any parsed answer, failed ones included: check response.isSuccess().
     */
    void onSuccess(ApiResponse response);

    /**
     * No host gave a parsable answer.
     */
    void onError();
}
