// Stand-in for the uni-app runtime's page instance (the host program, which no registry serves):
// gives the module the Android Context and hands its global events to whoever hosts it.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context mContext;
    private final BiConsumer<String, Map<String, Object>> mEventListener;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> eventListener) {
        mContext = context;
        mEventListener = eventListener;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        mEventListener.accept(eventName, params);
    }
}
