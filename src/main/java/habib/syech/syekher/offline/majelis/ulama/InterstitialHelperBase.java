/*
 * Base for interstitial-ad helpers that defers a caller's action until the point in the ad flow
 * given by getState(). show stores the runnable and runs it at once for IMMEDIATE, or after
 * shouldShow when nothing is shown or the state is AFTER_SHOW. Otherwise the runnable waits for
 * onClosed or onFailed, and each run clears it so it executes at most once per show call. Each of
 * these points also calls AdLoader.load(). Static fields and AudioServiceReceiver track broadcast
 * playback: while awaitingPause is set, the next Paused broadcast stores its current item in
 * pausedItem.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	private Runnable pendingAction;

	// Audio state monitoring
	static Context appContext;
	static boolean active;
	static AudioItem pausedItem;
	static boolean awaitingPause;
	private static AudioServiceReceiver stateReceiver;

	boolean enabled = true;

	/**
	 * The receiver is static, so repeated calls do nothing until unregisterReceiver clears it.
	 */
	static void registerReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	/**
	 * An IllegalArgumentException from unregistering is caught, and the field is cleared
	 * regardless so a later register works.
	 */
	static void unregisterReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}

			stateReceiver = null;
		}
	}

	protected abstract boolean shouldShow(Activity activity);

	protected abstract void load();

	protected abstract int getState();

	protected abstract boolean isAvailable();

	protected abstract boolean canShow(Activity activity);

	protected void onHidden() {
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateString = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.STATE");
				// valueOf needs the extra to name a PlaybackState constant exactly.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Paused:
						// Only the first Paused broadcast after awaitingPause is set captures the
						// item, because the flag is reset here.
						if (awaitingPause) {
							pausedItem = intent.getParcelableExtra("habib.syech.syekher.offline.majelis.ulama.extra.CURRENT_ITEM");
							awaitingPause = false;
						}
						break;

					default:
						break;
				}
			}
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected final void onFailed() {
		// Run the pending action for the states that wait for this event
		if (getState() == AdState.ON_FAILED || getState() == AdState.ON_CLOSED) {
			runPendingAction();
		}

		AdLoader.load();
	}

	protected final void onClosed() {
		// Only run pending action when ad has been closed
		if (getState() == AdState.ON_CLOSED) {
			runPendingAction();
		}

		// Load the next ad
		AdLoader.load();
	}

	public final boolean show(Activity activity, Runnable runnable) {
		pendingAction = runnable;

		boolean result;

		// Example: with IMMEDIATE the action runs before any ad; with AFTER_SHOW it runs after
		// shouldShow returns; with ON_CLOSED and shouldShow true it waits for onClosed or
		// onFailed.
		if (getState() == AdState.IMMEDIATE) {
			runPendingAction();
			AdLoader.load();
		}

		result = shouldShow(activity);

		if (!result || (getState() == AdState.AFTER_SHOW)) {
			runPendingAction();
			AdLoader.load();
		}

		return result;
	}
}
