// Stand-in for com.facebook.share.model.ShareOpenGraphObject of the Facebook Android SDK 4.x (a
// sign-in service that can't be reached here): an Open Graph object given as properties. Only
// called members (get lets a test read what was shared).
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphObject {

    private final Map<String, Object> values;

    private ShareOpenGraphObject(Builder builder) {
        values = new LinkedHashMap<String, Object>(builder.values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public static final class Builder {

        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
