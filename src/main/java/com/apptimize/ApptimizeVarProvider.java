/*
 * Supplies an ApptimizeVar by running a FetchVarTask through MainThreadRunner and returning
 * whatever that task stored in an AtomicReference shared with it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarProvider
implements ServiceProvider
{
    final ApptimizeVar apptimizeVar;
    
    ApptimizeVarProvider(final ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }
    
    @Override
    public ApptimizeVar get() {
        final AtomicReference<ApptimizeVar> set = new AtomicReference<ApptimizeVar>();
        MainThreadRunner.execute(new FetchVarTask(this, set));
        // The reference starts empty, so this returns null if the task has not set a value by the
        // time execute returns.
        return set.get();
    }
}
