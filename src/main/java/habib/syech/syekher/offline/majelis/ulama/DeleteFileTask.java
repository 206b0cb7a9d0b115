package habib.syech.syekher.offline.majelis.ulama;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then tells its callback on the UI thread whether all went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
