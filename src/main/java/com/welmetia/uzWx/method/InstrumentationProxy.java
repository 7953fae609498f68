/*
 * Instrumentation wrapper that forwards activity starts and finish to the instrumentation given at
 * construction.
 */
package com.welmetia.uzWx.method;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Stands in for the process's Instrumentation and hands each activity start, and the end of the run, on to the one it replaced. */
public class InstrumentationProxy extends Instrumentation {
    private final Instrumentation base;

    public InstrumentationProxy(Instrumentation base) {
        this.base = base;
    }

    /**
     * Only this call and finish are forwarded; every other Instrumentation method runs this
     * object's inherited code, not base's.
     */
    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                            Intent intent, int requestCode, Bundle options) {
        // The result from base is returned unchanged, so callers see what the wrapped
        // instrumentation decided.
        return base.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }
}
