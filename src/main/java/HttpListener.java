/**
 * Receives a client's decoded response body or an error text, on its worker thread.
 */
public interface HttpListener {
    void onSuccess(String result);
    void onError(String message);
}
