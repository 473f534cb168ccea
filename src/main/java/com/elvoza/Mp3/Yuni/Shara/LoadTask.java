package com.elvoza.Mp3.Yuni.Shara;

import android.os.AsyncTask;

/**
 * A background load of track information that the screens keep while it runs, so that they can
 * cancel it. Its result reaches its listener on the main thread, and never once it is cancelled.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
