/*
 * Holds group channel filters and a paging cursor, and uses them in two ways. nextBlocking sends
 * them as request parameters through toParams and pages through results with the server's next
 * token. belongsTo tests a single channel against the same filters locally. hasNext and token
 * carry state between calls, and isLoading keeps two pages from loading at once. Setters are plain
 * field writes with no checks, so a change takes effect on the next page request.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GroupChannelListQuery {

    /**
     * Each order has an int code and the sort direction of the channel list. toParams sends the
     * lower-cased constant name, not the code, so CHANNEL_NAME_ALPHABETICAL goes out as
     * channel_name_alphabetical.
     */
    public enum Order {
        LATEST_LAST_MESSAGE(0, SortOrder.DESC),
        CHRONOLOGICAL(1, SortOrder.DESC),
        CHANNEL_NAME_ALPHABETICAL(2, SortOrder.ASC),
        METADATA_VALUE_ALPHABETICAL(3, SortOrder.ASC);

        private final int value;
        private final SortOrder channelSortOrder;

        Order(int value, SortOrder channelSortOrder) {
            this.value = value;
            this.channelSortOrder = channelSortOrder;
        }

        public int getValue() {
            return value;
        }

        public SortOrder getChannelSortOrder() {
            return channelSortOrder;
        }

        /**
         * Searches the constants one by one for the code. A code that no constant has, such as 9,
         * falls back to LATEST_LAST_MESSAGE instead of failing.
         */
        public static Order from(int value) {
            for (Order order : values()) {
                if (order.value == value) {
                    return order;
                }
            }
            return LATEST_LAST_MESSAGE;
        }
    }

    public enum MemberStateFilter {
        /**
         * param is the exact value sent as member_state_filter, and it differs from the constant
         * name: JOINED sends joined_only.
         */
        ALL("all"), JOINED("joined_only"), INVITED("invited_only");

        private final String param;

        MemberStateFilter(String param) {
            this.param = param;
        }
    }

    public enum SuperChannelFilter {
        /**
         * param is the value sent as super_mode, so BROADCAST_CHANNEL_ONLY sends broadcast_only.
         */
        ALL("all"), SUPER_CHANNEL_ONLY("super"), BROADCAST_CHANNEL_ONLY("broadcast_only"), NONSUPER_CHANNEL_ONLY("nonsuper");

        private final String param;

        SuperChannelFilter(String param) {
            this.param = param;
        }
    }

    public enum PublicChannelFilter {
        /**
         * There is no param field: toParams sends the lower-cased name as public_mode, so PRIVATE
         * goes out as private.
         */
        ALL, PUBLIC, PRIVATE
    }

    private Order order = Order.LATEST_LAST_MESSAGE;
    /**
     * Page size sent as limit; no bounds are checked here.
     */
    private int limit = 20;
    /**
     * Server cursor. It is null before the first page, so the first request carries no token
     * parameter.
     */
    private String token;
    /**
     * Starts true so the first nextBlocking call makes a request. Once it is false, later calls
     * return an empty list without making any request.
     */
    private boolean hasNext = true;
    /**
     * Volatile so that isLoading, called from any thread, sees the flag that nextBlocking sets.
     */
    private volatile boolean isLoading;
    /**
     * By default empty channels are left out and frozen ones are included.
     */
    private boolean includeEmpty;
    private boolean includeFrozen = true;
    private SuperChannelFilter superChannelFilter = SuperChannelFilter.ALL;
    private PublicChannelFilter publicChannelFilter = PublicChannelFilter.ALL;
    private MemberStateFilter memberStateFilter = MemberStateFilter.ALL;
    /**
     * Each nullable filter below is off while null: toParams omits its parameter and belongsTo
     * skips its test.
     */
    private String customTypeStartsWithFilter;
    private List<String> customTypesFilter;
    private List<String> userIdsExactFilter;
    private String channelNameContainsFilter;
    private String metaDataOrderKeyFilter;

    GroupChannelListQuery() {
    }

    /**
     * Fetches one page synchronously on the calling thread and turns each element of the channels
     * array into a GroupChannel through ChannelDataSource.
     */
    List<GroupChannel> nextBlocking() throws SendBirdException {
        synchronized (this) {
            // The check and the set of isLoading share the lock, so when two callers race only one
            // proceeds. The other gets ERR_QUERY_IN_PROGRESS at once instead of waiting.
            if (isLoading) {
                throw new SendBirdException("Query in progress.", SendBirdError.ERR_QUERY_IN_PROGRESS);
            }
            if (!hasNext) {
                return new ArrayList<>();
            }
            isLoading = true;
        }
        // The request runs after the lock is released, so the lock is not held during the network
        // round trip.
        try {
            JsonObject result = APIClient.getInstance().getMyGroupChannels(toParams()).getAsJsonObject();
            List<GroupChannel> channels = new ArrayList<>();
            for (JsonElement el : result.getAsJsonArray("channels")) {
                channels.add((GroupChannel) ChannelDataSource.getInstance().apply(BaseChannel.ChannelType.GROUP, el, false));
            }
            // A null or empty next token ends paging. When the request throws, these lines are
            // skipped, so token and hasNext keep their values and a retry asks for the same page.
            token = BaseChannel.getString(result, "next");
            hasNext = token != null && !token.isEmpty();
            return channels;
        } finally {
            // Cleared in finally so that a thrown exception does not leave the query reporting a
            // load in progress forever.
            isLoading = false;
        }
    }

    /**
     * Always sends limit, order and the five boolean and enum filters; each nullable filter is
     * added only when it is set.
     */
    private Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        if (token != null && !token.isEmpty()) {
            params.put("token", token);
        }
        params.put("limit", String.valueOf(limit));
        params.put("order", order.name().toLowerCase(Locale.US));
        params.put("show_empty", String.valueOf(includeEmpty));
        params.put("show_frozen", String.valueOf(includeFrozen));
        params.put("member_state_filter", memberStateFilter.param);
        params.put("super_mode", superChannelFilter.param);
        params.put("public_mode", publicChannelFilter.name().toLowerCase(Locale.US));
        // Each list goes out as one value made by CollectionUtils.toCSV.
        if (customTypesFilter != null) {
            params.put("custom_types", CollectionUtils.toCSV(customTypesFilter));
        }
        if (customTypeStartsWithFilter != null) {
            params.put("custom_type_startswith", customTypeStartsWithFilter);
        }
        if (channelNameContainsFilter != null) {
            params.put("name_contains", channelNameContainsFilter);
        }
        if (userIdsExactFilter != null) {
            params.put("members_exactly_in", CollectionUtils.toCSV(userIdsExactFilter));
        }
        if (metaDataOrderKeyFilter != null) {
            params.put("metadata_order_key", metaDataOrderKeyFilter);
        }
        return params;
    }

    // The same filters as GroupChannelDaoImpl.fetchFromQuery, with exact member ids.
    boolean belongsTo(GroupChannel channel) {
        // Checks run in order and the first failing one rejects the channel. Here an empty channel
        // is one with no last message.
        if (!includeEmpty && channel.getLastMessage() == null) return false;
        if (!includeFrozen && channel.isFrozen()) return false;
        if (superChannelFilter == SuperChannelFilter.SUPER_CHANNEL_ONLY && !channel.isSuper()) return false;
        if (superChannelFilter == SuperChannelFilter.BROADCAST_CHANNEL_ONLY && !channel.isBroadcast()) return false;
        // NONSUPER_CHANNEL_ONLY rejects a channel that is either super or broadcast, while each of
        // the other two filters tests only its own flag.
        if (superChannelFilter == SuperChannelFilter.NONSUPER_CHANNEL_ONLY && (channel.isSuper() || channel.isBroadcast())) return false;
        if (publicChannelFilter == PublicChannelFilter.PUBLIC && !channel.isPublic()) return false;
        if (publicChannelFilter == PublicChannelFilter.PRIVATE && channel.isPublic()) return false;
        String customType = channel.getCustomType();
        // A channel with no custom type fails any prefix filter.
        if (customTypeStartsWithFilter != null && (customType == null || !customType.startsWith(customTypeStartsWithFilter))) return false;
        // This is an exact match against the list, so an empty list rejects every channel.
        if (customTypesFilter != null && !customTypesFilter.contains(customType)) return false;
        // The IDs are compared as sets, so order and duplicates don't matter. A filter of [b, a,
        // a] matches members a and b, but not a, b and c.
        if (userIdsExactFilter != null) {
            HashSet<String> memberIds = new HashSet<>();
            for (Member member : channel.getMembers()) {
                memberIds.add(member.getUserId());
            }
            if (!memberIds.equals(new HashSet<>(userIdsExactFilter))) return false;
        }
        String name = channel.getName();
        // A case-insensitive substring test that lower-cases both sides with Locale.US. A channel
        // without a name fails whenever this filter is set.
        if (channelNameContainsFilter != null && (name == null
                || !name.toLowerCase(Locale.US).contains(channelNameContainsFilter.toLowerCase(Locale.US)))) return false;
        // Member state is tested last because JOINED and INVITED return its result directly. ALL
        // accepts every channel that passed the earlier checks.
        if (memberStateFilter == MemberStateFilter.JOINED) return channel.getMyMemberState() == Member.MemberState.JOINED;
        if (memberStateFilter == MemberStateFilter.INVITED) return channel.getMyMemberState() == Member.MemberState.INVITED;
        return true;
    }

    /**
     * Filters are copied but token, hasNext and isLoading are not, so the copy pages from the
     * start. The list filters are the same list objects, not duplicates.
     */
    GroupChannelListQuery copy() {
        GroupChannelListQuery query = new GroupChannelListQuery();
        query.order = order;
        query.limit = limit;
        query.includeEmpty = includeEmpty;
        query.includeFrozen = includeFrozen;
        query.superChannelFilter = superChannelFilter;
        query.publicChannelFilter = publicChannelFilter;
        query.memberStateFilter = memberStateFilter;
        query.customTypeStartsWithFilter = customTypeStartsWithFilter;
        query.customTypesFilter = customTypesFilter;
        query.userIdsExactFilter = userIdsExactFilter;
        query.channelNameContainsFilter = channelNameContainsFilter;
        query.metaDataOrderKeyFilter = metaDataOrderKeyFilter;
        return query;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    public boolean hasNext() {
        return hasNext;
    }

    void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isIncludeEmpty() {
        return includeEmpty;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public boolean isIncludeFrozen() {
        return includeFrozen;
    }

    public void setIncludeFrozen(boolean includeFrozen) {
        this.includeFrozen = includeFrozen;
    }

    public SuperChannelFilter getSuperChannelFilter() {
        return superChannelFilter;
    }

    public void setSuperChannelFilter(SuperChannelFilter superChannelFilter) {
        this.superChannelFilter = superChannelFilter;
    }

    public PublicChannelFilter getPublicChannelFilter() {
        return publicChannelFilter;
    }

    public void setPublicChannelFilter(PublicChannelFilter publicChannelFilter) {
        this.publicChannelFilter = publicChannelFilter;
    }

    public MemberStateFilter getMemberStateFilter() {
        return memberStateFilter;
    }

    public void setMemberStateFilter(MemberStateFilter memberStateFilter) {
        this.memberStateFilter = memberStateFilter;
    }

    public String getCustomTypeStartsWithFilter() {
        return customTypeStartsWithFilter;
    }

    public void setCustomTypeStartsWithFilter(String customTypeStartsWithFilter) {
        this.customTypeStartsWithFilter = customTypeStartsWithFilter;
    }

    public List<String> getCustomTypesFilter() {
        return customTypesFilter;
    }

    public void setCustomTypesFilter(List<String> customTypesFilter) {
        this.customTypesFilter = customTypesFilter;
    }

    public List<String> getUserIdsExactFilter() {
        return userIdsExactFilter;
    }

    public void setUserIdsExactFilter(List<String> userIdsExactFilter) {
        this.userIdsExactFilter = userIdsExactFilter;
    }

    public String getChannelNameContainsFilter() {
        return channelNameContainsFilter;
    }

    public void setChannelNameContainsFilter(String channelNameContainsFilter) {
        this.channelNameContainsFilter = channelNameContainsFilter;
    }

    public String getMetaDataOrderKeyFilter() {
        return metaDataOrderKeyFilter;
    }

    public void setMetaDataOrderKeyFilter(String metaDataOrderKeyFilter) {
        this.metaDataOrderKeyFilter = metaDataOrderKeyFilter;
        // Also writes the static GroupChannel.metaDataOrderKey, which all instances share, so the
        // last call on any query sets it.
        GroupChannel.metaDataOrderKey = metaDataOrderKeyFilter;
    }
}
