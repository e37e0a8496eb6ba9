package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A command parameter that makes its own request parameters (Param.ParamType.COMPLEX_OBJECT).
 */
public interface ServerParamsFactory {
    List<NameValuePair> createParams();
}
