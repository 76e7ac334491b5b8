package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendServer;

/** Ratings and reviews from their launcher tile, against the back-end stand-in's ratings. */
public class RatingsTest extends AppTest {

    private final Host host = new Host();

    /** She signs in, taps the Ratings tile and the session; each test starts from the stand-in's data file. */
    private void openSession(String session) throws Exception {
        signedInAt(host, "Notes", "Ratings");
        host.tap(session);
        host.settle();
    }

    /**
     * She rates and reviews a session (no star given is refused), sees the results and
     * reviews, and a second tap on the session opens the results, as it is already rated.
     */
    @Test
    public void sheRatesASessionAndSeesTheResultsAndReviews() throws Exception {
        openSession("Opening keynote");

        host.type("Write a review", "Well paced.");
        host.tap("Submit");
        host.settle();
        assertEquals("Please give at least one star.", ShadowToast.getTextOfLatestToast());
        ((RatingBar) host.root().findViewById(R.id.ratingBar)).setRating(3);
        host.tap("Submit");
        host.settle();
        host.tap("Your rating has been sent.");
        host.tap("OK");
        host.settle();

        assertTrue(host.showing("Reviews"));
        assertTrue(host.showing("Well paced."));
        assertTrue(host.showing("A clear outlook."));
        assertTrue(host.showing("4.0"));
        assertTrue(host.showing("3 ratings"));
        assertTrue(host.showing("You rated 3.0"));

        host.stack.peek().onBackPressed();
        host.settle();
        host.tap("Opening keynote");
        host.settle();
        assertFalse(host.showing("Submit"));
        assertTrue(host.showing("Well paced."));
    }

    /** For a speaker: the ratings module's speakers tab rates a speaker; the results show her review beside the others. */
    @Test
    public void sheRatesASpeakerFromTheSpeakersTab() throws Exception {
        openSession("Speakers");
        host.tap("Katherine Johnson");
        host.settle();
        ((RatingBar) host.root().findViewById(R.id.ratingBar)).setRating(4);
        host.type("Write a review", "Clear answers.");
        host.tap("Submit");
        host.settle();
        host.tap("OK");
        host.settle();

        assertTrue(host.showing("Katherine Johnson"));
        assertTrue(host.showing("Clear answers."));
        assertTrue(host.showing("Knows every orbit by heart."));
        assertTrue(host.showing("2 ratings"));
        assertTrue(host.showing("You rated 4.0"));
    }

    /** A review she already gave elsewhere (the back end answers "Already rated."): the app says so and shows the results. */
    @Test
    public void aSecondReviewIsRefusedAsAlreadyRated() throws Exception {
        Map<String, String> review = new LinkedHashMap<>();
        review.put("eventid", "100");
        review.put("rr_sessionid", "3002");
        review.put("rr_registrantid", "6001");
        review.put("rr_review", "Lively.");
        review.put("rr_ratingreviewstatus", "approved");
        openSession("Panel: the road ahead");
        BackendServer.put("ratingsandreviews", review);
        host.tap("Submit");
        host.settle();
        assertEquals("Please write a review.", ShadowToast.getTextOfLatestToast());
        host.type("Write a review", "Good questions.");
        host.tap("Submit");
        host.settle();
        assertEquals("You have already rated this.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.showing("Lively."));
        assertFalse(host.showing("Good questions."));
    }
}
