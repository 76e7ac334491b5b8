package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.linkedin.android.spyglass.ui.MentionsEditText;

import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment2;

import com.melvovio.app.utils.ServerUrls;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import reports.ReportStore;

public class ActivityFeedTest extends AppTest {

    private final Host host = new Host();

    /** Each test starts from the stand-in's own data. */
    @Before
    public void freshServer() throws Exception {
        BackendServer.stop();
        BackendServer.start(18080);
    }

    private void launch() throws Exception {
        BackendServer.setClientKey(ServerUrls.getEnvironmentCode(RuntimeEnvironment.getApplication()));
        host.launch();
        // on a busy machine the launcher's tiles can come after its first quiet spell
        for (int i = 0; i < 10 && !host.showing("Activity Feed"); i++) host.settle();
    }

    /** Signs in on the login screen the app has opened. */
    private void signIn() throws Exception {
        host.logIn("grace@example.org", "hopper42");
    }

    /** The names of the posts in the feed list, top to bottom. */
    private List<String> postNames() {
        List<String> names = new ArrayList<>();
        RecyclerView list = host.root().findViewById(R.id.rv_posts);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /** The row of the feed list whose author is name. */
    private View post(String name) {
        RecyclerView list = host.root().findViewById(R.id.rv_posts);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
        }
        throw new AssertionError("no post of " + name + " in " + postNames());
    }

    private String likes(String name) {
        return ((TextView) post(name).findViewById(R.id.tv_like)).getText().toString();
    }

    private void click(View row, int id) throws Exception {
        row.findViewById(id).performClick();
        host.settle();
    }

