/*
 * Plain JUnit tests of Playlist that run without Android. playlist() builds items t0, t1 and so
 * on, and each test moves the index and checks both the boolean result and the new index.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The rules next and previous follow: the repeat modes at the ends, and the shuffled order. */
public class PlaylistTest {

	private static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.TrackType.asset));
		}
		return new Playlist(items);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = playlist(3);
		list.setCurrentIndex(2);
		// In the repeat mode the constructor leaves, next from the last index and previous from 0
		// fail and keep the index.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the same index when a track completes, but a manual next still moves
		// on.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: from 2 to 0, then back from 0 to 2.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceThenStops() {
		Playlist list = playlist(8);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// Completion-driven next must give a new index each time until it returns false, so all 8
		// tracks play once.
		while (list.next(Playlist.AdvanceReason.COMPLETED)) {
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(8, played.size());
		int last = list.getCurrentIndex();
		// Going back and then forward manually must return to the last track played.
		assertTrue(list.previous());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, list.getCurrentIndex());
	}
}
