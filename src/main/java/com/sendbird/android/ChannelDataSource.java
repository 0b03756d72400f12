/*
 * Keeps one shared map of channels keyed by channel URL and mirrors group channels into a local
 * database through jobs on GroupChannelDao. Each write path puts the channel in memory first.
 * After that, whether a DB job is queued depends on the channel type, on isLocalCachingSupported,
 * or on SendBird.isUsingLocalCaching. apply merges incoming JSON into the cached object under a
 * lock and follows a dirty-flag rule. upsert(type, el, dirty) persists the merged result. Deletes
 * drop the channel's messages through MessageDataSource, and the message-chunk resets dispose sync
 * state through MessageSyncManager before saving the channels again.
 */
package com.sendbird.android;

import android.text.TextUtils;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class ChannelDataSource extends BaseDataSource<GroupChannelDao> {

    /**
     * Holds both group and open channels, keyed by getUrl(). ConcurrentHashMap lets the getters
     * iterate while other threads write, but it rejects null keys and null values.
     */
    private final ConcurrentHashMap<String, BaseChannel> channelCache = new ConcurrentHashMap<>();

    /**
     * The holder class is initialized on the first getInstance() call, and JVM class
     * initialization creates INSTANCE exactly once even when several threads call at the same
     * time.
     */
    private static class ChannelCacheHolder {
        private static final ChannelDataSource INSTANCE = new ChannelDataSource();
    }

    private ChannelDataSource() { }

    public static ChannelDataSource getInstance() {
        return ChannelCacheHolder.INSTANCE;
    }

    @Override
    boolean clearDb() {
        Logger.d(">> ChannelDataSource::clearDb()");
        // Uses the forced job variant with both flags true; the memory map is not touched here,
        // since clearMemoryCache does that separately.
        return addDBJobForced(new DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                dao.clear();
                return true;
            }
        }, true, true);
    }

    @Override
    void clearMemoryCache() {
        Logger.d(">> ChannelDataSource::clearCache()");
        channelCache.clear();
    }

    @Override
    GroupChannelDao getDao() {
        return DB.getDB().getChannelDao();
    }

    /**
     * Adds every stored group channel to memory without clearing the map first. Entries already in
     * memory that are not in the DB stay, and stored rows replace cached objects with the same
     * URL.
     */
    void loadAll() {
        Logger.d(">> ChannelDataSource::loadAll()");
        addDBJob(new DBJob<GroupChannelDao, Void>() {
            @Override
            public Void call(GroupChannelDao dao) {
                List<GroupChannel> channels = dao.fetchAll();
                for (GroupChannel channel : channels) {
                    putChannelToMemoryCache(channel);
                }
                Logger.d("load all channel finished()");
                return null;
            }
        }, null);
    }

    /**
     * The memory cache is updated for every channel even when local caching is off; in that case
     * no DB job runs and the result is false.
     */
    boolean updateChannelsBlocking(List<GroupChannel> updated) {
        Logger.d(">> ChannelDataSource::updateChannels(). size: %s", updated.size());
        for (BaseChannel channel : updated) {
            putChannelToMemoryCache(channel);
        }

        if (!SendBird.isUsingLocalCaching()) {
            return false;
        }

        return addDBJob(new DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                return dao.upsertAll(updated);
            }
        }, false);
    }

    /**
     * Only a GroupChannel reaches the DAO, and open channels stay memory-only. The result is
     * whatever addDBJob returns, with the channel passed as its second argument.
     */
    BaseChannel update(final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::update() [%s]", channel.getUrl());

        putChannelToMemoryCache(channel);

        if (channel instanceof GroupChannel) {
            return addDBJob(new DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.update((GroupChannel) channel);
                    return channel;
                }
            }, channel);
        }

        return channel;
    }

    BaseChannel upsert(final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::upsert() [%s]", channel.getUrl());

        putChannelToMemoryCache(channel);

        // The DB write is decided by the channel's own isLocalCachingSupported, not by the global
        // SendBird.isUsingLocalCaching used in updateChannelsBlocking.
        return channel.isLocalCachingSupported()
            ? addDBJob(new DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.upsert((GroupChannel) channel);
                    return channel;
                }
            }, channel)
            : channel;
    }

    void putChannelToMemoryCache(BaseChannel channel) {
        Logger.d("channel: %s", channel.getUrl());
        // A later put with the same URL replaces the earlier object, so callers holding the old
        // instance no longer see what the cache serves.
        channelCache.put(channel.getUrl(), channel);
    }

    /**
     * Every channel goes to memory, but only those that support local caching are batched into one
     * DB job. No job is queued when none qualify, and the same input list is returned.
     */
    List<? extends BaseChannel> upsertAll(List<? extends BaseChannel> channels) {
        Logger.d("channels size: %s", channels.size());
        final List<GroupChannel> groupChannelList = new ArrayList<>();

        for (BaseChannel channel : channels) {
            if (channel.isLocalCachingSupported()) {
                groupChannelList.add((GroupChannel) channel);
            }
            putChannelToMemoryCache(channel);
        }

        if (groupChannelList.size() > 0) {
            addDBJob(new DBJob<GroupChannelDao, Boolean>() {
                @Override
                public Boolean call(GroupChannelDao dao) {
                    return dao.upsertAll(groupChannelList);
                }
            }, true);
        }

        return channels;
    }

    BaseChannel upsert(BaseChannel.ChannelType type, JsonElement el, boolean dirty) {
        Logger.d("type: %s, el: %s, dirty: %s", type, el.toString(), dirty);

        Logger.d(">> ChannelDataSource::upsert() channel url=%s, dirty=%s", el.getAsJsonObject().get("channel_url").getAsString(), dirty);

        // apply does the merge, and upsert(channel) adds it to the cache and the DB. This matters
        // for new channels, because apply creates them without caching them.
        return upsert(apply(type, el, dirty));
    }

    /**
     * Synchronized so that two merges for the same URL cannot interleave the read-check-update on
     * one cached object. A dirty payload never overwrites a clean cached channel. Example: cached
     * clean, dirty=true returns the cached object unchanged. Cached dirty, dirty=true updates it,
     * and it stays dirty. dirty=false always updates and marks it clean.
     */
    synchronized BaseChannel apply(BaseChannel.ChannelType type, JsonElement el, boolean dirty) {
        final String channelUrl = el.getAsJsonObject().get("channel_url").getAsString();
        Logger.d(">> ChannelDataSource::apply() type=%s, el=%s, channel url=%s, dirty=%s", type, el.toString(), channelUrl, dirty);

        BaseChannel channel = getChannelFromCache(channelUrl);

        if (type == GroupChannel.ChannelType.GROUP) {
            GroupChannel groupChannel = (GroupChannel) channel;
            if (groupChannel != null) {
                if (dirty && !groupChannel.isDirty()) {
                    return channel;
                }
                JsonObject object = el.getAsJsonObject();
                // A missing is_ephemeral key counts as false.
                boolean isEphemeral = object.has("is_ephemeral") && object.get("is_ephemeral").getAsBoolean();

                // For an ephemeral channel, the local last message and unread counts are written
                // into the incoming JSON so that update() keeps them. For example, a local unread
                // count of 3 survives a clean payload. Dirty payloads are not patched this way.
                if (isEphemeral && !dirty) {
                    if (groupChannel.getLastMessage() != null) {
                        object.add("last_message", groupChannel.getLastMessage().toJson());
                    }
                    object.addProperty("unread_message_count", groupChannel.getUnreadMessageCount());
                    object.addProperty("unread_mention_count", groupChannel.getUnreadMentionCount());
                }

                groupChannel.update(object);
                groupChannel.setDirty(dirty);
            } else {
                // The new channel is not put into channelCache here.
                channel = new GroupChannel(el);
            }
        } else {
            if (channel != null) {
                if (dirty && !channel.isDirty()) {
                    return channel;
                }

                channel.update(el);
                channel.setDirty(dirty);
            } else {
                channel = new OpenChannel(el);
            }
        }

        return channel;
    }

    Integer delete(String channelUrl) {
        return delete(channelUrl, false);
    }

    /**
     * With keepMemCache true, the object stays in memory while its messages and DB row are still
     * deleted. The DB delete runs only when memory held a GroupChannel for the URL. Otherwise 0 is
     * returned and the DB is not touched.
     */
    Integer delete(final String channelUrl, boolean keepMemCache) {
        Logger.d(">> ChannelDataSource::delete() channel url=%s, keepMemCache=%s", channelUrl, keepMemCache);

        BaseChannel channel = keepMemCache ? channelCache.get(channelUrl) : channelCache.remove(channelUrl);
        // Messages are deleted whether or not the channel was in memory and whatever its type.
        MessageDataSource.getInstance().deleteAll(channelUrl);

        if (channel instanceof GroupChannel) {
            return addDBJobForced(
                    new DBJob<GroupChannelDao, Integer>() {
                        @Override
                        public Integer call(GroupChannelDao dao) {
                            return dao.delete(channelUrl);
                        }
                    },
                    0,
                    false
            );
        }

        return 0;
    }

    /**
     * Unlike delete(url), the DB delete is queued for any non-empty list, whether or not the URLs
     * were cached or were group channels.
     */
    Integer deleteAll(final List<String> channelUrls) {
        Logger.d(">> ChannelDataSource::deleteAll() channel urls=%s", channelUrls);

        for (String channelUrl : channelUrls) {
            channelCache.remove(channelUrl);
        }
        MessageDataSource.getInstance().deleteAll(channelUrls);

        if (!channelUrls.isEmpty()) {
            return addDBJobForced(
                    new DBJob<GroupChannelDao, Integer>() {
                        @Override
                        public Integer call(GroupChannelDao dao) {
                            return dao.deleteAll(channelUrls);
                        }
                    },
                    0,
                    false
            );
        }

        return 0;
    }

    /**
     * Each cached group channel has its chunk reset, its sync state disposed, and is then saved
     * through upsertAll. Open channels are skipped.
     */
    void resetAllMessageChunk() {
        Logger.d(">> ChannelDataSource::resetAllMessageChunk()");
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            groupChannels.add(groupChannel);
        }

        MessageSyncManager.INSTANCE.dispose(groupChannels);
        upsertAll(groupChannels);
    }

    /**
     * Same as resetAllMessageChunk, but limited to the given URLs. URLs that are not cached, or
     * that belong to open channels, are skipped.
     */
    void resetMessageChunk(List<String> channelUrls) {
        Logger.d(">> ChannelDataSource::resetMessageChunk(). channels size: %s", channelUrls.size());
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (String channelUrl : channelUrls) {
            BaseChannel channel = channelCache.get(channelUrl);
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            groupChannels.add(groupChannel);
        }

        MessageSyncManager.INSTANCE.dispose(groupChannels);
        upsertAll(groupChannels);
    }

    boolean hasCachedChannel(String url) {
        // TextUtils.isEmpty covers null, which would otherwise make containsKey throw on the
        // ConcurrentHashMap.
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            return channelCache.containsKey(url);
        }
    }

    /**
     * The caller must pass a non-null URL, because ConcurrentHashMap.get(null) throws; an unknown
     * URL returns null.
     */
    BaseChannel getChannelFromCache(String url) {
        return channelCache.get(url);
    }

    /**
     * Returns a new list that the caller may change. Its order is the map's iteration order, which
     * is not sorted.
     */
    List<GroupChannel> getAllCachedGroupChannels() {
        List<GroupChannel> result = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (channel instanceof GroupChannel) {
                result.add((GroupChannel) channel);
            }
        }

        return result;
    }

    /**
     * Keeps only group channels for which predicate returns true; the caller must sort the result
     * if it needs an order.
     */
    List<GroupChannel> getAllCachedGroupChannels(Predicate<GroupChannel> predicate) {
        Logger.d(">> ChannelDataSource::getAllCachedGroupChannels()");
        List<GroupChannel> result = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (channel instanceof GroupChannel) {
                GroupChannel groupChannel = (GroupChannel) channel;
                if (predicate.predicate(groupChannel)) {
                    result.add(groupChannel);
                }
            }
        }

        Logger.d(">> ChannelDataSource::getCachedChannel(). result size: %s", result.size());
        return result;
    }

    /**
     * URLs that are missing or belong to non-group channels are skipped, so the result can be
     * shorter than channelUrls. It follows the iteration order of channelUrls.
     */
    List<GroupChannel> getCachedChannels(Collection<String> channelUrls, Predicate<GroupChannel> predicate) {
        Logger.d(">> ChannelDataSource::getCachedChannel(). urls: %s", channelUrls.size());
        List<GroupChannel> result = new ArrayList<>();

        for (String channelUrl : channelUrls) {
            BaseChannel channel = channelCache.get(channelUrl);
            if (channel instanceof GroupChannel) {
                GroupChannel groupChannel = (GroupChannel) channel;
                if (predicate.predicate(groupChannel)) {
                    result.add(groupChannel);
                }
            }
        }

        Logger.d(">> ChannelDataSource::getCachedChannel(). result size: %s", result.size());
        return result;
    }
}