    /** The row of a list that shows the text. */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            Host.collect(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A new user: liking needs a login; once signed in the feed first offers speakers and topics, then filters by them. */
    @Test
    public void aNewUserSignsInPicksSpeakersAndTopicsThenLikesAndFilters() throws Exception {
        launch();
        host.tap("Activity Feed");
        host.settle();
        click(post("Linus Pauling"), R.id.view_like);
        signIn();

        host.tap("Activity Feed");
        host.settle();
        TextView follow = rowWith(host.root().findViewById(R.id.rv_speaker), "Alan Turing").findViewById(R.id.tv_status);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        host.settle();
        assertEquals("Unfollow", follow.getText().toString());
        host.tap("Next");
        host.settle();
        rowWith(host.root().findViewById(R.id.rv_speaker), "Panels").findViewById(R.id.tv_status).performClick();
        host.settle();
        host.tap("Next");
        host.settle();

        // the strip: General, the subscribed topic, Subscribe; the topic shows its own posts
        assertTrue(host.showing("Subscribe"));
        assertEquals(3, postNames().size());
        host.tap("Panels");
        host.settle();
        assertEquals(List.of("Alan Turing"), postNames());
        host.tap("General");
        host.settle();

        // like and unlike; what the stand-in returns next keeps the like
        click(post("Linus Pauling"), R.id.view_like);
        assertEquals("1", likes("Linus Pauling"));
        ((ActivityFeedFragment2) feed()).onRefresh();
        host.settle();
        assertEquals("1", likes("Linus Pauling"));
        assertEquals(1f, post("Linus Pauling").findViewById(R.id.iv_like).getAlpha(), 0f);
        click(post("Linus Pauling"), R.id.view_like);
        assertEquals("0", likes("Linus Pauling"));

        // the source filter (menu item 2): without attendee posts
        shadowOf(host.stack.peek()).clickMenuItem(2);
        host.settle();
        host.root().findViewById(R.id.iv_attendee).performClick();
        host.settle();
        assertEquals(List.of("Alan Turing", "SIS Global Forum"), postNames());
    }

    /** The feed list as anyone sees it: newest first, the poll strip, sorted by popularity on request. */
    @Test
    public void theFeedListsPostsWithThePollStripAndSorts() throws Exception {
        launch();
        host.tap("Activity Feed");
        host.settle();
        assertEquals(List.of("Alan Turing", "Linus Pauling", "SIS Global Forum"), postNames());
        assertTrue(host.showing("How do you like the forum so far?"));
        assertEquals("1", likes("SIS Global Forum"));

        shadowOf(host.stack.peek()).clickMenuItem(1);
        host.settle();
        host.tap("Most popular");
        host.settle();
        assertEquals("SIS Global Forum", postNames().get(0));
    }

    /** The list pages on: scrolled to its end it asks the stand-in for the posts after the first 25. */
    @Test
    public void theFeedPagesOnAsItIsScrolled() throws Exception {
        for (int i = 1; i <= 30; i++) {
            Map<String, String> post = new java.util.LinkedHashMap<>();
            post.put("postid", String.valueOf(8100 + i));
            post.put("eventid", "100");
            post.put("type", "text");
            post.put("text", "Note%20" + i);
            post.put("registrantid", "6002");
            post.put("sourcetype", "attendee");
            post.put("timestampcreated", String.format("2019-06-09 10:%02d:00", i));
            BackendServer.put("posts", post);
        }
        launch();
        host.tap("Activity Feed");
        host.settle();
        RecyclerView list = host.root().findViewById(R.id.rv_posts);
        assertEquals(25, list.getAdapter().getItemCount());

        androidx.core.widget.NestedScrollView scroller = host.root().findViewById(R.id.scroller);
        scroller.scrollTo(0, scroller.getChildAt(0).getMeasuredHeight());
        host.settle();
        assertEquals(33, list.getAdapter().getItemCount());
        assertTrue(host.showing("Note 1"));
    }

    /** A post's text is decoded once, so its plus sign stays. */
    @Test
    public void aPlusSignInAPostStaysAPlusSign() throws Exception {
        Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("postid", "8199");
        post.put("eventid", "100");
        post.put("type", "text");
        post.put("text", "1%2B1%3D2%20rooms");
        post.put("registrantid", "6002");
        post.put("sourcetype", "attendee");
        post.put("timestampcreated", "2019-06-10 12:00:00");
        BackendServer.put("posts", post);
        launch();
        host.tap("Activity Feed");
        host.settle();
        assertTrue(host.showing("1+1=2 rooms"));
    }

    /** Sharing a post: once storage is allowed, the chooser gets the post's text and its picture from the app's file provider. */
    @Test
    public void aRegistrantSharesAPostWithItsPicture() throws Exception {
        signedInFeed();
        click(post("Alan Turing"), R.id.ll_share);
        host.allowAskedPermissions();
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("Slides of the panel are online.", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melvovio.sisglobalforum20197935.fileprovider", picture.getAuthority());
        assertTrue(picture.getPath().startsWith("/external/Pictures/TCShare_"));
    }

    /** The poll cards in the feed: a registrant votes from a card and sees the poll's results. */
    @Test
    public void aRegistrantVotesFromAPollCardInTheFeed() throws Exception {
        signedInFeed();
        RecyclerView strip = host.root().findViewById(R.id.recycle_view_poll);
        assertEquals(2, strip.getAdapter().getItemCount());
        host.tapIn("How do you like the forum so far?", "Vote now");
        host.settle();
        host.tap("Very much");
        host.tap("Vote");
        host.settle();
        assertTrue(host.showing("1 Total votes"));
        assertTrue(host.showing("Very much"));
    }

    /** Through the onboarding (as far as Next) to the feed of a signed-in registrant. */
    private void signedInFeed() throws Exception {
        launch();
        host.tap("Notes");
        host.settle();
        signIn();
        host.tap("Activity Feed");
        host.settle();
        host.tap("Next");
        host.settle();
        host.tap("Next");
        host.settle();
    }

    /** A post with an @mention and a picture from the camera, and a comment on it; an empty post is refused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRegistrantPostsWithAMentionAndAPictureAndComments() throws Exception {
        signedInFeed();
        host.tap("What's on your mind?");
        host.settle();
        host.tap("Post");
        host.settle();
        assertEquals("Please write something first", ShadowToast.getTextOfLatestToast());

        MentionsEditText text = host.root().findViewById(R.id.et_post_text);
        text.requestFocus();
        text.append("Thanks @Lin");
        host.settle();
        host.tap("Linus Pauling");
        host.settle();
        text.append(" for the talk");

        // a picture from the camera: the camera app writes it where the app asks and returns
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.root().findViewById(R.id.iv_picture).performClick();
        host.settle();
        host.tap("Take a picture");
        host.settle();
        Intent camera = host.outside.get(host.outside.size() - 1);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Activity composer = host.stack.peek();
        try (FileOutputStream picture = new FileOutputStream(new File(composer.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        }
        shadowOf(composer).receiveResult(camera, Activity.RESULT_OK, new Intent());
        host.settle();
        assertEquals(0, host.root().findViewById(R.id.rl_post_image).getVisibility());

        host.tap("Post");
        host.settle();
        assertEquals("Grace Hopper", postNames().get(0));
        assertEquals(0, post("Grace Hopper").findViewById(R.id.iv_post_image).getVisibility());
        assertNotNull(((android.widget.ImageView) post("Grace Hopper").findViewById(R.id.iv_post_image)).getDrawable());
        assertEquals("Thanks @Linus_Pauling for the talk", ((TextView) post("Grace Hopper").findViewById(R.id.tv_post_text)).getText().toString());

        click(post("Grace Hopper"), R.id.view_reply);
        host.type("et_post_text", "Well said");
        host.tap("Post");
        host.settle();
        assertEquals("1", ((TextView) post("Grace Hopper").findViewById(R.id.tv_reply)).getText().toString());

        // what the stand-in returns next: the post, its mention and its comment
        host.tap("Thanks @Linus_Pauling for the talk");
        host.settle();
        assertTrue(host.showing("Well said"));
    }

    /** A post opens with its comments, its likers and its picture; reporting a post reaches the stand-in. */
    @Test
    public void aPostShowsCommentsLikersAndPictureAndIsReported() throws Exception {
        launch();
        host.tap("Activity Feed");
        host.settle();
        host.tap("Welcome to SIS Global Forum 2019! Share your day with #sisforum");
        host.settle();
        assertTrue(host.showing("Glad to be here!"));

        // its hashtag opens the posts with that hashtag
        TextView text = host.root().findViewById(R.id.tv_post_text);
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().contains("#sisforum")) span.onClick(text);
        }
        host.settle();
        assertEquals(List.of("Linus Pauling", "SIS Global Forum"), postNames());
        host.stack.peek().finish();
        host.settle();

        host.tap("Linus Pauling");
        host.settle();
        assertTrue(host.showing("Liked by"));
        assertTrue(host.showing("Linus Pauling"));
        host.stack.peek().finish();
        host.settle();
        host.stack.peek().finish();
        host.settle();

        click(post("Alan Turing"), R.id.iv_post_image);
        assertTrue(host.showing("Alan Turing"));
        assertEquals(0, host.root().findViewById(R.id.iv_close).getVisibility());
        host.stack.peek().finish();
        host.settle();

        click(post("Linus Pauling"), R.id.iv_report_abuse_post);
        host.tap("OK");
        host.settle();
        assertEquals("Thank you, the post is reported", ShadowToast.getTextOfLatestToast());
        ReportStore reports = new ViewModelProvider((FragmentActivity) host.stack.peek()).get(ReportStore.class);
        assertEquals("8002", reports.getUserId().getValue().values.get("PostId"));
    }

    private Fragment feed() {
        for (Fragment f : ((FragmentActivity) host.stack.peek()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ActivityFeedFragment2) return f;
        }
        throw new AssertionError("no feed");
    }
}
