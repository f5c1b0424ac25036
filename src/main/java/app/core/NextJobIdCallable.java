/*
 * Hands out the next job id from a counter kept in the work database's preference table, keeping
 * returned ids within 0 to maxId.
 */
package app.core;

import androidx.work.impl.WorkDatabase;

import java.util.concurrent.Callable;

public final class NextJobIdCallable implements Callable {

    public final IdGenerator owner;
    public final int maxId;

    public NextJobIdCallable(IdGenerator owner, int maxId) {
        this.owner = owner;
        this.maxId = maxId;
    }

    @Override
    public final Object call() {
        IdGenerator scheduler = this.owner;
        WorkDatabase database = (WorkDatabase) scheduler.workDatabase;
        Long valueOf = database.preferenceDao().getLongValue("next_job_scheduler_id");
        int i = 0;
        int i2 = valueOf != null ? (int) valueOf.longValue() : 0;
        // Wrap around to 0 after Integer.MAX_VALUE
        int i3 = i2 != Integer.MAX_VALUE ? i2 + 1 : 0;
        // The advanced value is stored before the range check. Example: stored 5 with maxId 10
        // stores 6 and returns 5; stored 11 stores 12, 1 then overwrites it and 0 is returned; no
        // stored value returns 0 and leaves 1.
        database.preferenceDao().insertPreference(new PreferenceEntry((long) i3, "next_job_scheduler_id"));
        if (i2 >= 0 && i2 <= this.maxId) {
            i = i2;
        } else {
            // Out of range: restart the sequence and hand out 0
            database.preferenceDao().insertPreference(new PreferenceEntry((long) 1, "next_job_scheduler_id"));
        }
        return i;
    }
}
