package ru.pelraro.util.log.logger.data;

/**
 * Data to send in parts.
 */
public interface Data {

    boolean hasMoreData();

    DataPart getNextDataPart();
}
