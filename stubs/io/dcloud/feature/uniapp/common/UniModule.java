// Stand-in for the uni-app runtime's module base class (the host program, which no registry
// serves): the host creates the module and hands it its instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
