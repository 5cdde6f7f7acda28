package com.almedor.mer_owolk;

import android.os.AsyncTask;

/**
 * SKELETON
 */
public abstract class TrackInfoBase<P, R> extends AsyncTask<P, Void, R> {
}
