/*
 * Base for turning a network command response into a CommandStatus, holding the response and the
 * delegate that subclasses read through the protected getters.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class ResponseProcessor {

    private final NetworkCommand.Response mResponse;
    private final NetworkCommand.NetworkCommandBaseDelegate mDelegate;

    public ResponseProcessor(NetworkCommand.Response resp, NetworkCommand.NetworkCommandBaseDelegate delegate) {
        mResponse = resp;
        mDelegate = delegate;
    }

    protected NetworkCommand.Response getResponse() {
        return mResponse;
    }

    protected NetworkCommand.NetworkCommandBaseDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    abstract CommandStatus<?> process();

}
