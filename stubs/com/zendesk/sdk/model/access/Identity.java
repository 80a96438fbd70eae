// Stand-in for the Zendesk Support SDK (v1) Identity.
package com.zendesk.sdk.model.access;

public interface Identity {
}
