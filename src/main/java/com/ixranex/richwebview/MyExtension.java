/*
 * AIR native extension entry point. It keeps the created context in a static field, so toDispatch
 * can send status events to ActionScript from anywhere; while no context exists, events are
 * written to the trace log instead.
 */
package com.ixranex.richwebview;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MyExtension implements FREExtension {

    public static FREContext AS3_CONTEXT;

    @Override
    public FREContext createContext(String contextType) {
        // Each call replaces the previous static context.
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void dispose() {
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }

    public static void toDispatch(String code, String level) {
        if (AS3_CONTEXT != null) {
            AS3_CONTEXT.dispatchStatusEventAsync(code, level);
        } else {
            com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, "MyExtension", code +"|"+ level);
        }

    }
}
