// Stand-in for com.facebook.share.model.ShareOpenGraphAction of the Facebook Android SDK 4.x (a
// sign-in service that can't be reached here): an Open Graph action with its objects. Only
// called members (get lets a test read what was shared; nothing reads the action type).
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphAction {

    private final Map<String, Object> values;

    private ShareOpenGraphAction(Builder builder) {
        values = new LinkedHashMap<String, Object>(builder.values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public static final class Builder {

        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Builder setActionType(String actionType) {
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            values.put(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
