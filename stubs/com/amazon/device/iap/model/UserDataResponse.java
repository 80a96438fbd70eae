// Stand-in for the Amazon In-App Purchasing SDK's UserDataResponse (never sent by the stand-in).
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
