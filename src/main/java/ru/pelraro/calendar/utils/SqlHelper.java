package ru.pelraro.calendar.utils;

public class SqlHelper {
    /**
     * The column is inserted as given; only the value is escaped. For example, it's becomes
     * name='it''s'.
     */
    public static String getSimpleWhereStatement(String column, String value) {
        // single quotes are doubled so the value stays inside the SQL literal
        String escapedValue = value == null ? null : value.replace("'", "''");
        return StringUtil.getFormattedString("%s='%s'", column, escapedValue);
    }
}
