/*
 * Runs the poll API end to end against the test server from ChatTestSupport. Each test calls start
 * and connect, then sets up channels, polls and votes directly with server.call. It then drives
 * library calls whose callbacks run turns into a {result, error} pair, which ok and code unpack.
 * Assertions cover the returned objects and PollDataSource.INSTANCE, the shared poll cache that
 * keeps its contents between calls within a test. Changes made on the server reach the client
 * asynchronously, so tests poll for them with await instead of asserting at once.
 */
package com.sendbird.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Polls, their queries, their events and their local cache, against the chat server stand-in. */
public class PollJobsTest extends ChatTestSupport {
    /**
     * Codes compared with code(answer) or voterError; each test expects the one its name gives.
     */
    private static final int INVALID_PARAMS = 800110, IN_PROGRESS = 800170, MALFORMED = 800130, NOT_FOUND = 400201;

    /** Starts a library call with a result sink and waits for its answer: {result, error}. */
    private static Object[] run(Consumer<BiConsumer<Object, SendBirdException>> call) throws InterruptedException {
        // Holds the first answer; stays null until the callback fires, which is what the await
        // below waits on.
        AtomicReference<Object[]> out = new AtomicReference<>();
        // Both halves of the callback are kept, so the caller can tell a success from an error.
        call.accept((result, e) -> out.set(new Object[]{result, e}));
        // The answer is only read after the library has called back, so tests never see a
        // half-finished call.
        await("answer", () -> out.get() != null);
        return out.get();
    }

    /**
     * Fails the test on any error before the cast, so callers only get a Poll from a successful
     * answer.
     */
    private static Poll ok(Object[] answer) {
        assertNull(answer[1]);
        return (Poll) answer[0];
    }

    /**
     * A successful answer makes the first assertion fail, so the result is only read as an
     * exception when the call really failed.
     */
    private static int code(Object[] answer) {
        assertNull(answer[0]);
        return ((SendBirdException) answer[1]).getCode();
    }

    /**
     * Option ids are taken by position in the poll's own option order, so index 0 is the first
     * option sent at creation.
     */
    private static long option(Poll poll, int i) {
        return poll.getDetails().getOptions().get(i).getId();
    }

    /**
     * Tallies in option order, so a poll with votes on its first and third options compares equal
     * to List.of(1L, 0L, 1L).
     */
    private static List<Long> counts(Poll poll) {
        List<Long> out = new ArrayList<>();
        for (PollOption o : poll.getDetails().getOptions()) out.add(o.getVoteCount());
        return out;
    }

    private static List<String> ids(List<User> users) {
        List<String> out = new ArrayList<>();
        for (User u : users) out.add(u.getUserId());
        return out;
    }

    /**
     * users goes into the JSON array verbatim, so each id must already be quoted, as in
     * "'alice','bob'".
     */
    private void channel(String url, String users) throws Exception {
        server.call("POST", "/v3/group_channels", json("{'channel_url':'" + url + "','user_ids':[" + users + "]}"));
    }

    /** A poll made on the server by {@code userId} in channel c1, with options a, b, c (several votes allowed). */
    private long serverPoll(String userId, String title) throws Exception {
        // The poll always goes into channel c1, so that channel must exist first; the
        // server-assigned id is read from the reply's id field.
        return server.call("POST", "/v3/polls", json("{'user_id':'" + userId + "','title':'" + title
                + "','options':['a','b','c'],'channel_url':'c1','allow_multiple_votes':true}")).get("id").getAsLong();
    }

    private void serverVote(String userId, long pollId, long... optionIds) throws Exception {
        // Starts with an empty option_ids array and appends each id, so calling with no ids sends
        // a vote with an empty list.
        JsonObject body = json("{'user_id':'" + userId + "','channel_url':'c1','option_ids':[]}");
        for (long id : optionIds) body.getAsJsonArray("option_ids").add(id);
        server.call("PUT", "/v3/polls/" + pollId + "/vote", body);
    }

    private static PollParams params(String title, List<String> options) {
        // "menu" is what tests later read back through getDetails().getData().getText(); a null
        // options list is used for updates that only change the title.
        return new PollParams(title, options, "menu", false, true, true, null);
    }

