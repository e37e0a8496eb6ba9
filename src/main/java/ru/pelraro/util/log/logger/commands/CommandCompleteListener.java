package ru.pelraro.util.log.logger.commands;

/**
 * Hears when a {@link SendStatisticsCommand} ends and tells success from failure.
 */
public abstract class CommandCompleteListener {

    public void onCommandComplete(SendStatisticsCommand.Result result) {
        if (result != null && result.isIsOk()) {
            onCommandSuccess();
        } else {
            onCommandFail(result);
        }
    }

    protected abstract void onCommandSuccess();

    protected abstract void onCommandFail(SendStatisticsCommand.Result result);
}
