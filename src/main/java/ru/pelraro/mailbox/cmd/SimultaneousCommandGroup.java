/*
 * Runs a fixed set of commands at once and blocks the caller until each has completed or been
 * cancelled, returning a map from each command to its result or a CommandStatus marker. Each
 * command goes through a SimultaneousCommandWrapper on the shared static executor; the wrapper
 * runs the real command, waits for it and reports through onCompleteCmd, which stores the result
 * and counts down a latch. The group's monitor guards the map, and every path takes it before a
 * wrapper's monitor.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;

/**
 * Special command, that contain several commands and execute its simultaneous
 * For use simultaneous commands you must call setSingleCommandExecutor method
 */
@Log.LogConfig(logLevel = Log.Level.W, logTag = "SimultaneousCommandGroup")
public class SimultaneousCommandGroup extends Command<Void, Map<Command<?, ?>, Object>> {

    private static final Log LOG = Log.getLog(SimultaneousCommandGroup.class);
    /**
     * Shared by all groups and used without a null check, so it must be set before any group
     * executes.
     */
    private static volatile SingleCommandExecutor sSingleCommandExecutor;
    private SingleCommandCallback mCommandCallback;
    /**
     * Raised only inside doCancelWrapper; a wrapper's cancel() throws unless it is raised, so
     * wrappers are cancelled only along that path.
     */
    private final AtomicBoolean mCancelGatekeeper = new AtomicBoolean(false);
    private final Map<Command<?, ?>, ResultHolder> mCommandsResults = new HashMap<Command<?, ?>, ResultHolder>();
    private final CountDownLatch mAllCompleteGate;

    /**
     * Create command group with given commands
     * @param commands commands list
     */
    public SimultaneousCommandGroup(Command<?, ?>... commands) {
        super(null);
        for (Command<?, ?> cmd : commands) {
            mCommandsResults.put(cmd, new ResultHolder(new CommandStatus.NOT_COMPLETED()));
        }
        // Keys use Command.equals (class plus params), so the count is per distinct key: A, B and
        // a command equal to A give two. With no commands it is zero and the await returns at
        // once.
        mAllCompleteGate = new CountDownLatch(mCommandsResults.size());
    }

    public static void setSingleCommandExecutor(SingleCommandExecutor singleCommandExecutor) {
        sSingleCommandExecutor = singleCommandExecutor;
    }

    @Override
    protected Map<Command<?, ?>, Object> onExecute() {
        Set<Command<?, ?>> commands = new HashSet<Command<?, ?>>();
        synchronized (SimultaneousCommandGroup.this) {
            commands.addAll(mCommandsResults.keySet());
        }

        for (Command<?, ?> cmd : commands) {
            onExecuteCommand(cmd);
        }
        try {
            // Each key counts down at most once: at once if the group is already cancelled, else
            // by its wrapper's onDone or cancel. An interrupt is only logged.
            mAllCompleteGate.await();
        } catch (InterruptedException e) {
            LOG.e(e.getMessage(), e);
        }
        return convertToResult();
    }

    protected void onExecuteCommand(Command<?, ?> cmd) {
        synchronized (SimultaneousCommandGroup.this) {
            // Checked under the group lock, so a cancel comes either first, leaving this holder
            // NOT_COMPLETED, or after the wrapper is registered, where cancel() can reach it.
            if (isCancelled()) {
                mAllCompleteGate.countDown();
            } else {
                SimultaneousCommandWrapper<?, ?> cmdWrapper = new SimultaneousCommandWrapper(cmd);
                mCommandsResults.get(cmd).setCmdWrapper(cmdWrapper);
                sSingleCommandExecutor.execute(cmdWrapper);
            }
        }
    }

    /**
     * Each value is a result, CANCELLED or NOT_COMPLETED; for example A finishing with "x" and B
     * cancelled gives {A: "x", B: CANCELLED}.
     */
    private Map<Command<?, ?>, Object> convertToResult() {
        Map<Command<?, ?>, Object> result = new HashMap<Command<?, ?>, Object>();
        synchronized (SimultaneousCommandGroup.this) {
            for (Command<?, ?> cmd : mCommandsResults.keySet()) {
                result.put(cmd, mCommandsResults.get(cmd).mResult);
            }
        }
        return result;
    }

