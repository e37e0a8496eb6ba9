/*
 * Runtime annotation for types, inherited by subclasses, that names an api string and a factory
 * class. Through the nested interfaces, that factory yields an ApiInterface whose ApiFactory
 * builds, for a network command, a host provider, a default delegate, a session setter, response
 * processors and an auth command. SessionSetter puts session data into a URI builder and into a
 * connection's cookies, and may throw BadSessionException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.Command;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorization {
    public interface ApiFactory<T extends NetworkCommand> {
        HostProvider getApiHostProvider(Context context);

        NetworkCommand.NetworkCommandBaseDelegate createDefaultDelegate(T command);

        SessionSetter createSessionSetter(T command);

        ResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.NetworkCommandBaseDelegate delegate);

        Command<?, CommandStatus<?>> createAuthCmd(Context context, String login);
    }

    public interface ApiInterface {
        ApiFactory getApiFactory();
        String getTokenType();
    }

    public interface ApiInterfaceFactory {
        ApiInterface createApiInterface(String api);
    }

    String api();

    /**
     * Given as a class rather than an instance, since annotation members cannot hold object
     * instances.
     */
    Class<? extends ApiInterfaceFactory> factory();


    public interface SessionSetter {
        void urlSetup(Uri.Builder builder) throws NetworkCommand.BadSessionException;

        void cookieSetup(URLConnection urlConnection) throws NetworkCommand.BadSessionException;
    }
}
