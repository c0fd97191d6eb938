package app.global;

/** The answer of one backend call, delivered on the main thread. */
public interface VolleyCallback {
    void onSuccess(String result);

    void onError(String error);
}