    @Test
    public void j5PollFromCreationToDeletionIsCached() throws Exception {
        start(true, "alice", "bob");
        connect("alice");
        channel("c1", "'alice','bob'");
        // The created poll is expected in the cache right away, before any later fetch.
        Poll created = ok(run(h -> Poll.create(params("Lunch?", List.of("pizza", "sushi", "soup")), h::accept)));
        // created stays unchanged for use inside lambdas, while poll is reassigned after each
        // call.
        Poll poll = created;
        long id = poll.getId(), pizza = option(poll, 0), sushi = option(poll, 1);
        assertEquals("Lunch?", poll.getTitle());
        assertEquals("menu", poll.getDetails().getData().getText());
        assertEquals(Poll.Status.OPEN, poll.getDetails().getStatus());
        assertEquals(poll, PollDataSource.INSTANCE.get(id));

        // alice votes for two options at once; the answer already holds her votes: pizza 1, sushi
        // 1, soup 0.
        poll = ok(run(h -> created.vote(List.of(pizza, sushi), "c1", h::accept)));
        assertEquals(List.of(1L, 1L, 0L), counts(poll));
        assertEquals(List.of(pizza, sushi), poll.getDetails().getVotedOptionIds());
        // bob's vote is made on the server only; the following get must fetch it, giving pizza 2
        // (alice and bob), sushi 1 and two distinct voters.
        serverVote("bob", id, pizza);
        poll = ok(run(h -> Poll.get(new PollRetrievalParams(id, "c1", true), h::accept)));
        assertEquals(List.of(2L, 1L, 0L), counts(poll));
        assertEquals(2L, poll.getDetails().getVoterCount());
        // Partial voters of pizza come back in vote order, and votedOptionIds stays alice's own
        // choices even after bob voted.
        assertEquals(List.of("alice", "bob"), ids(poll.getDetails().getOptions().get(0).getPartialVoters()));
        assertEquals(List.of(pizza, sushi), poll.getDetails().getVotedOptionIds());
        // The fetched poll has replaced the cached copy, so the cache also shows 2, 1, 0.
        assertEquals(List.of(2L, 1L, 0L), counts(PollDataSource.INSTANCE.get(id)));

        // before is kept unchanged for the lambdas; its id and option ids stay valid for later
        // calls.
        Poll before = poll;
        assertEquals("Dinner?", ok(run(h -> before.update(params("Dinner?", null), h::accept))).getTitle());
        assertEquals("Dinner?", PollDataSource.INSTANCE.get(id).getTitle());
        // A new option is appended, so salad ends up at index 3 after pizza, sushi and soup.
        poll = ok(run(h -> before.addOption("salad", "c1", h::accept)));
        long salad = option(poll, 3);
        PollOption got = (PollOption) run(h -> PollOption.get(id, salad, "c1", h::accept))[0];
        assertEquals("salad", got.getText());
        assertEquals(0L, got.getVoteCount());
        poll = ok(run(h -> PollOption.update(id, salad, "c1", "greens", h::accept)));
        assertEquals("greens", poll.getDetails().getOptions().get(3).getText());
        // The delete callback only carries an error, so it is adapted to the two-argument sink
        // with a null result; option(before, 2) is soup.
        assertNull(run(h -> PollOption.delete(id, option(before, 2), "c1", e -> h.accept(null, e)))[1]);
        // With soup removed the cached poll has three options: the tallies stay 2, 1, 0, and index
        // 2 is now the renamed salad.
        assertEquals(List.of(2L, 1L, 0L), counts(PollDataSource.INSTANCE.get(id)));
        assertEquals("greens", PollDataSource.INSTANCE.get(id).getDetails().getOptions().get(2).getText());
        poll = ok(run(h -> before.close(h::accept)));
        assertEquals(Poll.Status.CLOSED, poll.getDetails().getStatus());
        assertEquals(Poll.Status.CLOSED, PollDataSource.INSTANCE.get(id).getDetails().getStatus());

        // Deleting removes the poll from get and from count(false), while count(true) still
        // reports the row.
        assertNull(run(h -> before.delete(e -> h.accept(null, e)))[1]);
        assertNull(PollDataSource.INSTANCE.get(id));
        assertEquals(0, PollDataSource.INSTANCE.count(false));
        assertEquals(1, PollDataSource.INSTANCE.count(true));
    }

