// Stand-in for Firebase Dynamic Links: no links server here; see FirebaseDynamicLinks.
package com.google.firebase.dynamiclinks;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters(Application.getProcessName());
            }
        }
    }

    public static class Builder {
        private Uri link, longLink;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null) uri.appendQueryParameter("apn", androidParameters.packageName);
            return new DynamicLink(uri.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri full = longLink != null ? longLink : buildDynamicLink().getUri();
            // The real builder asks the Firebase server; here the short link is the prefix plus
            // the long link's string hash, sign bit cleared, in base 36, so different long links
            // can collide.
            final Uri shortLink = Uri.parse(domainUriPrefix + "/" + Integer.toString(full.toString().hashCode() & 0x7fffffff, 36));
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }
    }
}
