// Stand-in for com.facebook.share.model.ShareLinkContent of the Facebook Android SDK 4.x (a
// sign-in service that can't be reached here): a link to share. Only called members; of the
// values, only the description is kept (a test reads what was shared), nothing reads the others.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        contentDescription = builder.contentDescription;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public static final class Builder {

        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