    private <T> void onCompleteCmd(Command<?, T> command, T result) {
        synchronized (SimultaneousCommandGroup.this) {
            ResultHolder holder = mCommandsResults.get(command);
            // This is the group's flag, not the wrapper's, so after a group cancel completions are
            // stored as CANCELLED while the callback, run with the group lock held, still gets the
            // raw result.
            holder.setResult(isCancelled() ? new CommandStatus.CANCELLED<T>() : result);
            // Clearing it keeps a later group cancel() away from a finished command.
            holder.setCmdWrapper(null);
            mAllCompleteGate.countDown();
            if (mCommandCallback != null) {
                mCommandCallback.onSingleComplete(command, result);
            }
        }
    }

    /**
     * Set callback, this callback is notified in worker thread.
     * @param commandCallback
     */
    public void setSingleCommandCallback(SingleCommandCallback commandCallback) {
        synchronized (SimultaneousCommandGroup.this) {
            this.mCommandCallback = commandCallback;
        }
    }
    @Override
    public void cancel() {
        synchronized (SimultaneousCommandGroup.this) {
            super.cancel();
            // Holding the group lock through the loop keeps onExecuteCommand from registering
            // wrappers midway and fixes the group-then-wrapper lock order.
            for (ResultHolder holder : mCommandsResults.values()) {
                if (holder.mCmdWrapper != null) {
                    doCancelWrapper(holder.mCmdWrapper);
                }
            }
        }
    }

    private void doCancelWrapper(SimultaneousCommandWrapper<?, ?> cmd) {
        try {
            if (!mCancelGatekeeper.compareAndSet(false, true)) {
                throw new IllegalStateException("Cancel gate not released");
            }
            cmd.cancelWithCheck();
        } finally {
            if (!mCancelGatekeeper.compareAndSet(true, false)) {
                LOG.w("Cancel gate already has been released");
            }
        }
    }

    @ExecutionPool(pool = ExecutionPool.Pool.SIMULTANEOUS_CMD)
    private class SimultaneousCommandWrapper<P, V> extends Command<Command<P, V>, V> {
        private final Object mObject = new Object();
        private Future<V> mFuture;

        SimultaneousCommandWrapper(@NotNull Command<P, V> command) {
            super(command);
        }

        protected V onExecute() {
            Command<P, V> wrapped = getParams();
            // CommandGroup instances run inline on this thread, so no future is stored and cancel
            // reaches them only through their own cancel().
            if (wrapped instanceof CommandGroup) {
                return wrapped.execute();
            } else {
                try {
                    // Published under the wrapper lock so cancel() can interrupt it; a cancelled
                    // future makes get() throw CancellationException and the wrapper returns null.
                    Future<V> future = sSingleCommandExecutor.execute(wrapped);
                    synchronized (SimultaneousCommandWrapper.this) {
                        mFuture = future;
                    }

                    V result = future.get();
                    synchronized (SimultaneousCommandWrapper.this) {
                        mFuture = null;
                    }
                    return result;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (CancellationException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        protected void onDone() {
            synchronized (SimultaneousCommandGroup.this) {
                synchronized (SimultaneousCommandWrapper.this) {
                    // Skips a command that cancel() has already reported, so the latch and the
                    // callback see each command at most once.
                    if (!isCancelled()) {
                        notifyComplete();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            if (!mCancelGatekeeper.get()) {
                throw new IllegalStateException("You should cancel this command via doCancel() method call");
            }
            synchronized (SimultaneousCommandWrapper.this) {
                if (!isCancelled()) {
                    // Marking the wrapper cancelled before notifyComplete is what makes a later
                    // onDone skip it.
                    super.cancel();
                    if (mFuture != null) {
                        mFuture.cancel(true);
                    }
                    getParams().cancel();
                    notifyComplete();
                }
            }
        }

        private void notifyComplete() {
            onCompleteCmd(getParams(), getResult());
        }

        private void cancelWithCheck() {
            synchronized (SimultaneousCommandWrapper.this) {
                if (!isCancelled()) {
                    cancel();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return mObject.equals(o);
        }

        @Override
        public int hashCode() {
            return mObject.hashCode();
        }
    }

    /**
     * Fields have no locking of their own; after construction each shown access holds the group's
     * monitor.
     */
    private static class ResultHolder {
        private Object mResult;
        private SimultaneousCommandWrapper<?, ?> mCmdWrapper;

        ResultHolder(Object result) {
            setResult(result);
        }

        void setResult(Object result) {
            mResult = result;
        }

        void setCmdWrapper(SimultaneousCommandWrapper<?, ?> cmd) {
            mCmdWrapper = cmd;
        }
    }
}
