/*
 * Pages group channels for one GroupChannelListQuery. With local caching on, a page is read from
 * ChannelDataSource's memory cache: filtered by query.belongsTo, sorted by the query order, and
 * sliced by offset and limit. While ChannelSyncManager has not finished and the page is empty, it
 * polls. Without local caching, it calls the query's API paging and caches what comes back.
 * Creating a repository starts sync for the query, and change logs go through the pager built from
 * the same query.
 */
package com.sendbird.android;

import android.util.Pair;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class ChannelRepository {
    private final GroupChannelListQuery query;
    private final ChannelChangeLogsPager changeLogsPager;

    /**
     * Creating a repository has the side effect of starting ChannelSyncManager sync for this
     * query.
     */
    ChannelRepository(GroupChannelListQuery query) {
        this.query = query;
        this.changeLogsPager = new ChannelChangeLogsPager(GroupChannelChangeLogsParams.from(query));
        ChannelSyncManager.INSTANCE.startSync(query);
    }

    /**
     * Only the change-logs pager is disposed; the sync started in the constructor is left alone.
     */
    void dispose() {
        Logger.d(">> ChannelRepository::dispose()");
        changeLogsPager.dispose();
    }

    /**
     * On the cache path, offset is a position in the sorted list of synced channels. The returned
     * pair is (hasNext, page).
     */
    Pair<Boolean, List<GroupChannel>> load(int offset) throws Exception {
        if (SendBird.isUsingLocalCaching()) {
            Logger.d(">> ChannelRepository::load() from cache");
            boolean hasNext = true;
            List<GroupChannel> results;

            int loopCount = 1;
            // Polls every 500 ms while sync is incomplete, the page is empty and the network is
            // up. Example: sync running, empty page, online leads to a sleep and retry. The same
            // state offline returns at once with hasNext true.
            do {
                loopCount++;
                boolean isSyncCompleted = ChannelSyncManager.INSTANCE.isSyncCompleted();
                Pair<Boolean, List<GroupChannel>> output = loadFromCache(offset, isSyncCompleted);
                hasNext = output.first;
                results = output.second;

                boolean isNetworkConnected = SendBird.getInstance().networkReceiver.isConnected();
                boolean loadNext = !isSyncCompleted && results.isEmpty() && isNetworkConnected;
                Logger.d("++ loop count=%s, hasMore=%s, channelsSize=%s, isSyncCompleted=%s, networkConnected=%s, shouldLoadNext=%s", loopCount, hasNext, results.size(), isSyncCompleted, isNetworkConnected, loadNext);
                if (loadNext) {
                    // Without this check a stopped sync would never complete, and the loop would
                    // sleep forever.
                    if (ChannelSyncManager.INSTANCE.isSyncStopped()) {
                        throw new SendBirdException("Channel sync stopped before it completed.", SendBirdError.ERR_REQUEST_FAILED);
                    }
                    Thread.sleep(500);
                } else {
                    // while offline, more results are always assumed
                    return new Pair<>(isNetworkConnected ? hasNext : true, results);
                }
            } while (true);
        } else {
            Logger.d(">> ChannelRepository::load() from API");
            // offset is ignored here, because the query keeps its own paging position between
            // calls.
            List<GroupChannel> results = query.nextBlocking();
            ChannelDataSource.getInstance().upsertAll(results);
            return new Pair<>(query.hasNext(), results);
        }
    }

    /**
     * Before sync completes, only channels that ChannelSyncManager reports as synced for this
     * order can appear, so a page does not show a partial ranking.
     */
    private Pair<Boolean, List<GroupChannel>> loadFromCache(int offset, boolean isSyncCompleted) {
        Logger.d(">> ChannelRepository::loadFromCache(). offset: %s, syncCompleted: %s", offset, isSyncCompleted);
        List<GroupChannel> syncedChannels;
        if (isSyncCompleted) {
            syncedChannels = ChannelDataSource.getInstance().getAllCachedGroupChannels(new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return query.belongsTo(channel);
                }
            });
        } else {
            Set<String> syncedChannelUrls = ChannelSyncManager.INSTANCE.getSyncedChannelUrls(query.getOrder());
            Logger.d(">> syncedChannels : %s", syncedChannelUrls);
            syncedChannels = ChannelDataSource.getInstance().getCachedChannels(syncedChannelUrls, new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return query.belongsTo(channel);
                }
            });
        }

        Logger.d("++ syncedChannels size: %s", syncedChannels.size());

        // An offset past the end gives an empty page with hasNext true. An offset equal to the
        // size continues and also yields an empty page, but hasNext is then computed below.
        if (offset > syncedChannels.size()) {
            return new Pair<>(true, Collections.<GroupChannel>emptyList());
        }

        Collections.sort(syncedChannels, new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel channel1, GroupChannel channel2) {
                return GroupChannel.compareTo(channel1, channel2,
                    query.getOrder(), query.getOrder().getChannelSortOrder());
            }
        });

        int limit = query.getLimit();
        List<GroupChannel> filteredChannels = new ArrayList<>();
        int currentOffset = offset;
        Logger.d("++ current offset=%s, limit=%s", currentOffset, limit);

        int addedCount = 0;
        // Example: limit 2, offset 0, sorted [a, b, c] all matching adds a and b, then breaks.
        // currentOffset is used only for logging.
        for (int i = offset; i < syncedChannels.size(); i++) {
            GroupChannel channel = syncedChannels.get(i);
            if (query.belongsTo(channel)) {
                filteredChannels.add(channel);
                ++addedCount;
            } else {
                BaseMessage lastMessage = channel.getLastMessage();
                Logger.d("__ skip lastMessage=%s", lastMessage != null ? lastMessage.getMessage() : "last message is null");
            }

            ++currentOffset;
            if (addedCount >= limit) {
                break;
            }
        }

        // There is more when a full page was filled or sync is still running. Example: limit 20,
        // 12 results and sync complete give false.
        boolean hasNext = filteredChannels.size() >= limit || !isSyncCompleted;
        Logger.d("++ offset=%s, results.size=%s, isSyncCompleted=%s, hasMore=%s", currentOffset, filteredChannels.size(), isSyncCompleted, filteredChannels.size() >= limit);
        return new Pair<>(hasNext, filteredChannels);
    }

    /**
     * A static pass-through to the shared cache; it returns null for an unknown URL.
     */
    static BaseChannel getChannelFromCache(String channelUrl) {
        Logger.d(">> ChannelRepository::getChannelFromCache(). channelUrl: %s", channelUrl);
        return ChannelDataSource.getInstance().getChannelFromCache(channelUrl);
    }

    void requestChangeLogs(final TokenDataSource tokenDataSource, final ChannelChangeLogsHandler handler) {
        Logger.d(">> ChannelRepository::requestChangeLogs()");
        changeLogsPager.request(tokenDataSource, handler);
    }
}
