// Stand-in for com.facebook.share.model.ShareOpenGraphContent of the Facebook Android SDK 4.x (a
// sign-in service that can't be reached here): an Open Graph story to share. Only called
// members (getAction lets a test read what was shared; nothing reads the preview property).
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {

    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(Builder builder) {
        action = builder.action;
    }

    public ShareOpenGraphAction getAction() {
        return action;
    }

    public static final class Builder {

        private ShareOpenGraphAction action;

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
