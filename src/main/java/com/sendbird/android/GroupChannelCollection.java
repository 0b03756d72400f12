/*
 * Keeps an ordered set of group channels for one list query up to date and reports added, updated
 * and deleted channels to a registered handler. loadMore pages channels from the repository on a
 * single background worker into a shared hash-set cache. Changelog results and channel events
 * merge into that same cache through upsertChannelsToCache, which classifies each incoming channel
 * by comparing it with the oldest cached channel. Changes to the set are made while holding its
 * lock, and handler callbacks are posted to the UI thread. The changelog token and a default
 * timestamp taken from loaded pages feed later changelog requests. Reconnecting replays a pending
 * page load and requests changelogs.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.utils.AtomicLongEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class GroupChannelCollection extends BaseCollection {
    /**
     * Single-thread executor, so queued loads run one at a time in submission order and never page
     * concurrently; dispose cancels and shuts it down.
     */
    private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor();
    /**
     * Starts true so the first loadMore queries the repository; afterwards it mirrors the flag of
     * the last page loaded, and dispose forces it false.
     */
    private final AtomicBoolean hasMore = new AtomicBoolean(true);
    /**
     * An empty token means changelog sync has not started; loadMore requests changelogs only while
     * it is empty, and invalidateToken resets it to empty.
     */
    final AtomicReference<String> changeLogsToken = new AtomicReference<>("");
    /**
     * Starts at 0 and is fed page timestamps by setDefaultChangeLogsTimestamp; changelog requests
     * read it through getDefaultTimestamp.
     */
    private final AtomicLongEx defaultTs = new AtomicLongEx(0L);
    /**
     * Unordered, and membership goes by GroupChannel equality; getChannelList and getOldestChannel
     * sort a copy whenever order matters.
     */
    private final HashSet<GroupChannel> channelListCache = new HashSet<>();
    /**
     * Set when the repository reports more data but returns an empty page; checkChanges consumes
     * it once to retry the load.
     */
    private final AtomicBoolean needMoreData = new AtomicBoolean();
    private final GroupChannelListQuery query;
    private final ChannelRepository repository;
    /**
     * Reads the query's order on every comparison; after sorting with it, the last element is
     * treated as the oldest channel.
     */
    private final Comparator<GroupChannel> groupChannelComparator = new Comparator<GroupChannel>() {
        public int compare(final GroupChannel left, final GroupChannel right) {
            return GroupChannel.compareTo(left, right, query.getOrder(), query.getOrder().getChannelSortOrder());
        }
    };
    private GroupChannelCollectionHandler handler;

    /**
     * The repository is built from the same query, so paging and classification use one filter and
     * order; the lifecycle is set only after event registration.
     */
    private GroupChannelCollection(@NonNull GroupChannelListQuery query) {
        this.query = query;
        this.repository = new ChannelRepository(query);
        this.registerEventHandler();
        this.setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
    }

    @Override
    protected void onReconnected() {
        // Retries any page load that came back empty, then catches up on changes missed while
        // disconnected.
        checkChanges();
    }

    @Override
    public void dispose() {
        // Runs under lifecycleLock so it cannot interleave with other lifecycle changes.
        // super.dispose runs first, so later isLive checks fail before the worker is cancelled.
        // Clearing the handler makes UI posts already queued by notifyCacheApplyResults return
        // without calling it.
        synchronized (lifecycleLock) {
            Logger.i(">> GroupChannelCollection::dispose()");
            super.dispose();
            this.worker.cancelAll(true);
            this.worker.shutdown();
            this.repository.dispose();
            this.hasMore.set(false);
            this.handler = null;
        }
    }

    @UiThread
    private void notifyDataSetChanged() {

    }

    private void checkChanges() {
        Logger.d("++ GroupChannelCollection::checkChanges(). needMore: %s", needMoreData.get());
        // getAndSet clears the flag, so a pending retry runs at most once per flag set; the
        // channels it finds are reported as changelog additions.
        if (needMoreData.getAndSet(false)) {
            loadMore(new OnChannelLoadResultHandler() {
                public void onResult(@Nullable List<GroupChannel> result, @Nullable SendBirdException e) {
                    if (result != null && handler != null) {
                        handler.onChannelsAdded(new GroupChannelContext(CollectionEventSource.CHANNEL_CHANGELOG), result);
                    }
                }
            });
        }
        // Runs immediately and does not wait for the load above to finish.
        requestChangeLogs();
    }

    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel deleted) {
        Logger.i(">> GroupChannelCollection::onChannelDeleted() source : %s", source);
        // Notifies only when removeAll removed something, so deleting an uncached channel stays
        // silent; its URL is still removed from the sync manager.
        if (deleteChannelsFromCache(Collections.singletonList(deleted))) {
            notifyChannelsDeleted(new GroupChannelContext(source), Collections.singletonList(deleted.getUrl()));
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull String deleted) {
        GroupChannel target = null;
        // Holds the lock only for the scan; the match is then passed to the channel overload,
        // which takes the lock again on its own.
        synchronized (channelListCache) {
            for (GroupChannel channel : channelListCache) {
                if (channel.getUrl().equals(deleted)) {
                    target = channel;
                    break;
                }
            }
        }
        if (target != null) {
            onChannelDeleted(source, target);
        }
    }

    @Override
    protected void onChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel updated) {
        Logger.i(">> GroupChannelCollection::onChannelUpdated() source : %s", source);
        // A single update takes the same classification path as a batch.
        notifyCacheApplyResults(upsertChannelsToCache(source, Collections.singletonList(updated)));
    }

    @Override
    protected void onChannelsUpdated(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> updated) {
        Logger.i(">> GroupChannelCollection::onChannelsUpdated() source : %s", source);
        notifyCacheApplyResults(upsertChannelsToCache(source, updated));
    }

    @AnyThread
    @NonNull
    private GroupChannelCacheUpsertResults upsertChannelsToCache(CollectionEventSource source, List<GroupChannel> channels) {
        Logger.d("source: %s, channels: %s", source, channels.size());
        List<GroupChannel> addList = new ArrayList<>();
        List<GroupChannel> updateList = new ArrayList<>();
        List<GroupChannel> deleteList = new ArrayList<>();

        if (channels.size() > 0) {
            // Taken before any change, so channels added in this batch do not move the boundary
            // used for the rest of it.
            GroupChannel baseChannel = getOldestChannel();
            for (final GroupChannel channel : channels) {
                switch (calculateUpdateAction(channel, baseChannel)) {
                    case ADD:
                        addList.add(channel);
                        break;
                    case DELETE:
                        deleteList.add(channel);
                        break;
                    case UPDATE:
                        updateList.add(channel);
                        break;
                }
            }

            addChannelToCache(addList);
            updateChannelToCache(updateList);
            deleteChannelsFromCache(deleteList);
            return new GroupChannelCacheUpsertResults(source, addList, updateList, deleteList);
        }

        // An empty input yields empty results, which hasChanges reports as false, so nothing is
        // posted.
        return new GroupChannelCacheUpsertResults(source);
    }

    private void setDefaultChangeLogsTimestamp(List<GroupChannel> initialChannels) {
        if (!initialChannels.isEmpty()) {
            // Takes the page's last element as its oldest channel.
            GroupChannel oldestChannel = initialChannels.get(initialChannels.size() - 1);
            // Under LATEST_LAST_MESSAGE the last message's creation time is used when there is
            // one; otherwise the code falls through to the channel's creation time.
            if (query.getOrder() == GroupChannelListQuery.Order.LATEST_LAST_MESSAGE) {
                BaseMessage lastMessage = oldestChannel.getLastMessage();
                if (lastMessage != null) {
                    Logger.d("===== last message=%s, createdAt=%s", lastMessage.getMessage(), lastMessage.getCreatedAt());
                    defaultTs.setIfSmallerOrHasInitialValue(lastMessage.getCreatedAt());
                    return;
                }
            }

            defaultTs.setIfSmallerOrHasInitialValue(oldestChannel.getCreatedAt());
        } else {
            // On an empty page the stored base timestamp is used instead, and a stored 0 is
            // treated as absent and skipped.
            long changelogBaseTs = LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS");
            Logger.d("changelogBaseTs=%s", changelogBaseTs);
            if (changelogBaseTs != 0) {
                defaultTs.setIfSmallerOrHasInitialValue(changelogBaseTs);
            }
        }

    }

    public void loadMore(@NonNull final OnChannelLoadResultHandler handler) {
        Logger.d(">> GroupChannelCollection::loadMore()");
        // Finishes without touching the worker: a disposed collection gets an error, and an
        // exhausted one gets an empty list, both on the UI thread. The handler argument, not the
        // collection's handler, receives every result from this method.
        if (!hasMore() || !isLive()) {
            SendBird.runOnUIThread(new Runnable() {
                public void run() {
                    if (handler != null) {
                        if (!isLive()) {
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                        } else {
                            handler.onResult(new ArrayList<GroupChannel>(), null);
                        }
                    }
                }
            });
            return;
        }

        // All paging work runs on the worker; the result is always delivered from the finally
        // block below.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                List<GroupChannel> filteredResult = new ArrayList<>();
                SendBirdException finalError = null;

                try {
                    // Checked again on the worker, because the collection may be disposed between
                    // submit and run; the exception becomes the error result.
                    throwIfNotLive();
                    // An earlier queued load may already have fetched the last page.
                    if (!hasMore.get()) {
                        filteredResult = Collections.emptyList();
                        // Returning inside try still runs finally, which delivers the empty list.
                        return;
                    }

                    Logger.d(">> GroupChannelCollection::loadMore() hasMore=%s", hasMore.get());
                    // Loads repeatedly, passing the current cache size. The loop continues only
                    // while more pages exist, every channel received was already cached, and the
                    // network is connected. For example, a page of three cached channels with more
                    // pending loads again. The same page while offline returns an empty list.
                    while (true) {
                        Pair<Boolean, List<GroupChannel>> result = repository.load(channelListCache.size());

                        // Each page overwrites the flag, so the final page decides what hasMore
                        // reports.
                        hasMore.set(result.first);

                        List<GroupChannel> channels = result.second;
                        // Filtered before caching, so the caller receives only channels new to the
                        // cache.
                        for (GroupChannel channel : channels) {
                            if (!channelListCache.contains(channel)) {
                                filteredResult.add(channel);
                            }
                        }

                        // Uses the whole page, duplicates included, to move the changelog base
                        // time.
                        setDefaultChangeLogsTimestamp(channels);
                        if (!channels.isEmpty()) {
                            // Duplicates are re-added, which swaps in the freshly loaded channel
                            // objects.
                            addChannelToCache(channels);
                        }

                        Logger.d("++ load next result hasMore=%s, result size=%s, filteredSize=%s, limit=%s",
                            hasMore, channels.size(), filteredResult.size(), query.getLimit());

                        // More pages reported but nothing returned marks the load for a retry in
                        // checkChanges.
                        needMoreData.set(hasMore.get() && channels.isEmpty());
                        if (hasMore.get() && filteredResult.isEmpty() && SendBird.getInstance().networkReceiver.isConnected()) {
                            continue;
                        }

                        // The first completed load starts changelog sync; later loads skip this
                        // once a token exists.
                        if (changeLogsToken.get().isEmpty()) {
                            requestChangeLogs();
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Any failure, including the disposal check, is wrapped into the error
                    // reported to the caller.
                    finalError = new SendBirdException(e);
                } finally {
                    final List<GroupChannel> finalChannels = filteredResult;
                    final SendBirdException error = finalError;
                    // Exactly one of error or channels is delivered, and the data-set change is
                    // signalled only on success.
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                if (error != null) {
                                    handler.onResult(null, error);
                                } else {
                                    handler.onResult(finalChannels, null);
                                }
                            }
                            if (error == null) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers a sorted snapshot of the cache with the sync manager, then asks the repository for
     * changelogs. The token source exposes the stored token, a way to clear it, and the default
     * timestamp. Each result saves the new token before applying. Updated channels pass through
     * the same classification as events, and deleted URLs are removed from the cache. Both are
     * reported together as a single notification.
     */
    void requestChangeLogs() {
        Logger.d("++ GroupChannelCollection::requestChangeLogs()");

        List<GroupChannel> unsortedChannels = copyChannelListCache();
        if (!unsortedChannels.isEmpty()) {
            Collections.sort(unsortedChannels, groupChannelComparator);
            MessageSyncManager.INSTANCE.add(unsortedChannels);
        }

        repository.requestChangeLogs(new TokenDataSource() {
            public void invalidateToken() {
                changeLogsToken.set("");
            }

            @Nullable
            public String getToken() {
                return changeLogsToken.get();
            }

            public long getDefaultTimestamp() {
                long result = defaultTs.get();
                Logger.d(">> GroupChannelCollection::getDefaultTimestamp() ts=%s", result);
                return result;
            }
        }, new ChannelChangeLogsHandler() {
            @Override
            public void onResult(@NonNull List<GroupChannel> updatedChannels,
                                 @NonNull List<String> deletedChannelUrls,
                                 @NonNull String token,
                                 boolean hasMore) {
                Logger.d("++ updatedChannels size=%s, deletedChannelUrls size=%s, token=%s", updatedChannels.size(), deletedChannelUrls.size(), token);

                // Stored before applying, so a request made while this result is applied already
                // uses the new token.
                changeLogsToken.set(token);
                GroupChannelCacheUpsertResults upsertResults = upsertChannelsToCache(CollectionEventSource.CHANNEL_CHANGELOG, updatedChannels);
                // Merges with channels the upsert already removed, so a channel both demoted and
                // deleted is reported once.
                upsertResults.addDeletedChannels(deleteChannelUrlsFromCache(deletedChannelUrls));
                notifyCacheApplyResults(upsertResults);
            }

            @Override
            public void onError(SendBirdException e) {
            }
        });
    }

    @Nullable
    private GroupChannel getOldestChannel() {
        Logger.d("getOldestChannel()");
        // Null on an empty cache; callers treat that as having no boundary.
        if (channelListCache.isEmpty()) {
            return null;
        } else {
            return getOldestChannel(copyChannelListCache());
        }
    }

    // A copy taken under the cache's lock, so channels added or removed meanwhile cannot break it.
    private List<GroupChannel> copyChannelListCache() {
        synchronized (channelListCache) {
            return new ArrayList<>(channelListCache);
        }
    }

    @Nullable
    private GroupChannel getOldestChannel(List<GroupChannel> channels) {
        Logger.d("getOldestChannel(). channels: %s", channels.size());
        if (channels.isEmpty()) {
            return null;
        }

        Collections.sort(channels, groupChannelComparator);
        GroupChannel channel = channels.get(channels.size() - 1);
        Logger.d("oldest channel: %s", channel.getUrl());
        return channel;
    }

    private boolean shouldAddChannelToView(GroupChannel channel, @Nullable GroupChannel baseChannel) {
        Logger.d("baseChannel=%s,\nhasMore=%s,\ncompareTo=%s,\norder=%s",
                baseChannel, hasMore(),
                GroupChannel.compareTo(channel, baseChannel, query.getOrder(), query.getOrder().getChannelSortOrder()),
                query.getOrder());
        // True with no base channel, once every page is loaded (the whole range is in view), or
        // when the channel sorts no later than the oldest cached one (compareTo <= 0). A channel
        // sorting after the boundary could belong to a page not yet loaded, so it is kept out.
        return baseChannel == null || !hasMore() || GroupChannel.compareTo(channel, baseChannel, query.getOrder(), query.getOrder().getChannelSortOrder()) <= 0;
    }

    private UpdateAction calculateUpdateAction(GroupChannel channel, @Nullable GroupChannel baseChannel) {
        Logger.d("++ calculateUpdateAction(). channel: %s, baseChannel: %s", channel.getUrl(), baseChannel == null ? null : baseChannel.getUrl());
        // Whether the channel matches the query's filters, checked before its position.
        boolean belongsTo = query.belongsTo(channel);

        // With nothing cached there is no boundary, so membership alone decides between ADD and
        // NONE.
        if (channelListCache.isEmpty() || baseChannel == null) {
            return belongsTo ? UpdateAction.ADD : UpdateAction.NONE;
        }

        boolean contains = channelListCache.contains(channel);
        Logger.d("++ contains = %s, belongsTo = %s", contains, belongsTo);
        if (belongsTo && shouldAddChannelToView(channel, baseChannel)) {
            // NONE has no case in the upsert switch, so such channels are dropped without
            // notification.
            return contains ? UpdateAction.UPDATE : UpdateAction.ADD;
        } else {
            return contains ? UpdateAction.DELETE : UpdateAction.NONE;
        }
    }

    private void addChannelToCache(List<GroupChannel> channels) {
        Logger.d("adding channels: %s", channels.size());
        if (channels.isEmpty()) {
            return;
        }

        synchronized (channelListCache) {
            // HashSet.addAll keeps an existing equal element, so removing first lets the new
            // object replace the old one.
            channelListCache.removeAll(channels);
            channelListCache.addAll(channels);
        }

        // update local sync manager
        MessageSyncManager.INSTANCE.add(channels);
    }

    private void updateChannelToCache(List<GroupChannel> channels) {
        Logger.d("updating channels: %s", channels.size());
        if (channels.isEmpty()) {
            return;
        }

        synchronized (channelListCache) {
            // Only channels classified UPDATE reach here, and those were already cached; if
            // removeAll finds none, nothing is added.
            if (channelListCache.removeAll(channels)) {
                channelListCache.addAll(channels);
            }
        }
    }

    private boolean deleteChannelsFromCache(List<GroupChannel> target) {
        Logger.d("deleting channels: %s", target.size());
        if (target.isEmpty()) {
            return false;
        }

        // Sync-manager entries are removed even for channels the cache does not hold.
        for (GroupChannel channel : target) {
            MessageSyncManager.INSTANCE.delete(channel.getUrl());
        }

        synchronized (channelListCache) {
            // The return value tells onChannelDeleted whether anything was actually removed.
            return channelListCache.removeAll(target);
        }
    }

    private List<GroupChannel> deleteChannelUrlsFromCache(List<String> target) {
        Logger.d("deleting channels: %s", target.size());
        if (target.isEmpty()) {
            return Collections.emptyList();
        }

        // Delete from local sync manager
        MessageSyncManager.INSTANCE.delete(target);

        // Matches URLs by scanning the cache under its lock and returns the removed channel
        // objects, so they can join upsert results; returns an empty list when none matched.
        synchronized (channelListCache) {
            List<GroupChannel> deleteChannels = new ArrayList<>();
            for (GroupChannel channel : channelListCache) {
                if (target.contains(channel.getUrl())) {
                    deleteChannels.add(channel);
                }
            }
            if (!deleteChannels.isEmpty()) {
                channelListCache.removeAll(deleteChannels);
                return deleteChannels;
            }
        }
        return Collections.emptyList();
    }

    private void notifyCacheApplyResults(@NonNull final GroupChannelCacheUpsertResults cacheApplyResults) {
        // Skips posting when disposed or with no handler; the handler is read again on the UI
        // thread because dispose or the setter may change it before the task runs.
        if (!isLive() || handler == null) return;

        SendBird.runOnUIThread(new Runnable() {
            public void run() {
                GroupChannelCollectionHandler handler = GroupChannelCollection.this.handler;
                if (handler == null) {
                    return;
                }

                // Reports in add, update, delete order, and only for non-empty lists.
                if (cacheApplyResults.getAddedChannels().size() > 0) {
                    Logger.i("notify added: [%s] %s", cacheApplyResults.context.getCollectionEventSource(), cacheApplyResults.getAddedChannels().size());
                    handler.onChannelsAdded(cacheApplyResults.getContext(), cacheApplyResults.getAddedChannels());
                }

                if (cacheApplyResults.getUpdatedChannels().size() > 0) {
                    Logger.i("notify updated: [%s] %s", cacheApplyResults.context.getCollectionEventSource(), cacheApplyResults.getUpdatedChannels().size());
                    handler.onChannelsUpdated(cacheApplyResults.getContext(), cacheApplyResults.getUpdatedChannels());
                }

                if (cacheApplyResults.getDeletedChannels().size() > 0) {
                    Logger.i("notify deleted: [%s] %s", cacheApplyResults.context.getCollectionEventSource(), cacheApplyResults.getDeletedChannelUrls().size());
                    // Deletions go out as URLs through notifyChannelsDeleted, which checks
                    // liveness again.
                    notifyChannelsDeleted(cacheApplyResults.getContext(), cacheApplyResults.getDeletedChannelUrls());
                }

                // If there is any change in local cache, notify UI that data has been changed.
                if (cacheApplyResults.hasChanges()) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    private void notifyChannelsDeleted(GroupChannelContext context, List<String> deleted) {
        // Called on the caller's thread from onChannelDeleted and on the UI thread from
        // notifyCacheApplyResults.
        if (!isLive()) return;

        // A local copy keeps a concurrent dispose from clearing the handler between the check and
        // the call.
        GroupChannelCollectionHandler handler = this.handler;
        if (handler == null) {
            return;
        }

        handler.onChannelsDeleted(context, deleted);
    }

    static BaseChannel getChannelFromCache(String url) {
        // Looks up the repository's static cache rather than this collection's set.
        return ChannelRepository.getChannelFromCache(url);
    }

    public void setGroupChannelCollectionHandler(GroupChannelCollectionHandler handler) {
        // Ignored after dispose, so the null set by dispose is not replaced.
        if (isDisposed()) {
            Logger.w("GroupChannelCollectionHandler is not set because collection has been disposed");
            return;
        }

        this.handler = handler;
    }

    public boolean hasMore() {
        // Reports false after dispose, whatever the stored flag holds.
        if (!isLive()) {
            return false;
        }
        return hasMore.get();
    }

    public List<GroupChannel> getChannelList() {
        if (!isLive()) {
            return Collections.emptyList();
        }

        // A sorted snapshot, so callers can iterate while the cache changes; empty after dispose.
        List<GroupChannel> ret = copyChannelListCache();
        Collections.sort(ret, groupChannelComparator);
        return ret;
    }

    public Comparator<GroupChannel> getComparator() {
        // Builds a new comparator from the query's current order, matching the ordering used
        // inside the collection.
        return GroupChannelCollection.getGroupChannelComparator(query.getOrder());
    }

    public static Comparator<GroupChannel> getGroupChannelComparator(final GroupChannelListQuery.Order groupChannelListQueryOrder) {
        return new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel left, GroupChannel right) {
                return GroupChannel.compareTo(left, right, groupChannelListQueryOrder, groupChannelListQueryOrder.getChannelSortOrder());
            }
        };
    }

    private static class GroupChannelCacheUpsertResults {
        private final GroupChannelContext context;
        private final List<GroupChannel> addedChannels;
        private final List<GroupChannel> updatedChannels;
        /**
         * Not final because addDeletedChannels replaces the list with a merged one.
         */
        private List<GroupChannel> deletedChannels;

        private GroupChannelCacheUpsertResults(CollectionEventSource source) {
            this.context = new GroupChannelContext(source);
            this.addedChannels = new ArrayList<>();
            this.updatedChannels = new ArrayList<>();
            this.deletedChannels = new ArrayList<>();
        }

        private GroupChannelCacheUpsertResults(CollectionEventSource source,
                                               List<GroupChannel> addedChannels,
                                               List<GroupChannel> updatedChannels,
                                               List<GroupChannel> deletedChannels) {
            this.context = new GroupChannelContext(source);
            this.addedChannels = addedChannels;
            this.updatedChannels = updatedChannels;
            this.deletedChannels = deletedChannels;
        }

        private List<String> getDeletedChannelUrls() {
            // Rebuilt on every call from the current deleted list.
            List<String> deleteChannelUrls = new ArrayList<>();
            for (GroupChannel channel : this.deletedChannels) {
                deleteChannelUrls.add(channel.getUrl());
            }
            return deleteChannelUrls;
        }

        private GroupChannelContext getContext() {
            return context;
        }

        private List<GroupChannel> getAddedChannels() {
            return addedChannels;
        }

        private List<GroupChannel> getUpdatedChannels() {
            return updatedChannels;
        }

        private List<GroupChannel> getDeletedChannels() {
            return deletedChannels;
        }

        private boolean hasChanges() {
            // Any non-empty list counts as a change, which gates the data-set signal.
            return !addedChannels.isEmpty() || !updatedChannels.isEmpty() || !deletedChannels.isEmpty();
        }

        private void addDeletedChannels(List<GroupChannel> deletedChannels) {
            if (deletedChannels.isEmpty()) {
                return;
            }

            // The set drops duplicates but does not keep the list's order.
            Set<GroupChannel> merged = new HashSet<>(this.deletedChannels);
            merged.addAll(deletedChannels);
            this.deletedChannels = new ArrayList<>(merged);
        }
    }

    public static class Builder {
        private final GroupChannelListQuery query;
        private GroupChannelCollectionHandler handler;

        public Builder() {
            // With no query given, the builder uses the current user's group channel list query.
            this(GroupChannel.createMyGroupChannelListQuery());
        }

        public Builder(final GroupChannelListQuery query) {
            this.query = query;
        }

        public Builder setGroupChannelCollectionHandler(final GroupChannelCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        public GroupChannelCollection build() {
            // The collection receives a copy of the query; the handler goes through the setter and
            // may be null.
            GroupChannelCollection collection = new GroupChannelCollection(query.copy());
            collection.setGroupChannelCollectionHandler(handler);
            return collection;
        }
    }
}
