/*
 * Fetches group channel change logs for one set of params on a private executor with a single
 * thread. A TokenDataSource supplies the starting token, or a default timestamp when it has none,
 * and is told to drop a token the server rejects. Calls to request queue up and run one after
 * another on that thread, which is also where the handler is called. dispose shuts the executor
 * down: later requests are ignored, a running loop stops before its next page, and its errors are
 * no longer reported.
 */
package com.sendbird.android;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ChannelChangeLogsPager {
    private final GroupChannelChangeLogsParams params;
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    ChannelChangeLogsPager(GroupChannelChangeLogsParams params) {
        this.params = params;
        // The single core thread may exit after 10 seconds idle, so a pager with no work holds no
        // thread.
        executor.allowCoreThreadTimeOut(true);
    }

    // Pages until has_more is false; each page is applied to ChannelDataSource, then handed over.
    void request(final TokenDataSource tokenDataSource, final ChannelChangeLogsHandler handler) {
        if (executor.isShutdown()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = tokenDataSource.getToken();
                    boolean hasMore = true;
                    while (hasMore && !executor.isShutdown()) {
                        Map<String, String> query = params.toParams();
                        // An empty token counts as none, and the page is then asked from the data
                        // source's default timestamp instead.
                        boolean byToken = token != null && !token.isEmpty();
                        if (byToken) {
                            query.put("token", token);
                        } else {
                            query.put("change_ts", String.valueOf(tokenDataSource.getDefaultTimestamp()));
                        }
                        JsonObject result;
                        try {
                            result = APIClient.getInstance().getMyGroupChannelChangeLogs(query).getAsJsonObject();
                        } catch (SendBirdException e) {
                            // Only a token request answered with code 400111 is retried: the token
                            // is dropped and the loop reruns with change_ts, with hasMore still
                            // true. Any other failure, or that code on a timestamp request, is
                            // rethrown to the outer catch, so the retry cannot repeat until a new
                            // token arrives.
                            if (e.getCode() != 400111 || !byToken) {
                                throw e;
                            }
                            Logger.d("-- invalid change logs token, retry by timestamp");
                            tokenDataSource.invalidateToken();
                            token = null;
                            continue;
                        }

                        ChannelDataSource dataSource = ChannelDataSource.getInstance();
                        List<GroupChannel> updated = new ArrayList<>();
                        for (JsonElement el : result.getAsJsonArray("updated")) {
                            updated.add((GroupChannel) dataSource.apply(BaseChannel.ChannelType.GROUP, el, false));
                        }
                        dataSource.upsertAll(updated);
                        List<String> deleted = new ArrayList<>();
                        for (JsonElement el : result.getAsJsonArray("deleted")) {
                            deleted.add(el.getAsString());
                        }
                        dataSource.deleteAll(deleted);

                        // The next page starts from the server's next token, and a false has_more
                        // ends the loop after this page is delivered.
                        token = BaseChannel.getString(result, "next");
                        hasMore = BaseMessage.getBoolean(result, "has_more");
                        handler.onResult(updated, deleted, token, hasMore);
                    }
                } catch (Exception e) {
                    Logger.d(e);
                    // After dispose, failures are only logged and are not passed to the handler.
                    if (!executor.isShutdown()) {
                        handler.onError(e instanceof SendBirdException ? (SendBirdException) e : new SendBirdException(e));
                    }
                }
            }
        });
    }

    void dispose() {
        executor.shutdownNow();
    }
}
