/*
 * Pairs a running job's JobParameters with the Future of its background work; equality and hashing
 * use both fields.
 */
package app.shell;

import android.app.job.JobParameters;

import java.util.Objects;
import java.util.concurrent.Future;

public final class JobEntry {
    public final JobParameters params;
    public final Future future;

    public JobEntry(JobParameters params, Future future) { this.params = params; this.future = future; }

    @Override public boolean equals(Object o) { return o instanceof JobEntry that && Objects.equals(params, that.params) && Objects.equals(future, that.future); }

    /**
     * Computes 31 times the params hash plus the future hash, and a null field contributes 0.
     */
    @Override public int hashCode() { return 31 * Objects.hashCode(params) + Objects.hashCode(future); }

    /** Yields JobEntry[a=<params>, b=<future>]. */
    @Override public String toString() { return "JobEntry[a=" + params + ", b=" + future + "]"; }
}
