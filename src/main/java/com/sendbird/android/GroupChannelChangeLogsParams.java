/*
 * Carries the three group channel filters that a change log request shares with a
 * GroupChannelListQuery (empty, frozen and custom types) and turns them into request parameters.
 */
package com.sendbird.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GroupChannelChangeLogsParams {
    private final List<String> customTypes;
    private final boolean includeEmpty;
    private final boolean includeFrozen;

    private GroupChannelChangeLogsParams(List<String> customTypes, boolean includeEmpty, boolean includeFrozen) {
        this.customTypes = customTypes;
        this.includeEmpty = includeEmpty;
        this.includeFrozen = includeFrozen;
    }

    static GroupChannelChangeLogsParams from(GroupChannelListQuery query) {
        return new GroupChannelChangeLogsParams(query.getCustomTypesFilter(), query.isIncludeEmpty(), query.isIncludeFrozen());
    }

    static GroupChannelChangeLogsParams createGroupChannelChangeLogsParamsWithoutFilter() {
        // No filter means empty and frozen channels are both included and custom_types is left out
        // of the request.
        return new GroupChannelChangeLogsParams(null, true, true);
    }

    Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        params.put("show_empty", String.valueOf(includeEmpty));
        params.put("show_frozen", String.valueOf(includeFrozen));
        // A null list leaves custom_types out of the map, while show_empty and show_frozen are
        // always present.
        if (customTypes != null) {
            params.put("custom_types", CollectionUtils.toCSV(customTypes));
        }
        return params;
    }
}
