/*
 * Callback that receives the result Bundle when an authorization finishes.
 */
package ru.pelraro.auth;

import android.os.Bundle;

interface OnAuthorizeComplete {
    void onAuthorizeCompleted(Bundle result);
}
