/*
 * Immutable pair of an id of any type and an account string, compared by value so it works as a
 * key in hash-based collections. Either field may be null, and null matches only null.
 */
package ru.pelraro.mailbox.cmd.server;

public class AccountAndIDParams<T> {
    private final T Id;
    private final String account;

    public AccountAndIDParams(T id, String account) {
        Id = id;
        this.account = account;
    }

    public T getId() {
        return Id;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountAndIDParams that = (AccountAndIDParams) o;

        // Equal only when both id and account match, with two nulls counting as a match.
        return !(Id != null ? !Id.equals(that.Id) : that.Id != null) && !(account != null ? !account.equals(that.account) : that.account != null);
    }

    @Override
    public int hashCode() {
        int result = Id != null ? Id.hashCode() : 0;
        result = 31 * result + (account != null ? account.hashCode() : 0);
        return result;
    }
}
