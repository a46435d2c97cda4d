/** Small replacement for Tencent QCloud's BasicLifecycleCredentialProvider (not served): caches the credentials a subclass fetches and fetches anew once they expire. */
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public abstract class BasicLifecycleCredentialProvider {

    private QCloudLifecycleCredentials credentials;

    /** Fetches a new set of credentials (on the caller's thread; network is fine). */
    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;

    /** The cached credentials while valid, else freshly fetched ones. */
    public synchronized QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        if (credentials == null || !credentials.isValid()) {
            refresh();
        }
        return credentials;
    }

    /** Fetches new credentials now; throws when the fetch yields none. */
    public synchronized void refresh() throws QCloudClientException {
        QCloudLifecycleCredentials fresh = fetchNewCredentials();
        if (fresh == null) {
            throw new QCloudClientException("fetch credentials error happens");
        }
        credentials = fresh;
    }
}
