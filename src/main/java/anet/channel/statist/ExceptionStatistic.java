/*
 * Records one error as a code and message. It is either tied to a request, taking host and URL
 * from its RequestStatistic plus the throwable, or tagged with a free-form type.
 */
package anet.channel.statist;

/**
 * An error of the network SDK, committed to the monitor.
 */
public class ExceptionStatistic {
    public int resultCode;
    public String errorMsg;
    public String type;
    public String host;
    public String url;
    public String exceptionStack;

    /**
     * Either rs or t may be null, and then host, url or exceptionStack stay null. The stack is
     * t.toString(), so it holds the class and message, not the frames.
     */
    public ExceptionStatistic(int code, String msg, RequestStatistic rs, Throwable t) {
        this.resultCode = code;
        this.errorMsg = msg;
        if (rs != null) {
            this.host = rs.host;
            this.url = rs.url;
        }
        if (t != null) {
            this.exceptionStack = t.toString();
        }
    }

    public ExceptionStatistic(int code, String msg, String type) {
        this.resultCode = code;
        this.errorMsg = msg;
        this.type = type;
    }

    @Override
    public String toString() {
        return "ExceptionStatistic{code=" + resultCode + ", msg=" + errorMsg + ", type=" + type + ", host=" + host
                + ", url=" + url + ", stack=" + exceptionStack + "}";
    }
}
