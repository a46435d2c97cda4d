package com.rich.oauth.callback;

/**
 * Stand-in for the RichAuth SDK's InitCallback (not served here): the answer to
 * RichAuth.init.
 */
public interface InitCallback {

    void onInitSuccess();

    void onInitFailure(String message);
}
