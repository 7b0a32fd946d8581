// Stand-in for com.facebook.share.model.ShareOpenGraphContent of the Facebook Android SDK 4.x (a
// sign-in service that can't be reached here): an Open Graph story to share. Only called
// members (the getters let a test read what was shared).
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {

    private final ShareOpenGraphAction action;
    private final String previewPropertyName;

    private ShareOpenGraphContent(Builder builder) {
        action = builder.action;
        previewPropertyName = builder.previewPropertyName;
    }

    public ShareOpenGraphAction getAction() {
        return action;
    }

    public String getPreviewPropertyName() {
        return previewPropertyName;
    }

    public static final class Builder {

        private ShareOpenGraphAction action;
        private String previewPropertyName;

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
