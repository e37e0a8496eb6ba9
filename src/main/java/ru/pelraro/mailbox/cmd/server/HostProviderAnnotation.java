/*
 * Runtime annotation for types, inherited by subclasses, that carries two integer defaults for
 * host and scheme and a preference key string.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HostProviderAnnotation {
    int defHost();
    int defScheme();
    String prefKey();
}
