/*
 * Exercises small library pieces: the test screen with its web fragment and click-loaded cover,
 * ImageLoader, the Kotlin list helpers and IntRange, RateLimiter's one-per-second window and
 * RandomChance's hit rate. RateLimiter and RandomChance are shared singletons, so their checks
 * rely on sleeps and on statistics rather than on reset state.
 */
package com.mitavel.vipsexnewmusicplayer;

import static app.collections.ArrayAsListKtKt.asList;
import static app.collections.ListUtilsKtKt.emptyList;
import static app.collections.ListUtilsKtKt.getIndices;
import static app.collections.ListUtilsKtKt.listOf;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import app.range.IntRange;

import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.SexMyFreeMp3sFragment;
import com.mitavel.vipsexnewmusicplayer.util.RandomChance;
import com.mitavel.vipsexnewmusicplayer.util.RateLimiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void testScreenHostsTheWebFragmentAndLoadsTheCoverOnClick() throws Exception {
        SexTestVipActivity activity = Robolectric.buildActivity(SexTestVipActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.activity_test_fragment);
        assertTrue(fragment instanceof SexMyFreeMp3sFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_sex_vip_majia_placeholder).getVisibility());
        // The click shows the "dd" toast and starts loading the cover, which arrives later on the
        // main looper.
        activity.onItemClick(null, null, 0, 0);
        assertEquals("dd", ShadowToast.getTextOfLatestToast());
        ImageView cover = activity.findViewById(R.id.iv_test);
        // Polls up to 50 times 20 ms, about one second, idling the main looper each time so the
        // loaded image can be set.
        for (int i = 0; i < 50 && cover.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(cover.getDrawable());
    }

    @Test
    public void imageLoaderGivesTheAppsRequestManager() {
        assertNotNull(ImageLoader.with(RuntimeEnvironment.getApplication()));
        assertNotNull(ImageLoader.with(Robolectric.buildActivity(SexTestVipActivity.class).setup().get()));
    }

    @Test
    public void listsFollowTheirComments() {
        String[] array = {"a", "b"};
        List<String> view = asList(array);
        // asList must be a view: writing the array after the call shows "z" through the list.
        array[0] = "z";
        assertEquals(Arrays.asList("z", "b"), view);
        assertEquals(Arrays.asList(1, 2), listOf(1, 2));
        // listOf with no arguments returns the very same empty-list object.
        assertSame(emptyList(), listOf());
        assertEquals(Collections.emptyList(), emptyList());
        assertEquals("[]", emptyList().toString());
        // A list of three elements has indices 0..2.
        assertEquals(new IntRange(0, 2), getIndices(Arrays.asList("x", "y", "z")));
        assertTrue(getIndices(Collections.emptyList()).isEmpty());
    }

    @Test
    public void intRangeEmptinessEqualityHashAndText() {
        assertTrue(IntRange.Companion.getEMPTY().isEmpty());
        assertFalse(new IntRange(3, 3).isEmpty());
        // Any range with start above end is empty, and all empty ranges are equal: 5..2 equals
        // 1..0.
        assertEquals(new IntRange(5, 2), new IntRange(1, 0));
        // Empty ranges hash to -1.
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertNotEquals(new IntRange(1, 2), new IntRange(1, 3));
        assertEquals(new IntRange(1, 2).hashCode(), new IntRange(1, 2).hashCode());
        assertEquals("1..4", new IntRange(1, 4).toString());
    }

    @Test
    public void rateLimiterLetsOneCallASecondThrough() throws Exception {
        // Sleeping past one second clears any earlier call from the window, so the first call is
        // allowed, the one 10 ms later is too soon, and one more second later it is allowed again.
        Thread.sleep(1001);
        assertFalse(RateLimiter.INSTANCE.isTooSoon());
        Thread.sleep(10);
        assertTrue(RateLimiter.INSTANCE.isTooSoon());
        Thread.sleep(1001);
        assertFalse(RateLimiter.INSTANCE.isTooSoon());
    }

    @Test
    public void randomChanceHitsAtItsChance() {
        // A chance of 1 must always hit.
        assertTrue(RandomChance.INSTANCE.isRandomHit(1));
        int hits = 0;
        for (int i = 0; i < 4000; i++) {
            if (RandomChance.INSTANCE.isRandomHit(4)) hits++;
        }
        // At 1 in 4 over 4000 tries about 1000 hits are expected with a standard deviation near
        // 27, so 800 to 1200 allows about seven deviations.
        assertTrue(hits > 800 && hits < 1200);
    }
}
