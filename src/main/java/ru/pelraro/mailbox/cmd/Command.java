package ru.pelraro.mailbox.cmd;

import ru.pelraro.util.log.Log;

/**
 * Command representation
 *
 * P - params type
 * V -result type
 */
public abstract class Command<P, V> implements Cancelable {
    private static final Log LOG = Log.getLog(Command.class);
    private V mResult;
    private boolean mCancelled = false;
    private final P mParams;

    /**
     * Create command with given params
     * @param params command params
     */
    public Command(P params) {
        this.mParams = params;
    }

    /**
     *
     * @return execute result
     */
    final public V execute() {
        // A command cancelled before it starts returns null, and neither onExecute nor onDone
        // runs. A cancel during onExecute does not stop it, and its result is still stored.
        V result = null;
        if (!isCancelled()) {
            setResult(onExecute());
            onDone();
            result = mResult;
        }
        return result;
    }

    /**
     * Get result of command execution
     * @return command execution result
     */
    public synchronized V getResult() {
        return mResult;
    }

    /**
     * Set command result, thread safe
     * @param mResult command result
     */
    protected synchronized void setResult(V mResult) {
        this.mResult = mResult;
    }

    /**
     * method call after command execution, for override
     */
    protected void onDone() {
    }

    /**
     * cancel command execution
     */
    @Override
    public void cancel() {
        synchronized (Command.this) {
            mCancelled = true;
            LOG.d("" + this + " Cancelled");
            // The throwaway Throwable records the caller's stack at verbose level.
            LOG.v("Cancel", new Throwable());
        }
    }

    /**
     * Indicates whether this task was cancelled before it completed normally.
     * @return true if cancelled
     */
    public boolean isCancelled() {
        synchronized (Command.this) {
            return mCancelled;
        }
    }

    /**
     * Implement this method to do command execution logic
     * @return command result
     */
    protected abstract V onExecute();

    /**
     * Get command params
     * @return command params
     */
    public P getParams() {
        return mParams;
    }

    /**
     * Lets subclasses return the identity hash, bypassing the params-based hashCode below.
     */
    protected int superHashCode() {
        return super.hashCode();
    }

    @Override
    public int hashCode() {
        // Same class plus equal params means equal hashes. For example, all instances of one class
        // with null params hash to 31 * classHash + 0.
        int result = getClass().hashCode();
        result = 31 * result + (mParams != null ? mParams.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Command<?, ?> command = (Command<?, ?>) o;

        // Equal when both params are null or when they are equal.
        return !(mParams != null ? !mParams.equals(command.getParams()) : command.getParams() != null);
    }

    public ExecutionPool getExecutionPool() {
        // Because the annotation is @Inherited, a subclass gets its superclass's pool. The result
        // is null when no class in the chain is annotated.
        return getClass().getAnnotation(ExecutionPool.class);
    }


}
