package com.evretec.golfing.sounds;

import android.os.AsyncTask;

/**
 * A lookup the screen keeps while its progress dialog shows, so it can cancel it.
 */
public abstract class PendingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