    @Test
    public void j5BadParamsFailWithoutRequestAndServerErrorsArrive() throws Exception {
        start(true, "alice");
        connect("alice");
        // An empty title, an empty option list, a negative poll id and an empty channel url are
        // each rejected with INVALID_PARAMS.
        assertEquals(INVALID_PARAMS, code(run(h -> Poll.create(params("", List.of("a")), h::accept))));
        assertEquals(INVALID_PARAMS, code(run(h -> Poll.create(params("Q", List.of()), h::accept))));
        assertEquals(INVALID_PARAMS, code(run(h -> Poll.get(new PollRetrievalParams(-1, "c1", false), h::accept))));
        assertEquals(INVALID_PARAMS, code(run(h -> Poll.get(new PollRetrievalParams(1, "", false), h::accept))));
        // Id 99 was never created, so the server answers NOT_FOUND for both the poll and its
        // option.
        assertEquals(NOT_FOUND, code(run(h -> Poll.get(new PollRetrievalParams(99, "c1", false), h::accept))));
        assertEquals(NOT_FOUND, code(run(h -> PollOption.get(99, 1, "c1", h::accept))));
        // None of the failed calls put anything into the cache.
        assertEquals(0, PollDataSource.INSTANCE.count(true));
    }

    @Test
    public void j6PollListPagesThroughAChannel() throws Exception {
        start(false, "alice", "bob");
        connect("alice");
        channel("c1", "'alice','bob'");
        // bob makes five polls, p0 to p4, in this order.
        for (int i = 0; i < 5; i++) serverPoll("bob", "p" + i);
        PollListQuery query = PollListQuery.create("c1");
        query.setLimit(2);
        List<String> titles = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        // With limit 2, five polls come back as pages of 2, 2 and 1, in creation order.
        while (query.hasNext()) {
            @SuppressWarnings("unchecked")
            List<Poll> page = (List<Poll>) run(h -> query.next(h::accept))[0];
            sizes.add(page.size());
            for (Poll p : page) titles.add(p.getTitle());
        }
        assertEquals(List.of(2, 2, 1), sizes);
        assertEquals(List.of("p0", "p1", "p2", "p3", "p4"), titles);
        Object[] after = run(h -> query.next(h::accept)); // no request after the last page
        assertNull(after[0]);
        assertNull(after[1]);
    }

    @Test
    public void j6PollListRejectsBadLimitsAndOverlappingCalls() throws Exception {
        start(false, "alice", "bob");
        connect("alice");
        channel("c1", "'alice','bob'");
        serverPoll("bob", "p0");
        PollListQuery query = PollListQuery.create("c1");
        // Limits of 0 and 21 are both refused; 20 is accepted below.
        for (int limit : new int[]{0, 21}) {
            query.setLimit(limit);
            assertEquals(INVALID_PARAMS, code(run(h -> query.next(h::accept))));
        }
        query.setLimit(20);
        AtomicReference<Object[]> first = new AtomicReference<>();
        // This first call is not awaited, so the next call is made while it is still in flight.
        query.next((polls, e) -> first.set(new Object[]{polls, e}));
        // A second next while a page is loading fails with IN_PROGRESS instead of starting another
        // request.
        assertEquals(IN_PROGRESS, code(run(h -> query.next(h::accept))));
        await("first page", () -> first.get() != null);
        assertEquals(1, ((List<?>) first.get()[0]).size());
        // Loading is cleared once the first page has arrived.
        assertFalse(query.isLoading());
    }

    @Test
    public void j7VotersOfAnOptionArePaged() throws Exception {
        start(false, "alice", "bob", "carol");
        connect("alice");
        channel("c1", "'alice','bob','carol'");
        long id = serverPoll("bob", "Q");
        // The id of the first option is read from the server's own GET reply, as bob.
        long a = server.call("GET", "/v3/polls/" + id, json("{'user_id':'bob'}"))
                .getAsJsonArray("options").get(0).getAsJsonObject().get("id").getAsLong();
        for (String user : new String[]{"alice", "bob", "carol"}) serverVote(user, id, a);
        // With a page size of 2, three voters come back as pages of 2 and 1.
        PollVoterListQuery query = new PollVoterListQuery(id, a, "c1", 2);
        List<Object[]> pages = new ArrayList<>();
        while (query.hasNext()) {
            AtomicReference<Object[]> out = new AtomicReference<>();
            // The callback carries the total vote count, the page of voters and an error.
            query.next((count, voters, e) -> out.set(new Object[]{count, voters, e}));
            await("voters", () -> out.get() != null);
            assertNull(out.get()[2]);
            pages.add(out.get());
        }
        assertEquals(2, pages.size());
        // Each page reports the option's full count of 3, not the size of the page.
        assertEquals(3L, pages.get(0)[0]);
        assertEquals(List.of("alice", "bob"), ids(cast(pages.get(0)[1])));
        assertEquals(3L, pages.get(1)[0]);
        assertEquals(List.of("carol"), ids(cast(pages.get(1)[1])));
    }

