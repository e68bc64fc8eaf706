// Stand-in for the Play Store behind Play's in-app review (there is no store here): the review
// manager that the app gets from ReviewManagerFactory is play core's own FakeReviewManager,
// which completes the review flow without showing anything.
package stubs.store;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
