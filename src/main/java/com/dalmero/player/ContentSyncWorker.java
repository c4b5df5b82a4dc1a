/*
 * Runs the periodic background refresh for the stored source through ContentSync.perform, with the
 * due check and source validation on. No stored source counts as success; failures retry until
 * three attempts have run.
 */
package com.dalmero.player;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ContentSyncWorker extends Worker {
    public ContentSyncWorker(android.content.Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override public Result doWork() {
        try {
            Source source = Vault.load(getApplicationContext());
            if (source == null) return Result.success();
            ContentSync.perform(getApplicationContext(), source, false, true);
            return Result.success();
        } catch (Exception ignored) {
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }
}
