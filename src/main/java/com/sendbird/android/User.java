/*
 * Immutable user built from the server's JSON object, keeping the user id, nickname and profile
 * URL. toJson writes back the same three keys the constructor reads. serialize turns a user into
 * bytes through a shared ByteSerializer built on that pair of conversions.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A user as the server sends it: {"user_id", "nickname", "profile_url"}.
 */
public class User {
    private final String userId;
    private final String nickname;
    private final String profileUrl;

    public User(JsonElement el) {
        // Gson's getAsJsonObject throws if the element is not a JSON object.
        JsonObject obj = el.getAsJsonObject();
        this.userId = BaseMessage.getString(obj, "user_id");
        this.nickname = BaseMessage.getString(obj, "nickname");
        this.profileUrl = BaseMessage.getString(obj, "profile_url");
    }

    public String getUserId() {
        return userId;
    }

    public JsonElement toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("user_id", userId);
        obj.addProperty("nickname", nickname);
        obj.addProperty("profile_url", profileUrl);
        return obj;
    }

    /**
     * One instance with no state, shared by all users; fromJson is the inverse of toJson.
     */
    private static final ByteSerializer<User> serializer = new ByteSerializer<User>() {
        @Override
        public JsonObject toJson(User instance) {
            return instance.toJson().getAsJsonObject();
        }

        @Override
        public User fromJson(JsonObject jsonObject) {
            return new User(jsonObject);
        }
    };

    public byte[] serialize() {
        return serializer.serialize(this);
    }

    @Override
    public String toString() {
        return "User{userId='" + userId + "', nickname='" + nickname + "', profileUrl='" + profileUrl + "'}";
    }
}