    @SuppressWarnings("unchecked")
    private static List<User> cast(Object voters) {
        return (List<User>) voters;
    }

    /**
     * Asserts that an error answer brings neither a count nor voters, then returns the error code.
     */
    private static int voterError(PollVoterListQuery query) throws InterruptedException {
        AtomicReference<Object[]> out = new AtomicReference<>();
        query.next((count, voters, e) -> out.set(new Object[]{count, voters, e}));
        await("voters", () -> out.get() != null);
        assertNull(out.get()[0]);
        assertNull(out.get()[1]);
        return ((SendBirdException) out.get()[2]).getCode();
    }

    @Test
    public void j7BadLimitsAndMalformedAnswersFail() throws Exception {
        start(false, "alice", "bob");
        connect("alice");
        channel("c1", "'alice','bob'");
        long id = serverPoll("bob", "Q");
        // The four-argument constructor sets a limit of 0, which fails, as does 101 after
        // setLimit.
        PollVoterListQuery query = new PollVoterListQuery(id, 1, "c1", 0);
        assertEquals(INVALID_PARAMS, voterError(query));
        query.setLimit(101);
        assertEquals(INVALID_PARAMS, voterError(query));
        String path = "/v3/polls/" + id + "/options/7/voters";
        // answerOnce replaces the server's next reply on this path; this one lacks vote_count.
        server.answerOnce(path, json("{'voters':[],'next':''}"));
        assertEquals(MALFORMED, voterError(new PollVoterListQuery(id, 7, "c1")));
        // Here voters is an object instead of an array; both replies end in MALFORMED, and each
        // query made with the three-argument constructor takes one replaced reply.
        server.answerOnce(path, json("{'vote_count':1,'voters':{},'next':''}"));
        assertEquals(MALFORMED, voterError(new PollVoterListQuery(id, 7, "c1")));
    }

    @Test
    public void j8PollEventsUpdateCachedPollAndMessages() throws Exception {
        start(true, "alice", "bob");
        connect("alice");
        channel("c1", "'alice','bob'");
        // The poll is created on the server, so alice's client first gets it inside bob's message.
        long id = serverPoll("bob", "Lunch?"); // alice sees it only in bob's message
        long msgId = server.call("POST", "/v3/group_channels/c1/messages", json("{'user_id':'bob','message_type':'MESG',"
                + "'message':'vote!','poll_id':" + id + "}")).get("message_id").getAsLong();
        // messagePoll reads the message from the cache, so it is only called once the message is
        // there.
        await("message cached", () -> MessageDataSource.getInstance().getMessage(msgId) != null);
        Poll poll = messagePoll(msgId);
        assertEquals(List.of(0L, 0L, 0L), counts(poll));

        // bob votes for the second and third options; the pushed event must update both the cached
        // poll and the poll inside the cached message.
        serverVote("bob", id, option(poll, 1), option(poll, 2));
        await("VOTE", () -> PollDataSource.INSTANCE.get(id) != null && counts(PollDataSource.INSTANCE.get(id)).equals(List.of(0L, 1L, 1L)));
        await("message poll votes", () -> counts(messagePoll(msgId)).equals(List.of(0L, 1L, 1L)));

        server.call("PUT", "/v3/polls/" + id, json("{'user_id':'bob','title':'Dinner?'}"));
        await("PEDI", () -> "Dinner?".equals(PollDataSource.INSTANCE.get(id).getTitle()));
        await("message poll", () -> "Dinner?".equals(messagePoll(msgId).getTitle()));
        // A title change keeps the existing tallies of 0, 1, 1.
        assertEquals(List.of(0L, 1L, 1L), counts(PollDataSource.INSTANCE.get(id)));

        server.call("DELETE", "/v3/polls/" + id, json("{'user_id':'bob'}"));
        // A server-side delete leaves the poll in the cache with status REMOVED and its last
        // title, and the message's poll follows.
        await("removed", () -> PollDataSource.INSTANCE.get(id).getDetails().getStatus() == Poll.Status.REMOVED);
        await("message poll removed", () -> messagePoll(msgId).getDetails().getStatus() == Poll.Status.REMOVED);
        assertEquals("Dinner?", PollDataSource.INSTANCE.get(id).getTitle());
    }

    private static Poll messagePoll(long msgId) {
        // The cast expects a UserMessage; the message must already be cached, as the awaits above
        // ensure.
        return ((UserMessage) MessageDataSource.getInstance().getMessage(msgId)).getPoll();
    }

