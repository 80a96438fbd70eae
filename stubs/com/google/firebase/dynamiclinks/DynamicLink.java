// Stand-in for Firebase Dynamic Links' DynamicLink and its builders: buildShortDynamicLink makes
// <domain prefix>/<suffix>, the suffix derived from the deep link, and remembers what it stands for.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {

        private final FirebaseDynamicLinks dynamicLinks;
        private Uri link;
        private String domainUriPrefix;

        Builder(FirebaseDynamicLinks dynamicLinks) {
            this.dynamicLinks = dynamicLinks;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            return this;
        }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters parameters) {
            return this;
        }

        /** suffix: 1 = unguessable (longer), 2 = short. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("link and domain URI prefix are required"));
            }
            String code = Integer.toString(link.toString().hashCode() & 0x7fffffff, 36);
            if (suffix != 2) {
                code += Integer.toString(domainUriPrefix.hashCode() & 0x7fffffff, 36);
            }
            final Uri shortLink = Uri.parse(domainUriPrefix + "/" + code);
            synchronized (dynamicLinks.shortLinks) {
                dynamicLinks.shortLinks.put(shortLink.toString(), link);
            }
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }
    }

    public static final class AndroidParameters {

        private AndroidParameters() {
        }

        public static final class Builder {
            public Builder(String packageName) {
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static final class IosParameters {

        private IosParameters() {
        }

        public static final class Builder {
            public Builder(String bundleId) {
            }

            public Builder setAppStoreId(String appStoreId) {
                return this;
            }

            public IosParameters build() {
                return new IosParameters();
            }
        }
    }

    public static final class ItunesConnectAnalyticsParameters {

        private ItunesConnectAnalyticsParameters() {
        }

        public static final class Builder {
            public Builder setProviderToken(String providerToken) {
                return this;
            }

            public Builder setCampaignToken(String campaignToken) {
                return this;
            }

            public Builder setAffiliateToken(String affiliateToken) {
                return this;
            }

            public ItunesConnectAnalyticsParameters build() {
                return new ItunesConnectAnalyticsParameters();
            }
        }
    }
}
