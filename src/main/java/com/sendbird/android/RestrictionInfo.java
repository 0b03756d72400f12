/*
 * An immutable restriction record. newInstance reads description and end_at from JSON, while the
 * type comes from the caller, and applyJson writes all three back into a given object.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * Why and until when a user is muted or banned (end_at -1: no end).
 */
public final class RestrictionInfo {
    private final RestrictionType restrictionType;
    private final String description;
    private final long endAt;

    private RestrictionInfo(RestrictionType restrictionType, String description, long endAt) {
        this.restrictionType = restrictionType;
        this.description = description;
        this.endAt = endAt;
    }

    static RestrictionInfo newInstance(JsonObject obj, RestrictionType restrictionType) {
        // With no end_at key, endAt is -1, the same value as an endless restriction.
        long endAt = BaseMessage.has(obj, "end_at") ? obj.get("end_at").getAsLong() : -1L;
        return new RestrictionInfo(restrictionType, BaseMessage.getString(obj, "description"), endAt);
    }

    void applyJson(JsonObject obj) {
        // The type is stored as its int getValue, not as its name.
        obj.addProperty("restriction_type", restrictionType.getValue());
        obj.addProperty("description", description);
        obj.addProperty("end_at", endAt);
    }

    @Override
    public String toString() {
        return "RestrictionInfo{restrictionType=" + restrictionType + ", description='" + description + "', endAt=" + endAt + "}";
    }
}
