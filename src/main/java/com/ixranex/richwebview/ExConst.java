package com.ixranex.richwebview;

/**
 * The extension's name in traces, and the codes of the status events it sends to AIR.
 */
public class ExConst {
    public static final String ANE_NAME = "RichWebView";

    public static final String PAGE_STARTING = "pageStarting";
    public static final String PAGE_STARTED = "pageStarted";
    public static final String PAGE_FINISHED = "pageFinished";
    public static final String ERROR = "error";
    public static final String ERROR_SSL = "errorSsl";
    public static final String SCROLLING = "scrolling";
}