    @Test
    public void j9PollSurvivesSerialization() throws Exception {
        start(false, "alice", "bob");
        connect("alice");
        channel("c1", "'alice','bob'");
        long id = serverPoll("bob", "Q");
        Poll fresh = ok(run(h -> Poll.get(new PollRetrievalParams(id, "c1", false), h::accept)));
        // The ids come from a first fetch; bob votes for the first and third options, alice for
        // the first, giving tallies of 2, 0, 1.
        serverVote("bob", id, option(fresh, 0), option(fresh, 2));
        serverVote("alice", id, option(fresh, 0));
        // Fetched again so that the votes are included before serializing.
        Poll poll = ok(run(h -> Poll.get(new PollRetrievalParams(id, "c1", true), h::accept)));
        byte[] bytes = poll.serialize();
        Poll copy = Poll.buildFromSerializedData(bytes);
        assertEquals("Q", copy.getTitle());
        assertEquals(List.of(2L, 0L, 1L), counts(copy));
        assertEquals(List.of("bob", "alice"), ids(copy.getDetails().getOptions().get(0).getPartialVoters()));
        // votedOptionIds holds only the connected user alice's choice, and it survives the round
        // trip.
        assertEquals(List.of(option(fresh, 0)), copy.getDetails().getVotedOptionIds());
        assertEquals(poll.getDetails().getUpdatedAt(), copy.getDetails().getUpdatedAt());
        // Serializing the rebuilt poll gives the same bytes again.
        assertArrayEquals(bytes, copy.serialize());
    }

    /** Poll 7 with options 71 (voted by {@code voters}) and 72, as of {@code updatedAt}. */
    private static Poll stored(long id, String title, long updatedAt, List<Long> voted, List<User> voters) {
        // Option ids are id * 10 + 1 and id * 10 + 2, e.g. 81 and 82 for poll 8; updatedAt goes to
        // the first option and to the Details, while the second option always has fixed values.
        List<PollOption> options = List.of(new PollOption(id * 10 + 1, id, "a", 1, "bob", 1, updatedAt, voters),
                new PollOption(id * 10 + 2, id, "b", 0, "bob", 1, 1, null));
        return new Poll(id, title, new Poll.Details(null, 1, options, "bob", false, false, true, 1, updatedAt, -1,
                Poll.Status.OPEN, voted));
    }

    @Test
    public void j9CacheMergesNewerPollsAndKeepsOlderOnesOut() throws Exception {
        start(true, "alice");
        connect("alice");
        // User takes the library's shaded JsonElement, so the shaded JsonParser builds it.
        User bob = new User(com.sendbird.android.shadow.com.google.gson.JsonParser.parseString("{\"user_id\":\"bob\"}"));
        PollDataSource.INSTANCE.upsert(stored(7, "v2", 200, List.of(71L), List.of(bob)));
        PollDataSource.INSTANCE.upsert(stored(8, "other", 200, null, null));

        // A copy with a newer updatedAt (300 over 200) wins on title and timestamp, while its null
        // voters and voted ids leave bob and 71 in place.
        Poll merged = PollDataSource.INSTANCE.upsert(stored(7, "v3", 300, null, null));
        assertEquals("v3", merged.getTitle());
        Poll cached = PollDataSource.INSTANCE.get(7);
        assertEquals("v3", cached.getTitle());
        assertEquals(300L, cached.getDetails().getUpdatedAt());
        assertEquals(List.of("bob"), ids(cached.getDetails().getOptions().get(0).getPartialVoters()));
        assertEquals(List.of(71L), cached.getDetails().getVotedOptionIds());

        // A copy with an older updatedAt (100) is ignored entirely: the title stays v3 and the
        // voted ids stay 71, not 72.
        PollDataSource.INSTANCE.upsert(stored(7, "v1", 100, List.of(72L), List.of()));
        cached = PollDataSource.INSTANCE.get(7);
        assertEquals("v3", cached.getTitle());
        assertEquals(List.of(71L), cached.getDetails().getVotedOptionIds());

        assertEquals(2, PollDataSource.INSTANCE.count(false));
        // Deleting poll 7 leaves poll 8 untouched; count(false) drops to 1 while count(true) still
        // counts both.
        PollDataSource.INSTANCE.delete(7);
        assertNull(PollDataSource.INSTANCE.get(7));
        assertEquals(1, PollDataSource.INSTANCE.count(false));
        assertEquals(2, PollDataSource.INSTANCE.count(true));
        assertNotNull(PollDataSource.INSTANCE.get(8));
    }
}
