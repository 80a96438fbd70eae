// Stand-in for the Zendesk Support SDK (v1) JwtIdentity: an identity from a JWT user token.
package com.zendesk.sdk.model.access;

public class JwtIdentity implements Identity {

    private final String jwtUserIdentifier;

    public JwtIdentity(String jwtUserIdentifier) {
        this.jwtUserIdentifier = jwtUserIdentifier;
    }
}
