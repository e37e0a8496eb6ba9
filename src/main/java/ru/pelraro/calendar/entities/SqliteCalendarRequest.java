/*
 * A request to the SQLite layer. Besides the RequestInfo handed to AbstractRequest, it carries a
 * task, a query string and a worker type, all set after construction and null until then.
 */
package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TypeSqlWorker;

public final class SqliteCalendarRequest extends AbstractRequest {

    private SqliteTask task;
    private String query;
    private TypeSqlWorker type;
    private final RequestInfo requestInfo;

    public SqliteCalendarRequest(RequestInfo requestInfo) {
        super(requestInfo);
        // Keeps its own reference so that the getRequestInfo override can return it.
        this.requestInfo = requestInfo;
    }

    public SqliteTask getTask() {
        return task;
    }

    public void setTask(SqliteTask task) {
        this.task = task;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Exposes the type field under the name TypeLoader; setTypeLoader writes the same field.
     */
    public TypeSqlWorker getTypeLoader() {
        return type;
    }

    public void setTypeLoader(TypeSqlWorker type) {
        this.type = type;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }
}
