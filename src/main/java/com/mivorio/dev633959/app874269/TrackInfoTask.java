package com.mivorio.dev633959.app874269;

import android.os.AsyncTask;

/**
 * The common base of the tasks behind the track info dialog, which the screens keep in one field
 * and cancel. A cancelled task calls its listener no more: results come in onPostExecute only.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
