package com.pelrara.sametime.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** A post goes to a user over the stand-in server and the user's response comes back. */
public class PostTest {
    private static final String IM_COMP = "com.pelrara.sametime.im.ImComp";
    private static final String POST_COMP = "com.pelrara.sametime.post.PostComp";
    private static final int POST_TYPE = 1234;

    @Rule
    public final StandInCommunity community = new StandInCommunity();

    @Test
    public void postIsAnswered() throws Exception {
        // Both users load the IM component alongside the post component.
        STSession alice = community.login("alice", "alice-pw", IM_COMP, POST_COMP);
        STSession bob = community.login("bob", "bob-pw", IM_COMP, POST_COMP);

        PostService bobPosts = (PostService) bob.getCompApi(POST_COMP);
        // Each registration must return 0. Bob registers the type and his listener before alice
        // sends, so the post is not missed.
        assertEquals(0, bobPosts.registerPostType(POST_TYPE));
        final BlockingQueue<Post> posted = new LinkedBlockingQueue<Post>();
        bobPosts.addPostServiceListener(new PostServiceListener() {
            public void posted(PostEvent event) {
                posted.add(event.getPost());
            }
        });

        PostService alicePosts = (PostService) alice.getCompApi(POST_COMP);
        assertEquals(0, alicePosts.registerPostType(POST_TYPE));
        // The 7 and the bytes are the post's details; bob must see 7 as the details type.
        Post post = alicePosts.createPost(POST_TYPE, "Lunch", "At noon?", 7, new byte[] { 1, 2 },
                new STUser[] { new STUser(new STId("bob", ""), "bob", "") });
        final BlockingQueue<PostEvent> answers = new LinkedBlockingQueue<PostEvent>();
        // Both outcomes feed one queue, so the event id tells a response from a failed send.
        post.addPostListener(new PostListener() {
            public void userResponded(PostEvent event) {
                answers.add(event);
            }

            public void sendToUserFailed(PostEvent event) {
                answers.add(event);
            }
        });
        post.send();

        Post received = posted.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no post", received);
        assertEquals("Lunch", received.getTitle());
        assertEquals("At noon?", received.getMessage());
        assertEquals(7, received.getDetailsType());
        assertEquals("alice", received.getSenderDetails().getId().getId());
        // The code 3 and the text must reach alice unchanged.
        received.respond(3, "yes");

        PostEvent answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("alice got no answer", answer);
        assertEquals(PostEvent.USER_RESPONDED, answer.getId());
        assertEquals(3, answer.getResponseCode());
        assertEquals("yes", answer.getResponseMessage());
        // The posted user is the one who responded.
        assertEquals("bob", answer.getPostedUser().getId().getId());
    }
}
