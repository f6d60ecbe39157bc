// Stand-in for the uni-app runtime's callback (the host program, which no registry serves):
// carries a module method's answer back to the calling page.
package io.dcloud.feature.uniapp.bridge;

/**
 * Has only invoke, unlike uni-app's interface, which also offers invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
