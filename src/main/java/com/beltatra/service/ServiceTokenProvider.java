/*
 * Gives NotifyClient the service's uid and token fields, reading them at every call so that
 * updates from intents or the binder show up on the next request.
 */
package com.beltatra.service;

import com.beltatra.api.NotifyClient;

final class ServiceTokenProvider implements NotifyClient.TokenProvider {

    final CorePushService service;
    
    ServiceTokenProvider(CorePushService service) {
        this.service = service;
    }

    @Override
    public final long getUid() {
        return service.uid;
    }

    @Override
    public final String getTokenId() {
        return service.tokenId;
    }

    @Override
    public final long getTokenKey() {
        return service.tokenKey;
    }
}
