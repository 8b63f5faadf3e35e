/*
 * Calls the social endpoints of the backend directly through BusinessApi, with no screens: moments
 * shared among friends, invite cards for a group that only the IM service knows, and invite cards
 * with and without approval. Each request names the friends it counts through a friendIds list, in
 * the query or in the body, and an empty list leaves the caller a stranger. Every test registers
 * fresh members with member(...), then checks JSON fields, or HTTP statuses through failure(...).
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// JDK TLS for the stand-in: Conscrypt as first provider cannot set up the JDK's TLS groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialApiTest extends BackendTest {
    @Test
    public void sharesMomentsWithFriends() throws Exception {
        BusinessApi.Session author = member("13600000001", "甲");
        BusinessApi.Session friend = member("13600000002", "乙");
        BusinessApi.Session stranger = member("13600000003", "丙");
        // Multipart post with one text field and one PNG under files; each uploaded image comes
        // back in the item as an https URL.
        JSONObject post = api.multipart(author, "/api/v1/moments", Collections.singletonMap("text", "你好"),
                "files", Collections.singletonList(png("moment.png"))).getJSONObject("item");
        assertTrue(post.getJSONArray("images").getString(0).startsWith("https://"));
        String path = "/api/v1/moments/" + post.getLong("id");
        // Query suffix that makes the caller count the author as a friend; the single-moment
        // endpoints read friendship from it.
        String asFriend = "?friendIds=" + author.userId;

        // The friend, naming the author, sees one moment, while the stranger, naming nobody, sees
        // none.
        assertEquals(1, feed(friend, author.userId).getJSONArray("items").length());
        assertEquals(0, feed(stranger).getJSONArray("items").length());
        // A like sent with an empty friend list is answered 404.
        assertEquals(404, failure(() -> api.post(stranger, path + "/like?friendIds=", new JSONObject())).status);

        // Like toggles: the first call leaves one like and the same call again removes it, leaving
        // zero.
        assertEquals(1, api.post(friend, path + "/like" + asFriend, new JSONObject()).getJSONArray("likes").length());
        assertEquals(0, api.post(friend, path + "/like" + asFriend, new JSONObject()).getJSONArray("likes").length());
        JSONObject comment = api.post(friend, path + "/comments" + asFriend, new JSONObject().put("text", "赞"))
                .getJSONObject("item");
        // The reply points at the first comment through replyToId, and the response names that
        // comment's writer, 乙, in replyToName.
        JSONObject reply = api.post(author, path + "/comments?friendIds=" + friend.userId,
                new JSONObject().put("text", "谢谢").put("replyToId", comment.getLong("id"))).getJSONObject("item");
        assertEquals("乙", reply.getString("replyToName"));
        // The author's feed item, read with the friend named, holds both the comment and the
        // reply.
        assertEquals(2, feed(author, friend.userId).getJSONArray("items").getJSONObject(0).getJSONArray("comments").length());

        // The cover uses the single field file and comes back in the author's feed as selfCover.
        String cover = api.multipart(author, "/api/v1/moments/cover", Collections.emptyMap(), "file",
                Collections.singletonList(png("cover.png"))).getString("cover");
        assertEquals(cover, feed(author).getString("selfCover"));

        // A friend gets 403 on delete; the author deletes with no friendIds, after which the
        // friend's feed is empty.
        assertEquals(403, failure(() -> api.delete(friend, path + asFriend)).status);
        api.delete(author, path);
        assertEquals(0, feed(friend, author.userId).getJSONArray("items").length());
    }

    @Test
    public void cardOfAGroupOnlyTheImServiceKnowsCarriesItsName() throws Exception {
        BusinessApi.Session owner = member("13600000021", "群主");
        // The owner is logged in to IM so that AppTest.group can create the group there; the
        // invite card still reports its name, 读书会.
        ScreenTest.im(owner.userId);
        String club = AppTest.group("Work", "读书会");
        assertEquals("读书会", api.post(owner, "/api/v1/group-invites", new JSONObject().put("groupID", club)).getString("groupName"));
    }

    @Test
    public void joinsGroupsThroughInviteCards() throws Exception {
        BusinessApi.Session owner = member("13600000011", "群主");
        BusinessApi.Session guest = member("13600000012", "访客");
        BusinessApi.Session applicant = member("13600000013", "申请人");
        BusinessApi.Session refused = member("13600000014", "被拒");
        // open1 is never set up with server.setGroup, and its card goes from ready to join_via_sdk
        // on join and then reads joined.
        JSONObject open = api.post(owner, "/api/v1/group-invites", new JSONObject().put("groupID", "open1"));
        String card = "/api/v1/group-invites/" + open.getString("token");
        assertEquals("ready", api.get(guest, card).getString("state"));
        assertEquals("join_via_sdk", api.post(guest, card + "/join", new JSONObject()).getString("state"));
        assertEquals("joined", api.get(guest, card).getString("state"));
        // An unknown token is answered 404.
        assertEquals(404, failure(() -> api.get(guest, "/api/v1/group-invites/unknown")).status);

        // Once closed1 is set up this way, its cards report approval_required and joins stay
        // pending.
        server.setGroup("closed1", "审核群", "", owner.userId, true);
        String closed = "/api/v1/group-invites/" + api.post(owner, "/api/v1/group-invites",
                new JSONObject().put("groupID", "closed1")).getString("token");
        assertEquals("approval_required", api.get(applicant, closed).getString("state"));
        assertEquals("pending", api.post(applicant, closed + "/join", new JSONObject()).getString("state"));
        api.post(refused, closed + "/join", new JSONObject());
        // Only the owner may list pending approvals; the applicant gets 403.
        assertEquals(403, failure(() -> api.get(applicant, "/api/v1/group-invites-approvals?groupID=closed1")).status);
        JSONArray pending = api.get(owner, "/api/v1/group-invites-approvals?groupID=closed1").getJSONArray("items");
        // Two requests wait, the applicant's and then the refused member's, and the next two calls
        // rely on that order to approve the first and reject the second.
        assertEquals(2, pending.length());
        api.post(owner, "/api/v1/group-invites-approvals/" + pending.getJSONObject(0).getLong("id"),
                new JSONObject().put("action", "approve"));
        api.post(owner, "/api/v1/group-invites-approvals/" + pending.getJSONObject(1).getLong("id"),
                new JSONObject().put("action", "reject"));
        assertEquals("joined", api.get(applicant, closed).getString("state"));
        // A member whose request was rejected sees the card as blocked.
        assertEquals("blocked", api.get(refused, closed).getString("state"));
    }

    /**
     * Sends the given friend ids in the body; with none, only the caller's own moments and cover
     * are counted.
     */
    private JSONObject feed(BusinessApi.Session session, String... friends) throws Exception {
        return api.post(session, "/api/v1/moments/feed", new JSONObject().put("friendIds", new JSONArray(friends)));
    }
}
